/*
 * Tests the program's update flow against a local HTTP server that serves a temporary folder,
 * which ANOPROCESS_UPDATE_URL points the program at. Each test writes version.txt with version(),
 * starts the program through app() or installed() and start(), drives the tray menu and dialogs,
 * and then checks the log, the files beside the jar and the paths held in requests. One tray host
 * serves the whole class. The server and its folder are made again for each test, so what one test
 * writes or requests never reaches the next.
 */
package pt.ano.anoprocess.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Updates against an update server on this machine: a static folder (version.txt and the jar it
 * names) served by the test, which ANOPROCESS_UPDATE_URL points at. The tray menu is clicked on a
 * tray host (Debian's trayer).
 */
public class UpdateIT {

    private static Tray tray;
    /**
     * The server's handler thread adds to this list while the test thread reads and compares it,
     * so it must be a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private File folder;
    private HttpServer server;

    @BeforeClass
    public static void startTrayHost() throws Exception {
        tray = new Tray();
    }

    @AfterClass
    public static void stopTrayHost() throws InterruptedException {
        tray.close();
    }

    @Before
    public void serveUpdateFolder() throws IOException {
        folder = Files.createTempDirectory("updates").toFile();
        // Port 0 lets the system choose a free port, and url() reads it back. A backlog of 0 uses
        // the system's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The request path is resolved inside the served folder, so "/version.txt" maps to
            // folder/version.txt. A path with no file behind it is answered with 404.
            File file = new File(folder, exchange.getRequestURI().getPath());
            // A length of -1 means the response has no body, which is what the 404 needs.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            if (file.isFile())
                Files.copy(file.toPath(), exchange.getResponseBody());
            // The exchange must be closed to end the response; without this the client would keep
            // waiting for it.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopUpdateServer() {
        // A delay of 0 stops the server at once. Deleting the folder means the next test starts
        // with an empty one.
        server.stop(0);
        FileUtils.deleteQuietly(folder);
    }

    /**
     * The trailing slash lets the program add names straight onto it, as in url() + "manual.html".
     */
    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void version(String version, String jar) throws IOException {
        // Writes two properties lines, for example version("1.0.1", "missing.jar") gives
        // "app.version=1.0.1\napp.jar=missing.jar\n". The tests call this before each check, so
        // the check reads what was just written.
        FileUtils.writeStringToFile(new File(folder, "version.txt"), "app.version=" + version + "\napp.jar=" + jar + "\n", StandardCharsets.UTF_8);
    }

    private App app(int updateOption) throws IOException {
        App app = new App();
        // From these tests, option 1 installs a newer version at start, option 2 shows the update
        // dialog at start, and option 3 checks nothing at start.
        app.pref("app.autoUpdates.option", String.valueOf(updateOption));
        app.env.put("ANOPROCESS_UPDATE_URL", url());
        return app;
    }

    /** Clicks into the dialog (its keys reach it only then), presses the key and waits for it to close. */
    private static void answer(String window, String key) throws Exception {
        App.keys(window, key);
        // Waits up to 10 seconds until no visible window is named ANOProcess. A failed xdotool
        // call counts as not closed yet.
        App.await(() -> {
            try {
                return App.xdotool("search", "--onlyvisible", "--name", "^ANOProcess$").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 10);
    }

    /** The program installed as a copy of target/ANOProcess.jar in the app's folder (APP_PATH is the jar's own path). */
    private static File installed(App app) throws IOException {
        File jar = new File(app.dir, "ANOProcess.jar");
        FileUtils.copyFile(App.JAR, jar);
        return jar;
    }

    private static Process start(App app, File jar, String... args) throws IOException {
        // Uses the same Java runtime as the test JVM, and runs the given jar path so the program
        // works on the copy in the app's folder.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath()));
        command.addAll(Arrays.asList(args));
        // Output is appended, so later runs, such as --version, add to app.output and can be
        // searched there.
        ProcessBuilder builder = new ProcessBuilder(command).directory(app.dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(app.output));
        builder.environment().putAll(app.env);
        return builder.start();
    }

    @Test
    public void trayCheckSaysNoNewVersionOrShowsTheUpdateDialog() throws Exception {
        try (App app = app(3)) {
            version("1.0.0", "ANOProcess.jar");
            app.startTray();
            tray.menu("v");
            // the message box closes with Return (OK); the update dialog has no default button
            answer(App.awaitWindow("^ANOProcess$"), "Return");
            // Version 1.0.0 is served first and matches the running program, so the check only
            // reports the latest version.
            assertTrue(app.log(), app.log().contains("Última versão: 1.0.0"));
            version("1.0.1", "ANOProcess.jar");
            tray.menu("v");
            // "Agora não" (alt+a) of the update dialog
            answer(App.awaitWindow("^ANOProcess$"), "alt+a");
            // Option 3 does no check at start, so the only requests are the two checks made from
            // the menu.
            assertEquals(Arrays.asList("/version.txt", "/version.txt"), requests);
        }
    }

    @Test
    public void trayHelpOpensTheManual() throws Exception {
        try (App app = app(3)) {
            // the stand-in browser is the desktop's handler of http addresses (xdg-open, gio)
            FileUtils.writeStringToFile(new File(app.home, ".local/share/applications/browser.desktop"), "[Desktop Entry]\nType=Application\n"
                    + "Name=Browser\nExec=" + new File("stubs/bin/browser").getAbsolutePath() + " %u\n", StandardCharsets.UTF_8);
            // Makes the desktop entry above the default handler of http addresses, so opening the
            // manual runs the browser script, which writes browser.log.
            FileUtils.writeStringToFile(new File(app.home, ".config/mimeapps.list"), "[Default Applications]\n"
                    + "x-scheme-handler/http=browser.desktop\n", StandardCharsets.UTF_8);
            app.startTray();
            tray.menu("j");
            File browsed = new File(app.home, "browser.log");
            App.await(browsed::exists, 20);
            assertEquals(url() + "manual.html", FileUtils.readFileToString(browsed, StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    public void startShowsTheUpdateDialogWithOption2AndChecksNothingWithOption3() throws Exception {
        version("1.0.1", "ANOProcess.jar");
        try (App app = app(2)) {
            app.startTray();
            answer(App.awaitWindow("^ANOProcess$"), "alt+a");
        }
        // Cleared so the second program's start is judged on its own requests.
        requests.clear();
        try (App app = app(3)) {
            app.startTray();
            // Gives the start time to make a request, if it were going to.
            Thread.sleep(3000);
            assertEquals(Collections.emptyList(), requests);
        }
    }

    @Test
    public void option1InstallsTheNewVersionInThreePhases() throws Exception {
        try (App app = app(1)) {
            File jar = installed(app);
            File newer = new File(folder, "ANOProcess-1.0.1.jar");
            FileUtils.copyFile(App.JAR, newer);
            // Changes anoprocess.properties inside the copied jar so that it reports 1.0.1. The
            // cast picks the newFileSystem overload that takes a ClassLoader.
            try (FileSystem zip = FileSystems.newFileSystem(newer.toPath(), (ClassLoader) null)) {
                Files.write(zip.getPath("anoprocess.properties"), "app.version=1.0.1\n".getBytes(StandardCharsets.UTF_8));
            }
            version("1.0.1", newer.getName());
            // Starts the installed copy, not target's jar, so the install swaps a file inside the
            // app's folder.
            start(app, jar);
            // phase 1 downloads ANOProcess.jar.new and runs it, phase 2 swaps the jars, phase 3 starts the new one
            App.await(() -> {
                try {
                    // Succeeds only once the new program's server answers 1.0.1. An IOException
                    // while no server answers counts as not there yet.
                    return app.get("version").body.equals("1.0.1");
                } catch (IOException e) {
                    return false;
                }
            }, 120);
            // After the swap the downloaded .new file is gone and the previous jar is kept as
            // .old.
            assertFalse(new File(jar + ".new").exists());
            assertTrue(new File(jar + ".old").exists());
            Process version = start(app, jar, "--version");
            // Running --version on the same path shows that the file itself now holds 1.0.1, found
            // in the appended output.
            assertTrue(version.waitFor() == 0 && app.output().contains("ANOProcess 1.0.1"));
        }
    }

    @Test
    public void failedDownloadLeavesTheOldJarAndItsServerRunning() throws Exception {
        try (App app = app(3)) {
            File jar = installed(app);
            // version.txt names a jar the server lacks, so the download gets a 404.
            version("1.0.1", "missing.jar");
            Process process = start(app, jar);
            App.await(app::up, 120);
            // "Instalar" (alt+i) of the update dialog, while the server runs
            tray.menu("v");
            App.keys(App.awaitWindow("^ANOProcess$"), "alt+i");
            App.await(() -> {
                try {
                    return app.log().contains("Erro a instalar a atualização!");
                } catch (IOException e) {
                    return false;
                }
            }, 30);
            assertTrue(process.isAlive());
            assertFalse(new File(jar + ".new").exists());
            // The installed jar still has the same bytes as the jar it was copied from.
            assertTrue(FileUtils.contentEquals(App.JAR, jar));
            // the server, stopped for the install, runs again
            App.await(app::up, 60);
        }
    }
}
