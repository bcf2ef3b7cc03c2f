/*
 * Opens an existing file with the operating system's default handler and blocks until the launched
 * process ends. Before launching, the file's extension is checked against a fixed list. The path
 * is fixed at construction, and the execution context is not read.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.glauncher.GenericFileExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.util.SOUtil;

public class GenericFileLauncher
        implements AnoAppletExecutor<GenericFileExecutionContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    private final String fileAbsolutePath;

    public GenericFileLauncher(String fileAbsolutePath) {
        this.fileAbsolutePath = fileAbsolutePath;
    }

    @Override
    public void execute(GenericFileExecutionContext context) {
        final File file = new File(fileAbsolutePath);
        // A missing file fails at once with an unchecked exception, before the extension check or
        // any process start.
        if ( !file.exists() ) {
            throw new RuntimeException("file not found :" + this.fileAbsolutePath);
        }

        // the file must have a valid extension
        Util.checkValidExtension(this.fileAbsolutePath, 
                             "docx", "doc", "odt",
                             "doc", "dotx", "dot", "ott",
                             "dwf", "dwfx",
                             "graphml", 
                             "pdf");


        ProcessBuilder pb = SOUtil.createProcessBuilderOpenFile(this.fileAbsolutePath);
        try {
            Process p = pb.start();
            Util.obtainFocus();
            // Blocks the calling thread until the launched process exits; its exit code is
            // ignored.
            p.waitFor();

        } catch (IOException ex) {
            // Start and wait failures are only logged, so execute returns normally and the caller
            // cannot tell that the file was not opened.
            log.error(null, ex);
        } catch (InterruptedException ex) {
            log.error(null, ex);
        }
    }

    public String getFileAbsolutePath() {
        return fileAbsolutePath;
    }

}
