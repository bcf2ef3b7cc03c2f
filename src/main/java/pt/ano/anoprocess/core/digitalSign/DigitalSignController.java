/*
 * Runs one digital-sign job: main and run each create a fresh controller and pass the arguments to
 * the inherited init. The overridden hooks supply a DigitalSignExecutionContext built from those
 * arguments and a new DigitalSign executor. afterStart performs no checks and returns true, and
 * beforeStop posts the request hash to the server and returns the response body.
 */
package pt.ano.anoprocess.core.digitalSign;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.DigitalSign;
import pt.ano.servletclient.PostResponse;
import pt.ano.servletclient.ServletRequestLogic;

/**
 * Digital Sign controller
 * 
 */
public class DigitalSignController extends AbstractController<DigitalSignExecutionContext> {

    /**
     * Execute program
     * @param args - Program arguments 
     */
    public static void main(String[] args) {
        new DigitalSignController().init(args);
    }

    /**
     * Returns whatever init returns and forwards sleepOnError unchanged.
     */
    public static String run(String[] args, boolean sleepOnError) {
        return new DigitalSignController().init(args, sleepOnError);
    }

    @Override
    public boolean afterStart() throws Exception {
        return true;
    }

    @Override
    public String beforeStop() throws Exception {

        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("hashRequest", executionContext.getHashRequest());

        // No files are sent, only the hashRequest parameter, and AppPreferences decides whether
        // every SSL certificate is accepted.
        PostResponse r = ServletRequestLogic.postPDF(executionContext, Collections.EMPTY_MAP, parameters, AppPreferences.isTrustAllSSLCertificates());
        return r.getContent();
    }

    @Override
    public DigitalSignExecutionContext buildContext(String[] args) {
        return DigitalSignExecutionContext.build(args);
    }

    @Override
    public AnoAppletExecutor buildExecutor() {
        return new DigitalSign();
    }

}
