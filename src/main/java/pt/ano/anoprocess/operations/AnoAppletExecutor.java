/*
 * Single-method contract each operation implements, typed by its execution context.
 */
package pt.ano.anoprocess.operations;

import pt.ano.servletclient.context.AbstractExecutionContext;

public interface AnoAppletExecutor<T extends AbstractExecutionContext> {

    public void execute(T executionContext);

}
