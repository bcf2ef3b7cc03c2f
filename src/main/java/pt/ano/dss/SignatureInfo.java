/*
 * Result of resolving a certificate id: the id, the provider type, and for ESIGN the private key
 * entry and the token connection it came from. Every GOVPT and NONE result built by
 * ProvidersController carries null for both. The constructor is package-private.
 */
package pt.ano.dss;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

public class SignatureInfo {
    String dssID;
    ProviderType type;
    DSSPrivateKeyEntry privateKey;
    SignatureTokenConnection signatureTokenConnection;

    SignatureInfo(String dssID, ProviderType type, DSSPrivateKeyEntry privateKey, SignatureTokenConnection signatureTokenConnection){
        this.type = type;
        this.privateKey = privateKey;
        this.signatureTokenConnection = signatureTokenConnection;
        this.dssID = dssID;
    }

    public ProviderType getType() {
        return type;
    }

    public DSSPrivateKeyEntry getPrivateKey() {
        return privateKey;
    }

    public SignatureTokenConnection getSignatureTokenConnection() {
        return signatureTokenConnection;
    }

    public String getDssID() {
        return dssID;
    }

    public boolean isGovPT() {
        return this.type == ProviderType.GOVPT;
    }

    @Override
    public String toString() {
        // Prints only the type, not the id or the key.
        return "ProviderInfo{" +
                "type=" + type +
                '}';
    }
}
