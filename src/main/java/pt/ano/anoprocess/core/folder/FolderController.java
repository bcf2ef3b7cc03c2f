/*
 * Runs a folder operation through the Folder executor on a FolderContext built from the named
 * options, and keeps copies of its uuid and path values on the controller. When stopping, it
 * reports failure as JSON: a context response of "error" becomes an object with status, msg and,
 * when present, responseExtraCase, and any other outcome yields null.
 */
package pt.ano.anoprocess.core.folder;

import org.json.JSONObject;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.Folder;

public class FolderController extends AbstractController<FolderContext>
{

    private String uuid;
    private String dirWin;
    private String dirLinux;
    private String dirMac;
    private String uuidPathFull;
    private String uuidPathToDelete;
    
    public static void main(String[] args)
    {
        new FolderController().init(args);
    }

    public static String run(String args[], boolean sleepOnError)
    {
        return new FolderController().init(args, sleepOnError);
    }

    /**
     * Copies uuid, uuidPathFull and uuidPathToDelete onto the controller so its getters return
     * them; the dir fields are not copied and stay null unless their setters are called.
     */
    @Override
    protected FolderContext buildContext(String[] args)
    {
        FolderContext fc = FolderContext.build(args);
        this.uuid = fc.getUuid();
        this.uuidPathFull = fc.getUuidPathFull();
        this.uuidPathToDelete = fc.getUuidPathToDelete();
        
        return fc;
    }

    @Override
    protected boolean afterStart() throws Exception
    {
        return true;
    }

    @Override
    protected String beforeStop() throws Exception
    {
        // The literal is on the left, so a null response counts as no error instead of throwing
        // NullPointerException. Example: response "error", msg "x" and no extra case give an
        // object with status "error" and msg "x".
        if ("error".equals(executionContext.getResponse()))
        {
            JSONObject json = new JSONObject();
            json.put("status", executionContext.getResponse());
            json.put("msg", executionContext.getResponseMsg());
            // The extra key is added only when it was set, so callers see it just for the cases
            // that filled it.
            if(executionContext.getResponseExtraCase() != null)
            {
                json.put("responseExtraCase", executionContext.getResponseExtraCase());
            }
            return json.toString();
        }

        return null;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getDirWin()
    {
        return dirWin;
    }

    public void setDirWin(String dirWin)
    {
        this.dirWin = dirWin;
    }

    public String getDirLinux()
    {
        return dirLinux;
    }

    public void setDirLinux(String dirLinux)
    {
        this.dirLinux = dirLinux;
    }

    public String getDirMac()
    {
        return dirMac;
    }

    public void setDirMac(String dirMac)
    {
        this.dirMac = dirMac;
    }

    public String getUuidPathFull()
    {
        return uuidPathFull;
    }

    public void setUuidPathFull(String uuidPathFull)
    {
        this.uuidPathFull = uuidPathFull;
    }

    public String getUuidPathToDelete()
    {
        return uuidPathToDelete;
    }

    public void setUuidPathToDelete(String uuidPathToDelete)
    {
        this.uuidPathToDelete = uuidPathToDelete;
    }
    
    @Override
    protected AnoAppletExecutor buildExecutor()
    {
        return new Folder();
    }
}
