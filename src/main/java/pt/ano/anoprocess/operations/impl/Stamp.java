/*
 * Launches the external anoCarimbo command with the stamp settings from a StampExecutionContext
 * and waits for it to finish. Each value is added as a flag followed by its value: printer, font,
 * size, style, x/y position, number, user, area, type, date, doc, class and dep, plus an optional
 * initial text. The child's output and error streams share this JVM's, so nothing has to drain
 * them here. An IO failure or an interrupt is logged and rethrown unchecked, because execute
 * declares no checked exceptions.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.stamp.StampExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

public class Stamp implements AnoAppletExecutor<StampExecutionContext> {

    /**
     * The logger is per instance and takes the runtime class, so a subclass logs under its own
     * name.
     */
    protected final Logger log = Logger.getLogger(this.getClass());

    public Stamp() {
    }

    @Override
    public void execute(StampExecutionContext ec) {
        log.info("Iniciou a execução do modo de carimbo.");
        try {
            log.debug("Valor do context:" + ec.toString());

            // Each list element becomes one separate argument, and the first element is the
            // command itself.
            List<String> argsBuilder = new ArrayList<>();
            argsBuilder.add("anoCarimbo");
            argsBuilder.add("-P");
            // The printer name, number, date, doc and class values are wrapped in literal
            // double-quote characters; the other values are passed exactly as the getters return
            // them.
            argsBuilder.add("\"" + ec.getNomeImpressora() + "\"");
            argsBuilder.add("-F");
            argsBuilder.add(ec.getFonte());
            argsBuilder.add("-S");
            argsBuilder.add(ec.getTamanho());
            argsBuilder.add("-FS");
            argsBuilder.add(ec.getEstilo());
            argsBuilder.add("-x");
            argsBuilder.add(ec.getPosicaoX());
            argsBuilder.add("-y");
            argsBuilder.add(ec.getPosicaoY());
            argsBuilder.add("-PR");
            argsBuilder.add("\"" + ec.getNumero() + "\"");
            argsBuilder.add("-U");
            argsBuilder.add(ec.getUser());
            argsBuilder.add("-A");
            argsBuilder.add(ec.getArea());
            argsBuilder.add("-TP");
            argsBuilder.add(ec.getTipo());
            argsBuilder.add("-DATA");
            argsBuilder.add("\"" + ec.getData() + "\"");
            argsBuilder.add("-DOC");
            argsBuilder.add("\"" + ec.getDoc() + "\"");
            argsBuilder.add("-C");
            argsBuilder.add("\"" + ec.getClasse() + "\"");
            argsBuilder.add("-DEP");
            argsBuilder.add(ec.getDep());

            // The -L pair is added only when the initial text is non-null, so the flag is left out
            // entirely rather than sent empty.
            if (ec.getTextoInicial() != null) {
                argsBuilder.add("-L");
                argsBuilder.add(ec.getTextoInicial()); // texto inicial
            }

            log.debug("Valor dos args:" + argsBuilder);

            //ProcessBuilder para abrir o exe.
            // The program's output goes to ours: a pipe nobody reads would stop it once full.
            ProcessBuilder processBuilder = new ProcessBuilder(argsBuilder).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT);

            log.debug("command:" + processBuilder.command());
            log.debug("toString:" + processBuilder.toString());
          
            // Util.obtainFocus runs after the command is built and just before the process starts.
            Util.obtainFocus();
            //lança o programa
            final Process process = processBuilder.start();

            log.info("Lançou o processo com o exe.");
            // This blocks the calling thread until the program exits. Its exit value is not read,
            // so only a launch failure or an interrupt reaches the caller.
            process.waitFor();
            log.info("Processo do exe terminou.");
        } catch (IOException | InterruptedException ex) {
            log.error(null, ex);
            // The checked exception is wrapped so that the caller of execute still sees the
            // failure.
            throw new RuntimeException(ex); //lanca excessao para cliente
        }

    }

}
