package pt.ano.anoprocess.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.EFaturaFdocServer;
import stubs.FutureDocServer;

/**
 * eFatura-Futuredoc: the timer and the tray item move each pending invoice of the eFatura stand-in
 * and its attachments into the FutureDoc stand-in.
 */
public class EFaturaFuturedocIT {

    static final String RECORD = "{\"numero\":\"FT 2024/7\",\"nif\":\"500000000\"}";
    static final byte[] PDF = "%PDF-1.4 fatura 7".getBytes(StandardCharsets.UTF_8);

    File efaturaData;
    File futuredocData;
    EFaturaFdocServer efatura;
    FutureDocServer futuredoc;

    @Before
    public void startStandIns() throws Exception {
        efaturaData = java.nio.file.Files.createTempDirectory("efatura-fdoc").toFile();
        futuredocData = java.nio.file.Files.createTempDirectory("futuredoc").toFile();
        // fatura 7 com dois anexos; fatura 8 sem anexos
        FileUtils.writeStringToFile(new File(efaturaData, "pending/7/record.json"), RECORD, StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(efaturaData, "pending/7/fatura.pdf"), PDF);
        FileUtils.writeStringToFile(new File(efaturaData, "pending/7/fatura.xml"), "<Invoice/>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(efaturaData, "pending/8/record.json"), "{\"numero\":\"FT 2024/8\"}", StandardCharsets.UTF_8);
        efatura = (EFaturaFdocServer) new EFaturaFdocServer(0, efaturaData, "entidade", "segredo").start();
        futuredoc = (FutureDocServer) new FutureDocServer(0, futuredocData, "fdoc", "senha").start();
    }

    @After
    public void stopStandIns() {
        efatura.stop();
        futuredoc.stop();
        FileUtils.deleteQuietly(efaturaData);
        FileUtils.deleteQuietly(futuredocData);
    }

    /** The settings ConfigDialog stores (the passwords in Base64). */
    App configured(App app, int interval) throws Exception {
        return app.pref("efaturagov.futuredoc.enabled", "true")
                .pref("efaturagov.futuredoc.efaturagov.endpoint", efatura.getUrl())
                .pref("efaturagov.futuredoc.efaturagov.username", "entidade")
                .pref("efaturagov.futuredoc.efaturagov.password", Base64.getEncoder().encodeToString("segredo".getBytes()))
                .pref("efaturagov.futuredoc.futuredoc.endpoint", futuredoc.getUrl())
                .pref("efaturagov.futuredoc.futuredoc.username", "fdoc")
                .pref("efaturagov.futuredoc.futuredoc.password", Base64.getEncoder().encodeToString("senha".getBytes()))
                .pref("efaturagov.futuredoc.interval", String.valueOf(interval));
    }

    /** Fatura 7 is a FutureDoc record with its attachments, fatura 8 has the missing-attachment error. */
    void assertIntegrated(int seconds) throws Exception {
        App.await(() -> new File(efaturaData, "success/7").exists() && new File(efaturaData, "error/8").exists(), seconds);
        assertEquals("1", FileUtils.readFileToString(new File(efaturaData, "success/7"), StandardCharsets.UTF_8));
        assertFalse(new File(efaturaData, "pending/7").exists());
        assertEquals(RECORD, FileUtils.readFileToString(new File(futuredocData, "records/1/record.json"), StandardCharsets.UTF_8));
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(new File(futuredocData, "records/1/ATTACH/fatura.pdf")));
        assertTrue(new File(futuredocData, "records/1/ATTACH/fatura.xml").exists());
        assertTrue(FileUtils.readFileToString(new File(efaturaData, "error/8"), StandardCharsets.UTF_8)
                .startsWith("fdoc.integracao.error.anexo.notfound: "));
        App.await(() -> !new File(efaturaData, "locks/entidade").exists(), 10);
    }

    @Test
    public void timerIntegratesPendingInvoices() throws Exception {
        try (App app = configured(new App(), 1)) {
            app.startTray();
            // o primeiro ciclo corre um intervalo (1 minuto) depois do arranque do servidor
            assertIntegrated(120);
        }
    }

    @Test
    public void trayItemIntegratesPendingInvoices() throws Exception {
        try (App app = configured(new App(), 60); Tray tray = new Tray()) {
            app.startTray();
            tray.openMenu();
            // "Executar eFatura-Futuredoc" é o 6.º item a contar de baixo (Sair, Acerca, Ajuda, FutureSigner, logs)
            tray.keys("Up", "Up", "Up", "Up", "Up", "Up", "Return");
            assertIntegrated(30);
        }
    }
}
