/*
 * Prepares an image workspace for a Digitalizar executor and then uploads whatever the scan left
 * there. The context's workspace path is treated as a file path, and the directory holding it is
 * computed by cutting at the last slash or backslash. afterStart creates that directory or empties
 * an existing one. beforeStop lists its contents, fails when the only file is MDD.err, and
 * otherwise posts all files with the department id, request hash and digitized document id,
 * returning the server's response body.
 */
package pt.ano.anoprocess.core.mdd;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.Digitalizar;
import pt.ano.servletclient.PostResponse;
import pt.ano.servletclient.ServletRequestLogic;

public class MDDController extends AbstractController<MDDExecutionContext> {

    /**
     * Logger used by the methods of this class.
     */
    private final Logger log = Logger.getLogger(getClass());

    public static void main(final String[] args) {
        new MDDController().init(args);
    }

    public static String run(final String[] args, final boolean sleepOnError) {
        return new MDDController().init(args, sleepOnError);
    }

    @Override
    public boolean afterStart() throws Exception {
        boolean validation = false;
        if (executionContext.getWorkspacePath() != null) {

            String totalPath = executionContext.getWorkspacePath();
            int lastIndexWin = totalPath.lastIndexOf("\\");
            int lastIndexUnix = totalPath.lastIndexOf("/");

            // The parent directory is taken from the later of the last backslash or slash:
            // "C:\\scan\\img.tif" gives "C:\\scan". A path with neither separator makes the end
            // index -1, and substring then throws.
            String path = totalPath.substring(0, Math.max(lastIndexWin, lastIndexUnix));

            File f = new File(path);

            if (f.isDirectory() == false) {
                log.info(" a diretoria não existe ");
                if (f.mkdirs() == false) {
                    log.info(" a diretoria não foi criada ");
                    throw new SecurityException("a diretoria não foi criada");
                } else {
                    log.info(" a diretoria foi criada " + f.getAbsolutePath());
                }
            } else {
                log.info(" a diretoria existe " + f.getAbsolutePath());
                log.info("Vamos forçar a limpeza, para o caso em que o ANOTwain não o está a fazer");
                // Existing files are deleted but the directory is kept, so beforeStop later sees
                // only what this run produced.
                FileUtils.cleanDirectory(f);

            }
        } else {
            log.info("workspace não definido");
        }
        // Reaching this point always gives true; every failure path throws instead.
        validation = true;

        return validation;

    }

    @Override
    public String beforeStop() throws Exception {
        String totalPath = executionContext.getWorkspacePath();
        int lastIndexWin = totalPath.lastIndexOf("\\");
        int lastIndexUnix = totalPath.lastIndexOf("/");

        // Here the trailing separator is kept ("C:\\scan\\"), unlike afterStart, but both name the
        // same directory.
        String path = totalPath.substring(0, Math.max(lastIndexWin, lastIndexUnix) + 1);

        File directory = new File(path);

        File[] contents = directory.listFiles();

        // A directory holding MDD.err and nothing else is treated as a failed scan. If MDD.err
        // appears beside other files, it is uploaded with them.
        if (contents.length == 1 && contents[0].getName().equals("MDD.err")) {
            throw new RuntimeException("Detetado um erro na digitalização!");
        } else {
            final Map<String, File> files = new HashMap<>();

            for (File f : contents) {
                // Files are keyed by name; names within one directory are distinct, so no entry is
                // overwritten. An empty directory posts an empty file map.
                files.put(f.getName(), f);
            }

            final Map<String, String> parameters = new HashMap<>();
            parameters.put("did", executionContext.getDepartmentId());
            parameters.put("hashRequest", executionContext.getHashRequest());
            parameters.put("digitizedDocumentId", executionContext.getDigitizedDocumentId());

            final PostResponse r = ServletRequestLogic.postPDF(executionContext,
                    files,
                    parameters,
                    AppPreferences.isTrustAllSSLCertificates());

            return r.getContent();
        }
    }

    @Override
    public MDDExecutionContext buildContext(final String[] args) {
        return MDDExecutionContext.build(args);
    }

    @Override
    public AnoAppletExecutor buildExecutor() {
        return new Digitalizar();
    }

}
