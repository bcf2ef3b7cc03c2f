/*
 * Carries the settings of a signing run as strings, plus the result fields hasSigned and
 * exception, which are filled in after construction. build parses the argument array with
 * OptionParser and reads each setting from the named argument of the same name. No value is
 * checked or converted here, so an absent argument leaves whatever getNamedArgument returns for
 * it. SignatureController reads hasSigned when it stops, to choose its status.
 */
package pt.ano.anoprocess.core.signature;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.anoprocess.exceptions.FailedToSignException;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class SignatureContext extends AbstractExecutionContext {

    private String certificate;
    private String filesPath;
    private String signaturePath;
    /**
     * Kept as the raw argument text, not as a boolean.
     */
    private String signatureVisible;
    private String sigValues;
    private String area;
    private String reason;
    private String extra;
    private String type;
    private String signPath;
    private String dirWin;
    private String dirLinux;
    private String dirMac;
    private String useAuthGov;
    /**
     * Defaults to false until a caller sets it, which makes the controller report an error status.
     */
    private boolean hasSigned;
    /**
     * Null until a failure is recorded through setException.
     */
    private FailedToSignException exception;

    /**
     * The parameter order puts type before extra, unlike the field order. Every parameter is a
     * String, so swapped arguments still compile, and callers must match this order exactly.
     */
    public SignatureContext(String certificate, String filesPath,
            String signaturePath, String signatureVisible, String sigValues, String area,
            String reason, String type, String extra, String signPath, String dirWin, String dirLinux, String dirMac,
            String useAuthGov) {
        this.certificate = certificate;
        this.filesPath = filesPath;
        this.signaturePath = signaturePath;
        this.signatureVisible = signatureVisible;
        this.sigValues = sigValues;
        this.area = area;
        this.reason = reason;
        this.type = type;
        this.extra = extra;
        this.signPath = signPath;
        this.dirWin = dirWin;
        this.dirLinux = dirLinux;
        this.dirMac = dirMac;
        this.useAuthGov = useAuthGov;
    }

    /**
     * Each field maps to a named argument with the identical name, for example "certificate" to
     * certificate. Renaming a key changes which option is read.
     */
    public static SignatureContext build(String[] args) {

        final OptionParser options = OptionParser.parse(args);

        final String certificate = options.getNamedArgument("certificate");
        final String filesPath = options.getNamedArgument("filesPath");
        final String signaturePath = options.getNamedArgument("signaturePath");
        final String signatureVisible = options.getNamedArgument("signatureVisible");
        final String sigValues = options.getNamedArgument("sigValues");
        final String area = options.getNamedArgument("area");
        final String reason = options.getNamedArgument("reason");
        final String type = options.getNamedArgument("type");
        final String extra = options.getNamedArgument("extra");
        final String signPath = options.getNamedArgument("signPath");
        final String dirWin = options.getNamedArgument("dirWin");
        final String dirLinux = options.getNamedArgument("dirLinux");
        final String dirMac = options.getNamedArgument("dirMac");
        final String useAuthGov = options.getNamedArgument("useAuthGov");

        // The arguments follow the constructor order, type before extra, and not the order of the
        // reads above.
        return new SignatureContext(certificate, filesPath, signaturePath, signatureVisible, sigValues, area, reason, type, extra, signPath, dirWin, dirLinux, dirMac, useAuthGov);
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

    /**
     * Read by SignatureController.beforeStop to choose between the success and error JSON.
     */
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

    public String getUseAuthGov() {
        return useAuthGov;
    }

    public void setUseAuthGov(String useAuthGov) {
        this.useAuthGov = useAuthGov;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // Only certificate is printed, so paths, reason and the other settings do not appear where
        // this string is logged.
        return "SignatureContext{" + "certificate=" + certificate + '}';
    }
}
