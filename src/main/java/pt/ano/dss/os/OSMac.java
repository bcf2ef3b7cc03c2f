/*
 * Reaches keys on macOS through two PKCS#11 libraries at fixed paths. getCertificates first
 * rebuilds the token list, then collects the certificate of every key from each token, closes that
 * token, and hands all the certificates to the ProviderReader.
 */
package pt.ano.dss.os;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.ArrayList;
import java.util.List;

import pt.ano.dss.ANOCertificate;
import pt.ano.dss.ProviderReader;

public class OSMac implements OS{


    /**
     * Replaced on each call to getSignatureTokenConnections; getCertificates iterates it only
     * after that refresh.
     */
    List<SignatureTokenConnection> signatureTokenConnections = new ArrayList<>();


    @Override
    public void loadPTEIDLib() {
        System.load("/usr/local/lib/libpteidlibj.dylib"); // carrega a biblioteca base do eid
    }

    @Override
    public List<ANOCertificate> getCertificates(ProviderReader providerReader) {
        getSignatureTokenConnections();

        List<CertificateToken> certificateTokens = new ArrayList<>();

        // These are fresh tokens, so closing them leaves alone any list handed out by an earlier
        // getSignatureTokenConnections call.
        for(SignatureTokenConnection stc : signatureTokenConnections) {
            try {
                for (DSSPrivateKeyEntry entry : stc.getKeys()) {
                    certificateTokens.add(entry.getCertificate());
                }
            } finally {
                // Only the certificates are kept, so each PKCS#11 session is closed here.
                stc.close();
            }
        }

        return providerReader.read(certificateTokens);
    }

    @Override
    public List<SignatureTokenConnection> getSignatureTokenConnections() {

        List<SignatureTokenConnection> signatureTokenConnections = new ArrayList<>();
        // Insertion order sets certificate order: keys from the first library come before those
        // from the second.
        signatureTokenConnections.add(new Pkcs11SignatureToken("/usr/local/lib/pteidpkcs11.dylib"));
        signatureTokenConnections.add(new Pkcs11SignatureToken("/usr/local/lib/keychain-pkcs11.dylib"));

        this.signatureTokenConnections = signatureTokenConnections;

        return signatureTokenConnections;
    }
}
