package pt.ano.anoprocess.it;

import java.io.File;

/**
 * A system tray on the tests' display (Debian's trayer), so that the program's tray icon can be
 * clicked and its menu driven with keys.
 */
public class Tray implements AutoCloseable {

    private Process trayer;

    /** Starts trayer and waits for its panel (once more when it did not show; seen once, on a busy machine). */
    public Tray() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("trayer", "--edge", "top", "--align", "right", "--widthtype", "pixel",
                "--width", "200", "--heighttype", "pixel", "--height", "30").redirectErrorStream(true).redirectOutput(new File("/dev/null"));
        builder.environment().put("DISPLAY", App.display());
        trayer = builder.start();
        try {
            App.awaitWindow("^panel$");
        } catch (AssertionError e) {
            close();
            trayer = builder.start();
            App.awaitWindow("^panel$");
        }
    }

    /** Clicks the tray icon of the (only) running program until its menu shows, then types the keys into it. */
    public void menu(String... keys) throws Exception {
        String icon = App.awaitWindow("^SystemTray$");
        App.await(() -> {
            try {
                App.xdotool("mousemove", "--window", icon, "12", "14", "click", "1");
                Thread.sleep(1000);
                // o menu é uma janela "java" com mais de 100 pixels de altura
                for (String id : App.xdotool("search", "--onlyvisible", "--name", "^java$").split("\\s+"))
                    if (!id.isEmpty() && App.xdotool("getwindowgeometry", id).matches("(?s).*Geometry: \\d+x\\d{3,}.*"))
                        return true;
                return false;
            } catch (Exception e) {
                return false;
            }
        }, 30);
        App.key(keys);
    }

    @Override
    public void close() throws InterruptedException {
        trayer.destroyForcibly().waitFor();
    }
}
