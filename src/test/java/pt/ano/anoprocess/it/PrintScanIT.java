/*
 * Drives the running tray program over HTTP against a DocumentServer from stubs, the PDF print
 * queue and the programs in stubs/bin, checking what gets printed, which command lines are run and
 * what is posted back to the server. One App and one DocumentServer are started once before all
 * tests and stopped after them, so every test shares them. For that reason tests look only at the
 * server's latest post and the stubs log's last line, or empty the log first. stubs/bin goes first
 * on PATH and STUBS_LOG is set before startTray, so the program runs those commands and each
 * records its command line in the log. A print counts as done once the queue's count of completed
 * jobs grows.
 */
package pt.ano.anoprocess.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DocumentServer;

/**
 * printLabel, stamp, scanMDD and the PaperStream methods against the document server stand-in, the
 * cups queue PDF (cups-pdf) and the stand-in programs of stubs/bin (README.md).
 */
public class PrintScanIT {

    /**
     * Shared by all tests; its posts list keeps every request received, in arrival order, which
     * lastPost relies on.
     */
    private static DocumentServer server;
    private static App app;
    /**
     * The stubs/bin programs append their command lines here, one per line; tests compare its last
     * line or, after emptying it, its lines by position.
     */
    private static File stubsLog;

    @BeforeClass
    public static void start() throws Exception {
        app = new App();
        // Port 0 lets the system pick a free port, read back later through getPort; files are
        // served from app.dir/server, where the printLabel test writes its label.
        server = (DocumentServer) new DocumentServer(0, new File(app.dir, "server"), "u", "p", "s", "h").start();
        stubsLog = new File(app.dir, "stubs.log");
        // Set before startTray so that the program's child processes find the stubs/bin commands
        // ahead of the system's; the ':' separator assumes a Unix-like PATH.
        app.env.put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
        app.env.put("STUBS_LOG", stubsLog.getPath());
        app.startTray();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        server.stop();
    }

    /** POSTs to the method with the document server's connection fields (query sleepOnError=0). */
    private static String post(App app, String method, Object... fields) throws Exception {
        // Connection fields come first and the test's own fields after them, so a repeated name is
        // sent twice rather than replaced; cT carries the base64 of "none/-".
        List<Object> all = new ArrayList<>(Arrays.asList("callerId", "c1", "schema", "http", "host", "127.0.0.1",
                "port", server.getPort(), "pathProvider", "/doc/", "cT", base64("none/-")));
        all.addAll(Arrays.asList(fields));
        // Any status other than 200 fails the test with the whole reply as the message; methods
        // that report an error to the server are still expected to answer 200.
        App.Reply reply = app.post(method + "?sleepOnError=0", null, all.toArray());
        assertEquals(reply.toString(), 200, reply.status);
        return reply.body;
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static DocumentServer.Post lastPost() {
        // Throws if the server has received nothing yet, so call it only after a method that
        // posts.
        return server.posts.get(server.posts.size() - 1);
    }

    private static List<String> lastPostParts() {
        // Sorting makes the check independent of upload order: parts sent as img_2.jpg, img_1.jpg
        // give [img_1.jpg, img_2.jpg].
        return lastPost().parts.stream().map(p -> p.name).sorted().collect(Collectors.toList());
    }

    private static String lastLogLine() throws Exception {
        // Reads the whole file on every call; an empty log makes get(-1) throw.
        List<String> lines = FileUtils.readLines(stubsLog, StandardCharsets.UTF_8);
        return lines.get(lines.size() - 1);
    }

    /** Jobs the queue PDF has completed. */
    private static long printedJobs() throws Exception {
        // With -W completed -o PDF, lpstat prints one line per completed job of the PDF queue, so
        // the line count is the job count; reading to the end also waits for lpstat's output to
        // finish.
        Process lpstat = new ProcessBuilder("lpstat", "-W", "completed", "-o", "PDF").start();
        return IOUtils.readLines(lpstat.getInputStream(), StandardCharsets.UTF_8).size();
    }

    private static void awaitPrinted(long jobs) {
        App.await(() -> {
            try {
                // Compares against a count taken before the request, so any one new completed job
                // ends the wait; an lpstat failure just counts as not yet printed.
                return printedJobs() > jobs;
            } catch (Exception e) {
                return false;
            }
        }, 60);
    }

    @Test
    public void printLabelPrintsThroughThePrintDialogAndReportsErrors() throws Exception {
        // The request's path labels/label.pdf is looked up under the server's folder; two pages
        // let the printed file's page count show the whole document went to the printer.
        File label = new File(app.dir, "server/files/labels/label.pdf");
        label.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(label);
        }
        String dir = new File(app.dir, "label").getPath() + "/";
        long jobs = printedJobs();
        // Runs in the background because printLabel only answers after its Print dialog is
        // confirmed, and that confirmation is done below from this thread.
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return post(app, "printLabel", "dirLinux", dir, "hashRequest", "L1", "path", base64("labels/label.pdf"),
                        "GSP_285", "pdf", "GSP_286", "5", "GSP_287", "5", "GSP_288", "S");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Print, the dialog's button at its bottom right
        String[] geometry = App.xdotool("getwindowgeometry", "--shell", App.awaitWindow("^Print$")).split("\\s+");
        // getwindowgeometry --shell prints WINDOW=, X=, Y=, WIDTH= and HEIGHT= lines, items 0 to 4
        // after the split; the substrings drop each prefix, so X=100 and WIDTH=600 give right 700.
        int right = Integer.parseInt(geometry[1].substring(2)) + Integer.parseInt(geometry[3].substring(6));
        int bottom = Integer.parseInt(geometry[2].substring(2)) + Integer.parseInt(geometry[4].substring(7));
        // With right 700 and bottom 500 the pointer goes to (574, 482), inside the dialog's
        // bottom-right corner where its Print button sits.
        App.xdotool("mousemove", String.valueOf(right - 126), String.valueOf(bottom - 18), "click", "1");
        assertEquals("OK", reply.get());
        awaitPrinted(jobs);
        // both pages, in the PDF that cups-pdf wrote (~/PDF of the user who prints)
        File[] printed = new File(System.getProperty("user.home"), "PDF").listFiles();
        // Newest first, so printed[0] is the file cups-pdf wrote last, taken to be this job's
        // output.
        Arrays.sort(printed, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        try (PDDocument document = PDDocument.load(printed[0])) {
            assertEquals(2, document.getNumberOfPages());
        }
        assertEquals("L1", lastPost().query.get("hashRequest"));
        // The label folder must be empty afterwards, meaning the downloaded copy was removed after
        // printing.
        assertEquals(0, new File(dir).list().length);

        // Called synchronously, with no click: for an unknown printer the method must reply
        // without waiting on a dialog, and the error text reaches the server in the report's
        // query.
        assertEquals("OK", post(app, "printLabel", "dirLinux", dir, "hashRequest", "L2", "path", base64("labels/label.pdf"),
                "GSP_285", "Nenhuma", "GSP_286", "5", "GSP_287", "5"));
        assertEquals("A impressora \"Nenhuma\" não foi encontrada!", lastPost().query.get("error"));
        // a failed download: the error report's reply, no longer a 500
        assertEquals("OK", post(app, "printLabel", "dirLinux", dir, "hashRequest", "L3", "path", base64("labels/none.pdf"),
                "GSP_285", "PDF", "GSP_286", "5", "GSP_287", "5"));
        assertEquals("L3", lastPost().query.get("hashRequest"));
        assertTrue(lastPost().query.containsKey("error"));
    }

    @Test
    public void stampPrintsTheStampWithAnoCarimbo() throws Exception {
        long jobs = printedJobs();
        // The GSP_ fields and proc_ fields map one by one onto the anoCarimbo options checked
        // below.
        assertEquals("OK", post(app, "stamp", "hashRequest", "S1", "GSP_162", "PDF", "GSP_163", "Arial", "GSP_164", "10",
                "GSP_165", "1", "GSP_166", "10", "GSP_167", "20", "GSP_168", "Entrada", "proc_num", "2024/7", "proc_user", "ana",
                "proc_area", "AR", "proc_tipo", "T", "proc_data", "01-02-2024", "proc_doc", "D1", "proc_class", "C1", "proc_dep", "DEP"));
        // Exact match, including which values are quoted (printer, process number, date, document,
        // class) and which are not, so any change in quoting breaks this test.
        assertEquals("anoCarimbo -P \"PDF\" -F Arial -S 10 -FS 1 -x 10 -y 20 -PR \"2024/7\" -U ana -A AR -TP T"
                + " -DATA \"01-02-2024\" -DOC \"D1\" -C \"C1\" -DEP DEP -L Entrada", lastLogLine());
        // The stamp also has to produce a completed job on the PDF queue before the report to the
        // server is checked.
        awaitPrinted(jobs);
        assertEquals("S1", lastPost().query.get("hashRequest"));
    }

    private static Object[] scanFields(String scanPath, String hashRequest, Object... more) {
        // Base fields shared by the scan methods; callers append more fields, which follow these
        // in the same name/value order.
        List<Object> fields = new ArrayList<>(Arrays.asList("hashRequest", hashRequest, "pathImageV", scanPath,
                "selectScanner", "true", "digitizedDocumentId", "77", "vmin", "1", "vmax", "3",
                "applicationName", "mdd-scanner", "configurationMdd", "DEP9"));
        fields.addAll(Arrays.asList(more));
        return fields.toArray();
    }

    @Test
    public void scanMDDPostsTheScannedPagesOrTheTestPages() throws Exception {
        String scan = new File(app.dir, "scan/img").getPath();
        assertEquals("OK", post(app, "scanMDD", scanFields(scan, "M1")));
        // The scanner command line is built from pathImageV and vmin/vmax, with the path after -f:
        // and no quoting.
        assertEquals("mdd-scanner -a -c -s -e -f:" + scan + " -vmin:1 -vmax:3 -sl", lastLogLine());
        // Uploaded part names come from the last part of the scan path (img) plus a page suffix.
        assertEquals(Arrays.asList("img_1.jpg", "img_2.jpg"), lastPostParts());
        assertEquals("M1", lastPost().query.get("hashRequest"));
        // configurationMdd comes back to the server under the name did.
        assertEquals("DEP9", lastPost().query.get("did"));
        assertEquals("77", lastPost().query.get("digitizedDocumentId"));

        try (App debug = new App()) {
            // A second App, closed when the block ends, with the test-pages preference set; its
            // post must upload three test pages instead of the scanned ones.
            debug.pref("dev.debug.mdd.testPages", "true").startTray();
            assertEquals("OK", post(debug, "scanMDD", scanFields(scan, "M2")));
            assertEquals(Arrays.asList("img_page1.jpg", "img_page2.jpg", "img_page3.jpg"), lastPostParts());
        }
    }

    @Test
    public void paperStreamProfileCarriesTheProcessNumberDuringTheScan() throws Exception {
        // The trailing slash matters: the expected log lines append file names directly to this
        // path.
        String scan = new File(app.dir, "paperstream").getPath() + "/";
        String marker = "String=POR FAVOR NAO ALTERAR ESTE TEXTO, CASO O ALTERE AS APLICACOES DA ANO VAO DEIXAR E CONSEGUIR CARIMBAR";
        File profile = new File(app.home, ".paperstream/profile.pav");
        // Emptying the log lets the following checks read the commands from index 0.
        FileUtils.write(stubsLog, "", StandardCharsets.UTF_8);
        assertEquals("OK", post(app, "stampAndScanPaperStream", scanFields(scan, "P1", "proc_num", "Ação 1",
                "pfimportPath", "pfimport", "pfexportPath", "pfexport")));
        List<String> log = FileUtils.readLines(stubsLog, StandardCharsets.UTF_8);
        assertEquals("pfexport -f " + scan + "exported.pav -m", log.get(0));
        // "Ação 1" reaches pfimport as "Acao 1", with its accents removed; the line is trimmed, so
        // trailing spaces don't matter.
        assertEquals("pfimport -f " + scan + "to_import.pav -m String=Acao 1", log.get(1).trim());
        assertTrue(log.get(2).startsWith("mdd-scanner "));
        // The order is export, import with the process number, scan, then import with the marker
        // text again, so the profile only carries the number while the scan runs.
        assertEquals("pfimport -f " + scan + "to_import.pav -m " + marker, log.get(3));
        assertTrue(lastPostParts().containsAll(Arrays.asList("_1.jpg", "_2.jpg")));

        String workspace = new File(app.dir, "workspace").getPath() + "/";
        assertEquals("OK", post(app, "setStampPaperStream", "workspacePath", workspace, "proc_num", "2024/9",
                "pfimportPath", "pfimport", "pfexportPath", "pfexport"));
        // The profile is read as ISO-8859-1; setStampPaperStream must leave the process number
        // followed by a space in it.
        assertTrue(FileUtils.readFileToString(profile, StandardCharsets.ISO_8859_1).contains("String=2024/9 "));
        assertEquals("OK", post(app, "resetStampPaperStream", "workspacePath", workspace, "pfimportPath", "pfimport"));
        // resetStampPaperStream must put the marker text back in the same profile file.
        assertTrue(FileUtils.readFileToString(profile, StandardCharsets.ISO_8859_1).contains(marker));
    }
}
