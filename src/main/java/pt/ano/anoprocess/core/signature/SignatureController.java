/*
 * Plugs the signature operation into AbstractController. buildContext parses the arguments into a
 * SignatureContext and copies each value into a field. buildExecutor supplies a Signature
 * executor, and beforeStop turns the context's hasSigned flag into a JSON status string.
 */
package pt.ano.anoprocess.core.signature;

import org.json.JSONObject;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.Signature;

public class SignatureController extends AbstractController<SignatureContext> {

    private String certificate;
    private String filesPath;
    private String signaturePath;
    private String signatureVisible;
    private String dirWin;
    private String dirLinux;
    private String dirMac;
    private String signPath;
    private String sigValues;
    private String area;
    private String reason;
    private String type;
    private String extra;
    private String useAuthGov;

    public static void main(String[] args) {
        (new SignatureController()).init(args);
    }

    /**
     * Returns whatever String init produces for these arguments, passing sleepOnError through
     * unchanged.
     */
    public static String run(String[] args, boolean sleepOnError) {
        return (new SignatureController()).init(args, sleepOnError);
    }

    @Override
    protected SignatureContext buildContext(String[] args) {
        final SignatureContext context = SignatureContext.build(args);
        this.certificate = context.getCertificate();
        this.filesPath = context.getFilesPath();
        this.signaturePath = context.getSignaturePath();
        this.signatureVisible = context.getSignatureVisible();
        this.sigValues = context.getSigValues();
        this.dirWin = context.getDirWin();
        this.dirLinux = context.getDirLinux();
        this.dirMac = context.getDirMac();
        this.area = context.getArea();
        this.type = context.getType();
        this.extra = context.getExtra();
        this.reason = context.getReason();
        this.signPath = context.getSignPath();
        this.useAuthGov = context.getUseAuthGov();

        return context;
    }

    @Override
    protected boolean afterStart() throws Exception {
        return true;
    }

    @Override
    protected String beforeStop() throws Exception {
        // executionContext is the inherited field. Because hasSigned defaults to false, an unset
        // flag produces {"status":"error"}.
        if (executionContext.isHasSigned()) {
            final JSONObject json = new JSONObject();
            // The output holds exactly {"status":"sucess"} as spelled here, and changing the
            // literal changes what readers of this status receive.
            json.put("status", "sucess");
            return json.toString();
        }
        final JSONObject json = new JSONObject();
        json.put("status", "error");
        return json.toString();
    }

    @Override
    protected AnoAppletExecutor buildExecutor() {
        // A new Signature executor is built on each call.
        return new Signature();
    }
}
