/*
 * Holds the options for one GSP signing run, read by build from the argument array, plus the
 * outcome later recorded on it. It mirrors SignatureContextBase64 but has no area, reason or type,
 * adds canUseGovPT, and its file list holds FileData entries that carry base64 content instead of
 * paths on disk. SignatureControllerGsp reads only hasSigned from the outcome.
 */
package pt.ano.anoprocess.core.signaturegsp;

import java.util.List;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.anoprocess.exceptions.FailedToSignException;
import pt.ano.servletclient.context.AbstractExecutionContext;

/**
 * Subclass of AbstractExecutionContext that adds only plain state; no setter validates anything.
 */
public class SignatureContextGsp extends AbstractExecutionContext {

    /**
     * All options are the raw strings from the arguments; none is parsed or checked here.
     */
    private String certificate, filesPath, signaturePath, signatureVisible, sigValues, signPath;

    /**
     * One directory per operating system name; this class stores them and makes no choice among
     * them.
     */
    private String dirWin, dirLinux, dirMac;

    /**
     * Kept as a string like the other options, so any reader has to interpret its value itself.
     */
    private String canUseGovPT;

    /**
     * False until setHasSigned(true); it decides between the success and error status in the
     * controller's reply.
     */
    private boolean hasSigned;

    /**
     * Null until a failure is recorded; neither this class nor SignatureControllerGsp reads it.
     */
    private FailedToSignException exception;

    /**
     * Null until setFiles is called; each FileData writes or reads its own file under its signPath
     * only when asked.
     */
    private List<FileData> files;

    /**
     * Stores the arguments as given; all parameters are strings in build's order, so a swapped
     * pair still compiles.
     */
    public SignatureContextGsp(String certificate, String filesPath, String signaturePath,
                               String signatureVisible, String sigValues, String signPath,
                               String dirWin, String dirLinux, String dirMac, String canUseGovPT) {
        this.certificate = certificate;
        this.filesPath = filesPath;
        this.signaturePath = signaturePath;
        this.signatureVisible = signatureVisible;
        this.sigValues = sigValues;
        this.signPath = signPath;
        this.dirWin = dirWin;
        this.dirLinux = dirLinux;
        this.dirMac = dirMac;
        this.canUseGovPT = canUseGovPT;
    }

    public static SignatureContextGsp build(final String[] args) {
        // Options are fetched by name, so their order in args does not matter here.
        OptionParser options = OptionParser.parse(args);

        String certificate = options.getNamedArgument("certificate");
        String filesPath = options.getNamedArgument("filesPath");
        String signaturePath = options.getNamedArgument("signaturePath");
        String signatureVisible = options.getNamedArgument("signatureVisible");

        String sigValues = options.getNamedArgument("sigValues");

        String signPath = options.getNamedArgument("signPath");

        String dirWin = options.getNamedArgument("dirWin");
        String dirLinux = options.getNamedArgument("dirLinux");
        String dirMac = options.getNamedArgument("dirMac");

        // Read like the others; this is the only option this context has that the base64 context
        // lacks.
        String canUseGovPT = options.getNamedArgument("canUseGovPT");

        return new SignatureContextGsp(certificate, filesPath, signaturePath, signatureVisible, sigValues,
                signPath, dirWin, dirLinux, dirMac, canUseGovPT);
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getFilesPath() {
        return filesPath;
    }

    public void setFilesPath(String filesPath) {
        this.filesPath = filesPath;
    }

    public String getDirWin() {
        return dirWin;
    }

    public void setDirWin(String dirWin) {
        this.dirWin = dirWin;
    }

    public String getDirLinux() {
        return dirLinux;
    }

    public void setDirLinux(String dirLinux) {
        this.dirLinux = dirLinux;
    }

    public String getDirMac() {
        return dirMac;
    }

    public void setDirMac(String dirMac) {
        this.dirMac = dirMac;
    }

    public String getSigValues() {
        return sigValues;
    }

    public void setSigValues(String sigValues) {
        this.sigValues = sigValues;
    }

    public String getSignPath() {
        return signPath;
    }

    public void setSignPath(String signPath) {
        this.signPath = signPath;
    }

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public String getSignatureVisible() {
        return signatureVisible;
    }

    public void setSignatureVisible(String signatureVisible) {
        this.signatureVisible = signatureVisible;
    }

    public boolean isHasSigned() {
        return hasSigned;
    }

    public void setHasSigned(boolean hasSigned) {
        this.hasSigned = hasSigned;
    }

    public FailedToSignException getException() {
        return exception;
    }

    public void setException(FailedToSignException exception) {
        this.exception = exception;
    }

    public List<FileData> getFiles() {
        return files;
    }

    public void setFiles(List<FileData> files) {
        this.files = files;
    }

    public String getCanUseGovPT() {
        return canUseGovPT;
    }

    public void setCanUseGovPT(String canUseGovPT) {
        this.canUseGovPT = canUseGovPT;
    }

    @Override
    public String toString() {
        // Only the certificate is printed, whatever else the context holds.
        return "SignatureContextGsp{" + "certificate=" + certificate + '}';
    }

}
