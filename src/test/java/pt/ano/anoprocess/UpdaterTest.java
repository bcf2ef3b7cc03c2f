/*
 * Tests the update check against a local HTTP server, and restarts of the update-check timer. The
 * first test serves a version file naming 1.0.1 while the app reports 1.0.0, and expects a result
 * until 1.0.1 joins the ignored versions. The second compares live threads before and after a stop
 * and restart to show a timer thread is running again.
 */
package pt.ano.anoprocess;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pt.ano.anoprocess.gui.AppPreferences;

public class UpdaterTest {

    static {
        try {
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        } catch (Exception ex) {
            // A failed temp folder fails class loading, so no test runs against the real
            // preferences.
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Test
    public void automaticCheckSkipsAVersionAnsweredNotNow() throws Exception {
        // Port 0 lets the system pick a free port, read back into the base URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] version = "app.version=1.0.1\napp.jar=ANOProcess-1.0.1.jar\n".getBytes(StandardCharsets.UTF_8);
        server.createContext("/version.txt", exchange -> {
            exchange.sendResponseHeaders(200, version.length);
            exchange.getResponseBody().write(version);
            exchange.close();
        });
        server.start();
        try {
            // Static fields, so they stay changed for later tests in the same JVM.
            ANOProcess.UPDATE_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ANOProcess.APP_VERSION = "1.0.0";
            // the start and timer checks: no dialog, ignored versions skipped
            assertNotNull(Updater.checkForUpdates(false, false, false, true));
            // what UpdateDialog's "Agora não" does
            Updater.getIgnoredVersions().add("1.0.1");
            assertNull(Updater.checkForUpdates(false, false, false, true));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateCheckTimerStartsAgainAfterBeingStopped() throws Exception {
        // the preferences start a timer of their own: load them first
        AppPreferences.getUpdateCheckInterval();
        // Threads alive now, so the check below counts only threads started after this point.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // as ConfigDialog does when the update option or interval changes
        Updater.startUpdateCheckTimer();
        Updater.stopUpdateCheckTimer();
        Updater.startUpdateCheckTimer();
        // a cancelled timer's thread ends
        Thread.sleep(1000);
        // java.util.Timer names its thread "Timer-" plus a number, so a new one here comes from
        // the restarted timer.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t) && t.getName().startsWith("Timer-")));
        Updater.stopUpdateCheckTimer();
    }
}
