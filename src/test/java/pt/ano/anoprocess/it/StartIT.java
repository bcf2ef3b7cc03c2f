/*
 * Runs the packaged program in a console and with its tray, and checks that help lists the
 * configuration option, version prints the name and number, and the started server answers status
 * and version requests.
 */
package pt.ano.anoprocess.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {

    @Test
    public void helpAndVersionPrintInTheConsole() throws Exception {
        try (App app = new App()) {
            String help = app.run("--help");
            assertTrue(help, help.contains("--efaturagov-config"));
            assertTrue(app.run("--version").contains("ANOProcess 1.0.0"));
        }
    }

    @Test
    public void serverAnswersStatusAndVersion() throws Exception {
        try (App app = new App()) {
            app.startTray();
            assertEquals(200, app.get("status").status);
            assertEquals("1.0.0", app.get("version").body);
        }
    }
}
