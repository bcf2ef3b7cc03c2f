/*
 * Drives one edit session of a server document: the file is downloaded into the workspace, handed
 * to a DocumentLauncher, and uploaded again at the end. buildContext caches the launcher settings
 * and the checkout id. afterStart creates the workspace if needed, downloads the file and records
 * its path, hash and last-modified time. beforeStop posts the file back with a changed flag and
 * records whether the post succeeded, and destroy deletes the local copy only after a successful
 * post. Because these hooks share fields, beforeStop needs afterStart to have set fileAbsolutePath
 * and startChangeDate first.
 */
package pt.ano.anoprocess.core.document;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.DocumentLauncher;
import pt.ano.servletclient.Pair;
import pt.ano.servletclient.PostResponse;
import pt.ano.servletclient.ServletRequestLogic;

public class DocumentController extends AbstractController<DocumentExecutionContext> {

    /**
     * Local absolute path and server hash of the downloaded file; afterStart sets them and resets
     * them to null if it fails.
     */
    private String fileAbsolutePath;
    private String fileHash;
    private int numeroDePingsAoFicheiroAntesDeExistir;
    private int tempoEntrePingsAntesDoFicheiroExistir;
    private int numeroDePingsAoFicheiroDepoisDeExistir;
    private int tempoEntrePingDepoisDoFicheiroExistir;
    private String checkoutId;
    /**
     * Last-modified times taken in afterStart and in beforeStop; comparing them decides the
     * fileChanged parameter.
     */
    private Date startChangeDate;
    private Date endChangeDate;
    /**
     * Starts as FALSE, so destroy keeps the local file unless beforeStop recorded a successful
     * post.
     */
    private Boolean postSuccess = Boolean.FALSE;

    public static void main(String[] args) {
        new DocumentController().init(args);
    }

    public static String run(String[] args, boolean sleepOnError) {
        return new DocumentController().init(args, sleepOnError);
    }

    @Override
    protected DocumentExecutionContext buildContext(String[] args) {
        DocumentExecutionContext build = DocumentExecutionContext.build(args);
        this.tempoEntrePingsAntesDoFicheiroExistir = build.getTempoEntrePingsAntesDoFicheiroExistir();
        this.numeroDePingsAoFicheiroAntesDeExistir = build.getNumeroDePingsAoFicheiroAntesDeExistir();
        this.tempoEntrePingDepoisDoFicheiroExistir = build.getTempoEntrePingDepoisDoFicheiroExistir();
        this.numeroDePingsAoFicheiroDepoisDeExistir = build.getNumeroDePingsAoFicheiroDepoisDeExistir();
        this.checkoutId = build.getCheckoutId();
        log.info("this.time -> " + this.tempoEntrePingsAntesDoFicheiroExistir);
        log.info("this.timeout -> " + this.numeroDePingsAoFicheiroAntesDeExistir);
        log.info("this.time1 -> " + this.tempoEntrePingDepoisDoFicheiroExistir);
        log.info("this.timeout1 ->" + this.numeroDePingsAoFicheiroDepoisDeExistir);
        log.info("this.checkoutId1 -> " + this.checkoutId);

        return build;
    }

    @Override
    public boolean afterStart() throws Exception {
        log.info("afterStart init");
        boolean validation = false;

        try {
            log.info("1");
            HashMap<String, String> parameters = new HashMap<String, String>();

            log.info("1");
            parameters.put("hashRequest", executionContext.getHashRequest());

            log.info("1");

            // A missing workspace directory is created together with its parents. If mkdirs fails,
            // a SecurityException stops the run before the download, and a null workspace path
            // skips the check entirely.
            if (executionContext.getWorkspacePath() != null) {
                File f = new File(executionContext.getWorkspacePath());
                if (f.isDirectory()) {
                    log.info(" a diretoria existe " + f.getAbsolutePath());
                } else {
                    log.info(" a diretoria não existe ");
                    if (f.mkdirs()) {
                        log.info(" a diretoria foi criada " + f.getAbsolutePath());
                    } else {
                        log.info(" a diretoria não foi criada ");
                        throw new SecurityException("a diretoria não foi criada");
                    }
                }
            } else {
                log.info("workspace não definido");
            }

            // The returned pair holds the local absolute path first and the file hash second.
            Pair<String> filePair = ServletRequestLogic.getFile(executionContext, executionContext.getFileHash(), Collections.EMPTY_MAP, AppPreferences.isTrustAllSSLCertificates());

            log.info("1");

            this.fileAbsolutePath = filePair.getFirst();
            this.fileHash = filePair.getSecond();

            // beforeStop compares against this baseline timestamp; File.lastModified returns 0 for
            // a file that does not exist.
            this.startChangeDate = new Date(new File(this.fileAbsolutePath).lastModified());

            if (log.isDebugEnabled()) {
                log.debug("start change date: " + this.startChangeDate);
            }

        } catch (Exception ex) {
            // Clearing both fields before rethrowing means a failed download leaves no recorded
            // path or hash behind.
            this.fileAbsolutePath = null;
            this.fileHash = null;
            throw ex;

        }

        validation = true;

        log.info("afterStart end");
        return validation;
    }

    @Override
    public AnoAppletExecutor buildExecutor() {

        log.info("buildExcutor");
        log.info("fileAbsolutePath -> " + this.fileAbsolutePath);
        log.info("this.tempoEntrePingsAntesDoFicheiroExistir -> " + this.tempoEntrePingsAntesDoFicheiroExistir);
        log.info("this.tempoEntrePingDepoisDoFicheiroExistir -> " + this.tempoEntrePingDepoisDoFicheiroExistir);
        log.info("this.numeroDePingsAoFicheiroAntesDeExistir -> " + this.numeroDePingsAoFicheiroAntesDeExistir);
        log.info("this.numeroDePingsAoFicheiroDepoisDeExistir -> " + this.numeroDePingsAoFicheiroDepoisDeExistir);

        // The launcher receives only the path and the four settings, in this order. All four ints
        // share a type, so swapped arguments would still compile.
        return new DocumentLauncher(this.fileAbsolutePath, this.numeroDePingsAoFicheiroAntesDeExistir, this.tempoEntrePingsAntesDoFicheiroExistir, this.numeroDePingsAoFicheiroDepoisDeExistir, this.tempoEntrePingDepoisDoFicheiroExistir);
    }

    @Override
    public String beforeStop() throws Exception {
        log.info("beforeStop init");
        boolean dateChanged;

        this.endChangeDate = new Date(new File(this.fileAbsolutePath).lastModified());

        if (log.isDebugEnabled()) {
            log.debug("end change date: " + this.endChangeDate);
        }

        log.info("beforeStop 2");

        // Only the millisecond timestamps are compared, so any save that leaves the timestamp as
        // it was counts as unchanged; for example, 1000 at start and 1000 at end gives false.
        dateChanged = !this.startChangeDate.equals(this.endChangeDate);
        log.info("beforeStop 3");
        HashMap<String, File> filesMap = new HashMap<String, File>();
        log.info("beforeStop 4");
        // With submitChanges false the files map stays empty and fileChanged is forced to false,
        // so only hashRequest and checkoutId reach the server.
        if (executionContext.getSubmitChanges()) {
            filesMap.put(this.fileHash, new File(this.fileAbsolutePath));
        }
        log.info("beforeStop 5");
        HashMap<String, String> parameters = new HashMap<String, String>();
        log.info("beforeStop 6");
        parameters.put("fileChanged", (executionContext.getSubmitChanges() ? Boolean.toString(dateChanged) : "false"));
        parameters.put("hashRequest", executionContext.getHashRequest());
        parameters.put("checkoutId", this.checkoutId);
        log.info("beforeStop 7");
        String response = null;
        try {
            PostResponse r = ServletRequestLogic.postFile(executionContext, filesMap, parameters, AppPreferences.isTrustAllSSLCertificates());
            this.postSuccess = r.isSuccessful();
            response = r.getContent();

        } catch (Exception ex) {
            // A failed post forces postSuccess to FALSE, so destroy keeps the local file.
            this.postSuccess = Boolean.FALSE;
            throw ex;
        }
        log.info("beforeStop end");

        return response;

    }

    @Override
    public void destroy() {
        if (log.isDebugEnabled()) {
            log.debug("destroying applet...");
        }
        if (postSuccess) {
            File file = new File(this.fileAbsolutePath);
            if (log.isDebugEnabled()) {
                log.debug("deleting file...");
            }
            // The result of delete is used only for trace logging, and a failed delete is not
            // reported.
            boolean delete = file.delete();

            if (log.isTraceEnabled() && delete) {
                log.trace("file deleted.");
            }
        }
    }
}
