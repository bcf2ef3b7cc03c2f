/*
 * Platform abstraction for loading the native eID library, reading certificates through a
 * ProviderReader, and opening signature token connections.
 */
package pt.ano.dss.os;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;

import pt.ano.dss.ANOCertificate;
import pt.ano.dss.ProviderReader;

public interface OS {

    public void loadPTEIDLib();

    public List<ANOCertificate> getCertificates(ProviderReader reader);
    public List<SignatureTokenConnection> getSignatureTokenConnections();

}
