/*
 * Starts an external program with the arguments from the execution context and returns at once
 * without waiting for it. A launch failure is only logged, so the caller gets no error signal.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.exe.ExeExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

public class ExeLauncher implements AnoAppletExecutor<ExeExecutionContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(final ExeExecutionContext executionContext) {
        try {
            List<String> args = new LinkedList<>();
            args.add(executionContext.getProgram());
            // The program path is always the first element, followed by the context's arguments in
            // their given order.
            args.addAll(executionContext.getArguments());

            ProcessBuilder pb = new ProcessBuilder(args);
            Util.obtainFocus();
            pb.start();

        } catch (IOException ex) {
            this.log.error("Erro a invocar o executável " + executionContext.getProgram(), ex);
        }
    }

}
