/*
 * Exercises the signer endpoints of the running program: stored settings, the input and output
 * folders, uploads to a FutureSignerServer, Citizen Card signing with a GspServer as document
 * backend, and the token endpoints. start builds one shared App with in, out and card folders and
 * generates a self-signed certificate, written as signature.der into the card folder that
 * PTEID_CARD_DIR points to. It registers open-recorder as the desktop handler for http URLs and
 * folders, so whatever the program opens is logged to opened.log. Preferences and the tray host
 * are set up before startTray. Tests share out, so each uses its own uuid subfolder. One test
 * stops futureSigner for good, so later uploads to it fail.
 */
package pt.ano.anoprocess.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.ano.dss.ESignPDFTest;
import stubs.FutureSignerServer;
import stubs.GspServer;

/** The signer's jobs: settings, folders, FutureSigner, Citizen Card signing and the token endpoints. */
public class SignerIT {

    private static App app;
    private static Tray tray;
    /**
     * in is the signer's input folder, out holds one subfolder per uuid, card holds the
     * certificate, and opened collects the URLs and paths the desktop handler was given.
     */
    private static File in, out, card, opened;
    /**
     * The certificate's DSS id with its first character replaced by "I": an id "XABC" becomes
     * "IABC"; it is sent as the certificate field of the signing endpoints.
     */
    private static String cardId;
    private static FutureSignerServer futureSigner;
    private static GspServer gsp;
    /**
     * Signed outputs are compared byte for byte with this array, so the signing path used in these
     * tests must leave the document's bytes unchanged.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void start() throws Exception {
        app = new App();
        in = new File(app.dir, "in");
        out = new File(app.dir, "out");
        card = new File(app.dir, "card");
        opened = new File(app.dir, "opened.log");
        in.mkdirs();
        out.mkdirs();
        card.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit RSA key on each run; the certificate's DER encoding is what the card
        // folder provides.
        X509Certificate certificate = ESignPDFTest.selfSigned(generator.generateKeyPair(), "CN=Ana Teste, OU=Cartão de Cidadão, C=PT");
        Files.write(new File(card, "signature.der").toPath(), certificate.getEncoded());
        cardId = "I" + new CertificateToken(certificate).getDSSIdAsString().substring(1);
        futureSigner = new FutureSignerServer(0, new File(app.dir, "futuresigner"));
        gsp = new GspServer(0, new File(app.dir, "gsp"), "gsp", "segredo");
        futureSigner.start();
        gsp.start();
        // the stand-in browser and file manager, as the desktop's handler of URLs and folders
        FileUtils.write(new File(app.home, ".local/share/applications/open-recorder.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=open-recorder\nMimeType=x-scheme-handler/http;inode/directory;\nExec="
                + new File("stubs/bin/open-recorder").getAbsolutePath() + " %u\n", StandardCharsets.UTF_8);
        // Makes open-recorder the default for both http URLs and folders, so browsing and folder
        // opening both end up in opened.log.
        FileUtils.write(new File(app.home, ".config/mimeapps.list"), "[Default Applications]\n"
                + "x-scheme-handler/http=open-recorder.desktop\ninode/directory=open-recorder.desktop\n", StandardCharsets.UTF_8);
        app.env.put("OPEN_RECORDER_LOG", opened.getPath());
        app.env.put("PTEID_CARD_DIR", card.getPath());
        // These preferences must be in place before startTray; the upload endpoint is the
        // FutureSigner URL plus signer/services/api/.
        app.pref("sign.pteidlibj.path", App.PTEIDLIBJ.getPath()).pref("signer.input.folder", in.getPath())
                .pref("signer.output.folder", out.getPath()).pref("signer.upload.endpoint", futureSigner.getUrl() + "signer/services/api/");
        // a tray host, so that the tray icon can be clicked
        tray = new Tray();
        // Started last, after the tray host exists, so the tray icon can be clicked.
        app.startTray();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The servers stop before the app and tray close; futureSigner may already be stopped by
        // the folders test.
        futureSigner.stop();
        gsp.stop();
        app.close();
        tray.close();
    }

    private static JSONObject json(App.Reply reply) {
        return new JSONObject(reply.body);
    }

    private static File pdf(File folder, String name) throws Exception {
        File file = new File(folder, name);
        FileUtils.writeByteArrayToFile(file, PDF);
        return file;
    }

    /** Calls a method that shows a file chooser, types the path (null: none) and presses the key. */
    private static String choose(String method, String path, String key) throws Exception {
        // Runs in the background because the request only returns once the chooser closes, and
        // this thread is the one that drives the chooser.
        CompletableFuture<App.Reply> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return app.get(method);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // a click gives the window the keyboard: Java takes no key sent to a window without it
        App.xdotool("mousemove", "--window", App.awaitWindow("^(Abrir|Open)$"), "5", "5", "click", "1");
        if (path != null)
            App.xdotool("key", "ctrl+a", "type", "--delay", "20", path);
        App.xdotool("key", key);
        // Blocks until the chooser's result comes back as the reply body.
        return reply.get().body;
    }

    @Test
    public void signerSettingsAreStoredAndReturned() throws Exception {
        // "sucess" is the status text the program returns, spelling included.
        assertEquals("sucess", json(app.post("updateSignerPrefs", null, "status", "true", "mode", "USER_PASSWORD",
                "username", "ana", "password", "segredo")).getString("status"));
        // A single dummy field x with an empty value is posted; the credentials come back in the
        // same mode the previous call stored.
        JSONObject credentials = json(app.post("signerCredendials", null, "x", ""));
        assertEquals("USER_PASSWORD", credentials.getString("mode"));
        assertEquals("ana", credentials.getString("username"));
        assertEquals("segredo", credentials.getString("password"));
        // Reads the preference file itself, showing the username was persisted and not just kept
        // in memory.
        assertEquals("ana", app.storedPref("signer.upload.username"));

        File signature = pdf(app.dir, "assinatura.png");
        app.post("updateSignerFolders", null, "input", in.getPath(), "output", out.getPath(), "signaturePath", signature.getPath());
        JSONObject folders = json(app.get("getSignerFolders"));
        assertEquals(in.getPath(), folders.getString("input"));
        assertEquals(out.getPath(), folders.getString("output"));
        assertEquals(signature.getPath(), folders.getString("signaturePath"));

        // Return accepts the typed path, which comes back under path; Escape with nothing typed
        // gives status cancelled.
        assertEquals(in.getPath(), new JSONObject(choose("openPathDialog", in.getPath(), "Return")).getString("path"));
        assertEquals(signature.getPath(), new JSONObject(choose("openFilePathDialog", signature.getPath(), "Return")).getString("path"));
        assertEquals("cancelled", new JSONObject(choose("openPathDialog", null, "Escape")).getString("status"));
    }

    @Test
    public void trayOpensTheSignersPage() throws Exception {
        // The tray menu's f entry must pass the signer page, the FutureSigner URL plus signer/, to
        // the desktop handler.
        tray.menu("f");
        App.await(() -> {
            try {
                // The trailing newline makes this an exact match on a whole logged line, not just
                // a prefix.
                return opened.exists() && FileUtils.readFileToString(opened, StandardCharsets.UTF_8).contains(futureSigner.getUrl() + "signer/\n");
            } catch (IOException e) {
                return false;
            }
        }, 30);
    }

    @Test
    public void foldersAreReadOpenedDeletedAndSentToFutureSigner() throws Exception {
        FileUtils.write(new File(in, "entrada.txt"), "abc", StandardCharsets.UTF_8);
        JSONObject input = json(app.post("getFilesFromInitFolder", null, "dirLinux", in.getPath())).getJSONArray("files").getJSONObject(0);
        assertEquals("entrada.txt", input.getString("fileName"));
        // encoded is the base64 of the file's bytes: "abc" gives YWJj.
        assertEquals("YWJj", input.getString("encoded"));

        File outside = new File(app.dir, "fora");
        outside.mkdirs();
        // A uuid that climbs out of out is rejected with a message, and the folder outside must
        // still exist.
        assertEquals("Identificador inválido", json(app.post("deleteFolder", null, "uuid", "../fora")).getString("msg"));
        assertTrue(outside.isDirectory());
        pdf(new File(out, "apagar/signed"), "x.pdf");
        // A valid uuid removes the whole out/apagar tree, including its signed subfolder.
        assertEquals("sucess", json(app.post("deleteFolder", null, "uuid", "apagar")).getString("status"));
        assertFalse(new File(out, "apagar").exists());

        pdf(new File(out, "abrir/signed"), "aberto.pdf");
        assertEquals("Identificador inválido", json(app.post("openFolder", null, "uuid", "..")).getString("msg"));
        // openFolder moves the signed files up into out, removes the uuid folder and opens out
        // through the desktop handler.
        assertEquals("sucess", json(app.post("openFolder", null, "uuid", "abrir")).getString("status"));
        assertTrue(new File(out, "aberto.pdf").isFile());
        assertFalse(new File(out, "abrir").exists());
        App.await(() -> opened.exists(), 20);
        assertTrue(FileUtils.readFileToString(opened, StandardCharsets.UTF_8).contains(out.getPath()));

        pdf(new File(out, "enviar/signed"), "assinado.pdf");
        // A successful upload answers 204 with no JSON; the file arrives under
        // futuresigner/<uuid>/ with its name kept.
        assertEquals(204, app.post("sendFolderAndDelete", null, "uuid", "enviar", "fileCount", "1").status);
        assertArrayEquals(PDF, Files.readAllBytes(new File(app.dir, "futuresigner/enviar/assinado.pdf").toPath()));
        assertFalse(new File(out, "enviar").exists());

        // nothing in the folder yet: the error reply after the wait, not a server error
        assertEquals("error", json(app.post("sendFolderAndDelete", null, "uuid", "ausente", "fileCount", "1")).getString("status"));
        // FutureSigner not answering: an error reply, and the files stay
        pdf(new File(out, "falha/signed"), "assinado.pdf");
        // From here on FutureSigner no longer answers, for this test and any that run after it.
        futureSigner.stop();
        assertEquals("error", json(app.post("sendFolderAndDelete", null, "uuid", "falha", "fileCount", "1")).getString("status"));
        assertTrue(new File(out, "falha/signed/assinado.pdf").isFile());
    }

    @Test
    public void citizenCardSignsThroughTheThreeEndpoints() throws Exception {
        File log = new File(card, "SignPDF.log");
        // One PDF uploaded as files[] with its sigValues; the expected SignPDF.log line shows how
        // those values become page, position and size.
        assertEquals("sucess", json(app.post("signDocumentsImg", null, "certificate", cardId, "files[]", pdf(app.dir, "a.pdf"),
                "names[]", "a.pdf", "sigValues[]", "150%160%600%800%120%40%2%true", "area", "Lisboa", "reason", "Aprovado",
                "uuid", "img", "use_auth_gov", "true", "signatureVisible", "true")).getString("status"));
        // The output is named by adding _signed before .pdf, inside out/<uuid>/signed.
        assertArrayEquals(PDF, Files.readAllBytes(new File(out, "img/signed/a_signed.pdf").toPath()));
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8),
                FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("a.pdf page=2 x=0.25 y=0.25 size=120x40 lastPage=false location=Lisboa reason=Aprovado"));

        String base64 = Base64.getEncoder().encodeToString(PDF);
        String other = Base64.getEncoder().encodeToString("%PDF-1.4\n%v2\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        // a dot in the folder's path and two in a file name: only ".pdf" of the name becomes "_signed.pdf"
        JSONObject signed = json(app.post("signDocuments2", null, "certificate", cardId, "filesJson",
                "[{\"filename\":\"b.pdf\",\"id\":\"7\",\"file\":\"" + base64 + "\"},{\"filename\":\"c.v2.pdf\",\"id\":\"8\",\"file\":\""
                + other + "\"}]", "sigValues[]", "150%200%600%800%120%40%0%true,150%200%600%800%120%40%0%true",
                "uuid", "b64", "dirLinux", new File(out, "joao.silva/b64").getPath()));
        assertEquals("7", signed.getJSONArray("files").getJSONObject(0).getString("id"));
        // Each signed file comes back base64-encoded under the id it was sent with, in the order
        // sent.
        assertEquals(base64, signed.getJSONArray("files").getJSONObject(0).getString("file"));
        assertEquals("8", signed.getJSONArray("files").getJSONObject(1).getString("id"));
        assertEquals(other, signed.getJSONArray("files").getJSONObject(1).getString("file"));
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("b.pdf page=1 x=0.25 y=0.25 size=120x40 lastPage=true"));

        pdf(new File(app.dir, "gsp"), "c.pdf");
        pdf(new File(app.dir, "gsp"), "ação.pdf");
        // The cT field is base64 of "basic/" followed by base64 of user:password, matching the
        // user and password the GspServer was started with in start.
        String cT = Base64.getEncoder().encodeToString(("basic/" + Base64.getEncoder().encodeToString("gsp:segredo".getBytes())).getBytes());
        assertEquals("success", json(app.post("signDocumentsGSP/sign", null, "uuid", "gsp1", "backendGetUrl", gsp.getUrl() + "files",
                "backendSubmitUrl", gsp.getUrl() + "submit", "cT", cT, "certificate", cardId, "position", "150%200%600%800%120%40%1%false",
                "canUseGovPT", "true", "dirLinux", new File(out, "gsp").getPath())).getString("status"));
        // Both files, including the one with a non-ASCII name, must be submitted under the uuid's
        // folder on the GSP side.
        assertArrayEquals(PDF, Files.readAllBytes(new File(app.dir, "gsp/submitted/gsp1/c.pdf").toPath()));
        assertArrayEquals(PDF, Files.readAllBytes(new File(app.dir, "gsp/submitted/gsp1/ação.pdf").toPath()));
        // After submission the local signed folder for this uuid must be gone.
        assertFalse(new File(out, "gsp/gsp1/signed").exists());
    }

    @Test
    public void tokensAndCertificatesAreNoneOnLinux() throws Exception {
        // The Linux path offers no token certificates, so both endpoints answer an empty JSON
        // array.
        assertEquals("[]", app.post("getCertificates", null, "type", "").body);
        assertEquals("[]", app.post("refreshKeystoreAndGetCerts", null, "type", "").body);
        assertEquals("error", json(app.post("signDocuments", null, "certificate", cardId, "files[]", pdf(app.dir, "d.pdf"),
                "sigValues[]", "[\"150%200%600%800%120%40%1%true\"]", "uuid", "token")).getString("status"));
        // After a failed signing the document remains in the uuid's unsigned folder.
        assertTrue(new File(out, "token/unsigned/d.pdf").isFile());
        // no document sent: an error, not "sucess"
        assertEquals("error", json(app.post("signDocuments", null, "certificate", cardId, "uuid", "vazio")).getString("status"));
    }
}
