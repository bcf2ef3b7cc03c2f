/*
 * Runs the tray application's HTTP jobs (editDocument, editPDFForm, openFile, digitalSign,
 * citizenCard, runExe, openIE) end to end against a stubs.DocumentServer started on a free port
 * for each test. setUp writes a desktop entry and a mimeapps.list under the app's home, so
 * xdg-open hands text, PDF and ODT files to stubs/bin/editor, and it points STUBS_LOG at the args
 * file where the stubs record what they received. A test starts the tray, registers files on the
 * server by hash with serve, posts a form built by fields, and reads back the server's recorded
 * POSTs with query. Jobs that wait for the user are posted through postAsync, so the test can
 * answer the Submit/Cancel dialog with xdotool while the request is still open.
 */
package pt.ano.anoprocess.it;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DocumentServer;

/**
 * The jobs that fetch files from the web application's document server and post results back, run
 * against its stand-in (stubs.DocumentServer). xdg-open opens documents with stubs/bin/editor, the
 * other programs are stubs/bin/record-args; both write what they got to the file args.
 */
public class DocumentServerJobsIT {

    /**
     * Made absolute because it goes into the desktop entry's Exec line and into nameLinux, which
     * are run by the app process and not from the test's working directory.
     */
    private static final File BIN = new File("stubs/bin").getAbsoluteFile();
    /**
     * Form fields appended to every editDocument and editPDFForm request, as name/value pairs that
     * fields splits on spaces, with small ping counts and pauses.
     */
    private static final String PINGS = "numeroDePingsAoFicheiroAntesDeExistir 10 tempoEntrePingsAntesDoFicheiroExistir 1 "
            + "numeroDePingsAoFicheiroDepoisDeExistir 10 tempoEntrePingDepoisDoFicheiroExistir 1";

    private App app;
    private DocumentServer server;
    private File args;
    private File editorText;

    @Before
    public void setUp() throws Exception {
        app = new App();
        // Port 0 lets the server pick a free port, which getPort reads back. The credentials,
        // session and token given here are what the tests' cT values encode: basic with
        // utilizador:segredo, session with utilizador:sessao, and hashrequest/token.
        server = new DocumentServer(0, new File(app.dir, "server"), "utilizador", "segredo", "sessao", "token");
        server.start();
        args = new File(app.dir, "args");
        editorText = new File(app.dir, "editor-text");
        // Every stub program writes what it received to this file, and argsText polls it.
        app.env.put("STUBS_LOG", args.getPath());
        // While this file exists, the editor adds its text to the document it opens, which is why
        // the edit tests expect the served "conteúdo\n" followed by it. After the file is deleted,
        // the document comes back unchanged.
        app.env.put("STUB_EDITOR_TEXT", editorText.getPath());
        // stubs/bin/editor is the program the user's XDG settings open these documents with
        app.env.put("XDG_DATA_HOME", app.home + "/.local/share");
        // Both XDG variables point into the app's home, so only the two files written below decide
        // which program xdg-open uses.
        app.env.put("XDG_CONFIG_HOME", app.home + "/.config");
        // Space-separated, so it can be rewritten into both formats below.
        String types = "text/plain application/pdf application/vnd.oasis.opendocument.text";
        // Spaces become ';' with a trailing ';', giving
        // "text/plain;application/pdf;application/vnd.oasis.opendocument.text;". %f makes the
        // editor receive the file's path.
        FileUtils.writeStringToFile(new File(app.home, ".local/share/applications/editor.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=Editor\nExec=" + BIN + "/editor %f\nMimeType=" + types.replace(' ', ';') + ";\n", UTF_8);
        // Each space becomes "=editor.desktop\n" and the last type gets its own suffix, giving
        // three lines of the form "text/plain=editor.desktop".
        FileUtils.writeStringToFile(new File(app.home, ".config/mimeapps.list"),
                "[Default Applications]\n" + types.replace(" ", "=editor.desktop\n") + "=editor.desktop\n", UTF_8);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped before the app is closed.
        server.stop();
        app.close();
    }

    @Test
    public void editDocumentPostsTheDocumentBackSayingWhetherItChanged() throws Exception {
        app.startTray();
        // h3 has an extension the job rejects, and it is used to check the error report.
        serve("h1", "carta.odt");
        serve("h2", "nota.txt");
        serve("h3", "virus.exe");
        // The scheme name and a slash, then the Base64 credentials, all encoded once more.
        String cT = base64("basic/" + base64("utilizador:segredo"));
        // office document: the run ends when the editor removes its lock file, after saving
        FileUtils.writeStringToFile(editorText, "alterado\n", UTF_8);
        // The office document runs synchronously: the reply only comes once the editor has saved
        // and removed its lock. The result is then the first POST, with fileChanged true.
        assertEquals("OK", app.post("editDocument", null, fields(cT, "fileHash h1 hashRequest r1 checkoutId k1 " + PINGS)).body);
        assertEquals("r1 k1 true", query(0, "hashRequest checkoutId fileChanged"));
        assertEquals("conteúdo\nalterado\n", server.posts.get(0).parts.get(0).text());

        // other documents: the editor returns at once, the user says when to submit
        editorText.delete();
        // Posted asynchronously because the job blocks until the Submit/Cancel dialog is answered.
        CompletableFuture<App.Reply> reply = postAsync("editDocument", fields(cT, "fileHash h2 hashRequest r2 checkoutId k2 " + PINGS));
        // The editor logs "aberto" and the path, so this also checks that the download landed in
        // the workspace without the "]]" that fields adds to dirLinux.
        App.await(() -> argsText().contains("aberto " + workspace() + "nota.txt"), 30);
        answer(true);
        assertEquals("OK", reply.get(30, TimeUnit.SECONDS).body);
        // The editor text was deleted, so the document comes back unchanged and is reported as not
        // changed.
        assertEquals("r2 k2 false", query(1, "hashRequest checkoutId fileChanged"));
        // The posted part is named after the file's hash.
        assertEquals("h2", server.posts.get(1).parts.get(0).name);

        // A rejected extension still answers OK; the error is reported to the server as a third
        // POST.
        assertEquals("OK", app.post("editDocument", null, fields(cT, "fileHash h3 hashRequest r3 checkoutId k3 " + PINGS)).body);
        assertEquals("r3 Extensão \"exe\" não suportada!", query(2, "hashRequest error"));
    }

    @Test
    public void editPDFFormPostsTheFormOnlyWhenSubmitted() throws Exception {
        app.startTray();
        serve("h1", "form.pdf");
        String cT = base64("session/" + base64("utilizador:sessao"));
        // The editor adds this text, so the form counts as changed when it is submitted.
        FileUtils.writeStringToFile(editorText, "preenchido\n", UTF_8);
        CompletableFuture<App.Reply> reply = postAsync("editPDFForm", fields(cT, "fileHash h1 hashRequest r1 checkoutId k1 " + PINGS));
        // The job shows the dialog only after the editor has closed the form, so the test waits
        // for "fechado" before answering.
        App.await(() -> argsText().contains("fechado " + workspace() + "form.pdf"), 30);
        answer(true);
        assertEquals("OK", reply.get(30, TimeUnit.SECONDS).body);
        assertEquals("r1 true", query(0, "hashRequest fileChanged"));
        assertEquals("conteúdo\npreenchido\n", server.posts.get(0).parts.get(0).text());

        // Cancelling this time: even though the editor still adds its text, the POST carries
        // fileChanged false and no parts.
        reply = postAsync("editPDFForm", fields(cT, "fileHash h1 hashRequest r2 checkoutId k2 " + PINGS));
        answer(false);
        assertEquals("OK", reply.get(30, TimeUnit.SECONDS).body);
        assertEquals("r2 false", query(1, "hashRequest fileChanged"));
        assertEquals(0, server.posts.get(1).parts.size());
    }

    @Test
    public void openFileOpensAllowedFilesAndReportsErrors() throws Exception {
        app.startTray();
        serve("h1", "planta.pdf");
        serve("h2", "script.sh");
        // No credentials: a scheme of none with a placeholder value.
        String cT = base64("none/-");
        // An allowed file replies 204 and posts nothing back; the editor opening it is the only
        // effect.
        assertEquals(204, app.post("openFile", null, fields(cT, "fileHash h1 hashRequest r1")).status);
        App.await(() -> argsText().contains("aberto " + workspace() + "planta.pdf"), 10);
        assertEquals(0, server.posts.size());

        // A refused extension answers OK and reports the error as the server's first POST.
        assertEquals("OK", app.post("openFile", null, fields(cT, "fileHash h2 hashRequest r2")).body);
        assertEquals("r2 Extensão \"sh\" não suportada!", query(0, "hashRequest error"));
        // a file the server does not have
        assertEquals("OK", app.post("openFile", null, fields(cT, "fileHash h9 hashRequest r3")).body);
        // Index 1, because index 0 is the "sh" error.
        assertNotNull(server.posts.get(1).query.get("error"));
        // wrong credentials: the report is refused too, and its reply is the answer
        assertEquals("Unauthorized", app.post("openFile", null, fields(base64("basic/" + base64("utilizador:errado")), "fileHash h1 hashRequest r4")).body);
        // Still two: the refused report is not counted among the server's posts.
        assertEquals(2, server.posts.size());
    }

    @Test
    public void digitalSignRunsTheSigningProgramThenPostsTheRequest() throws Exception {
        app.startTray();
        String cT = base64("hashrequest/token");
        // fileHashes "a;b" is a single token for fields, because the split is on spaces only.
        assertEquals("OK", app.post("digitalSign", null, fields(cT, "nameLinux " + BIN + "/record-args fileHashes a;b hashRequest r1 "
                + "pathProviderToDigitalSign /assinar/ vmin 1 vmax 2")).body);
        // record-args writes its own name and then each argument on a line, and ends with an empty
        // line that readLines returns as "". The list therefore fixes the order of the arguments
        // the job passes to the signing program.
        assertEquals(Arrays.asList("record-args", "c1", "http", "127.0.0.1", String.valueOf(server.getPort()), "/ping/", "/assinar/",
                "/assinar/", cT, workspace(), "a;b", "r1", "1", "2", ""), FileUtils.readLines(args, UTF_8));
        assertEquals("r1", query(0, "hashRequest"));
        // The request carries no file parts.
        assertEquals(0, server.posts.get(0).parts.size());
        // a signing program that writes more than a pipe holds, to its output and its errors
        File chatty = new File(app.dir, "chatty");
        // 200000 bytes to stdout and 200000 to stderr. If the job did not drain both streams, the
        // script would block on a full pipe and the 60-second wait below would fail.
        FileUtils.writeStringToFile(chatty, "#!/bin/sh\nyes | head -c 200000\nyes | head -c 200000 >&2\n", UTF_8);
        chatty.setExecutable(true);
        assertEquals("OK", postAsync("digitalSign", fields(cT, "nameLinux " + chatty + " fileHashes a hashRequest r2 "
                + "pathProviderToDigitalSign /assinar/ vmin 1 vmax 2")).get(60, TimeUnit.SECONDS).body);
    }

    @Test
    public void citizenCardPostsTheCardDataOrAnError() throws Exception {
        File card = new File(app.dir, "card");
        FileUtils.writeStringToFile(new File(card, "card.properties"), "firstname=Maria\nname=Maria Silva\nnif=123456789\n", UTF_8);
        // A 30x40 image, so the posted photo can be recognised by its width of 30.
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(card, "photo.jpg"));
        // Set before startTray so that the launched app process gets it in its environment.
        app.env.put("PTEID_CARD_DIR", card.getPath());
        app.pref("sign.pteidlibj.path", App.PTEIDLIBJ.getPath());
        app.startTray();
        String cT = base64("hashrequest/token");
        assertEquals("OK", app.post("citizenCard", null, fields(cT, "hashRequest r1")).body);
        // The card data arrives as a Base64-encoded JSON in the "data" parameter.
        JSONObject data = new JSONObject(new String(Base64.getDecoder().decode(server.posts.get(0).query.get("data")), UTF_8));
        assertEquals("Maria Silva 123456789", data.getString("name") + " " + data.getString("nif"));
        DocumentServer.Part photo = server.posts.get(0).parts.get(0);
        // The photo is sent as a part named "photo", and it still decodes as an image 30 pixels
        // wide.
        assertEquals("photo 30", photo.name + " " + ImageIO.read(new ByteArrayInputStream(photo.content)).getWidth());

        new File(card, "card.properties").delete();
        // Without the properties file the job answers "error" and reports "error" as the error
        // parameter of the second POST.
        assertEquals("error", app.post("citizenCard", null, fields(cT, "hashRequest r2")).body);
        assertEquals("r2 error", query(1, "hashRequest error"));
    }

    @Test
    public void runExeAndOpenIEStartTheAllowedPrograms() throws Exception {
        String program = BIN + "/record-args";
        // Only record-args is allowed, so the /bin/echo request below is refused.
        app.pref("method.runExe.allowedPrograms", program);
        app.pref("ie.path", program);
        app.startTray();
        // "arg1" is passed as it stands and "argb2" is Base64-decoded. The expected log is the
        // program name, "um dois", "tres quatro" and the stub's closing empty line.
        assertEquals(204, app.post("runExe", null, "program", program, "arg1", "um dois", "argb2", base64("tres quatro")).status);
        App.await(() -> argsText().equals("record-args\num dois\ntres quatro\n\n"), 10);
        // A program that is not allowed gets 403, an error dialog and a log line.
        assertEquals(403, app.post("runExe", null, "program", "/bin/echo", "arg1", "x").status);
        App.await(() -> dialog() != null, 30);
        assertTrue(app.log().contains("Programa /bin/echo não autorizado"));

        // Cleared so the next wait sees only the openIE run.
        args.delete();
        // openIE starts the program set in ie.path with the URL as its single argument.
        assertEquals(204, app.post("openIE", null, "url", "http://127.0.0.1:1/pagina").status);
        App.await(() -> argsText().equals("record-args\nhttp://127.0.0.1:1/pagina\n\n"), 10);
    }

    private void serve(String hash, String name) throws Exception {
        // Every served file has the same content, "conteúdo\n", which the edit assertions rely on
        // as a prefix.
        File file = new File(app.dir, "in/" + name);
        FileUtils.writeStringToFile(file, "conteúdo\n", UTF_8);
        server.addFile(hash, file);
    }

    private String workspace() {
        // Where the jobs put downloaded files: app.dir + "/ws/".
        return app.dir + "/ws/";
    }

    /** The form of a request to the server's stand-in; more is "name value ..." separated by spaces. */
    private Object[] fields(String cT, String more) {
        // Alternating names and values, the form app.post expects. dirLinux is sent as the
        // workspace followed by "]]", while the jobs put files under workspace() without it.
        List<String> fields = new ArrayList<>(Arrays.asList("callerId", "c1", "schema", "http", "host", "127.0.0.1",
                "port", String.valueOf(server.getPort()), "dirLinux", workspace() + "]]", "pathProvider", "/docs/", "cT", cT));
        // Values in more cannot contain spaces.
        fields.addAll(Arrays.asList(more.split(" ")));
        return fields.toArray();
    }

    private CompletableFuture<App.Reply> postAsync(String method, Object[] fields) {
        // Checked exceptions are wrapped, so the future completes exceptionally and get throws
        // instead of hanging.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return app.post(method, null, fields);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The values of the parameters of the n-th POST the server got, separated by spaces. */
    private String query(int n, String names) {
        // Waits up to 30 seconds for the server to have at least n + 1 POSTs. A missing parameter
        // shows up in the result as "null".
        App.await(() -> server.posts.size() > n, 30);
        List<String> values = new ArrayList<>();
        for (String name : names.split(" "))
            values.add(server.posts.get(n).query.get(name));
        return String.join(" ", values);
    }

    private String argsText() {
        try {
            // A missing or unreadable file (for example while a stub is writing it) gives "", so
            // the waits keep polling.
            return args.exists() ? FileUtils.readFileToString(args, UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String base64(String s) {
        // Standard Base64 with padding, over the UTF-8 bytes.
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    /** Answers the Submit/Cancel dialog: a click gives it the focus on "Submeter", Tab moves to "Cancelar". */
    private static void answer(boolean submit) throws Exception {
        // A one-element array, so the lambda can hand back the window id it found.
        String[] dialog = new String[1];
        App.await(() -> (dialog[0] = dialog()) != null, 30);
        // Focus starts on "Submeter", so space submits; Tab then space cancels.
        if (submit)
            App.keys(dialog[0], "space");
        else
            App.keys(dialog[0], "Tab", "space");
    }

    /** The visible window named ANOProcess that is a dialog (the frame behind it is 1x1). */
    private static String dialog() {
        try {
            // Any window at least 100 pixels wide (three or more digits) is taken as the dialog,
            // which skips the 1x1 frame.
            for (String id : App.xdotool("search", "--onlyvisible", "--name", "^ANOProcess$").split("\\s+"))
                if (App.xdotool("getwindowgeometry", id).matches("(?s).*Geometry: [0-9]{3,}x.*"))
                    return id;
        } catch (Exception e) {
            // not there yet
        }
        // No match, or any xdotool failure, counts as not shown yet.
        return null;
    }
}
