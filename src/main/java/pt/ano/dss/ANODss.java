/*
 * Public entry point for listing signature certificates and signing PDFs. It owns one OSHandler,
 * which it shares with its ProvidersController. Each signPDF overload forwards to the matching
 * signDocument form: one path, a list of paths sharing one stamp, or path-and-stamp pairs. The
 * overloads without canUseGovPT pass true.
 */
package pt.ano.dss;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import pt.ano.dss.os.OSHandler;
import pt.ano.dss.util.Tuple;
import pt.gov.cartaodecidadao.PTEID_Exception;

public class ANODss {
	private OSHandler osHandler = new OSHandler();
	/**
	 * Built with the same osHandler instance, so listing certificates and looking up keys go
	 * through one handler.
	 */
	private ProvidersController providersController = new ProvidersController(osHandler);

	public String getSignatureCertificates(){
		return osHandler.getSignatureCertificates();
	}

	/**
	 * A DSSId starting with 'I' goes to the GovPT signer when canUseGovPT is true; otherwise the
	 * key is searched for in the OS token connections.
	 */
	public void signPDF(String path, String outputFolder, String DSSId, AnoStamp stamp, boolean canUseGovPT)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		providersController.signDocument(path, outputFolder, DSSId, stamp, canUseGovPT);
	}

	public void signPDF(String path, String outputFolder, String DSSId, AnoStamp stamp)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		this.signPDF(path, outputFolder, DSSId, stamp, true);
	}

	public void signPDF(List<String> paths, String outputFolder, String DSSId, AnoStamp stamp, boolean canUseGovPT)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		providersController.signDocument(paths, outputFolder, DSSId, stamp, canUseGovPT);
	}

	public void signPDF(List<String> paths, String outputFolder, String DSSId, AnoStamp stamp)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		this.signPDF(paths, outputFolder, DSSId, stamp, true);
	}

	/**
	 * Each pair carries its own stamp, so one call can stamp different files differently.
	 */
	public void signPDF(List<Tuple<String, AnoStamp>> pairs, String outputFolder, String DSSId, boolean canUseGovPT)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		providersController.signDocument(pairs, outputFolder, DSSId, canUseGovPT);
	}

	public void signPDF(List<Tuple<String, AnoStamp>> pairs, String outputFolder, String DSSId)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		this.signPDF(pairs, outputFolder, DSSId, true);
	}

}
