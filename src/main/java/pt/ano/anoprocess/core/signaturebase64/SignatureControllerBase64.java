/*
 * Connects the base64 signing flow to AbstractController. buildContext parses the arguments into a
 * SignatureContextBase64, buildExecutor supplies a SignatureBase64 operation, and beforeStop turns
 * the context's outcome into a JSON string. On success the reply lists each file's id with its
 * signed content as base64, read from disk at reply time. Otherwise the reply carries only an
 * error status.
 */
package pt.ano.anoprocess.core.signaturebase64;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.SignatureBase64;

public class SignatureControllerBase64 extends AbstractController<SignatureContextBase64> {

    private String certificate, filesPath, signaturePath, signatureVisible, dirWin, dirLinux, dirMac, signPath, sigValues, area, reason, type;

    /**
     * Entry point that ignores the string init returns; run is the variant that passes
     * sleepOnError and hands the string back.
     */
    public static void main(String[] args) {
        new SignatureControllerBase64().init(args);
    }

    public static String run(String[] args, boolean sleepOnError) {
        return new SignatureControllerBase64().init(args, sleepOnError);
    }

    @Override
    protected SignatureContextBase64 buildContext(String[] args) {
        // Besides returning the context, this copies each option into this controller's own
        // fields.
        SignatureContextBase64 context = SignatureContextBase64.build(args);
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
        this.reason = context.getReason();
        this.signPath = context.getSignPath();

        return context;
    }

    @Override
    protected boolean afterStart() throws Exception {
        // Always true, so no check is added after start.
        return true;
    }

    @Override
    protected String beforeStop() throws Exception {
        // Success reply shape is {status, files:[{id, file}]}.
        if (executionContext.isHasSigned()) {
            JSONObject json = new JSONObject();
            json.put("status", "sucess");

            List<FileToSignBase64> files = executionContext.getFiles();

            JSONArray filesArray = new JSONArray();

            // A null files list here throws NullPointerException, which leaves beforeStop instead
            // of producing an error reply.
            for (FileToSignBase64 file : files) {
                JSONObject jsonFile = new JSONObject();
                jsonFile.put("id", file.getId());
                // getEncode reads basePath/<name>_signed.pdf, so a missing signed copy throws
                // IOException out of beforeStop rather than yielding an error reply.
                jsonFile.put("file", file.getEncode());

                filesArray.put(jsonFile);
            }

            json.put("files", filesArray);

            return json.toString();
        } else {
            // The failure reply has no detail; the recorded exception is not added to it.
            JSONObject json = new JSONObject();
            json.put("status", "error");

            return json.toString();
        }
    }

    @Override
    protected AnoAppletExecutor buildExecutor() {
        return new SignatureBase64();
    }

}
