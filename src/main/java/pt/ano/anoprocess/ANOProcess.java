/*
 * Starts the application by parsing the command line into Args. It then takes one of four paths:
 * it prints help or the version, runs one of the eFaturaGov command-line actions, or launches the
 * tray icon and local web service server on the Swing event thread. Before the GUI path it may
 * finish an update phase, and it may relaunch itself through runApplication with the pteidlibj jar
 * on the classpath, passing --classpath-set so the child does not relaunch again. The static
 * fields hold the version and code location found at startup. The relaunch, auto-start and logging
 * helpers read them, so findAppVersion and findAppPath must run first. Auto-start is managed per
 * operating system through a shortcut, a desktop entry or a login item.
 */
package pt.ano.anoprocess;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import mslinks.ShellLink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.TrayIcon;
import pt.ano.anoprocess.gui.Util;

public class ANOProcess {

    private static final org.apache.log4j.Logger log = Logger.getLogger(ANOProcess.class);
    
    /**
     * Main class named when relaunching with an explicit -cp, because java -jar ignores -cp; it
     * must stay equal to this class's fully qualified name.
     */
    private static final String CLASS_NAME = "pt.ano.anoprocess.ANOProcess";

    /**
     * Marcador de classe que indica que o pteidlibj.jar está carregado no classloader
     */
    private static final String PTEIDLIBJ_CHECK_CLASS = "pt/gov/cartaodecidadao/PTEID_SignatureLevel";
    
    public static String APP_NAME = "ANOProcess";
    
    /**
     * Read from anoprocess.properties by findAppVersion; null until that runs.
     */
    public static String APP_VERSION;
    
    /**
     * File the code was loaded from, set by findAppPath; null when it can't be found or is not a
     * regular file, which turns off auto-start and relaunching.
     */
    public static String APP_PATH;

    /**
     * The ANOPROCESS_UPDATE_URL environment variable replaces the default base address when it is
     * set and not blank.
     */
    public static String UPDATE_BASE_URL = StringUtils.defaultIfBlank(System.getenv("ANOPROCESS_UPDATE_URL"), "https://updates.example/app/");
    public static String UPDATE_VERSION_FILE_PATH = "version.txt";
    public static String UPDATE_MANUAL_FILE_PATH = "manual.html";
    
    /**
     * Only the existence of this desktop entry is checked by isAutoStartEnabledLinux.
     */
    public static final String PATH_AUTOSTART_FILE_LINUX = System.getProperty("user.home") + "/.config/autostart/ANOProcess.desktop";
    public static final String PATH_IMAGE_FILE_LINUX = System.getProperty("user.home") + "/.local/share/icons/hicolor/scalable/apps/ANOProcess.svg";
    
    /**
     * Per-user shortcut, the only one this class writes or deletes.
     */
    public static final String PATH_AUTOSTART_FILE_WINDOWS = System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\ANOProcess.lnk";
    /**
     * All-users shortcut, only read: when present, auto-start counts as enabled and
     * isAutoStartSupported returns false.
     */
    public static final String PATH_AUTOSTART_FILE_WINDOWS_COMMON = "C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\ANOProcess.lnk";
    
    public static final String PATH_AUTOSTART_FILE_MACOS = "/Applications/Ano Process.app";
    
    
    /**
     * Set on the event dispatch thread in main; null before that and in every command-line mode.
     */
    private static TrayIcon trayIcon;
    
    private static WebServiceServer server;
    
    private static boolean developmentMode;
    
    /**
     * True for help, version and every eFaturaGov action; it keeps those modes from installing the
     * dialog-based exception handler and the look and feel.
     */
    private static boolean guiDisabled = false;

    
    public static void main(String[] arguments) throws IOException, InterruptedException {
        // remover o ícone do dock
        if (Util.isOSMacOS())
            System.setProperty("apple.awt.UIElement", "true");

        Args args = new Args();
        JCommander jcommander = JCommander.newBuilder()
            .addObject(args)
            .build();
        try {
            jcommander.parse(arguments);
        }
        catch (ParameterException ex) {
            // A bad option prints the parser message and usage, then exits with status 1.
            System.err.println(ex.getMessage() + "\n");
            ex.getJCommander().usage();
            System.exit(1);
        }
        
        // Decided before anything else, so later steps already know whether dialogs may be used.
        if (args.isHelp() || args.isVersion()
                || args.isEfaturagovConfig() || args.isEfaturagovStart() || args.isEfaturagovStop() || args.isEfaturagovRun())
            guiDisabled = true;
        
        if (args.isHelp()) {
            jcommander.usage();
            return;
        }
        
        // The version must be loaded here because findAppVersion normally runs only after the OS
        // check below.
        if (args.isVersion()) {
            guiDisabled = true;
            findAppVersion();
            printVersion();
            return;
        }
        
        if (args.isDevelopmentMode()) {
            developmentMode = true;
        }
        
        // The handler shows a dialog, so it is installed only when a GUI is allowed.
        if (!isGuiDisabled()) {
            // definir o gestor para mostrar erros não tratados
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
            
            setLookAndFeel();
        }

        if (!Util.isOSWindows() && !Util.isOSLinux() && !Util.isOSMacOS()) {
            Util.showErrorMessage(I18n.t("error.unsupportedOS"));
            System.exit(1);
        }

        // Order matters: APP_PATH must be set before the relaunch and auto-start steps read it,
        // and file logging is added before any mode runs.
        findAppVersion();
        findAppPath();
        enableLogToFile();
        
        // CLI eFaturaGov
        if (args.isEfaturagovConfig()) {
            EFaturaIntegration.configureCLI();
        }
        else if (args.isEfaturagovStart()) {
            // Starting needs the integration enabled and configured; otherwise it prints an error
            // and exits with status 1.
            if (AppPreferences.isEFaturaEnabledAndConfigured()) {
                // A running flag left by an earlier run triggers a question; answering no exits
                // with status 0.
                if (AppPreferences.isEfaturaServiceRunning()) {
                    System.out.println(I18n.t("config.efatura.cli.run.alreadyRunning"));
                    
                    Scanner scanner = new Scanner(System.in);
                    if (!EFaturaIntegration.readYN(scanner, I18n.t("config.efatura.cli.run.alreadyRunning.continue")))
                        System.exit(0);
                }
                
                // Clears any earlier stop request and marks the service running, persisting both
                // before the timers start.
                AppPreferences.setAskedToStopEfaturaService(false);
                AppPreferences.setEfaturaServiceRunning(true);
                AppPreferences.sync();
                
                // The JVM calls start on a hook thread at shutdown, so this override clears the
                // running flag and syncs it then; the thread has no run body.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public synchronized void start() {
                        super.start();
                        
                        AppPreferences.setEfaturaServiceRunning(false);
                        AppPreferences.sync();
                    }
                });
                // main returns after starting both timers.
                EFaturaIntegration.startEFaturaTimer();
                EFaturaIntegration.startEFaturaStopTimer();
                System.out.println(I18n.t("config.efatura.cli.started"));
            }
            else {
                System.err.println(I18n.t("config.efatura.cli.run.inactive"));
                System.exit(1);
            }
        }
        else if (args.isEfaturagovStop()) {
            // Stopping only writes a request flag and prints; it does not wait, and it still sets
            // the flag when no service is marked running.
            if (!AppPreferences.isEfaturaServiceRunning())
                System.out.println(I18n.t("config.efatura.cli.askedToStop.notRunning"));
            
            AppPreferences.setAskedToStopEfaturaService(true);
            AppPreferences.sync();
            
            System.out.println(I18n.t("config.efatura.cli.askedToStop"));
        }
        else if (args.isEfaturagovRun()) {
            // One-off run: the timer is started around a single execute and stopped afterwards.
            if (AppPreferences.isEFaturaEnabledAndConfigured()) {
                EFaturaIntegration.startEFaturaTimer();
                EFaturaIntegration.execute();
                EFaturaIntegration.stopEFaturaTimer();
            }
            else {
                System.err.println(I18n.t("config.efatura.cli.run.inactive"));
                System.exit(1);
            }
        }
        else {
            // executar função de atualização (fase 2 ou 3)
            if (args.getUpdatePhase() != null) {
                // Only phases 2 and 3 do anything; any other number is ignored.
                switch (args.getUpdatePhase()) {
                    case 2:
                        Updater.updatePhase2();
                        break;
                    case 3:
                        Updater.updatePhase3();
                        break;
                }
            }
            
            // May relaunch and exit this process, so it runs before any GUI is created.
            ensurePteidlibjJarInClasspath(args);
            
            // toda a parte gráfica deve correr dentro do event dispatch thread
            SwingUtilities.invokeLater(() -> {
                // Runs on the event dispatch thread after main has returned: tray icon first, then
                // the web service server.
                trayIcon = new TrayIcon();

                server = new WebServiceServer();
                server.start();

                // mostrar a mensagem para configurar o início automático
                if (isAutoStartSupported() && !AppPreferences.isAutoStartPromptHidden()) {
                    // efetuar logo a configuração do arranque automático (se necessário)
                    if (!isAutoStartEnabled()) {
                        if (Util.confirm(null, I18n.t("config.startup.enableAutoStart.confirm"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                            enableAutoStart();
                    }

                    // Set whether the user accepted, declined or already had auto-start, so the
                    // question appears at most once. It is only asked where auto-start is
                    // supported.
                    AppPreferences.setAutoStartPromptHidden(true);
                }

                // verificar pelas atualizações
                if (Updater.isAutoUpdateSupported()) {
                    // The manual option skips checking entirely; otherwise the check runs on its
                    // own thread to keep the event thread free.
                    int autoUpdateOption = AppPreferences.getAutoUpdateOption();
                    if (autoUpdateOption != Updater.UPDATE_MANUAL_OPTION) {
                        new Thread(() -> {
                            Properties versionProperties = Updater.checkForUpdates(
                                autoUpdateOption == Updater.UPDATE_NOTIFY_OPTION,
                                false, false, true
                            );

                            // Installs only when an update was found and the option is
                            // auto-install; in all other cases, including notify mode or no
                            // update, the periodic check timer starts.
                            if (versionProperties != null && autoUpdateOption == Updater.UPDATE_AUTO_INSTALL_OPTION)
                                // atualizar a aplicação
                                Updater.installUpdate(versionProperties);
                            else
                                // executar a tarefa para verificar pelas atualizações
                                Updater.startUpdateCheckTimer();
                        }).start();
                    }
                }
            });
        }
    }

    /**
     * Verifica se o pteidlibj está no classpath e, se não estiver, reinicia a aplicação
     */
    private static void ensurePteidlibjJarInClasspath(Args args) {
        // Children launched by runApplication carry --classpath-set, which stops a relaunch loop.
        if (args.isClasspathSet())
            return;
        
        try {
            // Loads without initializing, just to test presence; slashes become dots, giving
            // pt.gov.cartaodecidadao.PTEID_SignatureLevel.
            Class.forName(PTEIDLIBJ_CHECK_CLASS.replace('/', '.'), false, ANOProcess.class.getClassLoader());
            return;
        }
        catch (Exception ex) {
            // classe não encontrada: tentar reiniciar com o classpath final
        }

        try {
            // Each failed precondition below only logs a warning and keeps this process running
            // without the library.
            String pteidlibjPath = AppPreferences.getPteidlibjJarPath();
            if (StringUtils.isBlank(pteidlibjPath)) {
                log.warn("O caminho para o pteidlibj.jar não está definido!");
                return;
            }

            if (!new File(pteidlibjPath).exists()) {
                log.warn(pteidlibjPath + " não existe!");
                return;
            }
            
            // A relaunch needs a jar; running from a directory leaves APP_PATH null.
            if (APP_PATH == null || !APP_PATH.toLowerCase().endsWith(".jar")) {
                log.warn("O ANOProcess não está a correr a partir de um jar! Não será reiniciado com o classpath final.");
                return;
            }

            log.info("A reiniciar a aplicação com o classpath final...");
            // The child gets the current flags (only --dev, if set) plus --classpath-set; this
            // process exits with status 0 without waiting for it.
            runApplication(APP_PATH, getCommandLineArguments());
            System.exit(0);
        }
        catch (Exception ex) {
            // Any failure is logged and startup continues in this process.
            log.error("Erro a reiniciar a aplicação com o classpath final!", ex);
        }
    }
    
    /**
     * Executa uma nova instância da aplicação
     * @throws java.io.IOException 
     */
    public static Process runApplication(String path, String... arguments) throws IOException {
        List<String> args = new LinkedList<>();

        String pathLower = path.toLowerCase();
        // Names ending in .jar, .jar.new or .jar.old are started through the running JVM's java
        // executable; anything else is executed directly.
        if (pathLower.endsWith(".jar") || pathLower.endsWith(".jar.new") || pathLower.endsWith(".jar.old")) {
            String pteidlibjPath = AppPreferences.getPteidlibjJarPath();
            // A blank or missing library path falls back to plain -jar.
            if (StringUtils.isBlank(pteidlibjPath) || !new File(pteidlibjPath).exists())
                pteidlibjPath = null;
            
            String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            args.add(javaPath);
            
            // The two jars are joined with the platform separator and the main class is named,
            // e.g. on Linux: -cp /opt/pteid/pteidlibj.jar:/app/ANOProcess.jar
            // pt.ano.anoprocess.ANOProcess.
            if (pteidlibjPath != null) {
                args.add("-cp");
                args.add(pteidlibjPath + File.pathSeparator + path);
                args.add(CLASS_NAME);
            }
            else {
                args.add("-jar");
                args.add(path);
            }
        }
        else
            args.add(path);
        
        // Added on every path, so any child skips the classpath check; the caller's arguments
        // follow it.
        args.add("--classpath-set");
        args.addAll(Arrays.asList(arguments));

        // The array form runs no shell, so paths with spaces stay one argument. It returns at
        // once, and the caller owns the returned Process.
        return Runtime.getRuntime().exec(args.toArray(new String[0]));
    }
    
    public static void setLookAndFeel() {
        // Linux keeps the default Swing look; elsewhere the native one is used, and a failure is
        // only logged.
        if (!Util.isOSLinux()) {
            // usar o look and feel do sistema
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                log.error("Erro a definir o look and feel", ex);
            }
        }
    }
    
    private static void findAppVersion() {
        try {
            Properties properties = new Properties();
            // A missing resource gives a null stream, so load throws and the catch below ends the
            // application.
            properties.load(ANOProcess.class.getClassLoader().getResourceAsStream("anoprocess.properties"));
            APP_VERSION = properties.getProperty("app.version");
            // A missing or blank app.version is fatal: error dialog, then exit status 1.
            if (StringUtils.isBlank(APP_VERSION)) {
                log.error("Ocorreu um erro a obter a versão da aplicação!");
                Util.showErrorMessage(I18n.t("error.starting.version"));
                System.exit(1);
            }
        }
        catch (Exception ex) {
            log.error("Ocorreu um erro a obter a versão da aplicação!", ex);
            Util.showErrorMessageWithStackTrace(I18n.t("error.starting.version.withError"), ex);
            System.exit(1);
        }
    }
    
    private static void findAppPath() {
        try {
            // For a jar this is the jar file itself.
            APP_PATH = new File(ANOProcess.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            // A directory, as when running from compiled classes, is reset to null.
            if (APP_PATH != null && !new File(APP_PATH).isFile())
                APP_PATH = null;
        }
        catch (Exception ex) {
            log.error("Erro a obter o caminho da aplicação!", ex);
            APP_PATH = null;
        }
    }
    
    private static void printVersion() {
        System.out.println(APP_NAME + " " + APP_VERSION);
        System.out.println("Copyright (C) 2019-2026 Example Corp");
    }
    
    /**
     * Informa sobre se o gestor de arranque automático está disponível.
     * O arranque automático não está disponível se a aplicação não tiver sido iniciada a partir de um ficheiro local.
     */
    public static boolean isAutoStartSupported() {
        // Without a code location there is nothing for a launcher to point at.
        if (StringUtils.isBlank(APP_PATH))
            return false;
        
        if (Util.isOSWindows()) {
            // Windows is unsupported while the all-users shortcut exists, since only the per-user
            // one can be created or removed here.
            File commonAutoStartFile = new File(PATH_AUTOSTART_FILE_WINDOWS_COMMON);
            return !commonAutoStartFile.exists();
        }
        else if (Util.isOSLinux())
            return true;
        else if (Util.isOSMacOS())
            return true;
        else
            return false;
    }
    
    /**
     * Informa sobre se o arranque automático da aplicação está ativo
     */
    public static boolean isAutoStartEnabled() {
        if (Util.isOSWindows())
            return isAutoStartEnabledWindows();
        else if (Util.isOSLinux())
            return isAutoStartEnabledLinux();
        else if (Util.isOSMacOS())
            return isAutoStartEnabledMacOS();
        else
            return false;
    }
    
    private static boolean isAutoStartEnabledWindows() {
        // Either shortcut counts as enabled.
        return new File(PATH_AUTOSTART_FILE_WINDOWS).exists() || new File(PATH_AUTOSTART_FILE_WINDOWS_COMMON).exists();
    }
    
    private static boolean isAutoStartEnabledLinux() {
        return new File(PATH_AUTOSTART_FILE_LINUX).exists();
    }

    private static boolean isAutoStartEnabledMacOS() {
        Runtime runtime = Runtime.getRuntime();
        // System Events returns all login item names on one comma-separated line.
        String[] args = {"osascript", "-e", "tell application \"System Events\" to get the name of every login item"};

        try {
            Process proc = runtime.exec(args);

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            // Lines are joined with no separator and split on ", ", e.g. "Mail, Ano Process" gives
            // ["Mail", "Ano Process"], which matches below.
            String[] output = stdInput.lines().collect(Collectors.joining()).split(", ");

            // Exact, case-sensitive match against the name used by enableAutoStartMacOS.
            for (String out : output) {
                if (out.equals("Ano Process"))
                    return true;
            }

            return false;
        }
        catch (IOException e) { }
        // A failure to run osascript counts as not enabled.
        return false;
    }
    
    /**
     * Ativa o arranque automático da aplicação
     */
    public static void enableAutoStart() {
        // On other systems nothing happens.
        if (Util.isOSWindows())
            enableAutoStartWindows();
        else if (Util.isOSLinux())
            enableAutoStartLinux();
        else if (Util.isOSMacOS())
            enableAutoStartMacOS();
    }
    
    private static void enableAutoStartWindows() {
        try {
            String execPath = APP_PATH;
            // Prefers ANOProcess.exe next to the jar; otherwise the shortcut targets APP_PATH
            // itself.
            File launcherFile = new File(new File(APP_PATH).getParentFile(), "ANOProcess.exe");
            if (launcherFile.exists())
                execPath = launcherFile.getAbsolutePath();

            // Errors, including a null APP_PATH, are caught below and shown in a dialog.
            ShellLink link = ShellLink.createLink(execPath);
            link.saveTo(PATH_AUTOSTART_FILE_WINDOWS);
        }
        catch (Exception ex) {
            log.error("Erro a ativar o arranque automático!", ex);
            Util.showErrorMessageWithStackTrace(I18n.t("config.startOnSystemStartup.enable.error"), ex);
        }
    }
    
    private static void enableAutoStartLinux() {
        try {
            String desktopFileStr;
            try (InputStream in = ANOProcess.class.getClassLoader().getResourceAsStream("ANOProcess.desktop")) {
                desktopFileStr = IOUtils.toString(in, "UTF-8");
            }
            
            String execPath;
            // Exec choice: ANOProcess.sh next to the jar, else "java -jar" with the quoted jar
            // path using java from PATH, else APP_PATH itself.
            File launcherFile = new File(new File(APP_PATH).getParentFile(), "ANOProcess.sh");
            if (launcherFile.exists())
                execPath = launcherFile.getAbsolutePath();
            else if (APP_PATH.toLowerCase().endsWith(".jar"))
                execPath = "java -jar \"" + APP_PATH + "\"";
            else
                execPath = APP_PATH;

            File imageFile = new File(PATH_IMAGE_FILE_LINUX);
            // The icon is copied once and kept afterwards.
            if (!imageFile.exists()) {
                new File(imageFile.getParent()).mkdirs();
                try (InputStream in = ANOProcess.class.getClassLoader().getResourceAsStream("icons/application.svg");
                    OutputStream out = new FileOutputStream(imageFile)) {

                    IOUtils.copy(in, out);
                }
            }

            // Fills the template's {0} with the exec command and {1} with the icon path.
            desktopFileStr = MessageFormat.format(desktopFileStr, execPath, PATH_IMAGE_FILE_LINUX); 

            new File(PATH_AUTOSTART_FILE_LINUX).getParentFile().mkdirs();
            // Overwrites any existing entry.
            try (OutputStream out = new FileOutputStream(PATH_AUTOSTART_FILE_LINUX);) {
                IOUtils.write(desktopFileStr, out, "UTF-8");
            }
        }
        catch (Exception ex) {
            log.error("Erro a ativar o arranque automático!", ex);
            Util.showErrorMessageWithStackTrace(I18n.t("config.startOnSystemStartup.enable.error"), ex);
        }
    }

    private static void enableAutoStartMacOS() {
        Runtime runtime = Runtime.getRuntime();
        // The login item's name must stay "Ano Process" to match the check and removal, and it
        // points at a fixed bundle path. exec does not wait, and errors are ignored.
        String[] args = {"osascript", "-e", "tell application \"System Events\" to make login item at end with properties {name: \"Ano Process\",path:\"/Applications/Ano Process.app\", hidden:false}"};
        try {
            runtime.exec(args);
        }
        catch (IOException e) { }
    }
    
    /**
     * Desativa o arranque automático da aplicação
     */
    public static void disableAutoStart() {
        // On other systems nothing happens.
        if (Util.isOSWindows())
            disableAutoStartWindows();
        else if (Util.isOSLinux())
            disableAutoStartLinux();
        else if (Util.isOSMacOS())
            disableAutoStartMacOS();
    }
    
    private static void disableAutoStartWindows() {
        // Only the per-user shortcut is removed; when it is absent, for example with only the
        // all-users one present, an error dialog appears.
        File lnkFile = new File(PATH_AUTOSTART_FILE_WINDOWS);
        if (lnkFile.exists()) {
            boolean success = lnkFile.delete();
            if (!success)
                Util.showErrorMessage(I18n.t("config.startOnSystemStartup.disable.error"));
        }
        else {
            Util.showErrorMessage(I18n.t("config.startOnSystemStartup.disable.error"));
        }
    }
    
    private static void disableAutoStartLinux() {
        File desktopFile = new File(PATH_AUTOSTART_FILE_LINUX);
        if (desktopFile.exists()) {
            boolean success = desktopFile.delete();
            if (!success)
                Util.showErrorMessage(I18n.t("config.startOnSystemStartup.disable.error"));
        }
        else {
            // Asking to disable an entry that does not exist is reported as an error.
            Util.showErrorMessage(I18n.t("config.startOnSystemStartup.disable.error"));
        }
    }

    private static void disableAutoStartMacOS() {
        Runtime runtime = Runtime.getRuntime();
        // Removes the login item by name; the result is not checked.
        String[] args = {"osascript", "-e", "tell application \"System Events\" to delete login item \"Ano Process\""};
        try {
            runtime.exec(args);
        }
        catch (IOException e) { }
    }
    
    /**
     * Devolve o caminho para a pasta logs
     */
    public static String getLogFolderPath() {
        if (Util.isOSWindows()) {
            return System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local"
                + File.separator + "ANOProcess" + File.separator + "logs";
        }
        else {
            // macOS and Linux share this folder under the home directory.
            return System.getProperty("user.home") + File.separator + ".local" + File.separator + "share"
                + File.separator + "ANOProcess" + File.separator + "logs";
        }
    }
    
    private static void enableLogToFile() {
        String logFolderPath = getLogFolderPath();
        // Creates the folder on first run; an existing folder is left as is.
        new File(logFolderPath).mkdirs();
        String logFilePath = logFolderPath + File.separator + "anoprocess.log";
        
        // adicionar o output dos logs para o ficheiro
        RollingFileAppender fa = new RollingFileAppender();
        // The appender is added to the root logger, so every logger also writes to this file, on
        // top of any existing appenders.
        fa.setName("file");
        fa.setFile(logFilePath);
        fa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n"));
        fa.setThreshold(Level.DEBUG);
        fa.setAppend(true);
        fa.activateOptions();
        fa.setMaxFileSize("2MB");
        // Up to 20 backups of about 2MB each.
        fa.setMaxBackupIndex(20);

        // adicionar o novo appender
        Logger.getRootLogger().addAppender(fa);
    }
    
    public static TrayIcon getTrayIcon() {
        return trayIcon;
    }
    
    public static WebServiceServer getServer() {
        return server;
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
    }

    public static boolean isGuiDisabled() {
        return guiDisabled;
    }
    
    /**
     * Same as the variant below without an update phase.
     */
    public static String[] getCommandLineArguments() {
        return getCommandLineArguments(null);
    }
    
    /**
     * Only --dev and an optional phase are carried to a new instance. With dev mode on and phase
     * "3" it gives ["--dev", "--update-phase=3"]; eFaturaGov flags are never passed on.
     */
    public static String[] getCommandLineArguments(String updatePhase) {
        List<String> args = new LinkedList<>();
        
        if (isDevelopmentMode())
            args.add("--dev");
        
        if (updatePhase != null)
            args.add("--update-phase=" + updatePhase);
        
        String[] array = new String[args.size()];
        return args.toArray(array);
    }


    /**
     * Installed only in GUI mode: an uncaught exception on any thread logs, shows the stack trace
     * and exits with status 1, ending the whole application.
     */
    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        
        @Override
        public void uncaughtException(Thread t, Throwable ex) {
            log.error("Erro inesperado na aplicação!", ex);
            Util.showErrorMessageWithStackTrace("Unexpected application error!", ex);
            System.exit(1);
        }
        
    }
}
