/*
 * Builds a Windows machine fingerprint from the baseboard serial and the disk serials, each read
 * through a PowerShell WMI query. createProcess first starts the command by its bare name and, if
 * that cannot be launched, retries once with the full powershell.exe path. getProcessSerial
 * returns the first whitespace-delimited token of the output.
 */
package pt.ano.anoprocess.util;

import java.io.IOException;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class MachineUtilWindows {

	private static final Logger log = Logger.getLogger(MachineUtilWindows.class);

	public static String getMachineValues() {

		String r = "";
		r += getProcessSerial(
				createProcess(new String[] { "powershell", "-NoProfile", "-Command",
						"(Get-WmiObject Win32_BaseBoard).SerialNumber" },
						new String[] { "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe", "-NoProfile",
								"-Command",
								"(Get-WmiObject Win32_BaseBoard).SerialNumber" }))
				+ ' ';
		r += getProcessSerial(createProcess(
				new String[] { "powershell", "-NoProfile", "-Command",
						"Get-WmiObject Win32_DiskDrive | ForEach-Object { $_.SerialNumber }" },
				new String[] { "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe", "-NoProfile",
						"-Command", "Get-WmiObject Win32_DiskDrive | ForEach-Object { $_.SerialNumber }" }))
				+ ' ';

		// Trims the trailing space and turns each remaining space into '-', e.g. "ABC " + "XYZ "
		// becomes "ABC-XYZ".
		return r.trim().replaceAll(" ", "-");
	}

	public static Process createProcess(final String[] params, final String[] altParams) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(params);
			// Nothing is written to the child, so its stdin is closed straight away.
			process.getOutputStream().close();
		} catch (IOException ex) {
			log.error("Erro a executar o comando de " + params[0] + '!', ex);
			if(altParams!=null && altParams.length>0) {
				// Passing null as altParams limits the retry to one fallback; if both launches
				// fail, null is returned.
				return createProcess(altParams, null);
			}
		}
		return process;
	}

	public static String getProcessSerial(Process process) {
		Scanner sc = new Scanner(process.getInputStream());
		// Only the first token is read, so when there are several disks only the first serial is
		// used.
		String serial = sc.next();
		return serial;
	}
}
