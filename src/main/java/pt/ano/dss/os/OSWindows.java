/*
 * Reads the current user's personal certificate store on Windows. It tries the JNA-based native
 * reader first and, if that throws, falls back to DSS's KeyStoreCertificateSource on the
 * Windows-MY keystore. For signing it offers the native token when one can be built, followed by
 * an MSCAPI token. An overload taking a store name reads that store directly and skips the native
 * path.
 */
package pt.ano.dss.os;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.ano.dss.ANOCertificate;
import pt.ano.dss.ProviderReader;
import pt.ano.dss.os.windows.WindowsNativeSignatureToken;

public class OSWindows implements OS {

    private static final Logger LOG = LoggerFactory.getLogger(OSWindows.class);

    @Override
    public void loadPTEIDLib() {
        System.loadLibrary("pteidlibj");
    }

    @Override
    public List<ANOCertificate> getCertificates(ProviderReader providerReader) {
        // Catching Throwable rather than Exception means Errors, such as a failed native library
        // link, also fall back to the keystore read.
        try {
            long start = System.nanoTime();
            List<CertificateToken> certificates = WindowsNativeSignatureToken.readCertificates();
            // Integer division truncates, so 2,750,000 ns of elapsed time is logged as 2 ms.
            LOG.info("[ano-dss] Windows nativo: {} certificados lidos do Windows-MY em {} ms",
                    certificates.size(), (System.nanoTime() - start) / 1_000_000);
            return providerReader.read(certificates);
        } catch (Throwable t) {
            // se a leitura nativa falhar por qualquer razão, lê o repositório
            // pelo SunMSCAPI
            LOG.warn("[ano-dss] Leitura nativa do Windows-MY indisponível, a usar o SunMSCAPI", t);
            return providerReader.read(new KeyStoreCertificateSource("Windows-MY", ""));
        }
    }

    public List<ANOCertificate> getCertificates(ProviderReader providerReader, String store) {
        return providerReader.read(new KeyStoreCertificateSource(store, ""));
    }

    @Override
    public List<SignatureTokenConnection> getSignatureTokenConnections() {
        List<SignatureTokenConnection> tokens = new ArrayList<>();
        try {
            // token nativo (JNA); se não estiver disponível fica só o SunMSCAPI
            tokens.add(new WindowsNativeSignatureToken());
        } catch (Throwable t) {
            LOG.warn("[ano-dss] Token nativo do Windows indisponível, a usar só o SunMSCAPI", t);
        }
        // This is added whatever happened above, so the list holds one or two tokens and MSCAPI is
        // always last.
        tokens.add(new MSCAPISignatureToken());
        return tokens;
    }
}
