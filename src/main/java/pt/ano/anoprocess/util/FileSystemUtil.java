package pt.ano.anoprocess.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileSystemUtil {

    /**
     * Apaga a pasta e todo o seu conteúdo; uma pasta que não existe é ignorada.
     */
    public static void deleteDirectory(File directory) {
        FileUtils.deleteQuietly(directory);
    }
}
