/*
 * Launches an external program: the context gathers the program name and its arguments from the
 * command-line options, and buildExecutor hands the work to an ExeLauncher, while the start and
 * stop hooks add nothing of their own.
 */
package pt.ano.anoprocess.core.exe;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.ExeLauncher;

public class ExeController extends AbstractController<ExeExecutionContext>
{

    public static void main(String[] args)
    {
        new ExeController().init(args);
    }

    /**
     * Same as main, but returns the String result of init and passes sleepOnError through.
     */
    public static String run(String args[], boolean sleepOnError)
    {
        return new ExeController().init(args, sleepOnError);
    }

    @Override
    protected ExeExecutionContext buildContext(String[] args)
    {
        return ExeExecutionContext.build(args);
    }

    @Override
    protected AnoAppletExecutor buildExecutor()
    {
        return new ExeLauncher();
    }

    @Override
    protected boolean afterStart() throws Exception
    {
        return true;
    }

    @Override
    protected String beforeStop() throws Exception
    {
        return null;
    }

    @Override
    public void destroy()
    {
    }

}
