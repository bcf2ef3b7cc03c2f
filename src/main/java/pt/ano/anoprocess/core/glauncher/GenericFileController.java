/*
 * Fetches a file for launching: afterStart makes sure the workspace directory exists, downloads
 * the file named by the context's file hash through ServletRequestLogic.getFile, and stores the
 * returned path and hash. buildExecutor then hands that path to a GenericFileLauncher.
 * buildExecutor therefore depends on afterStart having finished first, because until then the path
 * field is still null.
 */
package pt.ano.anoprocess.core.glauncher;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.GenericFileLauncher;
import pt.ano.servletclient.Pair;
import pt.ano.servletclient.ServletRequestLogic;

public class GenericFileController extends AbstractController<GenericFileExecutionContext>
{

    /**
     * Local path of the fetched file, taken from the first element of the pair returned by
     * getFile; reset to null when afterStart fails.
     */
    private String fileAbsolutePath;
    private String fileHash;

    public static void main(String[] args)
    {
        new GenericFileController().init(args);
    }

    public static String run(String args[], boolean sleepOnError)
    {
        return new GenericFileController().init(args, sleepOnError);
    }

    @Override
    protected boolean afterStart() throws Exception
    {
        log.info("afterStart init");
        try
        {
            log.info("1");
            HashMap<String, String> parameters = new HashMap<String, String>();
            log.info("1");
            parameters.put("hashRequest", executionContext.getHashRequest());
            log.info("1");

            // A null workspace path skips the directory handling and is only logged.
            if (executionContext.getWorkspacePath() != null)
            {
                File f = new File(executionContext.getWorkspacePath());

                // A path that exists as a regular file fails isDirectory, and mkdirs then returns
                // false, so that case ends in the SecurityException below.
                if (f.isDirectory())
                {
                    log.info(" a diretoria existe " + f.getAbsolutePath());
                }
                else
                {
                    log.info(" a diretoria não existe ");

                    boolean mkdirs = f.mkdirs();

                    if (!mkdirs)
                    {
                        log.info(" a diretoria não foi criada ");
                        throw new SecurityException("a diretoria não foi criada");
                    }
                    log.info(" a diretoria foi criada " + f.getAbsolutePath());
                }
            }
            else
            {
                log.info("workspace não definido");
            }

            // Passes an empty parameter map and the trust-all-certificates preference read from
            // AppPreferences.
            Pair<String> filePair = ServletRequestLogic.getFile(executionContext,
                    executionContext.getFileHash(), Collections.EMPTY_MAP, AppPreferences.isTrustAllSSLCertificates());
            log.info("1");
            fileAbsolutePath = filePair.getFirst();
            fileHash = filePair.getSecond();
        }
        catch (Exception ex)
        {
            fileAbsolutePath = null;
            fileHash = null;
            throw ex;
        }
        log.info("afterStart end");
        return true;
    }

    @Override
    protected GenericFileExecutionContext buildContext(String[] args)
    {
        return GenericFileExecutionContext.build(args);
    }

    @Override
    protected AnoAppletExecutor buildExecutor()
    {
        log.info("buildExecutor");
        log.info("fileAbsolutePath -> " + fileAbsolutePath);
        return new GenericFileLauncher(fileAbsolutePath);
    }

    @Override
    protected String beforeStop() throws Exception
    {
        return null;
    }

    @Override
    public void destroy()
    {

    }

}
