/*
 * Tests the eFaturaGov integration against an EFaturaServer whose data directory holds the folders
 * the assertions count: uploads, pending/CIUS and delivered/CIUS. The tests cover the console menu
 * run through script so that it has a terminal, single runs with --efaturagov-run, the service
 * started and stopped with --efaturagov-start and --efaturagov-stop, runs from the tray menu, and
 * ConfigDialog's connection test and upload list. configure writes the settings each test needs.
 * send types menu input with '|' for Enter, and awaitText polls a file until a text appears a
 * given number of times.
 */
package pt.ano.anoprocess.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.EFaturaServer;

/** eFaturaGov: console menu, one run, the service, the tray run and ConfigDialog against stubs.EFaturaServer. */
public class EFaturaIT {

    /**
     * The credentials the server accepts; the prefs carry the password Base64-encoded.
     */
    private static final String USER = "AS2", PASSWORD = "s3gr3do";
    private File data;
    private EFaturaServer server;
    private Tray tray;

    @Before
    public void startServer() throws IOException {
        // A new temporary data directory for each test, deleted in stopServer.
        data = java.nio.file.Files.createTempDirectory("efatura").toFile();
        server = new EFaturaServer(0, data, USER, PASSWORD);
        server.start();
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stop();
        // A tray is only created by startTray, so most tests leave it null.
        if (tray != null)
            tray.close();
        FileUtils.deleteQuietly(data);
    }

    private App configure(App app, String upload, String download) throws IOException {
        // Integration and connection settings are always written. A null upload or download folder
        // leaves that direction unconfigured.
        app.pref("efaturagov.integration.enabled", "true").pref("efaturagov.upload.endpoint", server.getUrl())
                .pref("efaturagov.upload.username", USER)
                .pref("efaturagov.upload.password", Base64.getEncoder().encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8)));
        if (upload != null)
            app.pref("efaturagov.upload.enabled", "true").pref("efaturagov.upload.folder", upload)
                    .pref("efaturagov.upload.subfolders", "true").pref("efaturagov.upload.xml.extensions", "xml");
        if (download != null)
            app.pref("efaturagov.download.enabled", "true").pref("efaturagov.download.folder", download)
                    .pref("efaturagov.download.attachements", "true").pref("efaturagov.download.interval", "1");
        return app;
    }

    private static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    private int count(String folder) {
        // list returns null for a folder that does not exist, which counts as 0.
        String[] names = new File(data, folder).list();
        return names == null ? 0 : names.length;
    }

    private static void send(OutputStream in, String lines) throws IOException {
        // '|' stands for Enter: "1|2|" is typed as "1\n2\n". The flush makes the process see it at
        // once.
        in.write(lines.replace('|', '\n').getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    private static void awaitText(File file, String text, int times) {
        App.await(() -> {
            try {
                // A missing file counts as zero matches and a read error as not yet, so polling
                // goes on for up to 60 seconds.
                return StringUtils.countMatches(file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "", text) >= times;
            } catch (IOException e) {
                return false;
            }
        }, 60);
    }

    @Test
    public void consoleMenuSetsEveryOptionTestsAndLists() throws Exception {
        try (App app = new App()) {
            // An existing upload list: the listing must show the OK entry as "OK (0) - date -
            // name" and leave out the IGUAL one.
            write(new File(app.home, ".local/share/ANOProcess/efatura-uploaded.json"), "{\"files\":[{\"state\":\"OK\",\"code\":0,"
                    + "\"fileName\":\"ft-1.xml\",\"date\":\"01-02-2024 10:00:00\"},{\"state\":\"IGUAL\",\"fileName\":\"ft-2.xml\"}]}");
            // a terminal (script gives one) as a user has, so that the password is read without echo
            File console = new File(app.dir, "console.log");
            // script -qfec runs the command in a pseudo-terminal, flushing as it goes and
            // returning the command's exit status. The typescript goes to /dev/null, and the
            // terminal output goes to console.log.
            ProcessBuilder builder = new ProcessBuilder("script", "-qfec", System.getProperty("java.home") + "/bin/java -jar "
                    + App.JAR + " --efaturagov-config", "/dev/null").directory(app.dir).redirectErrorStream(true)
                    .redirectOutput(console);
            builder.environment().putAll(app.env);
            Process process = builder.start();
            OutputStream in = process.getOutputStream();
            // Sets options 1 to 3 and then selects option 4, the password, which is typed
            // separately below.
            send(in, "1|2|" + server.getUrl() + "|3|" + USER + "|4|");
            // Three "Novo valor:" prompts mean the password prompt is showing; the pause lets it
            // start reading.
            awaitText(console, "Novo valor:", 3);
            Thread.sleep(500);
            send(in, PASSWORD + "|"); // Console reads ahead what is typed with it
            // Waits until the menu, recognised by its "16) " entry, has been printed five times,
            // which means the password was taken.
            awaitText(console, "16) ", 5);
            // The remaining options, ending with 0 to quit. The extensions "XML, .ubl" must be
            // stored as "xml,ubl".
            send(in, "5|6|/tmp/up|7|8|XML, .ubl|9|5|10|11|/tmp/down|12|13|7|14|15|16|0|");
            // The process must leave the menu within 60 seconds.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            String out = FileUtils.readFileToString(console, StandardCharsets.UTF_8);
            assertFalse(out, out.contains(PASSWORD));
            assertTrue(out, out.contains("efetuada com sucesso"));
            assertTrue(out, out.contains("OK (0) - 01-02-2024 10:00:00 - ft-1.xml") && !out.contains("ft-2.xml"));
            // Pairs of key and expected value; the loop uses the key as the assertion message.
            String[] expected = {"efaturagov.integration.enabled", "true", "efaturagov.upload.endpoint", server.getUrl(),
                "efaturagov.upload.username", USER, "efaturagov.upload.password", Base64.getEncoder().encodeToString(PASSWORD.getBytes()),
                "efaturagov.upload.enabled", "true", "efaturagov.upload.folder", "/tmp/up", "efaturagov.upload.subfolders", "true",
                "efaturagov.upload.xml.extensions", "xml,ubl", "efaturagov.upload.interval", "5", "efaturagov.download.enabled", "true",
                "efaturagov.download.folder", "/tmp/down", "efaturagov.download.attachements", "true",
                "efaturagov.download.interval", "7", "app.trustAllSSLCertificates", "true"};
            for (int i = 0; i < expected.length; i += 2)
                assertEquals(expected[i], expected[i + 1], app.storedPref(expected[i]));
        }
    }

    @Test
    public void runUploadsNewInvoicesAndDownloadsPendingOnes() throws Exception {
        try (App app = new App()) {
            File up = new File(app.dir, "up"), down = new File(app.dir, "down");
            configure(app, up.getPath(), down.getPath());
            // With subfolders on, a.xml and sub/b.xml are uploaded. c.txt is skipped for its
            // extension, and bad.xml is malformed.
            write(new File(up, "a.xml"), "<Invoice/>");
            write(new File(up, "sub/b.xml"), "<Invoice/>");
            write(new File(up, "c.txt"), "<Invoice/>");
            write(new File(up, "bad.xml"), "<Invoice");
            // sent before the JSON list: the old text list holds two versions of it, with no size or checksum
            write(new File(up, "old.xml"), "<Invoice/>");
            // The old text list in state,code,name form, with old.xml listed twice, so the first
            // run does not send it again.
            write(new File(app.home, ".local/share/ANOProcess/efatura-uploaded.txt"), "OK,0,old.xml\nOK,0,old.xml\n");
            write(new File(data, "inbox/FT-1.xml"), "<Invoice><ID>FT-1</ID></Invoice>");
            write(new File(data, "inbox/FT-2/FT-2.xml"), "<Invoice><ID>FT-2</ID></Invoice>");
            write(new File(data, "inbox/FT-2/anexo.pdf"), "%PDF");
            app.run("--efaturagov-run");
            // Only a.xml and sub/b.xml reach the server.
            assertEquals(2, count("uploads"));
            assertTrue(new File(up, "error/bad.xml").exists());
            assertEquals(0, count("pending/CIUS"));
            assertEquals(4, count("delivered/CIUS"));
            // FT-2 came with an attachment, so it is saved in a folder whose name starts with
            // "FT-2_", holding both files.
            File[] ft2 = new File(down, "CIUS").listFiles((dir, name) -> name.startsWith("FT-2_"));
            assertEquals(1, ft2.length);
            assertTrue(new File(ft2[0], "FT-2.xml").exists() && new File(ft2[0], "anexo.pdf").exists());
            assertEquals(4, new File(down, "CIUS").list().length);
            // edited since: sent again; the failed bad.xml, now in error/, is not
            write(new File(up, "old.xml"), "<Invoice><ID>2</ID></Invoice>");
            // The second run sends only the edited old.xml, which raises the count to 3.
            app.run("--efaturagov-run");
            assertEquals(3, count("uploads"));
            assertFalse(app.log(), app.log().contains("A submeter o ficheiro \"error"));
        }
    }

    @Test
    public void startRunsTheTimersUntilStop() throws Exception {
        try (App app = new App()) {
            // Without configuration, start and run print a hint naming --efaturagov-config; run
            // prints it twice.
            assertTrue(app.run("--efaturagov-start").contains("--efaturagov-config"));
            assertEquals(2, StringUtils.countMatches(app.run("--efaturagov-run"), "--efaturagov-config"));
            File down = new File(app.dir, "down");
            configure(app, null, down.getPath());
            write(new File(data, "inbox/FT-3.xml"), "<Invoice/>");
            // The service runs in the background until --efaturagov-stop; its output goes to
            // app.output.
            Process service = app.start("--efaturagov-start");
            awaitText(app.output, "--efaturagov-stop", 1);
            // A second start asks (S/N) before going on; answering N must end it with status 0.
            Process second = app.start("--efaturagov-start");
            awaitText(app.output, "(S/N)", 1);
            send(second.getOutputStream(), "N|");
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            // the download timer fires after its minute (no upload folder set: the download folder is the one checked)
            App.await(() -> count("delivered/CIUS") == 1, 90);
            assertEquals(1, new File(down, "CIUS").list().length);
            app.run("--efaturagov-stop");
            assertTrue(service.waitFor(20, TimeUnit.SECONDS));
            // Stopping records the service as no longer running.
            assertEquals("false", app.storedPref("efaturagov.service.running"));
        }
    }

    /** Starts the tray program with trayer holding its icon. */
    private void startTray(App app) throws Exception {
        tray = new Tray();
        // The Tray is created first, so trayer holds the icon when the app starts.
        app.startTray();
    }

    @Test
    public void trayRunsEFaturaWhileTheServerTimersRun() throws Exception {
        try (App app = new App()) {
            File up = new File(app.dir, "up");
            configure(app, up.getPath(), new File(app.dir, "down").getPath());
            startTray(app);
            write(new File(up, "a.xml"), "<Invoice/>");
            // "e" runs eFatura from the tray; one invoice is uploaded and one delivered.
            tray.menu("e");
            App.await(() -> count("delivered/CIUS") == 1, 30);
            assertEquals(1, count("uploads"));
            // "p" stops the server; the wait ends when status is no longer 200 or the request
            // fails.
            tray.menu("p");
            App.await(() -> {
                try {
                    return app.get("status").status != 200;
                } catch (IOException e) {
                    return true;
                }
            }, 30);
            write(new File(up, "b.xml"), "<Invoice/>");
            tray.menu("e");
            // After two log lines containing this text, a tray run with the server stopped has
            // uploaded nothing more.
            awaitText(new File(app.home, ".local/share/ANOProcess/logs/anoprocess.log"), "configurada, ou servi", 2);
            assertEquals(1, count("uploads"));
        }
    }

    /** Focuses a dialog (no window manager here) and presses its default button. */
    private static void close(String window) throws Exception {
        // Return presses the default button; then the window id must be gone from the visible
        // windows.
        App.keys(window, "Return");
        App.await(() -> {
            try {
                return !App.xdotool("search", "--onlyvisible", "--name", ".").contains(window);
            } catch (Exception e) {
                return false;
            }
        }, 30);
    }

    @Test
    public void configDialogTestsTheConnectionAndListsTheUploads() throws Exception {
        try (App app = new App()) {
            configure(app, new File(app.dir, "up").getPath(), null);
            startTray(app);
            tray.menu("c");
            String dialog = App.awaitWindow("^ANOProcess$");
            // A click focuses the dialog, because there is no window manager to do it.
            App.xdotool("mousemove", "--window", dialog, "10", "10", "click", "1");
            // eFatura tab, then the download folder, then the test button
            App.xdotool("key", "--delay", "100", "Right", "Right", "Right", "Right", "Tab", "Tab", "Tab", "Tab", "Tab", "Tab",
                    "Tab", "Tab", "Tab", "Tab", "Tab", "ctrl+a");
            App.xdotool("type", "/tmp/recebidas");
            // Three Tabs then space press the connection-test button.
            App.xdotool("key", "--delay", "100", "Tab", "Tab", "Tab", "space");
            Thread.sleep(3000); // the progress dialog is gone, the message shows
            String[] message = new String[1];
            App.await(() -> {
                try {
                    // The visible ANOProcess windows other than the dialog leave the message's id.
                    message[0] = App.xdotool("search", "--onlyvisible", "--name", "^ANOProcess$").replace(dialog, "").trim();
                    return !message[0].isEmpty();
                } catch (Exception e) {
                    return false;
                }
            }, 30);
            close(message[0]);
            App.xdotool("mousemove", "--window", dialog, "10", "10", "click", "1");
            // The same tab and nineteen Tabs reach the button that opens the list of uploaded
            // files.
            App.xdotool("key", "--delay", "100", "Right", "Right", "Right", "Right", "Tab", "Tab", "Tab", "Tab", "Tab", "Tab",
                    "Tab", "Tab", "Tab", "Tab", "Tab", "Tab", "Tab", "Tab", "Tab", "space");
            close(App.awaitWindow("^Ficheiros enviados para o eFatura$"));
            // Return on the settings dialog is OK, which saves; the wait below checks the stored
            // download folder.
            close(dialog); // OK saves
            App.await(() -> {
                try {
                    return "/tmp/recebidas".equals(app.storedPref("efaturagov.download.folder"));
                } catch (IOException e) {
                    return false;
                }
            }, 30);
            assertFalse(app.log().contains("Erro a testar"));
        }
    }
}
