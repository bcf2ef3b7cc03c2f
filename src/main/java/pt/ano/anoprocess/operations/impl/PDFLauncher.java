/*
 * Opens a PDF form in the system's default viewer, then blocks on a modal submit dialog and
 * records the answer in the context. execute checks that the file exists and has a pdf extension
 * before starting the viewer, and it does not wait for the viewer. The four ping counts and
 * intervals are fixed per instance and are only logged by execute.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.pdf.PDFExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.util.SOUtil;

public class PDFLauncher
        implements AnoAppletExecutor<PDFExecutionContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    private final String fileAbsolutePath;
    /**
     * These fields hold ping counts and intervals, before and after the file exists; the intervals
     * are held in milliseconds.
     */
    private final int numeroDePingsAoFicheiroAntesDeExistir;
    private final int tempoEntrePingsAntesDoFicheiroExistir;
    private final int numeroDePingsAoFicheiroDepoisDeExistir;
    private final int tempoEntrePingDepoisDoFicheiroExistir;

    /**
     * The default constructor stores 500 pings and stores 2000 directly as each interval, with no
     * conversion.
     */
    public PDFLauncher(String filePath) {
        this.fileAbsolutePath = filePath;

        //Default waits
        this.numeroDePingsAoFicheiroAntesDeExistir = 500;
        this.tempoEntrePingsAntesDoFicheiroExistir = 2000;

        this.numeroDePingsAoFicheiroDepoisDeExistir = 500;
        this.tempoEntrePingDepoisDoFicheiroExistir = 2000;
    }

    /**
     * Interval arguments are given in seconds and converted, so 2 becomes 2000; counts are stored
     * unchanged.
     */
    public PDFLauncher(String fileAbsolutePath,
                       int numeroDePingsAoFicheiroAntesDeExistir,
                       int tempoEntrePingsAntesDoFicheiroExistir,
                       int numeroDePingsAoFicheiroDepoisDeExistir,
                       int tempoEntrePingDepoisDoFicheiroExistir) {
        this.fileAbsolutePath = fileAbsolutePath;

        this.numeroDePingsAoFicheiroAntesDeExistir = numeroDePingsAoFicheiroAntesDeExistir;
        this.tempoEntrePingsAntesDoFicheiroExistir = secondsToMiliSeconds(tempoEntrePingsAntesDoFicheiroExistir);

        this.numeroDePingsAoFicheiroDepoisDeExistir = numeroDePingsAoFicheiroDepoisDeExistir;
        this.tempoEntrePingDepoisDoFicheiroExistir = secondsToMiliSeconds(tempoEntrePingDepoisDoFicheiroExistir);
    }

    @Override
    public void execute(PDFExecutionContext context) {
  
        log.info("this.tempoEntrePingsAntesDoFicheiroExistir-> PDF#SA1" + tempoEntrePingsAntesDoFicheiroExistir);
        log.info("this.tempoEntrePingDepoisDoFicheiroExistir-> " + tempoEntrePingDepoisDoFicheiroExistir);
        log.info("this.numeroDePingsAoFicheiroAntesDeExistir -> PDF#SA2" + numeroDePingsAoFicheiroAntesDeExistir);
        log.info("this.numeroDePingsAoFicheiroDepoisDeExistir -> " + numeroDePingsAoFicheiroDepoisDeExistir);

        log.info("execute 1");
        if ( log.isDebugEnabled() ) {
            log.debug("file: " + fileAbsolutePath);
        }

        log.info("execute 2");
        File file = new File(this.fileAbsolutePath);
        // A missing file fails before the extension check and before the viewer starts.
        if ( !file.exists() ) {
            throw new RuntimeException("file not found :" + this.fileAbsolutePath);
        }
        
        log.info("execute 3");
        // the file must have a valid extension
        Util.checkValidExtension(this.fileAbsolutePath, "pdf");

        log.info("execute 4 PDF#SA7");

        try {
            
            ProcessBuilder pb = SOUtil.createProcessBuilderOpenFile(this.fileAbsolutePath);
            Util.obtainFocus();
            // The viewer process is not awaited; the dialog below is what holds execute until the
            // user answers.
            pb.start();
            
            boolean submit = this.showSubmitDialogAndWait();
            // The boolean returned by the dialog becomes the context's submit flag.
            context.setSubmitChanges(submit);
            
        } catch (IOException ex) {
            // If the viewer cannot start, the IOException is logged and rethrown unchecked, and
            // the submit flag is left unset.
            log.error(null, ex);
            throw new RuntimeException(ex);
        }

        log.info("execute end");
      
    }

    /**
     * A null argument throws NullPointerException on unboxing. Values above about 2,147,483
     * seconds overflow int.
     */
    public static Integer secondsToMiliSeconds(Integer x) {
        return x * 1000;
    }

    /**
     * Check if ficheiro em causa já existe aberto
     *
     * @param filePath
     * @return
     */
    private boolean isFileOpenByAnotherProcess(String filePath) {

        // Opening in append mode leaves existing content intact, and FileWriter creates the file
        // if it is absent. Any IOException from opening or closing is reported as the file being
        // held by another process.
        FileWriter fw;
        try {
            //Se o ficheiro está bloqueado este buffer lança IOException
            fw = new FileWriter(filePath, true);
            //Fecha o buffer
            fw.close();
            log.info("Ficheiro fechado");
            return false;
        } catch (IOException ex) {
            log.info("Ficheiro aberto por outro processo");
            return true;
        }
    }

    /**
     * The HTML message shows the target path in italics, so the user knows where to save the
     * edited form.
     */
    private boolean showSubmitDialogAndWait() {
        return Util.showSubmitDialogAndWait(
                "<html>" +
                        "O formulário será aberto no leitor de PDF.<br/>" +
                        "<br/>" +
                        "Quando terminar a edição do formulário, guarde-o no ficheiro:<br/>" +
                        "<i>" + this.fileAbsolutePath + "</i><br/>" +
                        "<br/>" +
                        "E depois clique no botão \"Submeter\"." +
                        "</html>"
        );
    }
}
