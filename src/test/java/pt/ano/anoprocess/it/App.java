package pt.ano.anoprocess.it;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Starts target/ANOProcess.jar as a user does (java -jar under Xvfb), with its own home, preferences
 * folder and server port, and talks to it: REST calls, console input, X11 input through xdotool.
 */
public class App implements AutoCloseable {

    public static final File JAR = new File("target/ANOProcess.jar").getAbsoluteFile();
    public static final File PTEIDLIBJ = new File("stubs/pteidlibj/target/pteidlibj.jar").getAbsoluteFile();
    private static String display;

    public final File dir;
    public final File home;
    public final File prefsRoot;
    public final File output;
    public final int port;
    public final Map<String, String> env = new LinkedHashMap<>();
    /** The Origin header of {@link #get}, null for none. */
    public String origin;
    private final Map<String, String> prefs = new LinkedHashMap<>();
    private final List<Process> processes = new ArrayList<>();

    public App() throws IOException {
        dir = Files.createTempDirectory("anoprocess-it").toFile();
        home = new File(dir, "home");
        prefsRoot = new File(dir, "prefs");
        output = new File(dir, "output.log");
        home.mkdirs();
        port = freePort();
        pref("server.port", String.valueOf(port));
        pref("app.autoStart.prompt.hidden", "true");
        pref("app.autoUpdates.option", "3");
        // the tests' requests carry no Origin header: OriginIT restricts the origins
        pref("app.allOriginsAllowed", "true");
        env.put("DISPLAY", display());
        env.put("XDG_CURRENT_DESKTOP", "XFCE");
        env.put("HOME", home.getPath());
        env.put("LD_LIBRARY_PATH", PTEIDLIBJ.getParent());
        env.put("JAVA_TOOL_OPTIONS", "-Djava.util.prefs.userRoot=" + prefsRoot + " -Duser.home=" + home);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The X display: DISPLAY when set, else an Xvfb started for these tests. */
    public static synchronized String display() throws IOException {
        if (display == null) {
            display = System.getenv("DISPLAY");
            if (display == null) {
                int n = 90;
                while (new File("/tmp/.X" + n + "-lock").exists())
                    n++;
                display = ":" + n;
                Process xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24").redirectErrorStream(true)
                        .redirectOutput(new File("/dev/null")).start();
                Runtime.getRuntime().addShutdownHook(new Thread(xvfb::destroy));
                await(() -> new File("/tmp/.X11-unix/X" + display.substring(1)).exists(), 10);
            }
        }
        return display;
    }

    /** Sets a preference of the node /pt/ano/anoprocess/gui before start. */
    public App pref(String key, String value) throws IOException {
        prefs.put(key, value);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n<map MAP_XML_VERSION=\"1.0\">\n");
        for (Map.Entry<String, String> e : prefs.entrySet())
            xml.append("  <entry key=\"").append(escape(e.getKey())).append("\" value=\"").append(escape(e.getValue())).append("\"/>\n");
        File file = prefsFile();
        file.getParentFile().mkdirs();
        FileUtils.writeStringToFile(file, xml.append("</map>\n").toString(), StandardCharsets.UTF_8);
        return this;
    }

    private File prefsFile() {
        return new File(prefsRoot, ".java/.userPrefs/pt/ano/anoprocess/gui/prefs.xml");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A preference as the program last stored it (null when absent). */
    public String storedPref(String key) throws IOException {
        File file = prefsFile();
        if (!file.exists())
            return null;
        Matcher m = Pattern.compile("<entry key=\"" + Pattern.quote(escape(key)) + "\" value=\"([^\"]*)\"/>")
                .matcher(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        return m.find() ? m.group(1).replace("&#10;", "\n").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    /** Starts the program with its output in {@link #output}. */
    public Process start(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar", JAR.getPath()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(output));
        builder.environment().putAll(env);
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    /** Runs the program to its end and returns what it printed. */
    public String run(String... args) throws Exception {
        Process process = start(args);
        process.getOutputStream().close();
        if (!process.waitFor(120, TimeUnit.SECONDS))
            throw new AssertionError("Não terminou: " + output());
        return output();
    }

    public String output() throws IOException {
        return output.exists() ? FileUtils.readFileToString(output, StandardCharsets.UTF_8) : "";
    }

    public String log() throws IOException {
        File log = new File(home, ".local/share/ANOProcess/logs/anoprocess.log");
        return log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "";
    }

    /**
     * Starts the tray program and waits for its REST server; again if it died first: dorkbox SystemTray 3.17 now
     * and then aborts at start ("Gtk-ERROR **: Can't create a GtkStyleContext without a display connection",
     * more often on a busy machine) when its GTK thread has not run gtk_init yet.
     */
    public App startTray(String... args) throws Exception {
        for (int attempt = 1; !up(); attempt++) {
            if (attempt > 3)
                throw new AssertionError("O programa não arrancou: " + output());
            start(args);
            await(() -> up() || !running(), 180);
        }
        return this;
    }

    public boolean up() {
        try {
            return get("status").status == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the program, or the program it relaunched (it has our environment), runs. */
    private boolean running() {
        return processes.stream().anyMatch(Process::isAlive) || !relaunched().isEmpty();
    }

    private List<ProcessHandle> relaunched() {
        List<ProcessHandle> found = new ArrayList<>();
        for (ProcessHandle handle : ProcessHandle.allProcesses().toArray(ProcessHandle[]::new)) {
            try {
                if (new String(Files.readAllBytes(new File("/proc/" + handle.pid() + "/environ").toPath()),
                        StandardCharsets.UTF_8).contains("userRoot=" + prefsRoot + " "))
                    found.add(handle);
            } catch (IOException e) {
                // processo já terminado ou de outro utilizador
            }
        }
        return found;
    }

    /** The program last started. */
    public Process process() {
        return processes.get(processes.size() - 1);
    }

    public static class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    public Reply get(String method) throws IOException {
        return send(new HttpGet(url(method)), origin);
    }

    /**
     * POSTs a multipart form to /rest/anoProcess/method; values that are Files go as file parts.
     */
    public Reply post(String method, String origin, Object... fields) throws IOException {
        HttpPost post = new HttpPost(url(method));
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof File)
                entity.addBinaryBody((String) fields[i], (File) fields[i + 1]);
            else
                entity.addTextBody((String) fields[i], String.valueOf(fields[i + 1]), ContentType.create("text/plain", StandardCharsets.UTF_8));
        }
        post.setEntity(entity.build());
        return send(post, origin);
    }

    public String url(String method) {
        return "http://127.0.0.1:" + port + "/rest/anoProcess/" + method;
    }

    private Reply send(HttpRequestBase request, String origin) throws IOException {
        if (origin != null)
            request.setHeader("Origin", origin);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            return new Reply(response.getStatusLine().getStatusCode(),
                    response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
    }

    /** Runs xdotool on this display and returns what it printed. */
    public static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("xdotool");
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("DISPLAY", display());
        Process process = builder.start();
        String out = new String(readAll(process), StandardCharsets.UTF_8);
        process.waitFor(30, TimeUnit.SECONDS);
        return out.trim();
    }

    private static byte[] readAll(Process process) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(process.getInputStream());
    }

    /** Waits for a visible window whose name matches the regular expression; returns its id. */
    public static String awaitWindow(String name) throws Exception {
        String[] id = new String[1];
        await(() -> {
            try {
                String ids = xdotool("search", "--onlyvisible", "--name", name);
                id[0] = ids.isEmpty() || ids.contains("rror") ? null : ids.split("\\s+")[0];
                return id[0] != null;
            } catch (Exception e) {
                return false;
            }
        }, 30);
        return id[0];
    }

    /**
     * Types the keys into a Swing window. Java takes the keyboard focus from a click (there is no window manager),
     * and takes no keys sent to a window (xdotool key --window), so: a click in its corner, then keys.
     */
    public static void keys(String window, String... keys) throws Exception {
        Thread.sleep(500);
        xdotool("mousemove", "--window", window, "5", "5", "click", "1");
        key(keys);
    }

    /** Types the keys into the window that has the keyboard. */
    public static void key(String... keys) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("key", "--delay", "300"));
        args.addAll(Arrays.asList(keys));
        xdotool(args.toArray(new String[0]));
    }

    public static void await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Tempo esgotado à espera de uma condição");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        for (Process process : processes) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
        // the relaunched program (pteidlibj on the class path) is no child of ours
        relaunched().forEach(ProcessHandle::destroyForcibly);
        FileUtils.deleteQuietly(dir);
    }
}
