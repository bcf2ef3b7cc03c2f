/*
 * Holds the inputs and outcome of a folder operation: build fills uuid, uuidPathFull and
 * uuidPathToDelete from the named options, while the platform directories and the response fields
 * start null and are filled through setters. FolderController reads the response fields when
 * stopping and turns a response of "error" into a JSON reply.
 */
package pt.ano.anoprocess.core.folder;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class FolderContext extends AbstractExecutionContext
{
    private String uuid;
    private String dirWin;
    private String dirLinux;
    private String dirMac;
    private String uuidPathFull;
    private String uuidPathToDelete;
    private String response;
    private String responseMsg;
    private String responseExtraCase;

    /**
     * Only these three fields are set here; dirWin, dirLinux, dirMac, response, responseMsg and
     * responseExtraCase stay null until their setters are called.
     */
    public FolderContext(String uuid, String uuidPathFull, String uuidPathToDelete)
    {
        super();
        this.uuid = uuid;
        this.uuidPathFull = uuidPathFull;
        this.uuidPathToDelete = uuidPathToDelete;

    }
    
    
    /**
     * Each option absent from args gives null for its field; nothing checks that any of them is
     * present.
     */
    public static FolderContext build(String[] args)
    {
        OptionParser options = OptionParser.parse(args);

        String uuid = options.getNamedArgument("uuid");
        String uuidPathFull = options.getNamedArgument("uuidPathFull");
        String uuidPathToDelete = options.getNamedArgument("uuidPathToDelete");

        return new FolderContext(uuid, uuidPathFull, uuidPathToDelete);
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

    public String getResponse()
    {
        return response;
    }

    /**
     * The value "error" is what makes FolderController.beforeStop build a JSON reply; any other
     * value, null included, gives no reply.
     */
    public void setResponse(String response)
    {
        this.response = response;
    }

    public String getResponseMsg()
    {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg)
    {
        this.responseMsg = responseMsg;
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

    public String getResponseExtraCase()
    {
        return responseExtraCase;
    }

    public void setResponseExtraCase(String responseExtraCase)
    {
        this.responseExtraCase = responseExtraCase;
    }

    /**
     * Only uuid appears in the text, so the paths and response fields are left out wherever this
     * object is printed.
     */
    @Override
    public String toString()
    {
        return "FolderContext{" + "uuid=" + uuid + '}';
    }

}
