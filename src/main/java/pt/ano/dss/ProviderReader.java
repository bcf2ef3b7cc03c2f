/*
 * Converts certificate tokens, taken from a key store source or a plain list, into ANOCertificate
 * entries. Both read methods run the same loop. A subject containing "cartão de cidadão" marks the
 * certificate as GovPT and replaces the first character of its DSS id with 'I'. Key usage bit 1
 * decides between SIGN and AUTH. The name and provider come from the first RDN value of the
 * subject and of the issuer, and every entry is marked valid.
 */
package pt.ano.dss;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ProviderReader {

    public List<ANOCertificate> read(KeyStoreCertificateSource keyStoreCertificateSource) {
        List<ANOCertificate> anoCertificates = new ArrayList<>();
        List<CertificateToken> certificateTokens = keyStoreCertificateSource.getCertificates();

        for (CertificateToken certificateToken : certificateTokens) {
            X509Certificate certificate = certificateToken.getCertificate();
            ProviderType providerType = ProviderType.ESIGN;
            String dssId = certificateToken.getDSSIdAsString();
            CertificateType certificateType;

            //Cart\u00e3o de cidad\u00e3o
            if (certificate.getSubjectX500Principal().toString()
                    .toLowerCase().contains("cart\u00e3o de cidad\u00e3o")) {
                // The 'I' prefix is what ProvidersController.createProviderInfo checks to route a
                // certificate to GovPT, e.g. an id C1A2B is stored as I1A2B.
                dssId = "I" + dssId.substring(1);
                providerType = ProviderType.GOVPT;
            }

            // Index 1 of the X.509 key usage array is nonRepudiation; a certificate without the
            // extension returns null and is classed as AUTH.
            if (certificate.getKeyUsage() != null && certificate.getKeyUsage()[1]) {
                certificateType = CertificateType.SIGN;
            } else {
                certificateType = CertificateType.AUTH;
            }

            // substring(3) drops a three-character prefix such as "CN=", and split keeps the text
            // up to the first comma. For example, "CN=Example Name, O=Org" gives "Example Name";
            // the issuer is handled the same way.
            ANOCertificate anoCertificate = new ANOCertificate(dssId, certificate.getSubjectX500Principal().toString()
                    .substring(3).split(",")[0], true, certificate.getIssuerX500Principal()
                    .toString().substring(3).split(",")[0], providerType, certificateType);

            anoCertificates.add(anoCertificate);
        }

        return anoCertificates;
    }

    /**
     * Same mapping as the key store overload, applied to tokens the caller already holds.
     */
    public List<ANOCertificate> read(List<CertificateToken> certificateTokens) {
        List<ANOCertificate> anoCertificates = new ArrayList<>();

        for (CertificateToken certificateToken : certificateTokens) {
            X509Certificate certificate = certificateToken.getCertificate();
            ProviderType providerType = ProviderType.ESIGN;
            String dssId = certificateToken.getDSSIdAsString();
            CertificateType certificateType;

            //Cart\u00e3o de cidad\u00e3o
            if (certificate.getSubjectX500Principal().toString()
                    .toLowerCase().contains("cart\u00e3o de cidad\u00e3o")) {
                dssId = "I" + dssId.substring(1);
                providerType = ProviderType.GOVPT;
            }

            if (certificate.getKeyUsage() != null && certificate.getKeyUsage()[1]) {
                certificateType = CertificateType.SIGN;
            } else {
                certificateType = CertificateType.AUTH;
            }

            ANOCertificate anoCertificate = new ANOCertificate(dssId, certificate.getSubjectX500Principal().toString()
                    .substring(3).split(",")[0], true, certificate.getIssuerX500Principal()
                    .toString().substring(3).split(",")[0], providerType, certificateType);

            anoCertificates.add(anoCertificate);
        }

        return anoCertificates;
    }

}
