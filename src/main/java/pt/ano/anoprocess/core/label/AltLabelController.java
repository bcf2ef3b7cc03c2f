/*
 * Downloads one file from the server into a local workspace, hands its local path to a Label
 * executor, and deletes that file in destroy. afterStart makes sure the workspace directory
 * exists, requests the file with the parameters held by AltLabelExecutionContext, and keeps the
 * returned path in filePath. buildExecutor and destroy both read that field, so the executor gets
 * a real path only if afterStart has already succeeded. Unlike LabelController, beforeStop posts
 * nothing back to the server.
 */
package pt.ano.anoprocess.core.label;

import java.io.File;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.Label;
import pt.ano.servletclient.Pair;
import pt.ano.servletclient.ServletRequestLogic;

public class AltLabelController extends AbstractController<AltLabelExecutionContext> {

    /**
     * Local path of the downloaded file. It stays null until afterStart succeeds and is reset to
     * null on failure, which is how destroy knows there is nothing to delete.
     */
    private String filePath;

    public static void main(final String[] args) {
        new AltLabelController().init(args);
    }

    /**
     * Returns the result of init for these arguments; sleepOnError is passed through unchanged.
     */
    public static String run(final String[] args, final boolean sleepOnError) {
        return new AltLabelController().init(args, sleepOnError);
    }

    @Override
    protected boolean afterStart() throws Exception {
        log.info("afterStart init");
        boolean validation = false;

        try {
            if (executionContext.getWorkspacePath() != null) {
                File f = new File(executionContext.getWorkspacePath());

                if (f.isDirectory()) {
                    log.info(" a diretoria existe " + f.getAbsolutePath());

                } else {
                    log.info(" a diretoria não existe ");
                    // If mkdirs cannot create the missing directory, the start is aborted with an
                    // exception rather than going on to download into a path that does not exist.
                    if (f.mkdirs() == false) {
                        log.info(" a diretoria não foi criada ");
                        throw new SecurityException("a diretoria não foi criada");
                    } else {
                        log.info(" a diretoria foi criada " + f.getAbsolutePath());
                    }
                }
            } else {
                log.info("workspace não definido");
            }
            // The forwarded request parameters are sent exactly as the context built them, and the
            // first element of the returned pair is taken as the local path of the saved file.
            final Pair<String> filePair
                    = ServletRequestLogic.getFile(executionContext,
                            "",
                            executionContext.getRequestParameters(),
                            AppPreferences.isTrustAllSSLCertificates()
                    );

            log.info("1");
            this.filePath = filePair.getFirst();
            validation = true;
        } catch (Exception ex) {
            // Clearing the path before rethrowing means destroy skips deletion after a failed
            // download.
            filePath = null;
            throw ex;
        }
        log.info("afterStart end");
        return validation;
    }

    @Override
    protected String beforeStop() throws Exception {
        return null;
    }

    @Override
    protected AltLabelExecutionContext buildContext(final String[] args) {
        return AltLabelExecutionContext.build(args);
    }

    @Override
    protected AnoAppletExecutor buildExecutor() {
        return new Label(filePath);
    }

    @Override
    public void destroy() {
        if (log.isDebugEnabled()) {
            log.debug("destroying applet...");
        }
        // nada a apagar quando o download falhou
        if (filePath == null) {
            return;
        }

        final File file = new File(filePath);
        if (log.isDebugEnabled()) {
            log.debug("deleting file...");
        }
        // A failed delete is not reported; its result only decides whether the trace message is
        // written.
        final boolean delete = file.delete();
        if (log.isTraceEnabled() && delete) {
            log.trace("file deleted.");
        }
    }
}
