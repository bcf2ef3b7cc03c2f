/*
 * Opens a local file with the system's default handler and, where it can, waits until the user has
 * finished with it. On Windows or Linux, office documents are tracked through the lock files
 * office suites create beside them: polling waits until one appears, then until all are gone. For
 * other files or systems it waits for the opener process and, if that returned quickly, asks the
 * user whether to submit and stores the answer in the context. Missing files and blocked
 * extensions are rejected before anything is launched.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.document.DocumentExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.util.SOUtil;

public class DocumentLauncher implements AnoAppletExecutor<DocumentExecutionContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    /**
     * An opener that returns in under 3000 ms is treated as having passed the document on to run
     * in the background, which triggers the submit dialog.
     */
    private static final long MAX_TIME_TO_DETECT_BACKGROUND_LAUNCH = 3000;
    private static final String[] OFFICE_EXTENSIONS = {"doc", "docx", "dot", "dotx", "odt", "ott", "xls", "xlsx", "xlt", "xltx",
        "ods", "ots", "ppt", "pptx", "pot", "potx", "odp", "otp", "rtf"};
    /**
     * Passed to Util.checkNotValidExtension before any process builder is created.
     */
    private static final String[] ILLEGAL_EXTENSIONS = {"bat", "bin", "cab", "cmd", "com", "cpl", "ex_", "exe", "gadget", "inf",
        "inf1", "ins", "inx", "isu", "job", "jse", "lnk", "msc", "msi", "msix", "msp", "mst", "paf", "pif",
        "ps1", "reg", "rgs", "scr", "sct", "shb", "shs", "u3p", "vb", "vbe", "vbs", "vbscript", "ws", "wsf", "wsh"};

    private final String fileAbsolutePath;
    /**
     * Poll counts and intervals for the two lock-file loops; intervals are held in milliseconds,
     * converted from the seconds given to the constructor.
     */
    private final int numeroDePingsAoFicheiroAntesDeExistir;
    private final int tempoEntrePingsAntesDoFicheiroExistir;
    private final int numeroDePingsAoFicheiroDepoisDeExistir;
    private final int tempoEntrePingDepoisDoFicheiroExistir;

    public DocumentLauncher(final String filePath) {
        this.fileAbsolutePath = filePath;
        // Defaults are 500 polls every 2000 ms for each loop; since the loops test count <= limit,
        // each can run 501 times, about 1002 seconds.
        this.numeroDePingsAoFicheiroAntesDeExistir = 500;
        this.tempoEntrePingsAntesDoFicheiroExistir = secondsToMiliSeconds(2);
        this.numeroDePingsAoFicheiroDepoisDeExistir = 500;
        this.tempoEntrePingDepoisDoFicheiroExistir = secondsToMiliSeconds(2);
    }

    public DocumentLauncher(final String fileAbsolutePath, final int numeroDePingsAoFicheiroAntesDeExistir, final int tempoEntrePingsAntesDoFicheiroExistir,
            final int numeroDePingsAoFicheiroDepoisDeExistir, final int tempoEntrePingDepoisDoFicheiroExistir) {
        this.fileAbsolutePath = fileAbsolutePath;
        this.numeroDePingsAoFicheiroAntesDeExistir = numeroDePingsAoFicheiroAntesDeExistir;
        // Intervals arrive in seconds; multiplying by 1000 overflows int for values above 2147483.
        this.tempoEntrePingsAntesDoFicheiroExistir = secondsToMiliSeconds(tempoEntrePingsAntesDoFicheiroExistir);
        this.numeroDePingsAoFicheiroDepoisDeExistir = numeroDePingsAoFicheiroDepoisDeExistir;
        this.tempoEntrePingDepoisDoFicheiroExistir = secondsToMiliSeconds(tempoEntrePingDepoisDoFicheiroExistir);
    }

    @Override
    public void execute(final DocumentExecutionContext context) {
        log.info("this.tempoEntrePingsAntesDoFicheiroExistir->" + this.tempoEntrePingsAntesDoFicheiroExistir);
        log.info("this.tempoEntrePingDepoisDoFicheiroExistir-> " + this.tempoEntrePingDepoisDoFicheiroExistir);
        log.info("this.numeroDePingsAoFicheiroAntesDeExistir -> " + this.numeroDePingsAoFicheiroAntesDeExistir);
        log.info("this.numeroDePingsAoFicheiroDepoisDeExistir -> " + this.numeroDePingsAoFicheiroDepoisDeExistir);
        log.info("execute 1");
        if (log.isDebugEnabled()) {
            log.debug("file: " + fileAbsolutePath);
        }
        log.info("execute 2");
        final File file = new File(fileAbsolutePath);
        // A missing file fails at once, before the extension check or any launch.
        if (!file.exists()) {
            throw new RuntimeException("file not found :" + fileAbsolutePath);
        }
        log.info("execute 3");
        Util.checkNotValidExtension(fileAbsolutePath, ILLEGAL_EXTENSIONS);
        String operatingSystem = System.getProperty("os.name");

        log.info("execute 4");
        final ProcessBuilder pb = SOUtil.createProcessBuilderOpenFile(fileAbsolutePath);

        final boolean isOfficeFile = Util.checkIfIsExtension(fileAbsolutePath, OFFICE_EXTENSIONS);
        
        // Lock-file polling is used only when both conditions hold; a .docx on macOS, for example,
        // takes the else branch.
        if ((operatingSystem.toLowerCase().contains("windows") || operatingSystem.toLowerCase().contains("linux")) && isOfficeFile) {
            // Polls the office lock files to detect when the editing ends

            log.debug("toString:" + pb.toString());
            log.info("execute 5");
            try {
                int count = 0;
                Util.obtainFocus();
                // The opener is started but never waited on in this branch; only the lock files
                // signal when editing ends.
                pb.start();

                // For "report.docx" the candidates are "~$port.docx", "~$eport.docx",
                // "~$report.docx" and ".~lock.report.docx#", all in the document's own folder; the
                // first three drop two, one or no leading characters of the name.
                String tempFileName = "~$" + file.getName().substring(2);
                String tempFileName2 = "~$" + file.getName().substring(1);
                String tempFileName3 = "~$" + file.getName();
                //usedby open office
                String tempFileNameLibre = ".~lock." + file.getName() + "#";
                
                File temp = new File(file.getParent(), tempFileName);
                File temp2 = new File(file.getParent(), tempFileName2);
                File temp3 = new File(file.getParent(), tempFileName3);
                File tempLibre = new File(file.getParent(), tempFileNameLibre);
                // temp don't exists 
                while ((!(temp.exists()) && !(temp2.exists()) && !(temp3.exists())) && !(tempLibre.exists()) && count <= this.numeroDePingsAoFicheiroAntesDeExistir) {
                    log.info("execute while1 " + count);
                    Thread.sleep(this.tempoEntrePingsAntesDoFicheiroExistir);
                    count++;
                }
                count = 0;
                // wait a few seconds before checking the lock files again
                Thread.sleep(3000);
                // temp exists
                while (((temp.exists()) || (temp2.exists()) || (temp3.exists()) || (tempLibre.exists())) && count <= this.numeroDePingsAoFicheiroDepoisDeExistir) {
                    log.info("execute while2 " + count);
                    Thread.sleep(this.tempoEntrePingDepoisDoFicheiroExistir);
                    count++;
                }
            } catch (InterruptedException ex) {
                log.error(null, ex);
                throw new RuntimeException(ex);
            } catch (IOException ex) {
                log.error(null, ex);
                throw new RuntimeException(ex);
            }

        } else {
            try {
                // Check if it's opening the document/spec on the background
                // This object contains the current time
                final long startTime = System.currentTimeMillis();
                final Process p = pb.start();
                p.waitFor();

                // For example, an opener that exits after 800 ms triggers the dialog, while one
                // that blocks for 10 s leaves submitChanges unset.
                if (System.currentTimeMillis() - startTime < MAX_TIME_TO_DETECT_BACKGROUND_LAUNCH) {
                    boolean submit = showSubmitDialogAndWait();
                    context.setSubmitChanges(submit);
                }

            } catch (IOException ex) {
                log.error(null, ex);
                throw new RuntimeException(ex);
            } catch (InterruptedException ex) {
                log.error(null, ex);
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            }
        }
        log.info("execute end");
    }

    /**
     * Unboxes x, so a null argument throws NullPointerException; the product is plain int
     * arithmetic.
     */
    public static Integer secondsToMiliSeconds(final Integer x) {
        return x * 1000;
    }

    /**
     * Blocks until the user answers; the returned flag becomes the context's submitChanges value.
     */
    private boolean showSubmitDialogAndWait() {
        final String msg = "<html>Foi detetada a abertura do documento em segundo plano.<br/><br/>"
                + "Quando terminar a edição do documento e o guardar, clique no botão \"Submeter\".</html>";
        return Util.showSubmitDialogAndWait(msg);
    }

}
