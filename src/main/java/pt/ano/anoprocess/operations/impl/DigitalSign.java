/*
 * Launches the external signing program as a child process, passing every value it needs as
 * command-line arguments taken from the execution context, and blocks until it exits. The
 * credentials travel Base64-encoded. I/O failures and interruption are logged and rethrown as
 * RuntimeException.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.digitalSign.DigitalSignExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

public class DigitalSign implements AnoAppletExecutor<DigitalSignExecutionContext> {

    private final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(final DigitalSignExecutionContext executionContext) {
        log.info("Iniciou a execução do anoSigner.");
        try {
            // The arguments carry no names, so each value is recognised only by its position;
            // adding, removing or reordering an add shifts every later argument.
            List<String> argsBuilder = new ArrayList<>();
            String operatingSystem = System.getProperty("os.name");
            // On macOS the application name is run as a jar through "java -jar"; on other systems
            // it is executed directly.
            if (operatingSystem.toLowerCase().contains("mac")) {
                argsBuilder.add("java");
                argsBuilder.add("-jar");
            }
            //application name
            argsBuilder.add(executionContext.getApplicationName());
            //caller id
            argsBuilder.add(executionContext.getCallerId());
            //scheme
            argsBuilder.add(executionContext.getScheme());
            //host
            argsBuilder.add(executionContext.getHost());
            //port
            argsBuilder.add(String.valueOf(executionContext.getPort()));
            //path
            argsBuilder.add(executionContext.getPingPath());
            //provider path
            argsBuilder.add(executionContext.getPathProvider());
            argsBuilder.add(executionContext.getPathProvider());
            
            //mudar credenciais para base64
            String ct = executionContext.getAuthenticationType() + "/" + executionContext.getCredentialsToken();
            // Type and token are joined with a slash and Base64-encoded, e.g. type "T" and token
            // "x" give "T/x", which encodes to "VC94"; getBytes() uses the platform default
            // charset, so non-ASCII tokens can encode differently across systems.
            String ctEncode = new String(Base64.encodeBase64(ct.getBytes()));
            argsBuilder.add(ctEncode);
            //workspace path
            argsBuilder.add(executionContext.getWorkspacePath());
            //hash files
            argsBuilder.add(executionContext.getHashFiles());
            //hash request
            argsBuilder.add(executionContext.getHashRequest());
            //vmin
           argsBuilder.add(executionContext.getVmin());
            //vmax
            argsBuilder.add(executionContext.getVmax());

            // The program's output goes to ours: a pipe nobody reads would stop it once full.
            ProcessBuilder processBuilder = new ProcessBuilder(argsBuilder).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT);
            // credentials are masked in the logged command
            List<String> loggableCommand = new ArrayList<>(processBuilder.command());
            // ctEncode was added to the list above, so indexOf never returns -1 here; it masks the
            // first argument with that exact text.
            loggableCommand.set(loggableCommand.indexOf(ctEncode), "****");
            log.debug("command:" + loggableCommand);
            log.debug("toString:" + processBuilder.toString());
            System.out.println("command:" + loggableCommand);
            System.out.println("toString:" + processBuilder.toString());
            Util.obtainFocus();
            Process process = processBuilder.start();
            log.info("Lançou o processo com o exe.");
            // waitFor blocks the calling thread until the signer exits; the exit code is not
            // inspected, so a failing signer still counts as finished.
            process.waitFor();

            log.info("Processo do exe terminou.");
        } catch (IOException | InterruptedException ex) {
            log.error(null, ex);
            // Interruption is wrapped as well, so callers only ever see a RuntimeException.
            throw new RuntimeException(ex);
        }

    }

}
