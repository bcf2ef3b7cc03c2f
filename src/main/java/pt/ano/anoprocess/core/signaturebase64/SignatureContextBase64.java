/*
 * Holds the options for one base64 signing run, read by build from a command-line style argument
 * array, plus the outcome that later steps record on it. The twelve options stay as raw strings.
 * The outcome fields hasSigned, exception and files start unset and are filled only through their
 * setters; SignatureControllerBase64 reads hasSigned and files when it builds its reply.
 */
package pt.ano.anoprocess.core.signaturebase64;

import java.util.List;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.anoprocess.exceptions.FailedToSignException;
import pt.ano.servletclient.context.AbstractExecutionContext;

/**
 * Subclass of AbstractExecutionContext that adds only plain state with getters and setters; no
 * setter checks its value.
 */
public class SignatureContextBase64 extends AbstractExecutionContext {

    /**
     * Every option is kept as the string taken from the arguments, so values such as
     * signatureVisible or type are not parsed or validated here.
     */
    private String certificate, filesPath, signaturePath, signatureVisible, sigValues, area, reason, type, signPath;

    /**
     * Three directory options, one per operating system name; this class stores all three and does
     * not choose among them.
     */
    private String dirWin, dirLinux, dirMac;

    /**
     * False until setHasSigned(true) is called; while it stays false the controller replies with
     * an error status.
     */
    private boolean hasSigned;

    /**
     * Null until a failure is recorded through setException; nothing in this class reads it.
     */
    private FailedToSignException exception;

    /**
     * Null until setFiles is called; the controller loops over this list once hasSigned is true,
     * so it has to be set by then.
     */
    private List<FileToSignBase64> files;

    /**
     * Stores every argument as given, with no null or format checks. The parameters are all
     * strings in the same order build uses, so swapping two of them still compiles but mixes up
     * the options.
     */
    public SignatureContextBase64(String certificate, String filesPath, String signaturePath,
                                  String signatureVisible, String sigValues, String area, String reason, String type, String signPath,
                                  String dirWin, String dirLinux, String dirMac) {
        this.certificate = certificate;
        this.filesPath = filesPath;
        this.signaturePath = signaturePath;
        this.signatureVisible = signatureVisible;
        this.sigValues = sigValues;
        this.area = area;
        this.reason = reason;
        this.type = type;
        this.signPath = signPath;

        this.dirWin = dirWin;
        this.dirLinux = dirLinux;
        this.dirMac = dirMac;
    }

    public static SignatureContextBase64 build(final String[] args) {
        // Options are looked up by name, so their position in args does not matter here; what
        // comes back for a name that is absent depends on OptionParser.
        OptionParser options = OptionParser.parse(args);

        String certificate = options.getNamedArgument("certificate");
        String filesPath = options.getNamedArgument("filesPath");
        String signaturePath = options.getNamedArgument("signaturePath");
        String signatureVisible = options.getNamedArgument("signatureVisible");

        String sigValues = options.getNamedArgument("sigValues");

        String area = options.getNamedArgument("area");
        String reason = options.getNamedArgument("reason");
        String type = options.getNamedArgument("type");
        String signPath = options.getNamedArgument("signPath");

        String dirWin = options.getNamedArgument("dirWin");
        String dirLinux = options.getNamedArgument("dirLinux");
        String dirMac = options.getNamedArgument("dirMac");

        // The named values are passed in constructor order, for example the value named area lands
        // in the area field and signPath in signPath.
        return new SignatureContextBase64(certificate, filesPath, signaturePath, signatureVisible, sigValues, area, reason, type, signPath, dirWin, dirLinux, dirMac);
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

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public List<FileToSignBase64> getFiles() {
        return files;
    }

    public void setFiles(List<FileToSignBase64> files) {
        this.files = files;
    }

    /**
     * Only the certificate goes into the text, and the label printed is SignatureContext, without
     * the Base64 suffix.
     */
    @Override
    public String toString() {
        return "SignatureContext{" + "certificate=" + certificate + '}';
    }

}
