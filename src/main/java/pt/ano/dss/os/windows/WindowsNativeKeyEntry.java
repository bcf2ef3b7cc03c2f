/*
 * Holds one Windows store certificate context together with its certificate and chain as a DSS
 * private key entry. free() releases the context once and nulls it. After that, getCertContext
 * throws, so callers fail at once instead of using a released pointer.
 */
package pt.ano.dss.os.windows;

import com.sun.jna.Pointer;

import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

/**
 * Uma chave privada do repositório nativo do Windows (ver {@link WinCrypt}).
 */
public class WindowsNativeKeyEntry implements DSSPrivateKeyEntry {

    /** contexto do certificado no repositório do sistema; libertado em free() */
    private Pointer certContext;

    private final CertificateToken certificate;

    private final CertificateToken[] certificateChain;

    WindowsNativeKeyEntry(Pointer certContext, CertificateToken certificate,
                          CertificateToken[] certificateChain) {
        this.certContext = certContext;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    Pointer getCertContext() {
        if (certContext == null) {
            throw new IllegalStateException("Chave já libertada (token fechado)");
        }
        return certContext;
    }

    @Override
    public CertificateToken getCertificate() {
        return certificate;
    }

    @Override
    public CertificateToken[] getCertificateChain() {
        return certificateChain;
    }

    @Override
    public EncryptionAlgorithm getEncryptionAlgorithm() {
        // Derived from the certificate's public key on each call, so an RSA key gives the RSA
        // algorithm.
        return EncryptionAlgorithm.forKey(certificate.getPublicKey());
    }

    void free() {
        // The null check makes repeated free() calls harmless; only the first one releases the
        // native context.
        if (certContext != null) {
            WinCrypt.Crypt32.INSTANCE.CertFreeCertificateContext(certContext);
            certContext = null;
        }
    }

    @Override
    public String toString() {
        return "WindowsNativeKeyEntry{" + certificate.getDSSIdAsString() + "}";
    }
}
