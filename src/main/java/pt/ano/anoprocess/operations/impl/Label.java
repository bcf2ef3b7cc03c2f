/*
 * Prints a PDF file to a printer chosen by name, with margins given in millimetres by the context.
 * execute looks up the print service, loads the document with PDFBox and builds a page format
 * whose imageable area is shrunk by those margins. It then submits all pages, optionally after a
 * print dialog that the user may cancel.
 */
package pt.ano.anoprocess.operations.impl;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

import pt.ano.anoprocess.core.label.LabelExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

public class Label implements AnoAppletExecutor<LabelExecutionContext> {
 protected final Logger log = Logger.getLogger(this.getClass());

    private final String filePath;

    public Label(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void execute(LabelExecutionContext context) {

        Util.obtainFocus();

        // An unknown printer name aborts before the PDF is even loaded.
        PrintService printer = findPrinter(context.getPrinterName());
        if ( printer==null ) {
            throw new RuntimeException("A impressora \"" + context.getPrinterName() + "\" não foi encontrada!");
        }

        // try-with-resources closes the document after printing, on cancel and on error.
        try (PDDocument document = PDDocument.load(new File(filePath))) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(printer);

            // Update paper
            PageFormat pageFormat = job.defaultPage();
            Paper paper = pageFormat.getPaper();

            // Assuming 72 dpi
            double marginX = (context.getHorizontalMargin() / 25.4) * 72.0;
            double marginY = (context.getVerticalMargin() / 25.4) * 72.0;
            paper.setImageableArea(marginX, 						// imageable x
                                   marginY, 						// imageable y
                                   paper.getWidth() - 2 * marginX,  // imageable width
                                   paper.getHeight() - 2 * marginY);// imageable height
            pageFormat.setPaper(paper);

            Book book = new Book();
            // One PDFPrintable covers every page of the document, each scaled to fit the imageable
            // area of the shared page format.
            book.append(new PDFPrintable(document, Scaling.SCALE_TO_FIT), pageFormat, document.getNumberOfPages());

            job.setPageable(book);

            if ( context.getShowConfigDialog() ) {
                // printDialog returns false on cancel; the method then logs and returns without
                // printing or throwing.
                boolean proceed = job.printDialog();
                if ( !proceed ) {
                    log.info("O utilizador cancelou a impressão");
                    return;
                }
            }

            job.print();
        } catch (Exception ex) {
            // Any failure, including load and print errors, reaches the caller wrapped in an
            // unchecked exception.
            throw new RuntimeException("Erro a imprimir!", ex);
        }
    }

    private PrintService findPrinter(String name) {
        // Lists every print service with no flavor or attribute filter. The first name that
        // matches ignoring case wins; null means none matched.
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService printer : printers) {
            if ( printer.getName().equalsIgnoreCase(name) ) {
                return printer;
            }
        }
        return null;
    }
}
