package pt.ano.anoprocess.util;

import pt.ano.dss.os.OSHandler;

/**
 * Utilitários dependentes do sistema operativo.
 */
public class SOUtil {

    public static boolean isWindowsUpperEqualToNT() {
        return OSHandler.isWindowsUpperEqualToNT();
    }

    public static boolean isMac() {
        return OSHandler.isMac();
    }

    public static boolean isLinux() {
        return OSHandler.isLinux();
    }

    /**
     * Abre o ficheiro com o programa que o sistema lhe associa; o processo termina quando o
     * programa fecha (no Linux, xdg-open pode terminar logo).
     */
    public static ProcessBuilder createProcessBuilderOpenFile(String path) {
        if (isWindowsUpperEqualToNT()) {
            return new ProcessBuilder("cmd", "/c", "start", "/wait", "\"\"", path);
        } else if (isMac()) {
            return new ProcessBuilder("open", "-W", path);
        }
        return new ProcessBuilder("xdg-open", path);
    }
}
