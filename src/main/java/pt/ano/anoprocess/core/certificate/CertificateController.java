/*
 * Controller whose run always proceeds past afterStart and executes a Certificate executor. It
 * returns, as init's result, the string from ANODss.getSignatureCertificates.
 */
package pt.ano.anoprocess.core.certificate;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.Certificate;
import pt.ano.dss.ANODss;

public class CertificateController extends AbstractController<CertificateContext>{

	private String type;
	
	public static void main(String[] args) {
		new CertificateController().init(args);
	}
	
	/**
	 * Entry point for callers that need the result: main discards it, while run returns the
	 * certificates string or the server's reply to a reported error.
	 */
	public static String run(String[] args, boolean sleepOnError) {
		return new CertificateController().init(args, sleepOnError);
	}
	
	@Override
	protected CertificateContext buildContext(String[] args) {
		CertificateContext context = CertificateContext.build(args);
		type = context.getType();
		return context;
	}

	@Override
	protected boolean afterStart() throws Exception {
		return true;
	}

	@Override
	protected String beforeStop() throws Exception {
		final ANODss anoDss = new ANODss();
		return anoDss.getSignatureCertificates();
	}

	@Override
	protected AnoAppletExecutor buildExecutor() {
		return new Certificate();
	}

}
