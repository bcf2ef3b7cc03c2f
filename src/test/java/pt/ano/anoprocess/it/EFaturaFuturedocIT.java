/*
 * Checks that pending invoices under pending/<n> in EFaturaFdocServer's data directory are moved
 * into FutureDocServer records, first by the timer, then by the tray item, and then after
 * ConfigDialog saves its settings. startStandIns builds three invoices: 7 with a record and two
 * attachments, 8 with no attachment, and 9 with an empty attachment. assertIntegrated checks where
 * each one ends up: success/7 and a FutureDoc record for 7, error/8 and error/9 with their
 * messages. The dialog test drives the UI with xdotool at fixed window coordinates through click,
 * fill and closeMessage, and also fills the SeAP tab against SeAPIT's server.
 */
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
import stubs.SeAPServer;

/**
 * eFatura-Futuredoc: the timer and the tray item move each pending invoice of the eFatura stand-in
 * and its attachments into the FutureDoc stand-in.
 */
public class EFaturaFuturedocIT {

    /**
     * The exact JSON that FutureDoc must store as record 1.
     */
    static final String RECORD = "{\"numero\":\"FT 2024/7\",\"nif\":\"500000000\"}";
    /**
     * Compared byte for byte with the attachment FutureDoc stores.
     */
    static final byte[] PDF = "%PDF-1.4 fatura 7".getBytes(StandardCharsets.UTF_8);

    File efaturaData;
    File futuredocData;
    EFaturaFdocServer efatura;
    FutureDocServer futuredoc;

    @Before
    public void startStandIns() throws Exception {
        // Fresh temporary directories for each test, deleted in stopStandIns.
        efaturaData = java.nio.file.Files.createTempDirectory("efatura-fdoc").toFile();
        futuredocData = java.nio.file.Files.createTempDirectory("futuredoc").toFile();
        // fatura 7 com dois anexos; fatura 8 sem anexos
        FileUtils.writeStringToFile(new File(efaturaData, "pending/7/record.json"), RECORD, StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(efaturaData, "pending/7/fatura.pdf"), PDF);
        FileUtils.writeStringToFile(new File(efaturaData, "pending/7/fatura.xml"), "<Invoice/>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(efaturaData, "pending/8/record.json"), "{\"numero\":\"FT 2024/8\"}", StandardCharsets.UTF_8);
        // fatura 9: um anexo vazio, que o FutureDoc recusa no corpo de uma resposta 200
        FileUtils.writeStringToFile(new File(efaturaData, "pending/9/record.json"), "{\"numero\":\"FT 2024/9\"}", StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(efaturaData, "pending/9/vazio.pdf"), new byte[0]);
        // Port 0 gives each server a free port; getUrl reports it.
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
        // Passwords are stored Base64-encoded, as ConfigDialog stores them. The interval is in
        // minutes: 1 in the timer test, and 60 in the tray test so that the timer does not fire
        // while the test runs.
        return app.pref("efaturagov.futuredoc.enabled", "true")
                .pref("efaturagov.futuredoc.efaturagov.endpoint", efatura.getUrl())
                .pref("efaturagov.futuredoc.efaturagov.username", "entidade")
                .pref("efaturagov.futuredoc.efaturagov.password", Base64.getEncoder().encodeToString("segredo".getBytes()))
                .pref("efaturagov.futuredoc.futuredoc.endpoint", futuredoc.getUrl())
                .pref("efaturagov.futuredoc.futuredoc.username", "fdoc")
                .pref("efaturagov.futuredoc.futuredoc.password", Base64.getEncoder().encodeToString("senha".getBytes()))
                .pref("efaturagov.futuredoc.interval", String.valueOf(interval));
    }

    /**
     * Fatura 7 is a FutureDoc record with its attachments, fatura 8 has the missing-attachment error, fatura 9 the
     * refused attachment.
     */
    void assertIntegrated(int seconds) throws Exception {
        // Waits for all three outcomes before checking any of them.
        App.await(() -> new File(efaturaData, "success/7").exists() && new File(efaturaData, "error/8").exists()
                && new File(efaturaData, "error/9").exists(), seconds);
        // success/7 holds 1, the number of the FutureDoc record that the next lines read under
        // records/1.
        assertEquals("1", FileUtils.readFileToString(new File(efaturaData, "success/7"), StandardCharsets.UTF_8));
        // The invoice is removed from pending once integrated.
        assertFalse(new File(efaturaData, "pending/7").exists());
        assertEquals(RECORD, FileUtils.readFileToString(new File(futuredocData, "records/1/record.json"), StandardCharsets.UTF_8));
        assertArrayEquals(PDF, FileUtils.readFileToByteArray(new File(futuredocData, "records/1/ATTACH/fatura.pdf")));
        assertTrue(new File(futuredocData, "records/1/ATTACH/fatura.xml").exists());
        assertTrue(FileUtils.readFileToString(new File(efaturaData, "error/8"), StandardCharsets.UTF_8)
                .startsWith("fdoc.integracao.error.anexo.notfound: "));
        // FutureDoc's refusal, returned in the body of a 200 response, ends up in the error file.
        assertTrue(FileUtils.readFileToString(new File(efaturaData, "error/9"), StandardCharsets.UTF_8)
                .startsWith("fdoc.integracao.error.anexo.geral: Erro ao enviar anexo : ERRO|anexo vazio"));
        // The run's lock, named after the eFatura user, is released when the run ends.
        App.await(() -> !new File(efaturaData, "locks/entidade").exists(), 10);
    }

    @Test
    public void timerIntegratesPendingInvoices() throws Exception {
        // try-with-resources closes the app even when the wait fails.
        try (App app = configured(new App(), 1)) {
            app.startTray();
            // o primeiro ciclo corre um intervalo (1 minuto) depois do arranque do servidor
            assertIntegrated(120);
        }
    }

    @Test
    public void trayItemIntegratesPendingInvoices() throws Exception {
        // A 60-minute interval, so only the tray item can integrate the invoices within the
        // 30-second wait.
        try (App app = configured(new App(), 60); Tray tray = new Tray()) {
            app.startTray();
            // "Executar eFatura-Futuredoc" é o 6.º item a contar de baixo (Sair, Acerca, Ajuda, FutureSigner, logs)
            tray.menu("Up", "Up", "Up", "Up", "Up", "Up", "Return");
            assertIntegrated(30);
        }
    }

    /**
     * Coordinates are relative to the window; then button 1 is clicked.
     */
    static void click(String window, int x, int y) throws Exception {
        App.xdotool("mousemove", "--window", window, String.valueOf(x), String.valueOf(y), "click", "1");
    }

    /** Types each text into the focused field, pressing Tab after each. */
    static void fill(String... texts) throws Exception {
        // ctrl+a selects what the field holds, so typing replaces it; Tab moves on to the next
        // field.
        for (String text : texts) {
            App.xdotool("key", "ctrl+a");
            App.xdotool("type", "--delay", "30", text);
            App.xdotool("key", "Tab");
        }
    }

    /** Waits for the test button's message over the dialog (narrower than the progress dialog) and closes it. */
    static void closeMessage(String dialog) throws Exception {
        // One-element arrays let the lambda return the window id and its width.
        String[] message = new String[1];
        int[] width = new int[1];
        App.await(() -> {
            try {
                for (String id : App.xdotool("search", "--onlyvisible", "--name", "^ANOProcess$").split("\\s+")) {
                    // Keeps only the width. If the output has no Geometry line, the whole text
                    // stays and the digit check below rejects it.
                    String geometry = App.xdotool("getwindowgeometry", id).replaceFirst("(?s).*Geometry: (\\d+)x.*", "$1");
                    // A window narrower than 400 pixels that is not the dialog is taken as the
                    // message. When several match, the last one wins.
                    if (!id.isEmpty() && !id.equals(dialog) && geometry.matches("\\d+") && Integer.parseInt(geometry) < 400) {
                        message[0] = id;
                        width[0] = Integer.parseInt(geometry);
                    }
                }
                return message[0] != null;
            } catch (Exception e) {
                return false;
            }
        }, 30);
        // Clicks at half the message's width, 65 pixels down, then pauses so the message can
        // close.
        click(message[0], width[0] / 2, 65);
        Thread.sleep(500);
    }

    @Test
    public void configDialogTestsConnectionsAndSavingStartsTheTimers() throws Exception {
        // SeAP gets its own server and data directory, cleaned up in the finally block.
        File seapData = java.nio.file.Files.createTempDirectory("seap").toFile();
        SeAPServer seap = SeAPIT.standIn(seapData);
        try (App app = new App(); Tray tray = new Tray()) {
            app.startTray();
            tray.menu("Down", "Down", "Return"); // Parar servidor, Configurar...
            // Waits for the settings window to appear, then one second before clicking into it.
            String dialog = App.awaitWindow("^ANOProcess$");
            Thread.sleep(1000);
            // separador eFatura-Futuredoc: ativa, eFatura e teste, Futuredoc e teste, intervalo
            click(dialog, 490, 11);
            click(dialog, 255, 45);
            // Moves from the enable checkbox to the endpoint field before typing.
            App.xdotool("key", "Tab");
            fill(efatura.getUrl(), "entidade", "segredo");
            // Runs the eFatura connection test; closeMessage waits for its result and dismisses
            // it.
            click(dialog, 355, 142);
            closeMessage(dialog);
            click(dialog, 470, 168);
            fill(futuredoc.getUrl(), "fdoc", "senha");
            click(dialog, 363, 240);
            closeMessage(dialog);
            click(dialog, 470, 266);
            // Selects the interval field's content and replaces it with 1 minute.
            App.xdotool("key", "ctrl+a");
            App.xdotool("type", "1");
            // separador SeAP: ativa, endereço, utilizador, palavra-passe, minutos, teste
            click(dialog, 592, 11);
            click(dialog, 297, 45);
            App.xdotool("key", "Tab");
            fill(seap.getUrl(), "ana", "senha", "1");
            click(dialog, 353, 165);
            closeMessage(dialog);
            click(dialog, 583, 466); // OK
            // Saving is done once the stored FutureDoc endpoint equals the server's URL.
            App.await(() -> {
                try {
                    return futuredoc.getUrl().equals(app.storedPref("efaturagov.futuredoc.futuredoc.endpoint"));
                } catch (Exception e) {
                    return false;
                }
            }, 20);
            // None of the three connection tests logged an error.
            assertFalse(app.log().contains("Erro a testar a conexão"));
            // gravar reinicia as duas tarefas, que correm um minuto depois
            assertIntegrated(120);
            SeAPIT.awaitNotification();
        } finally {
            // The SeAP server is stopped and its data removed even if the test fails.
            seap.stop();
            FileUtils.deleteQuietly(seapData);
        }
    }
}
