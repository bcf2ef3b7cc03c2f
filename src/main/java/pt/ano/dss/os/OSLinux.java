package pt.ano.dss.os;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.ArrayList;
import java.util.List;

import pt.ano.dss.ANOCertificate;
import pt.ano.dss.ProviderReader;

/**
 * On Linux, getCertificates returns an empty list and the token connections are null.
 */
class OSLinux implements OS{


    @Override
    public void loadPTEIDLib() {
        System.loadLibrary("pteidlibj");
    }

    @Override
    public List<ANOCertificate> getCertificates(ProviderReader reader) {

        return new ArrayList<ANOCertificate>();
    }

    @Override
    public List<SignatureTokenConnection> getSignatureTokenConnections() {
        return null;
    }
}
