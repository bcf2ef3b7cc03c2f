/*
 * Connects the GSP signing flow to AbstractController, with SignatureGsp as the executor and
 * SignatureContextGsp as the context. Unlike the base64 controller, its reply is only a status,
 * success or error, chosen from hasSigned; no signed content is returned here.
 */
package pt.ano.anoprocess.core.signaturegsp;

import org.json.JSONObject;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.SignatureGsp;

public class SignatureControllerGsp extends AbstractController<SignatureContextGsp> {

    /**
     * Copies of the context's options made in buildContext; canUseGovPT is not among them.
     */
    private String certificate, filesPath, signaturePath, signatureVisible,
            dirWin, dirLinux, dirMac, signPath, sigValues;

    public static void main(String[] args) {
        new SignatureControllerGsp().init(args);
    }

    public static String run(String[] args, boolean sleepOnError) {
        // Same as main, but passes sleepOnError and returns the string from init.
        return new SignatureControllerGsp().init(args, sleepOnError);
    }

    @Override
    protected SignatureContextGsp buildContext(String[] args) {
        SignatureContextGsp context = SignatureContextGsp.build(args);
        this.certificate = context.getCertificate();
        this.filesPath = context.getFilesPath();
        this.signaturePath = context.getSignaturePath();
        this.signatureVisible = context.getSignatureVisible();

        this.sigValues = context.getSigValues();
        this.dirWin = context.getDirWin();
        this.dirLinux = context.getDirLinux();
        this.dirMac = context.getDirMac();

        this.signPath = context.getSignPath();

        return context;
    }

    @Override
    protected boolean afterStart() throws Exception {
        // Always true, so nothing is checked after start.
        return true;
    }

    @Override
    protected String beforeStop() throws Exception {
        // Neither the files list nor the recorded exception goes into the reply; the outcome is
        // reduced to one status string.
        if (executionContext.isHasSigned()) {
            JSONObject json = new JSONObject();
            json.put("status", "success");

            return json.toString();
        } else {
            JSONObject json = new JSONObject();
            json.put("status", "error");

            return json.toString();
        }
    }

    @Override
    protected AnoAppletExecutor buildExecutor() {
        return new SignatureGsp();
    }

}
