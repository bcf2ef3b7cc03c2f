/*
 * Runs the stamp operation. buildContext reads a StampExecutionContext from the arguments and
 * buildExecutor supplies a Stamp executor. beforeStop posts the request's hashRequest to the
 * server described by that context and returns the reply body.
 */
package pt.ano.anoprocess.core.stamp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.Stamp;
import pt.ano.servletclient.PostResponse;
import pt.ano.servletclient.ServletRequestLogic;

public class StampController extends AbstractController<StampExecutionContext> {

	public static void main(final String[] args) {
		new StampController().init(args);
	}

	public static String run(final String[] args, final boolean sleepOnError) {
		return new StampController().init(args, sleepOnError);
	}

	public StampController() {
	}

	@Override
	public boolean afterStart() throws Exception {
		// Always returns true; nothing is prepared here.
		return true;
	}

	@Override
	public String beforeStop() throws Exception {

		// The only form parameter sent is hashRequest; the empty map and the certificate-trust
		// preference are passed to postPDF as they are.
		Map<String, String> parameters = new HashMap<>();
		parameters.put("hashRequest", executionContext.getHashRequest());
		PostResponse r = ServletRequestLogic.postPDF(executionContext, Collections.EMPTY_MAP, parameters,
				AppPreferences.isTrustAllSSLCertificates());
		return r.getContent();
	}

	@Override
	public StampExecutionContext buildContext(final String[] args) {
		return StampExecutionContext.build(args);
	}

	@Override
	public AnoAppletExecutor buildExecutor() {
		return new Stamp();
	}

}
