package pt.ano.anoprocess.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SeAPServer;

/**
 * SeAP: the timer shows a notification for each of the day's arrivals of the configured user;
 * "Chamar" calls the arrival, "Mais informação" opens its page in the browser.
 */
public class SeAPIT {

    File data;
    SeAPServer seap;

    @Before
    public void startStandIn() throws Exception {
        data = Files.createTempDirectory("seap").toFile();
        seap = standIn(data);
    }

    /** A SeAP stand-in with one arrival today for "ana". */
    static SeAPServer standIn(File data) throws Exception {
        FileUtils.writeStringToFile(new File(data, LocalDate.now() + "/ana/a7.json"), "{\"audienceArrivalId\":\"a7\","
                + "\"attendanceName\":\"Ana Silva\",\"audienceHour\":\"10:30\",\"mainEntity\":\"Empresa X\",\"isRepresentative\":false,"
                + "\"numCompanions\":1,\"observations\":\"\",\"audienceURL\":\"audience/view?id=a7\",\"encodedPhoto\":\"\"}", StandardCharsets.UTF_8);
        return (SeAPServer) new SeAPServer(0, data, "ana", "senha").start();
    }

    @After
    public void stopStandIn() {
        seap.stop();
        FileUtils.deleteQuietly(data);
    }

    /** The SeAP settings ConfigDialog stores. */
    static App configured(App app, String endpoint) throws Exception {
        return app.pref("seap.integration.active", "true").pref("seap.integration.endpoint", endpoint)
                .pref("seap.integration.username", "ana").pref("seap.integration.password", "senha")
                .pref("seap.integration.seconds.between.execution", "1");
    }

    /**
     * Makes stubs/bin/browser the user's web browser (GIO's default for http, as a desktop sets it)
     * and starts a D-Bus session, through which Java's Desktop.browse reaches GIO; returns the
     * D-Bus daemon, to be destroyed after the test.
     */
    static Process browser(App app) throws Exception {
        File browser = new File("stubs/bin/browser").getAbsoluteFile();
        FileUtils.writeStringToFile(new File(app.home, ".local/share/applications/browser.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=Browser\nExec=" + browser + " %u\nMimeType=x-scheme-handler/http;\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(app.home, ".config/mimeapps.list"),
                "[Default Applications]\nx-scheme-handler/http=browser.desktop\n", StandardCharsets.UTF_8);
        app.env.put("BROWSER", browser.getPath());
        app.env.put("STUB_BROWSER_LOG", new File(app.dir, "browser.log").getPath());
        Process dbus = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start();
        app.env.put("DBUS_SESSION_BUS_ADDRESS", new BufferedReader(new InputStreamReader(dbus.getInputStream())).readLine());
        return dbus;
    }

    /** Waits (up to the first run of a one-minute timer) for the notification window. */
    static String awaitNotification() throws Exception {
        App.await(() -> {
            try {
                return !App.xdotool("search", "--onlyvisible", "--name", "^ANOProcess$").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 120);
        return App.awaitWindow("^ANOProcess$");
    }

    @Test
    public void timerShowsArrivalToCallAndOpen() throws Exception {
        Process dbus = null;
        try (App app = configured(new App(), seap.getUrl())) {
            dbus = browser(app);
            app.startTray();
            String notification = awaitNotification();
            // um clique no texto dá-lhe o foco: ctrl+Tab passa a "Mais informação", Tab a "Chamar"
            EFaturaFuturedocIT.click(notification, 150, 30);
            App.xdotool("key", "--delay", "200", "ctrl+Tab", "space");
            File urls = new File(app.dir, "browser.log");
            App.await(urls::exists, 20);
            assertTrue(FileUtils.readFileToString(urls, StandardCharsets.UTF_8).startsWith(seap.getUrl() + "audience/view?id=a7&token="));
            App.xdotool("key", "--delay", "200", "Tab", "space");
            App.await(() -> new File(data, "called/a7").exists(), 20);
        } finally {
            if (dbus != null)
                dbus.destroy();
        }
    }

    @Test
    public void stopServerStopsTheTimer() throws Exception {
        try (App app = configured(new App(), seap.getUrl()); Tray tray = new Tray()) {
            app.startTray();
            long started = System.currentTimeMillis();
            tray.menu("Down", "Return"); // Parar servidor
            App.await(() -> {
                try {
                    return app.get("status") == null;
                } catch (IOException e) {
                    return true;
                }
            }, 20);
            // sem o servidor, o primeiro ciclo (1 minuto depois do arranque) já não mostra a chegada
            Thread.sleep(Math.max(0, started + 80000 - System.currentTimeMillis()));
            assertEquals("", App.xdotool("search", "--onlyvisible", "--name", "^ANOProcess$"));
        }
    }
}
