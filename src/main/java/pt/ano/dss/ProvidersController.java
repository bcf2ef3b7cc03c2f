/*
 * Resolves a certificate DSS id to a SignatureInfo and a matching PDFSigner, then signs one or
 * more PDFs. Each signDocument first calls createPDFSigner, which stores the resolved
 * SignatureInfo in a field. It then signs with that signer and, in a finally block, closes the
 * token connection if it is a WindowsNativeSignatureToken. The field is overwritten on every
 * createPDFSigner call.
 */
package pt.ano.dss;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.ano.dss.autenticacaogov.GovSignPDF;
import pt.ano.dss.esig.ESignPDF;
import pt.ano.dss.os.OSHandler;
import pt.ano.dss.os.windows.WindowsNativeSignatureToken;
import pt.ano.dss.util.Tuple;
import pt.gov.cartaodecidadao.PTEID_Exception;

public class ProvidersController {
    private static final Logger LOG = LoggerFactory.getLogger(ProvidersController.class);

    /**
     * Set by createPDFSigner and read by the sign calls and closeNativeToken; it is null until the
     * first call.
     */
    SignatureInfo signatureInfo;
    OSHandler osHandler;

    public ProvidersController(OSHandler osHandler){
        this.osHandler = osHandler;
    }

    public void signDocument(String path, String folderPath, String DSSId, AnoStamp stamp, boolean canUseGovPT)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
        PDFSigner pdfSigner = this.createPDFSigner(DSSId, canUseGovPT);
		try {
			pdfSigner.sign(path,folderPath, signatureInfo, stamp);
		}finally {
			// Runs even if signing throws, so a native Windows token is closed after every
			// attempt.
			closeNativeToken();
		}
    }

	public void signDocument(String path, String folderPath, String DSSId, AnoStamp stamp)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		signDocument(path, folderPath, DSSId, stamp, true);
	}

	public void signDocument(List<String> paths, String folderPath, String DSSId, AnoStamp stamp, boolean canUseGovPT)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		PDFSigner pdfSigner = this.createPDFSigner(DSSId, canUseGovPT);
    	try {
    		pdfSigner.sign(paths,folderPath, signatureInfo, stamp);
		}finally {
			closeNativeToken();
		}
    }

	public void signDocument(List<String> paths, String folderPath, String DSSId, AnoStamp stamp)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		signDocument(paths, folderPath, DSSId, stamp, true);
	}

	public void signDocument(List<Tuple<String, AnoStamp>> pairs, String folderPath, String DSSId, boolean canUseGovPT)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		PDFSigner pdfSigner = this.createPDFSigner(DSSId, canUseGovPT);
		try {
			pdfSigner.sign(pairs, folderPath, signatureInfo);
		}finally {
			closeNativeToken();
		}
	}

	/**
	 * Only native Windows tokens are closed; other connection types are left open.
	 */
	private void closeNativeToken(){
		if (signatureInfo != null && signatureInfo.getSignatureTokenConnection() instanceof WindowsNativeSignatureToken) {
			signatureInfo.getSignatureTokenConnection().close();
		}
	}

	public void signDocument(List<Tuple<String, AnoStamp>> pairs, String folderPath, String DSSId)
			throws IOException, NoSuchAlgorithmException, PTEID_Exception {
		signDocument(pairs, folderPath, DSSId, true);
	}

    /**
     * @param DSSId The certificate DSS Id (String)
     */
    @Deprecated
    public PDFSigner createPDFSigner(String DSSId) {
        this.signatureInfo = createProviderInfo(DSSId, true);
        // Unlike the two-argument form, this chooses GovSignPDF whenever the id resolves to GOVPT,
        // because canUseGovPT is fixed at true.
        return signatureInfo.isGovPT() ? new GovSignPDF(signatureInfo) : new ESignPDF(signatureInfo);
    }

    /**
     * @param DSSId The certificate DSS Id (String)
     * @param canUseGovPT whether the GovPT provider may be used
     */
    public PDFSigner createPDFSigner(String DSSId, boolean canUseGovPT) {
        this.signatureInfo = createProviderInfo(DSSId, canUseGovPT);
        // createProviderInfo returns GOVPT only when canUseGovPT is true, so the second check
        // repeats that condition.
        return signatureInfo.isGovPT() && canUseGovPT ?
				new GovSignPDF(signatureInfo) : new ESignPDF(signatureInfo);
    }

    /**
     * @param DSSId The certificate DSS Id (String)
     */
    public SignatureInfo createProviderInfo(String DSSId, boolean canUseGovPT) {
        // An 'I' id skips the key search entirely and gets no key or connection. An empty DSSId
        // makes charAt(0) throw StringIndexOutOfBoundsException.
        if(DSSId.charAt(0) == 'I' && canUseGovPT) {
            return new SignatureInfo(DSSId, ProviderType.GOVPT, null, null);
        }
        // Connections are tried in the order osHandler returns them, and the first matching key
        // wins.
        for (SignatureTokenConnection signatureTokenConnection : osHandler.getSignatureTokenConnections()) {
			if (signatureTokenConnection instanceof WindowsNativeSignatureToken) {
				try {
					long start = System.nanoTime();
					// Procura só a chave pedida.
					DSSPrivateKeyEntry entry = ((WindowsNativeSignatureToken) signatureTokenConnection).findKey(DSSId);
					LOG.info("[ano-dss] Windows nativo: findKey em {} ms ({})", elapsedMs(start),
							entry != null ? "encontrada" : "não encontrada, a tentar o SunMSCAPI");
					// A key that is not found moves the search on to the next connection.
					if (entry == null) continue;
					return new SignatureInfo(DSSId, ProviderType.ESIGN, entry, signatureTokenConnection);
				} catch (WindowsNativeSignatureToken.KeyUnavailableException e) {
					// Certificado não utilizável: falha-se aqui com a razão concreta em vez de
					// recorrer ao SunMSCAPI.
					LOG.warn("[ano-dss] {}", e.getMessage());
					// This ends the search with NONE; the remaining connections are not tried.
					return new SignatureInfo(DSSId, ProviderType.NONE, null, null);
				} catch (Throwable t) {
					LOG.warn("[ano-dss] Token nativo do Windows falhou, a tentar o SunMSCAPI", t);
					// Any other failure of the native token also moves on to the next connection.
					continue;
				}
			}
            // Other connections list every key, and the ids are compared one by one.
            try {
                long start = System.nanoTime();
                List<DSSPrivateKeyEntry> privateKeyEntries = signatureTokenConnection.getKeys();
                LOG.info("[ano-dss] getKeys ({}): {} chaves em {} ms",
                        signatureTokenConnection.getClass().getSimpleName(), privateKeyEntries.size(), elapsedMs(start));
                for (DSSPrivateKeyEntry entry : privateKeyEntries) {
                    String currentDSSId = entry.getCertificate().getDSSIdAsString();
                    // The first character of the requested id is replaced with 'C' before
                    // comparing, so I1A2B and C1A2B both match a key whose id is C1A2B.
                    if (("C" + DSSId.substring(1)).equals(currentDSSId)) {
                        return new SignatureInfo(DSSId, ProviderType.ESIGN, entry, signatureTokenConnection);
                    }
                }
            } catch (DSSException e) {
                System.err.println("ERRO AO ADICIONAR PROVIDER");
                // A DSSException while listing keys is rethrown, which ends the whole search.
                throw e;
            }
        }
        LOG.warn("[ano-dss] Chave privada do certificado {} não encontrada", DSSId);
        // NONE is not GOVPT, so createPDFSigner still builds an ESignPDF around this keyless
        // result.
        return new SignatureInfo(DSSId, ProviderType.NONE,   null, null);
    }

    private static long elapsedMs(long startNanos) {
        // Integer division truncates, e.g. 2,500,000 ns gives 2 ms.
        return (System.nanoTime() - startNanos) / 1_000_000;
    }
}
