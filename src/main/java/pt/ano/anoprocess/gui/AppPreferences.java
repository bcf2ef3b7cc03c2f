/*
 * Keeps the application's per-user settings in one java.util.prefs node and exposes them as static
 * getters and setters grouped by feature: local server port, per-method switches, allowed origins
 * and programs, update checks, library and browser paths, and several document-service
 * integrations. Every accessor reads or writes the same shared node, so a write is seen by the
 * next read anywhere in the process, and sync pushes changes to the backing store. Getters supply
 * defaults when a key is missing, and a few also normalize input or run one-time migrations on
 * first read. Most stored passwords are Base64-encoded on write and decoded on read, and list
 * settings are kept as a single delimited string.
 */
package pt.ano.anoprocess.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.Updater;
import pt.ano.anoprocess.WebServiceServer;
import pt.ano.anoprocess.model.AuthMode;

public class AppPreferences {
	
	
	/**
	 * Node tied to this class's package for the current user; every key below is relative to it,
	 * and all accessors share this one instance.
	 */
	private final static Preferences prefs = Preferences.userNodeForPackage(AppPreferences.class);	
	private final static Logger log = Logger.getLogger(AppPreferences.class);
	
	public final static String METHOD_NAME_EDIT_DOCUMENT 			= "editDocument";
	public final static String METHOD_NAME_DIGITAL_SIGN 			= "digitalSign";	
	public final static String METHOD_NAME_SCAN_MDD 				= "scanMDD";
	public final static String METHOD_NAME_STAMP		 			= "stamp";
	public final static String METHOD_NAME_PRINT_LABEL 				= "printLabel";
	public final static String METHOD_NAME_EDIT_PDFFORM 			= "editPDFForm";
	public static final String METHOD_NAME_RUN_EXE 					= "runExe";
	public static final String METHOD_NAME_CITIZEN_CARD 			= "citizenCard";
	public static final String METHOD_NAME_OPEN_IE 					= "openIE";
	public static final String METHOD_NAME_STAMP_SCAN_PAPERSTREAM 	= "stampAndScanPaperStream";
	public static final String METHOD_NAME_STAMP_PAPERSTREAM 		= "setStampPaperStream";
	public static final String METHOD_NAME_RESET_STAMP_PAPERSTREAM 	= "resetStampPaperStream";

	/**
	 * Method names gathered in one array for iteration; each can be passed to isMethodEnabled and
	 * setMethodEnabled, so stamp maps to the key method.stamp.enabled.
	 */
	public static final String[] METHOD_NAMES = {
			METHOD_NAME_EDIT_DOCUMENT,
			METHOD_NAME_DIGITAL_SIGN,
			METHOD_NAME_SCAN_MDD,
			METHOD_NAME_STAMP,
			METHOD_NAME_PRINT_LABEL,
			METHOD_NAME_STAMP_SCAN_PAPERSTREAM,
			METHOD_NAME_STAMP_PAPERSTREAM,
			METHOD_NAME_RESET_STAMP_PAPERSTREAM,
			METHOD_NAME_EDIT_PDFFORM,
			METHOD_NAME_RUN_EXE,
			METHOD_NAME_CITIZEN_CARD,
			METHOD_NAME_OPEN_IE,
	};		

	
	/**
	 * Asks the store to sync with its backing storage; any failure is logged as a warning and
	 * swallowed, so callers never get an exception from here.
	 */
	public static void sync() {
		
		try {
			
			prefs.sync();
			
		}
		catch (Exception ex) {
			
			log.warn("Erro a sincronizar as preferências!", ex);
			
		}		
		
	}
	
	/**
	 * Falls back to the server's default port when none has been saved; setServerPort stores any
	 * int without a range check.
	 */
	public static int getServerPort() {
		
		return prefs.getInt("server.port", WebServiceServer.DEFAULT_PORT);
		
	}
	
	public static void setServerPort(int port) {
		
		prefs.putInt("server.port", port);
		
	}
	
	public static List<String> getAllowedPrograms() {
		
		// Programs are kept as one newline-separated string; a missing or blank value yields a new
		// empty list rather than null.
		String programsString = prefs.get("method.runExe.allowedPrograms", null);
		if (!StringUtils.isBlank(programsString)) {
			
			return Util.arrayToList(programsString.split("\n"));
			
		}
		
		return new LinkedList<String>();
		
	}
	
	public static void setAllowedPrograms(Collection<String> programs) {
		
		// Null or empty input removes the key instead of storing an empty string, so
		// getAllowedPrograms then returns an empty list.
		if (programs != null && !programs.isEmpty()) {
			
			prefs.put("method.runExe.allowedPrograms", StringUtils.join(programs, "\n"));
			
		}
		else {
			
			prefs.remove("method.runExe.allowedPrograms");
			
		}
		
	}
	
	public static boolean isProgramAllowed(String program) {
		
		// Exact, case-sensitive match against the stored entries, since List.contains uses equals;
		// the program string is not trimmed or normalized.
		List<String> allowedPrograms = getAllowedPrograms();
		if (allowedPrograms != null) {
			
			return allowedPrograms.contains(program);
			
		}
		
		return false;
		
	}
	
	public static boolean isAutoStartPromptHidden() {
		
		return prefs.getBoolean("app.autoStart.prompt.hidden", false);
		
	}
	
	public static void setAutoStartPromptHidden(boolean hidden) {
		
		prefs.putBoolean("app.autoStart.prompt.hidden", hidden);
		
	}
	
	/**
	 * 1 = automatically check and install updates
	 * 2 = only check updates
	 */
	public static int getAutoUpdateOption() {
		
		// When the updater reports that it cannot install updates, an auto-install choice, whether
		// stored or defaulted, is reported as notify-only; the stored value is left as it is.
		int option = prefs.getInt("app.autoUpdates.option", Updater.UPDATE_AUTO_INSTALL_OPTION);
		if (!Updater.canInstallAutoUpdates() && option == Updater.UPDATE_AUTO_INSTALL_OPTION) {
			
			option = Updater.UPDATE_NOTIFY_OPTION;
			
		}
		
		return option;
		
	}
	
	/**
	 * 1 = automatically check and install updates
	 * 2 = only check updates
	 */
	public static void setAutoUpdateOption(int option) {
		
		// Stores the option as given; getAutoUpdateOption may still report notify-only in its
		// place.
		prefs.putInt("app.autoUpdates.option", option);
		
	}
	
	/**
	 * Number of hours
	 */
	public static int getUpdateCheckInterval() {
		
		return prefs.getInt("app.autoUpdates.interval.hours", 2);
		
	}

	/**
	 * Miliseconds that the program must wait between checks to updates 
	 */
	public static long getUpdateCheckIntervalMilliseconds() {
	
		// Multiplies in long arithmetic so large hour counts can't overflow int; the default 2
		// hours gives 2 * 1000 * 60 * 60 = 7,200,000 ms.
		return getUpdateCheckInterval() * 1000L * 60L * 60L;
		
	}
	
	public static void setUpdateCheckInterval(int interval) {
		
		prefs.putInt("app.autoUpdates.interval.hours", interval);
		
	}
	
	public static boolean isMethodEnabled(String methodName) {
		
		// Methods count as enabled unless explicitly switched off, so a name that was never
		// stored, known or not, returns true.
		return prefs.getBoolean("method." + methodName + ".enabled", true);
		
	}
	
	public static void setMethodEnabled(String methodName, boolean enabled) {
		
		prefs.putBoolean("method." + methodName + ".enabled", enabled);
		
	}
	
	public static boolean isAllOriginsAllowed() {
		
		return prefs.getBoolean("app.allOriginsAllowed", false);
		
	}
	
	public static void setAllOriginsAllowed(boolean allowed) {
		
		prefs.putBoolean("app.allOriginsAllowed", allowed);
		
	}

	public static List<String> getAllowedOrigins() {
		
		// Same newline-separated storage as the program list; entries were already normalized by
		// setAllowedOrigins.
		String originsString = prefs.get("app.allowedOrigins", null);
		if (!StringUtils.isBlank(originsString)) {
			
			return Util.arrayToList(originsString.split("\n"));
			
		}
		
		return new LinkedList<String>();
		
	}
	
	public static void setAllowedOrigins(Collection<String> origins) {
		
		if (origins != null && !origins.isEmpty()) {
			
			// Each origin is normalized before the newline join, so stored entries are in the same
			// form isOriginAllowed compares against.
			String res = "";
			for (String origin : origins) {
				
				if (!res.isEmpty()) {
					
					res += "\n";
					
				}
				
				res += sanitizeOrigin(origin);
				
			}
			
			prefs.put("app.allowedOrigins", res);
			
		}
		else {
			
			prefs.remove("app.allowedOrigins");
			
		}
		
	}
	
	public static boolean isOriginAllowed(String origin) {
		
		// The allow-all flag short-circuits the list lookup.
		if (isAllOriginsAllowed()) {
			
			return true;
			
		}
		
		List<String> allowedOrigins = getAllowedOrigins();
		if (allowedOrigins != null) {
			
			return allowedOrigins.contains(sanitizeOrigin(origin));
			
		}
		
		return false;
		
	}
	
	public static String sanitizeOrigin(String origin) {
		
		if (StringUtils.isEmpty(origin)) {
			
			return null;
			
		}
		
		origin = origin.trim().toLowerCase();
		
		if (origin.endsWith("/")) {
			
			// Only one trailing slash is removed, because lastIndexOf finds the final character.
			origin = origin.substring(0, origin.lastIndexOf("/"));
			
		}
		
		// A missing scheme is inferred from the port: :443 gets https, anything else gets http.
		if (!origin.contains("://")) {
			
			if (origin.endsWith(":443")) {
				
				origin = "https://" + origin;
				
			}
			else {
				
				origin = "http://" + origin;
				
			}
			
		}
		
		if ((origin.endsWith(":80") && origin.startsWith("http://")) ||
				(origin.endsWith(":443") && origin.startsWith("https://"))) {
			
			origin = origin.substring(0, origin.lastIndexOf(":"));
			
		}
		
		return origin;
		
	}
	
	
	public static String getPteidlibjJarPath() {
		
		String path = prefs.get("sign.pteidlibj.path", null);
		// A saved path wins; otherwise an OS-specific default is chosen, with Linux and macOS
		// sharing one path, and on any other OS the result stays null.
		if (path == null) {
			
			if (Util.isOSWindows()) {
				
				path = "C:\\Program Files\\Portugal Identity Card\\sdk\\Java\\pteidlibj.jar";
				
			}
			
			else if (Util.isOSLinux()) {
				
				path = "/usr/local/lib/pteid_jni/pteidlibj.jar";
				
			}
			
			else if (Util.isOSMacOS()) {
				
				path = "/usr/local/lib/pteid_jni/pteidlibj.jar";
				
			}
			
		}
		
		return path;
		
	}
	
	public static void setPteidlibjJarPath(String path) {
		
		prefs.put("sign.pteidlibj.path", path);
		
	}
	
	public static String getIEPath() {
		
		String path = prefs.get("ie.path", null);		
		
		// With no saved path, the Program Files location is used, and the Program Files (x86) one
		// replaces it only if the first is missing and the second exists; if neither exists, the
		// first path is still returned.
		if (path == null) {
			
			path = "C:\\Program Files\\Internet Explorer\\iexplore.exe";
			
			String path2 = "C:\\Program Files (x86)\\Internet Explorer\\iexplore.exe";
			
			if (!new File(path).exists() && new File(path2).exists()) {
				
				path = path2;
				
			}
			
		}
		
		return path;
		
	}
	
	public static void setIEPath(String path) {
		
		prefs.put("ie.path", path);
		
	}
	
	public static boolean isDebugMddTestPagesEnabled() {
		
		return prefs.getBoolean("dev.debug.mdd.testPages", false);
		
	}
	
	public static void setDebugMddTestPagesEnabled(boolean enabled) {
		
		prefs.putBoolean("dev.debug.mdd.testPages", enabled);
		
	}
	
	public static boolean isTrustAllSSLCertificates() {
		
		return prefs.getBoolean("app.trustAllSSLCertificates", false);
		
	}
	
	public static void setTrustAllSSLCertificates(boolean trustAllSSLCertificates) {
		
		prefs.putBoolean("app.trustAllSSLCertificates", trustAllSSLCertificates);
		
	}

	
	public static boolean isEFaturaEnabled() {
		
		return prefs.getBoolean("efaturagov.integration.enabled", false);
		
	}
	
	public static void setEFaturaEnabled(boolean enabled) {
		
		prefs.putBoolean("efaturagov.integration.enabled", enabled);
		
	}
	
	public static boolean isEFaturaUploadEnabled() {
		
		return prefs.getBoolean("efaturagov.upload.enabled", false);
		
	}
	
	public static boolean isEFaturaUploadEnabledAndConfigured() {
		
		// Upload counts as ready only when the base integration is configured, upload is on, a
		// folder is set, at least one extension is listed and the interval in minutes is positive;
		// the extension list is read from the store twice.
		return isEFaturaEnabledAndConfigured() && isEFaturaUploadEnabled() &&
				!StringUtils.isBlank(getEFaturaUploadFolder()) &&
				getEFaturaXMLExtensionsToSync() != null && !getEFaturaXMLExtensionsToSync().isEmpty() &&
				getEFaturaUploadInterval() > 0;
		
	}
	
	public static void setEFaturaUploadEnabled(boolean enabled) {
		
		prefs.putBoolean("efaturagov.upload.enabled", enabled);
		
	}
	
	public static boolean isEFaturaDownloadEnabled() {
		
		return prefs.getBoolean("efaturagov.download.enabled", false);
		
	}
	
	public static boolean isEFaturaNotificationEnabled() {
		
		// The username is compared only after isEFaturaEnabledAndConfigured has confirmed it is
		// non-blank, so equals is never called on null here; the match is exact and
		// case-sensitive.
		return isEFaturaEnabledAndConfigured() && getEFaturaUsername().equals("AS2");
		
	}
	
	public static boolean isEFaturaDownloadEnabledAndConfigured() {
		
		// Download readiness mirrors upload readiness, but it needs only the download flag, a
		// folder and a positive interval, not the extension list.
		return isEFaturaEnabledAndConfigured() && 
				isEFaturaDownloadEnabled() &&
				!StringUtils.isBlank(getEFaturaDownloadFolder()) &&
				getEFaturaDownloadInterval() > 0;
		
	}
	
	public static void setEFaturaDownloadEnabled(boolean enabled) {
		
		prefs.putBoolean("efaturagov.download.enabled", enabled);
		
	}
	
	public static String getEFaturaEndpoint() {
		
		return prefs.get("efaturagov.upload.endpoint", null);
		
	}
	
	public static void setEFaturaEndpoint(String endpoint) {
		
		prefs.put("efaturagov.upload.endpoint", endpoint);
		
	}
	
	public static String getEFaturaUsername() {
		
		return prefs.get("efaturagov.upload.username", null);
		
	}
	
	public static void setEFaturaUsername(String username) {
		
		prefs.put("efaturagov.upload.username", username);
		
	}
	
	public static String getEFaturaPassword() {
		
		String password = prefs.get("efaturagov.upload.password", null);
		
		if (password != null) {
			
			// The password is stored Base64-encoded, and both encoding and decoding use the
			// platform default charset.
			password = new String(Base64.decodeBase64(password));
			
		}
		
		return password;
		
	}
	
	public static void setEFaturaPassword(String password) {
		
		// Null removes the key, so the getter returns null and isEFaturaEnabledAndConfigured fails
		// its blank check.
		if (password != null) {
			
			password = new String(Base64.encodeBase64(password.getBytes()));
			prefs.put("efaturagov.upload.password", password);
			
		}
		else {
			
			prefs.remove("efaturagov.upload.password");
			
		}
		
	}
	
	public static String getEFaturaUploadFolder() {
		
		return prefs.get("efaturagov.upload.folder", null);
		
	}
	
	public static String getEFaturaDownloadFolder() {
		
		return prefs.get("efaturagov.download.folder", null);
		
	}
	
	public static void setEFaturaUploadFolder(String folder) {
		
		prefs.put("efaturagov.upload.folder", folder);
		
	}
	
	public static void setEFaturaDownloadFolder(String folder) {
		
		prefs.put("efaturagov.download.folder", folder);
		
	}
	
	public static boolean isEFaturaUploadingSubfolders() {
		
		return prefs.getBoolean("efaturagov.upload.subfolders", false);
		
	}
	
	public static void setEFaturaUploadingSubFolders(boolean subfolders) {
		
		prefs.putBoolean("efaturagov.upload.subfolders", subfolders);
		
	}
	
	public static boolean isEFaturaDownloadAttachmentsActive() {
		
		return prefs.getBoolean("efaturagov.download.attachements", false);
		
	}
	
	public static void setEFaturaDownloadAttachments(boolean active) {
		
		prefs.putBoolean("efaturagov.download.attachements", active);
		
	}
	
	public static List<String> getEFaturaXMLExtensionsToSync() {
		
		String str = getEFaturaXMLExtensionsToSyncStr();
		
		if (str != null) {
			
			// The comma-separated string is split as stored, with no trimming, because the setter
			// already normalized it; Arrays.asList gives a fixed-size list, so callers can't add
			// or remove entries.
			return Arrays.asList(str.split(","));
			
		}
		
		return new ArrayList<String>();
		
	}
	
	public static String getEFaturaXMLExtensionsToSyncStr() {
		
		return prefs.get("efaturagov.upload.xml.extensions", "xml,zip");
		
	}

	public static void setEFaturaXMLExtensionsToSync(List<String> extensions) {
		
		if (extensions != null) {
			
			// Copies into an ArrayList first because the String overload passes a fixed-size
			// Arrays.asList list, on which it.remove would throw UnsupportedOperationException;
			// the copy also leaves the caller's list untouched.
			extensions = new ArrayList<String>(extensions);
			
			for (ListIterator<String> it = extensions.listIterator(); it.hasNext();) {
				
				String ext = it.next();
				// Each entry is trimmed, lower-cased and stripped of one leading dot, and blank
				// entries are dropped. Trace: ' .XML, ,Zip' gives 'xml' and 'zip', stored as
				// 'xml,zip'.
				ext = ext.trim().toLowerCase();
				
				if (ext.length() > 0) {
					
					if (ext.charAt(0) == '.') {
						
						ext = ext.substring(1);
						
					}
					
					it.set(ext);
					
				}
				else {
					
					it.remove();
					
				}
				
			}
			
			// If nothing survives, xml and zip are used so the stored list is never empty; null
			// input stores nothing at all.
			if (extensions.isEmpty()) {
				
				extensions.add("xml");
				extensions.add("zip");
				
			}
			
			prefs.put("efaturagov.upload.xml.extensions", StringUtils.join(extensions, ","));
			
		}
		
	}
	
	public static void setEFaturaXMLExtensionsToSync(String extensions) {
		
		if (extensions != null) {
			
			setEFaturaXMLExtensionsToSync(Arrays.asList(extensions.split(",")));
			
		}
		
	}
	
	/**
	 * Returns the time interval in minutes
	 */
	public static int getEFaturaUploadInterval() {
		
		return prefs.getInt("efaturagov.upload.interval", 10);
		
	}
	
	/**
	 * Returns the time interval in miliseconds
	 */
	public static long getEFaturaUploadIntervalMilliseconds() {
		
		// Long arithmetic: the default 10 minutes gives 10 * 1000 * 60 = 600,000 ms.
		return getEFaturaUploadInterval() * 1000L * 60L;
		
	}	
	
	public static void setEFaturaUploadInterval(int interval) {
		
		prefs.putInt("efaturagov.upload.interval", interval);
		
	}
	
	/**
	 * Returns the time interval in minutes
	 */
	public static int getEFaturaDownloadInterval() {
		
		return prefs.getInt("efaturagov.download.interval", 10);
		
	}
	
	/**
	 * Returns the time interval in miliseconds
	 */
	public static long getEFaturaDownloadIntervalMilliseconds() {
		
		return getEFaturaDownloadInterval() * 1000L * 60L;
		
	}
	
	public static void setEFaturaDownloadInterval(int interval) {
		
		prefs.putInt("efaturagov.download.interval", interval);
		
	}
	
	public static boolean isEFaturaEnabledAndConfigured() {
		
		// The base integration is configured when the flag is on and the endpoint, username and
		// decoded password are all non-blank; the upload, download and notification checks all
		// build on this.
		return isEFaturaEnabled() && 
				!StringUtils.isBlank(getEFaturaEndpoint()) && 
				!StringUtils.isBlank(getEFaturaUsername()) && 
				!StringUtils.isBlank(getEFaturaPassword());
		
	}
	
	public static boolean isEfaturaServiceRunning() {
		
		// The running flag and the stop-request flag are persisted like any other setting, so they
		// keep their values across restarts until set again.
		return prefs.getBoolean("efaturagov.service.running", false);
		
	}
	
	public static void setEfaturaServiceRunning(boolean running) {
		
		prefs.putBoolean("efaturagov.service.running", running);
		
	}
	
	public static boolean isAskedToStopEfaturaService() {
		
		return prefs.getBoolean("efaturagov.service.stop", false);
		
	}
	
	public static void setAskedToStopEfaturaService(boolean stop) {
		
		prefs.putBoolean("efaturagov.service.stop", stop);
		
	}
	
	public static boolean isSignerEnabled() {
		
		// One-time default: the first call that finds the marker unset records the marker and
		// forces the signer on, overriding any earlier stored false, so this getter writes to the
		// store; later calls just read the flag, defaulting to true.
		if (!prefs.getBoolean("signer.upload.enabled.forcedDefault", false)) {
			
			prefs.putBoolean("signer.upload.enabled.forcedDefault", true);
			
			setSignerEnabled(true);
			
		}
		
		return prefs.getBoolean("signer.upload.enabled", true);
		
	}
	
	public static void setSignerEnabled(boolean enabled) {
		
		prefs.putBoolean("signer.upload.enabled", enabled);
		
	}
	
	public static String getSignerEndpoint() {
		
		String url = prefs.get("signer.upload.endpoint", null);
		
		// A blank or missing endpoint falls back to the built-in service URL.
		if (StringUtils.isBlank(url)) {
			
			url = "https://signer-saas.vendor.example/signer/services/api/";
			
		}
		
		return url;
		
	}
	
	public static void setSignerEndpoint(String endpoint) {
		
		prefs.put("signer.upload.endpoint", endpoint);
		
	}
	
	public static AuthMode getSignerAuthMode() {
		
		String authMode = prefs.get("signer.upload.authmode", null);
		
		// Stored as the enum constant's name; valueOf throws IllegalArgumentException if the
		// stored text matches no AuthMode constant.
		return authMode == null ? null : AuthMode.valueOf(authMode);
		
	}
	
	public static void setSignerAuthMode(AuthMode mode) {
		
		if (mode == null) {
			
			prefs.remove("signer.upload.authmode");
			
		}
		else {
			
			prefs.put("signer.upload.authmode", mode.name());
			
		}
		
	}

	public static String getSignerCounterKey() {
		
		return prefs.get("signer.upload.counterkey", null);
		
	}
	
	public static void setSignerCounterKey(String counterkey) {
		
		prefs.put("signer.upload.counterkey", counterkey);
		
	}
	
	public static String getSignerUsername() {
		
		// Runs the one-time credential cleanup before reading, so a username it removes is never
		// returned.
		validateSignerCreds();
		
		return prefs.get("signer.upload.username", null);
		
	}
	
	public static void setSignerUsername(String username) {
		
		prefs.put("signer.upload.username", username);
		
	}
	
	public static String getSignerPassword() {
		
		// Same cleanup guard as the username getter, followed by the same Base64 decode used for
		// the other stored passwords.
		validateSignerCreds();
		
		String password = prefs.get("signer.upload.password", null);
		
		if (password != null) {
			
			password = new String(Base64.decodeBase64(password));
			
		}
		
		return password;
		
	}
	
	public static void setSignerPassword(String password) {
		
		if (password != null) {
			
			password = new String(Base64.encodeBase64(password.getBytes()));
			prefs.put("signer.upload.password", password);
			
		}
		else {
			
			prefs.remove("signer.upload.password");
			
		}
		
	}
	
	
	/**
	 * Removes the stored default signer credentials once, then marks the preferences as normalized
	 */
	private static void validateSignerCreds() {
		
		// Runs from whichever credential getter is called first; the marker is set whether or not
		// anything was removed, so a later save of that same username is kept.
		if (!prefs.getBoolean("signer.normalized", false)) {
			
			if ("VENDOR".equals(prefs.get("signer.upload.username", null))) {
				
				prefs.remove("signer.upload.username");
				prefs.remove("signer.upload.password");
				
			}
			
			prefs.putBoolean("signer.normalized", true);
			
		}
		
	}
	
	public static String getSignerInputFolder() {
		
		return prefs.get("signer.input.folder", null);
		
	}
	
	public static void setSignerInputFolder(String folder) {
		
		prefs.put("signer.input.folder", folder);
		
	}
	
	public static String getSignerOutputFolder() {
		
		String dir = prefs.get("signer.output.folder", null);
		
		// A blank or missing folder falls back to C:\tmp\ano on Windows or /tmp/ano elsewhere.
		if (StringUtils.isBlank(dir)) {
			
			dir = Util.isOSWindows() ? "C:\\tmp\\ano" : "/tmp/ano";
			
		}
		
		return dir;
		
	}
	
	public static void setSignerOutputFolder(String folder) {
		
		prefs.put("signer.output.folder", folder);
		
	}
	
	public static String getSignerSignaturePath() {
		
		return prefs.get("signer.signature.path", null);
		
	}
	
	public static void setSignerSignaturePath(String signature) {
		
		prefs.put("signer.signature.path", signature);
		
	}
	
	public static void setSeAPIntegrationActive(boolean isEnabled) {
		
		prefs.putBoolean("seap.integration.active", isEnabled);
		
	}
	
	public static boolean isSeAPIntegrationActive() {
		
		return prefs.getBoolean("seap.integration.active", false);
		
	}
	
	public static void setSeAPIntegrationEndpoint(String endpoint) {
		
		prefs.put("seap.integration.endpoint", endpoint);
		
	}
	
	public static String getSeAPIntegrationEndpoint() {
		
		return prefs.get("seap.integration.endpoint", null);
		
	}
	
	public static void setSeAPIntegrationUsername(String username) {
		
		prefs.put("seap.integration.username", username);
		
	}
	
	public static String getSeAPIntegrationUsername() {
		
		return prefs.get("seap.integration.username", null);
		
	}
	
	public static void setSeAPIntegrationPassword(String password) {
		
		// The SeAP password is stored and returned as given, without the Base64 step used for the
		// other integration passwords.
		prefs.put("seap.integration.password", password);
		
	}
	
	public static String getSeAPIntegrationPassword() {
		
		return prefs.get("seap.integration.password", null);
		
	}
	
	/**
	 * Number of minutes
	 */
	public static void setSeAPIntegrationMinutesBetweenExecution(long value) {
		
		// The setter, the getter and the millisecond getter all share this key, so it must stay
		// identical in all three.
		prefs.putLong("seap.integration.seconds.between.execution", value);
		
	}
	
	/**
	 * Number of minutes
	 */
	public static long getSeAPIntegrationMinutesBetweenExecution() {
		
		return prefs.getLong("seap.integration.seconds.between.execution", 0);
		
	}
	
	/**
	 * Miliseconds that the program must wait between executions of the service 
	 */
	public static long getSeAPIntegrationMillisecondsBetweenExecution() {
		
		// Converts the stored minutes in long arithmetic: 5 becomes 5 * 60 * 1000 = 300,000 ms,
		// while the default 0 leaves isSeAPIntegrationTotallyConfigured false.
		return prefs.getLong("seap.integration.seconds.between.execution", 0) * 60 * 1000;
		
	}	
	
	public static boolean isSeAPIntegrationTotallyConfigured() {
		
		// Readiness here doesn't check the active flag; it needs the endpoint, username and
		// password to be non-blank and the interval to be positive.
		return !StringUtils.isBlank(getSeAPIntegrationEndpoint()) &&
				!StringUtils.isBlank(getSeAPIntegrationUsername()) &&
				!StringUtils.isBlank(getSeAPIntegrationPassword()) &&
				getSeAPIntegrationMinutesBetweenExecution() > 0;
		
	}
	
	

	public static boolean isEFaturaFuturedocEnabled() {
		
		return prefs.getBoolean("efaturagov.futuredoc.enabled", false);
		
	}
	
	public static void setEFaturaFuturedocEnabled(boolean enabled) {
		
		prefs.putBoolean("efaturagov.futuredoc.enabled", enabled);
		
	}

	/**
	 * @return the EFatura Endpoint 
	 */
	public static String getEFaturaFuturedocEFaturaEndpoint() {
		
		// The Futuredoc integration keeps two credential sets, one per endpoint, under parallel
		// key names.
		return prefs.get("efaturagov.futuredoc.efaturagov.endpoint", null);
		
	}
	
	public static void setEFaturaFuturedocEFaturaEndpoint(String endpoint) {
		
		prefs.put("efaturagov.futuredoc.efaturagov.endpoint", endpoint);
		
	}
	
	/**
	 * @return the Futuredoc Endpoint 
	 */
	public static String getEFaturaFuturedocFuturedocEndpoint() {
		
		return prefs.get("efaturagov.futuredoc.futuredoc.endpoint", null);
		
	}
	
	public static void setEFaturaFuturedocFuturedocEndpoint(String endpoint) {
		
		prefs.put("efaturagov.futuredoc.futuredoc.endpoint", endpoint);
		
	}
	
	public static String getEFaturaFuturedocEFaturaUsername() {
		
		return prefs.get("efaturagov.futuredoc.efaturagov.username", null);
		
	}
	
	public static void setEFaturaFuturedocEFaturaUsername(String username) {
		
		prefs.put("efaturagov.futuredoc.efaturagov.username", username);
		
	}
	
	public static String getEFaturaFuturedocFuturedocUsername() {
		
		return prefs.get("efaturagov.futuredoc.futuredoc.username", null);
		
	}
	
	public static void setEFaturaFuturedocFuturedocUsername(String username) {
		
		prefs.put("efaturagov.futuredoc.futuredoc.username", username);
		
	}
	
	public static String getEFaturaFuturedocEFaturaPassword() {
		
		// Both Futuredoc passwords use the same Base64 storage as the other encoded passwords, and
		// null removes the key.
		String password = prefs.get("efaturagov.futuredoc.efaturagov.password", null);
		
		if (password != null) {
			
			password = new String(Base64.decodeBase64(password));
			
		}
		
		return password;
		
	}
	
	public static void setEFaturaFuturedocEFaturaPassword(String password) {
		
		if (password != null) {
			
			password = new String(Base64.encodeBase64(password.getBytes()));
			prefs.put("efaturagov.futuredoc.efaturagov.password", password);
			
		}
		else {
			
			prefs.remove("efaturagov.futuredoc.efaturagov.password");
			
		}
		
	}
	
	public static String getEFaturaFuturedocFuturedocPassword() {
		
		String password = prefs.get("efaturagov.futuredoc.futuredoc.password", null);
		
		if (password != null) {
			
			password = new String(Base64.decodeBase64(password));
			
		}
		
		return password;
		
	}
	
	public static void setEFaturaFuturedocFuturedocPassword(String password) {
		
		if (password != null) {
			
			password = new String(Base64.encodeBase64(password.getBytes()));
			prefs.put("efaturagov.futuredoc.futuredoc.password", password);
			
		}
		else {
			
			prefs.remove("efaturagov.futuredoc.futuredoc.password");
			
		}
		
	}
	
	/**
	 * Returns the time interval in minutes
	 */
	public static int getEFaturaFuturedocInterval() {
		
		return prefs.getInt("efaturagov.futuredoc.interval", 10);
		
	}
	
	/**
	 * Returns the time interval in miliseconds
	 */
	public static long getEFaturaFuturedocIntervalMilliseconds() {
		
		// Long arithmetic: the default 10 minutes gives 600,000 ms.
		return getEFaturaFuturedocInterval() * 1000L * 60L;
		
	}
	
	public static void setEFaturaFuturedocInterval(int interval) {
		
		prefs.putInt("efaturagov.futuredoc.interval", interval);
		
	}
	
	public static boolean isEFaturaFuturedocEnabledAndConfigured() {
		
		// Needs the flag on, all six endpoint, username and password values non-blank, and a
		// positive interval.
		return isEFaturaFuturedocEnabled() && 
				!StringUtils.isBlank(getEFaturaFuturedocEFaturaEndpoint()) && 
				!StringUtils.isBlank(getEFaturaFuturedocFuturedocEndpoint()) && 
				!StringUtils.isBlank(getEFaturaFuturedocEFaturaUsername()) && 
				!StringUtils.isBlank(getEFaturaFuturedocFuturedocUsername()) && 
				!StringUtils.isBlank(getEFaturaFuturedocEFaturaPassword()) &&
				!StringUtils.isBlank(getEFaturaFuturedocFuturedocPassword()) &&
				getEFaturaFuturedocInterval() > 0;
		
	}
	
	
	
	
	public static Preferences getPrefs() {
		// Exposes the shared node so callers can reach keys directly, bypassing the defaults and
		// normalization above.
		return prefs;
	}

}
