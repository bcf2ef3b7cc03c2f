package pt.ano.anoprocess.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tray icon and its menu, as a user reaches them: Debian's trayer is the tray host, xdotool clicks
 * the icon and types the menu items' mnemonics in the GTK menu.
 */
public class TrayIT {

    private Tray tray;

    @Before
    public void startTrayHost() throws Exception {
        tray = new Tray();
    }

    @After
    public void stopTrayHost() throws Exception {
        tray.close();
    }

    @Test
    public void menuStopsAndStartsTheServerAndTheIconAndItemsFollow() throws Exception {
        try (App app = new App()) {
            app.startTray();
            String icon = App.awaitWindow("^SystemTray$");
            App.await(() -> "green".equals(colour(icon)), 30);
            // "Iniciar servidor" is disabled while the server runs: its mnemonic does nothing
            tray.menu("i", "p");
            App.await(() -> !app.up(), 30);
            App.await(() -> "red".equals(colour(icon)), 30);
            tray.menu("p", "i");
            App.await(() -> app.up(), 60);
            App.await(() -> "green".equals(colour(icon)), 30);
            assertFalse(app.log(), app.log().matches("(?s).*(já está|não está) em execução.*"));
        }
    }

    @Test
    public void menuOpensLogsAboutAndQuits() throws Exception {
        try (App app = new App()) {
            // stand-in for xdg-open, which dorkbox's Desktop runs: it records what it opens
            File bin = new File(app.dir, "bin");
            FileUtils.writeStringToFile(new File(bin, "xdg-open"), "#!/bin/sh\necho \"$@\" > \"$HOME/opened\"\n", StandardCharsets.UTF_8);
            new File(bin, "xdg-open").setExecutable(true);
            app.env.put("PATH", bin + ":" + System.getenv("PATH"));
            Process process = app.startTray().process();
            tray.menu("l");
            File opened = new File(app.home, "opened");
            App.await(() -> text(opened).endsWith("\n"), 30);
            assertEquals("file://" + app.home + "/.local/share/ANOProcess/logs\n", text(opened));
            tray.menu("a");
            App.keys(App.awaitWindow("^ANOProcess$"), "Return");
            tray.menu("s");
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue());
        }
    }

    @Test
    public void configDialogFromTheMenuStoresTheServerPort() throws Exception {
        try (App app = new App()) {
            app.startTray();
            tray.menu("c");
            String newPort = String.valueOf(App.freePort());
            // the first field after the tabs is the server port; Return is the OK button
            App.keys(App.awaitWindow("^ANOProcess$"), "Tab", "ctrl+a");
            App.xdotool("type", newPort);
            App.key("Return");
            App.await(() -> {
                try {
                    return newPort.equals(app.storedPref("server.port"));
                } catch (IOException e) {
                    return false;
                }
            }, 30);
        }
    }

    @Test
    public void firstStartFromTheJarAsksToStartOnLoginAndWritesTheDesktopFile() throws Exception {
        try (App app = new App()) {
            app.pref("app.autoStart.prompt.hidden", "false").startTray();
            App.keys(App.awaitWindow("^ANOProcess$"), "alt+s");
            File desktop = new File(app.home, ".config/autostart/ANOProcess.desktop");
            App.await(() -> text(desktop).contains("\nX-GNOME-Autostart-enabled=true"), 30);
            File svg = new File(app.home, ".local/share/icons/hicolor/scalable/apps/ANOProcess.svg");
            String text = text(desktop);
            assertTrue(text, text.contains("\nExec=java -jar \"" + App.JAR + "\"\n") && text.contains("\nIcon=" + svg + "\n"));
            assertTrue(svg.length() > 0);
        }
    }

    private static String text(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The icon's colour (the running icon is green, the stopped one red), read from an xwd dump of its window. */
    private static String colour(String window) {
        try {
            ProcessBuilder builder = new ProcessBuilder("xwd", "-silent", "-id", window);
            builder.environment().put("DISPLAY", App.display());
            ByteBuffer xwd = ByteBuffer.wrap(IOUtils.toByteArray(builder.start().getInputStream()));
            int red = 0, green = 0;
            // header, then ncolours colour entries of 12 bytes, then 32-bit pixels B G R x
            for (int i = xwd.getInt(0) + xwd.getInt(76) * 12; i + 3 < xwd.limit(); i += 4) {
                int g = xwd.get(i + 1) & 255, r = xwd.get(i + 2) & 255;
                if (r > 180 && g < 90)
                    red++;
                else if (g > r + 60)
                    green++;
            }
            return red > 50 ? "red" : green > 50 ? "green" : "";
        } catch (IOException e) {
            return "";
        }
    }
}
