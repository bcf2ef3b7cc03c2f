/*
 * Builds a machine fingerprint string by passing the call to the Windows, Linux or Mac collector;
 * any exception, or any other OS, gives an empty string.
 */
package pt.ano.anoprocess.util;

public class MachineUtil {

	public static String getMachineValues() {
		try {
			if (SOUtil.isWindowsUpperEqualToNT()) {
				return MachineUtilWindows.getMachineValues();
			} else if (SOUtil.isLinux()) {
				return MachineUtilLinux.getMachineValues();
			} else if (SOUtil.isMac()) {
				return MachineUtilMac.getMachineValues();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
