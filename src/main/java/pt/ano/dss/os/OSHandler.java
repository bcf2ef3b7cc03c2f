/*
 * Chooses one OS implementation at construction from the os.name system property and forwards each
 * call to it. Windows is tested first, then Mac, then Linux, and any other system leaves the
 * delegate null. getSignatureCertificates reloads the certificates on every call, keeps only the
 * signing ones, and joins their Gson JSON into one bracketed string.
 */
package pt.ano.dss.os;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.ArrayList;
import java.util.List;

import pt.ano.dss.ANOCertificate;
import pt.ano.dss.ProviderReader;

public class OSHandler {

    private OS os;

    private List<ANOCertificate> certificates;

    public OSHandler(){
        if(isWindowsUpperEqualToNT()){
            os = new OSWindows();
        } else if (isMac()) {
            os = new OSMac();
        } else if (isLinux()) {
            os = new OSLinux();
        } else {
            os = null;
        }
    }

    public void loadPTEIDLib(){
        os.loadPTEIDLib();
    }

    public List<ANOCertificate> loadCertificates(){
        certificates = os.getCertificates(new ProviderReader());
        return certificates;
    }

    public String getSignatureCertificates(){
        Gson gson = new GsonBuilder().create();
        List<ANOCertificate> anoCertificates = loadCertificates();
        List<String> anoCertificatesJSON = new ArrayList<>();

        for(ANOCertificate anoCertificate : anoCertificates) {
            if (anoCertificate.isSignCertificate()) {
                anoCertificatesJSON.add(gson.toJson(anoCertificate));
            }
        }
        // List.toString wraps the JSON objects in brackets separated by ", ", so two certificates
        // give "[{...}, {...}]" and none gives "[]".
        return anoCertificatesJSON.toString();
    }

    public List<SignatureTokenConnection> getSignatureTokenConnections(){
        return os.getSignatureTokenConnections();
    }

    public static String getOS() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static boolean isLinux() {
        // Unlike the Windows and Mac checks, this needs the whole lowercased name to be exactly
        // "linux", not merely to contain it.
        return getOS().toLowerCase().equals("linux");
    }

    public static boolean isWindowsUpperEqualToNT() {
        return (getOS().indexOf("windows") > -1 );
    }

    public static boolean isMac() {
        return (getOS().indexOf("mac") > -1);
    }
}
