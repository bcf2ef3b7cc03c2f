/*
 * Builds a Mac machine fingerprint by running two ioreg commands through bash and reading their
 * stdout. The result is the platform serial number with its quotes removed, a hyphen, then the
 * platform UUID with its hyphens removed. If a process cannot be started, its helper returns an
 * empty string.
 */
package pt.ano.anoprocess.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

public class MachineUtilMac {
    public static String getMachineValues() throws IOException, InterruptedException {
        String r = "";
        // The hyphen is always appended, so an empty serial gives a result that begins with '-'.
        r += getMacSerial() + '-';
        r += getDiskSerial();
        return r;
    }

    public static String getMacSerial() {

        Runtime runtime = Runtime.getRuntime();

        final String[] args = {"bash", "-c", "ioreg -l | awk '/IOPlatformSerialNumber/ { print $4;}'"} ;

        Process proc = null;
        String output = "";
        try {
            proc = runtime.exec(args);
            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(proc.getInputStream()));
            // Joins all output lines with no separator; reading ends when the process closes its
            // stdout.
            output = stdInput.lines().collect(Collectors.joining());
            // Strip the surrounding quotes (no output, no serial: the UUID still follows)
            if (output.length() >= 2) {
                output = output.substring(1, output.length() - 1);
            }
        } catch (IOException e) {
            output = "";
        }
        return output;
    }

    public static String getDiskSerial(){

        Runtime runtime = Runtime.getRuntime();
        final String[] args = {"bash", "-c", "ioreg -d2 -c IOPlatformExpertDevice | awk -F\\\" '/IOPlatformUUID/{print $(NF-1)}'"} ;
        Process proc = null;
        String output = "";
        try {
            proc = runtime.exec(args);
            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(proc.getInputStream()));
            // Splitting on '-' and joining with "" removes every hyphen, e.g. AB-CD-EF becomes
            // ABCDEF.
            String[] out =  stdInput.lines().collect(Collectors.joining()).split("-");
            output = String.join("", out);
        } catch (IOException e) {
            output = "";
        }
        return output;
    }
}
