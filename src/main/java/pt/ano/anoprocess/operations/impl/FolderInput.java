/*
 * Reads every file under the configured signer input folder, including subfolders, and adds each
 * to the context Base64-encoded, with its name and charset. The folder preference must be set and
 * must point to a directory; otherwise the response is "error" with a helper extra case.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.signer.input.FolderInputContext;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

/**
 * This class will handle the requests for the Signer 
 * 
 */
public class FolderInput implements AnoAppletExecutor<FolderInputContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(FolderInputContext executionContext) {

        if (!AppPreferences.isSignerEnabled()) {
            executionContext.setResponseMsg("Ligação ao FutureSigner não esta ativa no AnoProcess");
            executionContext.setResponse("error");
            return;
        }

        String folderInputPath = AppPreferences.getSignerInputFolder();

        if (folderInputPath == null || "".equals(folderInputPath)) {
            executionContext.setResponseMsg("Parametro de entrada no AnoProcess não esta definido");
            executionContext.setResponse("error");
            executionContext.setResponseExtraCase("showInputFolderHelperMsg");
            return;
        }
        
        List<File> files = new ArrayList<>();
        File folder = new File(folderInputPath);

        if (!folder.isDirectory()) {
            executionContext.setResponseMsg("Parametro de entrada no AnoProcess não é válido");
            executionContext.setResponse("error");
            executionContext.setResponseExtraCase("showInputFolderHelperMsg");
            return;
        }

        listFilesForFolder(folder, files);

        try {

            // The success value is set before reading; a read failure overwrites it with "error",
            // but files added before the failure stay in the context.
            executionContext.setResponse("sucess");
            Charset defaultCharset = Charset.forName("UTF-8");
            for (File file : files) {
                byte[] encoded = Base64.encodeBase64(FileUtils.readFileToByteArray(file));
                // Base64 output is pure ASCII, so decoding it as UTF-8 loses nothing; the charset
                // name passed along is "UTF-8".
                executionContext.addEncodedFile(new String(encoded, defaultCharset), defaultCharset.name(), file.getName());
            }

        } catch (Exception ex) {
            executionContext.setResponseMsg("Ocorreu um erro a ler os ficheiros na pasta");
            executionContext.setResponse("error");
            ex.printStackTrace();
        }
    }

    /**
     * Depth-first walk that appends each non-directory entry to files; the tree is flattened, so
     * files of the same name in different subfolders end up with identical names.
     */
    public void listFilesForFolder(final File folder, List<File> files) {
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry, files);
            } else {
                files.add(fileEntry);
            }
        }
    }
}
