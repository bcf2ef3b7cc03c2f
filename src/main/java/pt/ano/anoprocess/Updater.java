/*
 * Checks a version properties file on the update server and either opens the browser on an
 * installer download or replaces the running jar in three phases. installUpdate downloads the jar
 * to "<app>.new" beside the current one and starts it. updatePhase2, running from ".new", renames
 * the original to ".old", copies itself over the original path and starts that copy. updatePhase3
 * deletes ".new". UpdateCheckTimerTask repeats the check on a timer and acts on the stored
 * auto-update option. The static ignoredVersions set and updateCheckTimer are shared by all
 * callers.
 */
package pt.ano.anoprocess;

import dorkbox.util.Desktop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.UpdateDialog;
import pt.ano.anoprocess.gui.Util;

public class Updater {

    private final static Logger log = Logger.getLogger(Updater.class);

    /**
     * Values stored by AppPreferences as the auto-update option: 1 installs without asking, 2 only
     * shows the update dialog, and 3 makes the timer task stop itself.
     */
    public final static int UPDATE_AUTO_INSTALL_OPTION = 1, UPDATE_NOTIFY_OPTION = 2, UPDATE_MANUAL_OPTION = 3;

    /**
     * Compared by isVersionIgnored against a trimmed, upper-cased version, so entries only match
     * if they are stored upper-cased and without surrounding spaces.
     */
    private static final Set<String> ignoredVersions = new HashSet<>();

    /**
     * Null whenever no periodic check is scheduled; startUpdateCheckTimer and stopUpdateCheckTimer
     * rely on this to create at most one timer.
     */
    private static Timer updateCheckTimer;

    private Updater() {
    }

    /**
     * Returns the loaded version properties only when a different version is offered and not
     * skipped; every other outcome, errors included, returns null. The flags only control which
     * dialogs are shown.
     */
    public static Properties checkForUpdates(boolean informIfNewVersion, boolean informIfNoNewVersion, boolean informIfError, boolean skipVersionIfIgnored) {
        HttpURLConnection conn = null;
        try {
            log.info("A procurar atualizações...");
            URL url = new URL(ANOProcess.UPDATE_BASE_URL + ANOProcess.UPDATE_VERSION_FILE_PATH);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200, redirects included, goes to the error branch rather than
            // being followed.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                Properties properties = new Properties();
                properties.load(in);
                String newVersion = properties.getProperty("app.version");
                log.info("Versão atual: " + ANOProcess.APP_VERSION);
                log.info("Última versão: " + newVersion);
                // A new version is any value that differs from APP_VERSION after trimming and
                // ignoring case, so an older version on the server also counts. With
                // skipVersionIfIgnored, a version in ignoredVersions is treated as no update.
                if (newVersion != null && !newVersion.trim().equalsIgnoreCase(ANOProcess.APP_VERSION) && (!skipVersionIfIgnored || !isVersionIgnored(newVersion))) {
                    if (informIfNewVersion) {
                        // invokeAndWait blocks the calling thread, for example the timer thread,
                        // until the dialog code has run on the event thread. The always-on-top
                        // frame is the owner so the dialog shows in front of other windows.
                        SwingUtilities.invokeAndWait(() -> {
                            JFrame frame = new JFrame();
                            frame.setAlwaysOnTop(true);
                            new UpdateDialog(frame).show(properties, newVersion.trim());
                        });
                    }

                    //new version
                    return properties;
                } else {
                    //no new version
                    if (informIfNoNewVersion && (!skipVersionIfIgnored || !isVersionIgnored(newVersion))) {
                        // Also reached when the offered version equals the current one, which is
                        // the normal "up to date" case.
                        Util.showMessage(I18n.t("updater.noNewVersion"));
                    } else if (newVersion != null && skipVersionIfIgnored && isVersionIgnored(newVersion)) {
                        // Only logged, because a skipped version is not reported to the user as an
                        // error or as "up to date".
                        log.info("O utilizador respondeu \"Agora não\" a esta versão, por isso saltar esta versão.");
                    }
                    return null;
                }
            } else {
                //error
                int errorCode = conn.getResponseCode();
                // Status code and message are captured before the lambda so the later dialog does
                // not read the connection after it is disconnected in finally.
                String errorMessage = conn.getResponseMessage();
                log.error("Erro a verificar se há atualizações! " + errorCode + " - " + errorMessage);
                if (informIfError) {
                    // invokeLater does not wait, so null is returned while the error dialog may
                    // still be pending.
                    SwingUtilities.invokeLater(() -> {
                        Util.showErrorMessage(I18n.t("updater.errorChecking") + "\n" + errorCode + " - " + errorMessage);
                    });
                }
                return null;
            }
        } catch (Exception ex) {
            //error
            log.error("Erro a verificar se há atualizações!", ex);
            if (informIfError) {
                SwingUtilities.invokeLater(() -> {
                    Util.showErrorMessageWithStackTrace(I18n.t("updater.errorChecking"), ex);
                });
            }
            return null;
        } finally {
            // Runs on every return path, including the successful one, so the properties must
            // already be fully loaded by then.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ex) {
                    log.error("Erro a desconectar!", ex);
                }
            }
        }
    }

    /**
     * Auto-update needs the path of the running jar; a null, empty or whitespace-only APP_PATH
     * disables both installing and the timer task.
     */
    public static boolean isAutoUpdateSupported() {
        return !StringUtils.isBlank(ANOProcess.APP_PATH);
    }

    /**
     * The parent folder must be writable because the ".new" file is created there and phase 2
     * renames and copies files within it.
     */
    public static boolean canInstallAutoUpdates() {
        if (isAutoUpdateSupported()) {
            File appFile = new File(ANOProcess.APP_PATH);
            File appDir = new File(appFile.getParentFile().getAbsolutePath());
            return Files.isWritable(appDir.toPath());
        }
        return false;
    }

    /**
     * Opens the browser on the base URL plus the OS-specific setup path; on other systems, or when
     * the key is absent, the browser opens the bare base URL.
     */
    public static void downloadUpdate(Properties versionProperties) {
        try {
            String url = ANOProcess.UPDATE_BASE_URL;
            if (Util.isOSWindows() && versionProperties.containsKey("setup.windows")) {
                url += versionProperties.getProperty("setup.windows");
            } else if (Util.isOSLinux() && versionProperties.containsKey("setup.linux")) {
                url += versionProperties.getProperty("setup.linux");
            }
            Desktop.browseURL(url);
        } catch (Exception ex) {
            log.error("Erro a abrir o browser para descarregar a nova versão!", ex);
            Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.download.error"), ex);
        }
    }

    /**
     * Only returns normally on failure: on success it starts the downloaded jar and ends this
     * process with System.exit(0).
     */
    public static void installUpdate(Properties versionProperties) {
        // The server is stopped for the install and started again if the install fails.
        boolean serverStopped = false;
        try {
            // Checked first so the server is never stopped when the files cannot be written.
            if (!canInstallAutoUpdates()) {
                throw new SecurityException("Sem permissão de ecrita na pasta da aplicação!");
            }
            if (ANOProcess.APP_PATH == null) {
                log.error("APP_PATH null!");
                Util.showErrorMessage(I18n.t("error.unsupported"));
                return;
            }
            // The "app.jar" property is appended to the base URL, so it holds a path relative to
            // it.
            String url = ANOProcess.UPDATE_BASE_URL + versionProperties.getProperty("app.jar");

            File appFile = new File(ANOProcess.APP_PATH);
            String appDir = appFile.getParentFile().getAbsolutePath();
            String appName = appFile.getName();
            // For an app at "/opt/x/app.jar" this gives "/opt/x/app.jar.new"; updatePhase2 strips
            // the last four characters to get back the original path.
            String appPathNew = appDir + File.separator + appName + ".new";

            //Parar servidor
            serverStopped = ANOProcess.getServer().isRunning();
            // serverStopped records whether the server was running so the catch block restarts it
            // only in that case.
            ANOProcess.getServer().stop();

            //Download update
            downloadFile(url, appPathNew);

            // setExecutable(true, false) grants execute permission to all users, not only the
            // owner.
            if (Util.isOSLinux()) {
                //Conceder permissões de execução
                new File(appPathNew).setExecutable(true, false);
            }

            //Iniciar a nova versão
            ANOProcess.runApplication(appPathNew, ANOProcess.getCommandLineArguments("2"));

            //Sair da aplicação atual
            System.exit(0);
        } catch (Exception ex) {
            log.error("Erro a instalar a atualização!", ex);
            // The restart happens before the error dialog so the server is back up while the user
            // reads it.
            if (serverStopped) {
                ANOProcess.getServer().start();
            }
            Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error"), ex);
        }
    }

    /**
     * Expects to run from the ".new" jar started by installUpdate; on any failure it restores or
     * starts the previous jar and exits with status 1, on success it exits with status 0.
     */
    public static void updatePhase2() {
        if (ANOProcess.APP_PATH == null) {
            log.error("APP_PATH null!");
            Util.showErrorMessage(I18n.t("error.unsupported"));
            System.exit(1);
        }
        Path pathNew = Paths.get(ANOProcess.APP_PATH);
        // With APP_PATH "/opt/x/app.jar.new", pathOld is "/opt/x/app.jar.old" and pathOrig is
        // "/opt/x/app.jar".
        Path pathOld = Paths.get(ANOProcess.APP_PATH.substring(0, ANOProcess.APP_PATH.length() - 4) + ".old");
        Path pathOrig = Paths.get(ANOProcess.APP_PATH.substring(0, ANOProcess.APP_PATH.length() - 4));

        // Up to 20 attempts with a 2-second wait before each, so about 40 seconds for the previous
        // process to exit and release its jar before the rename is given up.
        for (int tries = 0; tries < 20; tries++) {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            try {
                //Renomear a versão antiga
                Files.move(pathOrig, pathOld, StandardCopyOption.REPLACE_EXISTING);

                //Se este passo foi concluído com sucesso, sair do ciclo
                break;
            } catch (Exception ex) {
                // Failures are silent until the 20th attempt, when tries is 19.
                if (tries < 19) {
                    continue;
                }

                log.error("Erro a mover o ficheiro original para \".old\"!", ex);

                // On final failure the option is lowered from auto-install to notify, so the next
                // timer check shows the dialog instead of installing again without asking.
                if (AppPreferences.getAutoUpdateOption() == Updater.UPDATE_AUTO_INSTALL_OPTION) {
                    //Desativar instalação automática
                    AppPreferences.setAutoUpdateOption(Updater.UPDATE_NOTIFY_OPTION);
                    Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error.autoUpdateDisabled"), ex);
                } else {
                    Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error"), ex);
                }
                // The original jar was never moved in this branch, so it is started from its usual
                // path.
                try {
                    //Iniciar a versão antiga
                    ANOProcess.runApplication(pathOrig.toString());
                } catch (Exception ex2) {
                    Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error.startingOldVersion"), ex2);
                }
                System.exit(1);
                return;
            }
        }

        // Copied rather than moved because this process runs from pathNew; the copy has no
        // REPLACE_EXISTING, so it relies on the rename above having emptied pathOrig.
        try {
            //Copiar a nova versão
            Files.copy(pathNew, pathOrig);
            if (Util.isOSLinux()) {
                //Conceder permissões de execução
                new File(pathOrig.toString()).setExecutable(true, false);
            }
        } catch (Exception ex) {
            log.error("Erro a copiar a nova versão para o caminho original!", ex);

            if (AppPreferences.getAutoUpdateOption() == Updater.UPDATE_AUTO_INSTALL_OPTION) {
                //Desativar instalação automática
                AppPreferences.setAutoUpdateOption(Updater.UPDATE_NOTIFY_OPTION);
                Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error.autoUpdateDisabled"), ex);
            } else {
                Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error"), ex);
            }
            // Moves ".old" back over the original path, overwriting anything partly copied there,
            // before starting it.
            try {
                //Restaurar a versão antiga
                Files.move(pathOld, pathOrig, StandardCopyOption.REPLACE_EXISTING);

                //Iniciar a versão antiga
                ANOProcess.runApplication(pathOrig.toString());
            } catch (Exception ex2) {
                Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error.startingOldVersion"), ex2);
            }
            System.exit(1);
            return;
        }

        // The new copy at the original path is started with argument "3", as installUpdate passed
        // "2" when it started the ".new" jar.
        try {
            //Iniciar a nova versão
            ANOProcess.runApplication(pathOrig.toString(), ANOProcess.getCommandLineArguments("3"));
            //Sair da versão antiga
            System.exit(0);
        } catch (Exception ex) {
            log.error("Erro a arrancar a nova versão!", ex);

            // Same fallback as the copy failure: lower the option, report, restore ".old" and
            // start it.
            if (AppPreferences.getAutoUpdateOption() == Updater.UPDATE_AUTO_INSTALL_OPTION) {
                //Desativar instalação automática
                AppPreferences.setAutoUpdateOption(Updater.UPDATE_NOTIFY_OPTION);
                Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error.autoUpdateDisabled"), ex);
            } else {
                Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error"), ex);
            }
            try {
                //Restaurar a versão antiga
                Files.move(pathOld, pathOrig, StandardCopyOption.REPLACE_EXISTING);

                //Iniciar a versão antiga
                ANOProcess.runApplication(pathOrig.toString());
            } catch (Exception ex2) {
                Util.showErrorMessageWithStackTrace(I18n.t("updater.newVersion.install.error.startingOldVersion"), ex2);
            }
            System.exit(1);
        }
    }

    /**
     * The boolean returned by delete is ignored, so a missing or locked ".new" file is left
     * silently.
     */
    public static void updatePhase3() {
        //Eliminar ficheiro .new
        if (ANOProcess.APP_PATH != null) {
            new File(ANOProcess.APP_PATH + ".new").delete();
        }
    }

    /**
     * Writes the response body to destination, creating or overwriting the file. Every failure,
     * including a non-200 status, is rethrown as an IOException that keeps the message.
     */
    private static void downloadFile(String fileUrl, String destination) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //Response code 200
                InputStream in = new BufferedInputStream(conn.getInputStream());
                // Only the output stream is in the try-with-resources; the input side is released
                // by disconnect in finally.
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
                    IOUtils.copy(in, out);
                }
            } else {
                //Error
                throw new IOException(conn.getResponseCode() + " - " + conn.getResponseMessage());
            }
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ex) {
                    log.error("Erro a desconectar!", ex);
                }
            }
        }
    }

    /**
     * Does nothing if a timer already exists. The first check runs after one full interval, not at
     * once, and later checks follow every interval.
     */
    public static void startUpdateCheckTimer() {
        if (updateCheckTimer == null) {
            updateCheckTimer = new Timer();
            //Define interval
            long interval = AppPreferences.getUpdateCheckIntervalMilliseconds();
            //Start timer task
            updateCheckTimer.scheduleAtFixedRate(new UpdateCheckTimerTask(),
                    interval,
                    interval);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared so that the next
     * startUpdateCheckTimer builds a new one.
     */
    public static void stopUpdateCheckTimer() {
        if (updateCheckTimer != null) {
            updateCheckTimer.cancel();
            updateCheckTimer.purge();
            updateCheckTimer = null;
        }
    }

    /**
     * Returns the live shared set, not a copy, so callers add ignored versions through it.
     */
    public static Set<String> getIgnoredVersions() {
        return ignoredVersions;
    }

    /**
     * Throws if version is null, because trim is called on it.
     */
    public static boolean isVersionIgnored(String version) {
        return ignoredVersions.contains(version.trim().toUpperCase());
    }

    /**
     * Runs on the timer thread; a manual option or a missing app path stops the timer from inside
     * the task itself.
     */
    public static class UpdateCheckTimerTask extends TimerTask {

        @Override
        public void run() {
            if (Updater.isAutoUpdateSupported()) {
                // A check is skipped while requests are in progress, since an automatic install
                // would stop the server.
                if (ANOProcess.getServer().isRunning() && ANOProcess.getServer().isBusy()) {
                    log.warn("A saltar esta verificação por atualizações porque o ANOProcess está ocupado");
                } else {
                    int autoUpdateOption = AppPreferences.getAutoUpdateOption();
                    if (autoUpdateOption == Updater.UPDATE_MANUAL_OPTION) {
                        log.warn("Atualizações automáticas desativadas!");
                        Updater.stopUpdateCheckTimer();
                        return;
                    }

                    // Only the notify option shows the new-version dialog; the check never reports
                    // "no new version" or errors and always skips ignored versions. With
                    // auto-install, a non-null result goes straight to installUpdate.
                    Properties versionProperties = Updater.checkForUpdates(autoUpdateOption == Updater.UPDATE_NOTIFY_OPTION, false, false, true);
                    if (versionProperties != null
                            && autoUpdateOption == Updater.UPDATE_AUTO_INSTALL_OPTION) {
                        //Atualizar para a nova versão automaticamente
                        Updater.installUpdate(versionProperties);
                    }
                }
            } else {
                //Unsupported!
                log.warn("Atualizações automáticas não suportadas!");
                Updater.stopUpdateCheckTimer();
            }
        }

    }

}
