/*
 * Runs the eFatura notification task once by hand against a local stub server and checks the alert
 * it receives. Preferences go to a temp folder, the GUI is switched off through a private static
 * flag, and the eFatura settings point at the stub. The stub writes what it receives to
 * data/alerts.txt, which the test polls.
 */
package pt.ano.anoprocess;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import pt.ano.anoprocess.gui.AppPreferences;
import stubs.EFaturaServer;

/** The 24-hour notification run of the AS2 user, fired by hand: it posts the names in <upload>/error. */
public class EFaturaNotificationTest {

    @Test
    public void notificationPostsTheNamesInTheErrorFolder() throws Exception {
        File dir = Files.createTempDirectory("efatura-notification").toFile();
        // Must be set before java.util.prefs first loads, or the settings below land in the user's
        // real preferences.
        System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getPath());
        Field guiDisabled = ANOProcess.class.getDeclaredField("guiDisabled");
        guiDisabled.setAccessible(true);
        guiDisabled.set(null, true);
        // Port 0 lets the stub pick a free port, read back through getUrl.
        EFaturaServer server = new EFaturaServer(0, new File(dir, "data"), "AS2", "pw");
        server.start();
        try {
            AppPreferences.setEFaturaEnabled(true);
            AppPreferences.setEFaturaEndpoint(server.getUrl());
            AppPreferences.setEFaturaUsername("AS2");
            AppPreferences.setEFaturaPassword("pw");
            AppPreferences.setEFaturaUploadFolder(dir.getPath());
            FileUtils.writeStringToFile(new File(dir, "error/bad.xml"), "<x", StandardCharsets.UTF_8);
            EFaturaIntegration.startEFaturaTimer();
            new EFaturaIntegration.EFaturaNotificationTask().run();
            File alerts = new File(dir, "data/alerts.txt");
            // Polls at most 100 times 100 ms, 10 seconds, for the file to appear.
            for (int i = 0; i < 100 && !alerts.exists(); i++)
                Thread.sleep(100);
            Thread.sleep(300); // the reply is on its way
            assertEquals("bad.xml\n", FileUtils.readFileToString(alerts, StandardCharsets.UTF_8));
        } finally {
            EFaturaIntegration.stopEFaturaTimer();
            server.stop();
            FileUtils.deleteQuietly(dir);
        }
    }
}
