/*
 * Runs a scan in one of two ways. With the debug option on, it copies three bundled test pages
 * into the workspace. Otherwise it launches the external scanning program with flags built from
 * the execution context and waits for it. When the context asks for it, a stamp profile is
 * imported before the scan and restored after it ends. Debug-mode errors are shown in a dialog,
 * while errors on the real path are logged and rethrown as RuntimeException.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.mdd.MDDExecutionContext;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

public class Digitalizar implements AnoAppletExecutor<MDDExecutionContext> {

    protected final Logger log = Logger.getLogger(this.getClass());
    /**
     * Classpath resource names copied in debug mode, resolved under the debug mdd resource folder.
     */
    private final static String[] TEST_PAGES = new String[]{"page1.jpg", "page2.jpg", "page3.jpg"};

    @Override
    public void execute(final MDDExecutionContext executionContext) {

        if (AppPreferences.isDebugMddTestPagesEnabled()) {
            log.info("Opção de depuração ativa: a retornar páginas de teste na digitalização");
            try {
                for (final String page : TEST_PAGES) {
                    // Each page is written to the workspace path plus an underscore and the page
                    // name, e.g. workspace "/tmp/ws" gives "/tmp/ws_page1.jpg"; the first failure
                    // stops the remaining copies.
                    Util.writeResourceToFile("/pt/ano/anoprocess/debug/mdd/" + page, executionContext.getWorkspacePath() + "_" + page);
                }

            } catch (Exception ex) {
                // Debug failures are shown to the user but not rethrown, so execute returns
                // normally.
                Util.showErrorMessageWithStackTrace("Ocorreu um erro a escrever as páginas de teste!", ex);
            }
        } else {
            if (executionContext.isStampPaperStreamBefore()) {
                log.info("Iniciou a execução do carimbo para PaperStream.");
                try {
                    // The import must finish before the scanner starts; if it fails, the scan is
                    // not launched at all.
                    StampPaperStream.importFile(executionContext.getWorkspacePath(), executionContext.getPfimportPath(), executionContext.getPfexportPath(), executionContext.getProcessNumber());
                } catch (Exception ex) {
                    log.error("Erro a importar o perfil para o carimbo!", ex);
                    throw new RuntimeException(ex);
                }
            }
            log.info("Iniciou a execução do modo de digitalização versão 2.");
            try {
                List<String> argsBuilder = new ArrayList<>();
                //application name
                argsBuilder.add(executionContext.getApplicationName());
                // These fixed switches go on every run; values are attached with a colon, as in
                // "-f:" below, rather than passed as separate arguments.
                argsBuilder.add("-a");
                argsBuilder.add("-c");
                argsBuilder.add("-s");
                argsBuilder.add("-e");
                //fileupload
                argsBuilder.add("-f:" + executionContext.getWorkspacePath());

                //vmin
                argsBuilder.add("-vmin:" + executionContext.getVmin());
                //vmax
                argsBuilder.add("-vmax:" + executionContext.getVmax());

                // Only the exact lowercase string "true" enables the flag; "TRUE", "yes" or null
                // leave it off. The same holds for the setup flag below.
                if (executionContext.getSelectScanner() != null && executionContext.getSelectScanner().equals("true")) {
                    //select scanner
                    argsBuilder.add("-sl");
                    log.info("Select Scanner com o valor true");
                }

                if (executionContext.getSetupScanner() != null && executionContext.getSetupScanner().equals("true")) {
                    //setup scanner
                    argsBuilder.add("-i");
                    log.info("Setup Scanner com o valor true");
                }

                ProcessBuilder processBuilder = new ProcessBuilder(argsBuilder);
                log.debug("command:" + processBuilder.command());
                log.debug("toString:" + processBuilder.toString());
                Util.obtainFocus();
                Process process = processBuilder.start();
                log.info("Lançou o processo com o exe.");
                // Stdout is drained to end of stream before waitFor, so the child cannot stall on
                // a full output pipe; stderr is not read here.
                try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    //Output the child process's output to the parent process std output.
                    String line;
                    while ((line = input.readLine()) != null) {
                        System.out.println(line);
                    }
                }
                process.waitFor();
                log.info("Processo do exe terminou.");
                // Restoration runs only after waitFor returns normally; if starting or waiting
                // throws, the profile imported above stays in place.
                if (executionContext.isStampPaperStreamBefore()) {
                    log.info("Iniciou a restauração do carimbo para PaperStream.");
                    try {
                        StampPaperStream.restoreFile(executionContext.getWorkspacePath(), executionContext.getPfimportPath());
                    } catch (Exception ex) {
                        log.error("Erro a restaurar o perfil para o carimbo!", ex);
                        throw new RuntimeException(ex);
                    }
                }
            } catch (IOException | InterruptedException ex) {
                log.error(null, ex);
                throw new RuntimeException(ex);
            }
        }
    }

}
