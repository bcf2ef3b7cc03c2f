package pt.ano.anoprocess.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MachineUtilLinux {
    /**
     * The result is the product serial (when the user can read it), a hyphen, and the machine id
     * (/etc/machine-id), like its Windows and Mac siblings.
     */
    public static String getMachineValues() throws IOException, InterruptedException {
        String r = "";
        r += readFirstLine("/sys/class/dmi/id/product_serial") + '-';
        r += readFirstLine("/etc/machine-id");
        return r;
    }

    private static String readFirstLine(String path) {
        try {
            File file = new File(path);
            return file.canRead() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
