/*
 * Fetches a server file named by a hash into a local workspace, lets a PDFLauncher work on it,
 * then posts it back and deletes the local copy once the post succeeds. The hooks share state
 * through fields. buildContext copies the ping settings and checkout id. afterStart creates the
 * workspace if needed, downloads the file and records its modification time. buildExecutor hands
 * the downloaded path to the launcher. beforeStop compares modification times and uploads. destroy
 * removes the file. buildExecutor, beforeStop and destroy all read fileAbsolutePath, so each needs
 * afterStart to have downloaded the file first.
 */
package pt.ano.anoprocess.core.pdf;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.PDFLauncher;
import pt.ano.servletclient.Pair;
import pt.ano.servletclient.PostResponse;
import pt.ano.servletclient.ServletRequestLogic;

public class PDFController extends AbstractController<PDFExecutionContext> {

    /**
     * Local path of the downloaded file; set by afterStart and reset to null when the download
     * fails.
     */
    private String fileAbsolutePath;
    private String fileHash;
    /**
     * The four ping settings are copied from the context in buildContext and passed unchanged to
     * PDFLauncher.
     */
    private int numeroDePingsAoFicheiroAntesDeExistir;
    private int tempoEntrePingsAntesDoFicheiroExistir;
    private int numeroDePingsAoFicheiroDepoisDeExistir;
    private int tempoEntrePingDepoisDoFicheiroExistir;
    /**
     * Sent back as the checkoutId parameter of the upload in beforeStop.
     */
    private String checkoutId;
    /**
     * Last-modified time of the file just after download; beforeStop compares it with
     * endChangeDate to report whether the file was saved.
     */
    private Date startChangeDate;
    private Date endChangeDate;
    /**
     * Stays FALSE until the upload in beforeStop returns; destroy deletes the local file only when
     * it is TRUE.
     */
    private Boolean postSuccess = Boolean.FALSE;

    public PDFController() {
    }  

    public static void main(String args[]) {
        new PDFController().init(args);
    }

    public static String run(String args[], boolean sleepOnError) {
        return new PDFController().init(args, sleepOnError);
    }
    
    /**
     * Keeps the ping settings and checkout id in fields, because buildExecutor and beforeStop read
     * them from here rather than from the context.
     */
    @Override
    public PDFExecutionContext buildContext(String args[]) {
        log.info("#SA0");
        PDFExecutionContext build = PDFExecutionContext.build(args);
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
        log.info("#SA5");
        log.info("afterStart init");
        boolean validation = false;
        try {
            log.info("1");
            HashMap<String, String> parameters = new HashMap<>();
            log.info("1");
            parameters.put("hashRequest", executionContext.getHashRequest());
            log.info("1");
            // Checking if the given workspace exists. If not, the application creates a directory;
            if (executionContext.getWorkspacePath() != null ) {
                // A path that exists as a regular file is not a directory, so mkdirs returns false
                // and the exception below stops the start.
                File f = new File(executionContext.getWorkspacePath());
                if (f.isDirectory()) {
                    log.info(" a diretoria existe " + f.getAbsolutePath() );
                } else {
                    log.info(" a diretoria não existe ");
                    if (f.mkdirs()) {
                        log.info(" a diretoria foi criada " + f.getAbsolutePath());
                    } else {
                        log.info(" a diretoria não foi criada ");
                        // This lands in the catch below, which clears the file fields and
                        // rethrows.
                        throw new SecurityException("a diretoria não foi criada");
                    }
                }
            } else {
                log.info("workspace não definido");
            }
            // The download sends no extra parameters. The pair's first element is the local
            // absolute path and the second the hash, which later keys the uploaded file.
            // Certificate trust follows AppPreferences.
            Pair<String> filePair = ServletRequestLogic.getFile(executionContext, executionContext.getFileHash(), Collections.EMPTY_MAP, AppPreferences.isTrustAllSSLCertificates());
            log.info("1");
            fileAbsolutePath = filePair.getFirst();
            fileHash = filePair.getSecond();
            // File.lastModified returns 0 for a missing file, so the start date would then be the
            // epoch.
            startChangeDate = new Date(new File(fileAbsolutePath).lastModified());
            if (log.isDebugEnabled()) {
                log.debug("start change date: " + startChangeDate);
            }
        } catch (Exception ex) {
            // Both fields are cleared so no later hook works with half a result, and the exception
            // is rethrown to the caller.
            fileAbsolutePath = null;
            fileHash = null;
            throw ex;
        }
        // Only reached without an exception, so this method returns true or throws; it never
        // returns false.
        validation = true;
        log.info("afterStart end");
        return validation;
    }
    
    /**
     * The launcher arguments go in this order: count before the file exists, interval before,
     * count after, interval after.
     */
    @Override
    public AnoAppletExecutor buildExecutor() {
        log.info("buildExcutor");
        log.info("fileAbsolutePath -> " + fileAbsolutePath);
        log.info("this.tempoEntrePingsAntesDoFicheiroExistir -> " + this.tempoEntrePingsAntesDoFicheiroExistir);
        log.info("this.tempoEntrePingDepoisDoFicheiroExistir -> " + this.tempoEntrePingDepoisDoFicheiroExistir);
        log.info("this.numeroDePingsAoFicheiroAntesDeExistir PDF#SA4-> " + this.numeroDePingsAoFicheiroAntesDeExistir);
        log.info("this.numeroDePingsAoFicheiroDepoisDeExistir -> " + this.numeroDePingsAoFicheiroDepoisDeExistir);
        return new PDFLauncher(fileAbsolutePath, numeroDePingsAoFicheiroAntesDeExistir, tempoEntrePingsAntesDoFicheiroExistir, numeroDePingsAoFicheiroDepoisDeExistir, tempoEntrePingDepoisDoFicheiroExistir);
    }
    

    /**
     * Builds the upload from the state afterStart left. With a null fileAbsolutePath, new File
     * throws NullPointerException before anything is sent.
     */
    @Override
    public String beforeStop() throws Exception {
        log.info("beforeStop init");
        endChangeDate = new Date(new File(fileAbsolutePath).lastModified());
        if (log.isDebugEnabled()) {
            log.debug("end change date: " + endChangeDate);
        }
        log.info("beforeStop 2");
        // Date.equals compares millisecond values. For example, 1000 ms at download and 5000 ms
        // now gives true, while an unsaved file keeps 1000 ms and gives false.
        boolean dateChanged = !startChangeDate.equals(endChangeDate);
        log.info("beforeStop 3");

        HashMap<String, File> filesMap = new HashMap<>();
        log.info("beforeStop 4");
        // When submitChanges is false the map stays empty, so no file is posted, and fileChanged
        // is forced to "false" below.
        if(executionContext.getSubmitChanges())
            filesMap.put(fileHash, new File(fileAbsolutePath));
        log.info("beforeStop 5");
        HashMap<String, String> parameters = new HashMap<>();
        log.info("beforeStop 6");
        parameters.put("fileChanged", executionContext.getSubmitChanges() ? Boolean.toString(dateChanged) : "false");
        parameters.put("hashRequest", executionContext.getHashRequest());
        parameters.put("checkoutId", checkoutId);
        log.info("beforeStop 7");
        String response = null;
        try {
            // The same call uploads the file map and the form parameters together. Its content
            // becomes the return value of this hook.
            PostResponse r = ServletRequestLogic.postFile(executionContext, filesMap, parameters, AppPreferences.isTrustAllSSLCertificates());
            postSuccess = r.isSuccessful();
            response = r.getContent();
        } catch (Exception ex) {
            // A failed post leaves postSuccess FALSE, so destroy keeps the edited file on disk.
            postSuccess = Boolean.FALSE;
            throw ex;
        }
        log.info("beforeStop end");
        return response;
    }
    
    /**
     * The delete result is only logged; a file that cannot be deleted stays in the workspace
     * without an error.
     */
    @Override
    public void destroy() {
        if (log.isDebugEnabled()) {
            log.debug("destroying applet...");
        }
        if(postSuccess){
            File file = new File(fileAbsolutePath);
            if (log.isDebugEnabled()) {
                log.debug("deleting file...");
            }
            boolean delete = file.delete();
            if (log.isTraceEnabled() && delete) {
                log.trace("file deleted.");
            }
        }
    }
}
