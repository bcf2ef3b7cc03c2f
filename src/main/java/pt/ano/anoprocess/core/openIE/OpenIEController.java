/*
 * Plugs the OpenIE launch into the inherited controller lifecycle. Both main and run create a
 * fresh controller and hand the arguments to the inherited init. The hooks supply an
 * OpenIEExecutionContext parsed from the arguments and an OpenIELauncher as executor. The start
 * and stop hooks add no work of their own.
 */
package pt.ano.anoprocess.core.openIE;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.OpenIELauncher;

public class OpenIEController extends AbstractController<OpenIEExecutionContext> {

    public static void main(String args[]) {
        new OpenIEController().init(args);
    }

    public static String run(String args[], boolean sleepOnError) {
        return new OpenIEController().init(args, sleepOnError);
    }

    public boolean afterStart() throws Exception {
        return true;
    }

    public String beforeStop() throws Exception {
        return null;
    }

    public OpenIEExecutionContext buildContext(String args[]) {
        return OpenIEExecutionContext.build(args);
    }

    public AnoAppletExecutor buildExecutor() {
        return new OpenIELauncher();
    }

}
