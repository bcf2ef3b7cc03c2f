/*
 * Downloads the file named by the context's path into a local workspace, runs a Label executor on
 * it, and deletes the file in destroy. afterStart creates the workspace directory when needed,
 * sends the path Base64-encoded to the server, and stores the local file path in filePath.
 * buildExecutor and destroy use that field, so both depend on afterStart having run first.
 * beforeStop posts the request hash back to the server and returns the response body.
 */
package pt.ano.anoprocess.core.label;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.Label;
import pt.ano.servletclient.Pair;
import pt.ano.servletclient.PostResponse;
import pt.ano.servletclient.ServletRequestLogic;

public class LabelController extends AbstractController<LabelExecutionContext> {

    /**
     * Local path of the downloaded file; it is null before afterStart succeeds and after it fails,
     * and destroy then deletes nothing.
     */
    private String filePath;

    public static void main(final String[] args) {
        new LabelController().init(args);
    }

    public static String run(final String[] args, final boolean sleepOnError) {
        return new LabelController().init(args, sleepOnError);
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
                    // A directory that mkdirs cannot create ends the start with an exception, so
                    // no download is tried.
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
            final Map<String, String> parameters = new HashMap<>();
            // The context holds the path already decoded, so it is encoded again for the request.
            // For example, "a/b" is sent as "YS9i". getBytes uses the platform default charset.
            parameters.put("path", new String(Base64.encodeBase64(executionContext.getPath().getBytes())));
            final Pair<String> filePair
                    = ServletRequestLogic.getFile(executionContext,
                            "",
                            parameters,
                            AppPreferences.isTrustAllSSLCertificates()
                    );

            log.info("1");
            // The first element of the returned pair is taken as where the file was saved locally.
            this.filePath = filePair.getFirst();
            validation = true;
        } catch (Exception ex) {
            // Clearing filePath before rethrowing keeps destroy from deleting anything after a
            // failed download.
            filePath = null;
            throw ex;
        }
        log.info("afterStart end");
        return validation;
    }

    @Override
    protected String beforeStop() throws Exception {

        final Map<String, String> parameters = new HashMap<>();
        parameters.put("hashRequest", executionContext.getHashRequest());

        // No files are attached; only hashRequest is posted, and the response body becomes this
        // method's result.
        final PostResponse r = ServletRequestLogic.postPDF(executionContext,
                Collections.EMPTY_MAP,
                parameters,
                AppPreferences.isTrustAllSSLCertificates());

        return r.getContent();
    }

    @Override
    protected LabelExecutionContext buildContext(final String[] args) {
        return LabelExecutionContext.build(args);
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
        // A failed delete goes unreported; its result only gates the trace message.
        final boolean delete = file.delete();
        if (log.isTraceEnabled() && delete) {
            log.trace("file deleted.");
        }
    }
}
