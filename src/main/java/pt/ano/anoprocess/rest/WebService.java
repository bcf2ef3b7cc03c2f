package pt.ano.anoprocess.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.core.certificate.CertificateController;
import pt.ano.anoprocess.core.citizencard.CitizenCardController;
import pt.ano.anoprocess.core.digitalSign.DigitalSignController;
import pt.ano.anoprocess.core.document.DocumentController;
import pt.ano.anoprocess.core.exe.ExeController;
import pt.ano.anoprocess.core.folder.FolderController;
import pt.ano.anoprocess.core.glauncher.GenericFileController;
import pt.ano.anoprocess.core.label.LabelController;
import pt.ano.anoprocess.core.mdd.MDDController;
import pt.ano.anoprocess.core.openIE.OpenIEController;
import pt.ano.anoprocess.core.pdf.PDFController;
import pt.ano.anoprocess.core.signature.SignatureController;
import pt.ano.anoprocess.core.signaturebase64.FileToSignBase64;
import pt.ano.anoprocess.core.signaturebase64.SignatureControllerBase64;
import pt.ano.anoprocess.core.signaturegsp.FileData;
import pt.ano.anoprocess.core.signaturegsp.FileDataReply;
import pt.ano.anoprocess.core.signaturegsp.SignatureControllerGsp;
import pt.ano.anoprocess.core.signer.input.FolderInputController;
import pt.ano.anoprocess.core.stamp.StampController;
import pt.ano.anoprocess.core.stampPaperStream.StampPaperStreamController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.model.AuthMode;
import pt.ano.anoprocess.util.FileSystemUtil;
import pt.ano.anoprocess.util.MachineUtil;
import pt.ano.anoprocess.util.SOUtil;

/**
 * Root path shared by every endpoint below; the class has no instance fields, so each call works
 * only from its request parameters, AppPreferences, the file system and the static controllers it
 * invokes.
 */
@Path("anoProcess")
public class WebService {

    /**
     * Class-wide log4j logger; the signing endpoints and the two HTTP helpers send failures here
     * with the exception attached, while several other error paths only print stack traces to
     * standard error.
     */
    private static final Logger log = Logger.getLogger(WebService.class);

    /**
     * Shared msg text returned by signDocuments2, signDocumentsGSP, signDocuments and
     * signDocumentsImg whenever an exception escapes their main try block, and by signDocumentsGSP
     * when its controller reports a non-success status; it asks the user to check certificate
     * access and the card reader and to keep the stamp inside the page margins.
     */
    private static final String SIGN_ERROR_MESSAGE = "Não foi possível aceder ao certificado selecionado. "
            + "Verifique se o leitor está devidamente conectado e se o certificado está ligado. "
            + "Para além disso deve garantir que o carimbo está dentro das margens do documento.";

    /**
     * Plain-text liveness check that reads no preferences and touches no device, so a caller can
     * poll it just to learn that the local server answers.
     */
    @GET
    @Path("status")
    @Produces(MediaType.TEXT_PLAIN)
    public String status() {
        return "OK";
    }

    /**
     * Returns the version constant as plain text, with no JSON wrapping, unlike most replies in
     * this class.
     */
    @GET
    @Path("version")
    @Produces(MediaType.TEXT_PLAIN)
    public String getVersion() {
        return ANOProcess.APP_VERSION;
    }

    /**
     * Forwards only the optional type field, so a request without it reaches CertificateController
     * with an empty argument array; sleepOnError defaults to "1", which isTrue reads as true, and
     * the controller's text is returned unchanged.
     */
    @POST
    @Path("getCertificates")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String certificate(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("type") String type
    ) {
        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "type", type);

        // toArray copies the list into the pre-sized array in insertion order; every endpoint that
        // calls a controller ends with this same two-step conversion.
        String[] argsArray = new String[args.size()];
        return CertificateController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }


    /**
     * Answers with a fixed success object whatever the type field holds; the certificate list
     * itself comes from getCertificates or refreshKeystoreAndGetCerts.
     */
    @POST
    @Path("refreshKeystore")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String refreshKeystore(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
                                  @FormDataParam("type") String type) {
        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "type", type);

        JSONObject json = new JSONObject();
        json.put("status", "sucess");
        return json.toString();
    }

    /**
     * Builds the same single --type argument as getCertificates and calls the same controller with
     * it, so both endpoints take the same path for equal input.
     */
    @POST
    @Path("refreshKeystoreAndGetCerts")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String refreshKeystoreAndGetCerts(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
                                             @FormDataParam("type") String type
    ) {
        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "type", type);

        String[] argsArray = new String[args.size()];
        return CertificateController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Reports how this installation authenticates to the signer: the configured AuthMode name, the
     * machine values from MachineUtil, and only the credential fields that belong to that mode.
     */
    @POST
    @Path("signerCredendials")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String signerCredendials(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError
    ) {
        // Checked before any other preference value is read, so a disabled signer yields only the
        // error object, with no mode, serial or credentials.
        if (!AppPreferences.isSignerEnabled()) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
            return json.toString();
        }

        JSONObject json = new JSONObject();
        json.put("status", "sucess");
        json.put("mode", AppPreferences.getSignerAuthMode().name());
        json.put("serial", MachineUtil.getMachineValues());
        // USER_PASSWORD adds username and password, KEY_COUNTERKEY adds counterkey, and any other
        // mode leaves the reply with mode and serial alone; the mode is read again from
        // preferences for each comparison.
        if (AuthMode.USER_PASSWORD.equals(AppPreferences.getSignerAuthMode())) {
            json.put("username", AppPreferences.getSignerUsername());
            json.put("password", AppPreferences.getSignerPassword());
        } else if (AuthMode.KEY_COUNTERKEY.equals(AppPreferences.getSignerAuthMode())) {
            json.put("counterkey", AppPreferences.getSignerCounterKey());
        }
        return json.toString();
    }

    /**
     * Reads the three signer paths directly from preferences with no enabled check; JSONObject.put
     * removes a key whose value is null, so an unset path may be absent from the reply rather than
     * empty.
     */
    @GET
    @Path("getSignerFolders")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String getSignerFolders(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError
    ) {
        JSONObject json = new JSONObject();
        json.put("status", "sucess");
        json.put("input", AppPreferences.getSignerInputFolder());
        json.put("output", AppPreferences.getSignerOutputFolder());
        json.put("signaturePath", AppPreferences.getSignerSignaturePath());
        return json.toString();
    }

    /**
     * Shows a modal directory chooser with no parent window on the machine running this server, so
     * the HTTP request stays open until the user closes the dialog; a chosen folder comes back as
     * path, otherwise the status is cancelled.
     */
    @GET
    @Path("openPathDialog")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String openPathDialog(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError
    ) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setLocation(50, 50);
        fileChooser.setVisible(true);
        // The reply depends only on getSelectedFile afterwards; the option code that
        // showOpenDialog returns is not consulted.
        fileChooser.showOpenDialog(null);
        final File f = fileChooser.getSelectedFile();
        if (f != null) {            
            JSONObject json = new JSONObject();
            json.put("status", "sucess");        
            json.put("path", f.getPath());        
            return json.toString();
        }else {
            JSONObject json = new JSONObject();
            json.put("status", "cancelled");     
            return json.toString();
        }
    }

    /**
     * Same flow as openPathDialog, but the chooser accepts only files, so path names a file rather
     * than a directory.
     */
    @GET
    @Path("openFilePathDialog")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String openFilePathDialog(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError
    ) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setLocation(50, 50);
        fileChooser.setVisible(true);
        fileChooser.showOpenDialog(null);
        final File f = fileChooser.getSelectedFile();
        if (f != null) {            
            JSONObject json = new JSONObject();
            json.put("status", "sucess");        
            json.put("path", f.getPath());        
            return json.toString();
        }else {
            JSONObject json = new JSONObject();
            json.put("status", "cancelled");     
            return json.toString();
        }
    }

    /**
     * Overwrites all three signer paths at once: a field left out of the form is stored as an
     * empty string rather than kept, and an empty output folder makes openFolder, deleteFolder,
     * sendFolderAndDelete, signDocuments, signDocuments2 and signDocumentsImg reply with the
     * output-folder error.
     */
    @POST
    @Path("updateSignerFolders")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String updateSignerFolders(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("input") String input,
            @FormDataParam("output") String output,
            @FormDataParam("signaturePath") String signaturePath
    ) {
        AppPreferences.setSignerInputFolder(input == null ? "" : input);
        AppPreferences.setSignerOutputFolder(output == null ? "" : output);
        AppPreferences.setSignerSignaturePath(signaturePath == null ? "" : signaturePath);
       
        JSONObject json = new JSONObject();
        json.put("status", "sucess");
        return json.toString();
    }

    /**
     * Partial update: each field is written only when present, so a form carrying just password
     * leaves the enabled flag, mode, username and counterkey as they were; sync() runs once after
     * all setters.
     */
    @POST
    @Path("updateSignerPrefs")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String updateSignerPrefs(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("status") Boolean status,
            @FormDataParam("mode") String mode,
            @FormDataParam("username") String username,
            @FormDataParam("password") String password,
            @FormDataParam("counterkey") String counterkey
    ) {
        if (status != null) {
            AppPreferences.setSignerEnabled(status);
        }
        if (mode != null) {
            // AuthMode.valueOf needs the exact enum constant name and throws
            // IllegalArgumentException for anything else; by then setSignerEnabled may already
            // have run, and sync() is not reached.
            AppPreferences.setSignerAuthMode(AuthMode.valueOf(mode));
        }
        if (username != null) {
            AppPreferences.setSignerUsername(username);
        }
        if (password != null) {
            AppPreferences.setSignerPassword(password);
        }
        if (counterkey != null) {
            AppPreferences.setSignerCounterKey(counterkey);
        }

        AppPreferences.sync();
        
        JSONObject json = new JSONObject();
        json.put("status", "sucess");
        return json.toString();
    }

    /**
     * Finishes a signing job: after the enabled, output-folder and uuid checks it copies the
     * contents of outputFolder/uuid/signed into outputFolder itself, deletes outputFolder/uuid,
     * then opens outputFolder in the desktop file manager and brings this application to the
     * front.
     */
    @POST
    @Path("openFolder")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String openFolder(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("uuid") String uuid,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {

        try {

            if (!AppPreferences.isSignerEnabled()) {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
                return json.toString();
            }

            // A null or empty output folder ends the call with responseExtraCase set beside msg, a
            // marker that in this class only the output-folder error carries.
            String baseOutputFolder = AppPreferences.getSignerOutputFolder();
            if (baseOutputFolder == null || "".equals(baseOutputFolder)) {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Parametro de resposta no AnoProcess não esta definido");
                json.put("responseExtraCase", "showOutputFolderHelperMsg");
                return json.toString();
            }
            
            // Resolves uuid against the output folder and requires the canonical result to lie
            // strictly below it: with output /out, "abc" passes, while "../x" (resolving to /x)
            // and "" (resolving to /out itself) are rejected; a missing uuid becomes the text
            // "null" and passes as /out/null.
            if (!isInsideFolder(baseOutputFolder, new File(baseOutputFolder, String.valueOf(uuid)).getPath())) {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Identificador inválido");
                return json.toString();
            }

            String signFolder = "";
            String baseFolder = "";
            // Paths are joined by hand with the platform separator: Windows NT or later uses
            // backslashes, macOS and Linux use forward slashes, and any other system ends the call
            // with an unknown-OS error before the file system is touched.
            if (SOUtil.isWindowsUpperEqualToNT()) {
                signFolder = baseOutputFolder + "\\" + uuid + "\\signed";
                baseFolder = baseOutputFolder + "\\" + uuid;
            } else if (SOUtil.isMac() || SOUtil.isLinux()) {
                signFolder = baseOutputFolder + "/" + uuid + "/signed";
                baseFolder = baseOutputFolder + "/" + uuid;
            } else {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Sistema Operativo não se encontra registado, por favor contacte o administrador");
                return json.toString();
            }

            final File signDir = new File(signFolder);
            final File outputDir = new File(baseOutputFolder);
            try {
                // Order matters: the signed files are copied up into the output folder before the
                // uuid tree is deleted, since deleting first would remove them before they were
                // moved; same-named files already in the output folder are overwritten by the
                // copy.
                FileUtils.copyDirectory(signDir, outputDir);
                FileSystemUtil.deleteDirectory(new File(baseFolder));

                // Opening the folder and taking focus happen only after the copy and delete
                // complete; an IOException from any of these steps returns an error naming the
                // output folder.
                Desktop.getDesktop().open(outputDir);
                Util.obtainFocus();
            } catch (IOException e) {
                e.printStackTrace();
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Ocorreu ao transferir da pasta '" + outputDir + "'");
                return json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
            return json.toString();
        }
        
        JSONObject json = new JSONObject();
        json.put("status", "sucess");
        return json.toString();
    }

    /**
     * Discards a signing job without copying anything out: it runs the same enabled, output-folder
     * and uuid checks as openFolder, deletes outputFolder/uuid, and reports success.
     */
    @POST
    @Path("deleteFolder")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteFolder(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("uuid") String uuid,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {
        if (!AppPreferences.isSignerEnabled()) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
            return json.toString();
        }

        String baseOutputFolder = AppPreferences.getSignerOutputFolder();
        if (baseOutputFolder == null || "".equals(baseOutputFolder)) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Parametro de resposta no AnoProcess não esta definido");
            json.put("responseExtraCase", "showOutputFolderHelperMsg");
            return json.toString();
        }

        if (!isInsideFolder(baseOutputFolder, new File(baseOutputFolder, String.valueOf(uuid)).getPath())) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Identificador inválido");
            return json.toString();
        }

        String  baseFolder = "";
        if (SOUtil.isWindowsUpperEqualToNT()) {
            baseFolder = baseOutputFolder + "\\" + uuid;
        } else if (SOUtil.isMac() || SOUtil.isLinux()) {
            baseFolder = baseOutputFolder + "/" + uuid;
        } else {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Sistema Operativo não se encontra registado, por favor contacte o administrador");
            return json.toString();
        }

        FileSystemUtil.deleteDirectory(new File(baseFolder));
        
        JSONObject json = new JSONObject();
        json.put("status", "sucess");
        return json.toString();
        
    }

    /**
     * NEW METHOD FOR SIGN
     *
     */
    @POST
    @Path("signDocuments2")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String signDocuments2(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("certificate") String certificate,
            @FormDataParam("filesJson") String filesJson,
            @FormDataParam("sigValues[]") List<FormDataBodyPart> sigValues,
            @FormDataParam("area") String area,
            @FormDataParam("reason") String reason,
            @FormDataParam("type") String type,
            @FormDataParam("uuid") String uuid,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {
        // Signs files that arrive as base64 inside the filesJson field rather than as uploads:
        // each entry becomes a FileToSignBase64 bound to the platform's sign path, the list and
        // the flattened sigValues are serialized to JSON, and both travel as arguments to
        // SignatureControllerBase64, whose reply is returned unchanged. The enabled flag and
        // output folder are checked first, as in the other signing endpoints.
        List<String> args = new LinkedList<>();

        if (!AppPreferences.isSignerEnabled()) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
            return json.toString();
        }

        String baseOutputFolder = AppPreferences.getSignerOutputFolder();
        if (baseOutputFolder == null || "".equals(baseOutputFolder)) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Parametro de resposta no AnoProcess não esta definido");
            json.put("responseExtraCase", "showOutputFolderHelperMsg");
            return json.toString();
        }

        // Each sigValues[] part may hold one value or a comma-separated run: parts "1,2" and "3"
        // flatten to ["1","2","3"], and a part whose value is null is skipped. String.split drops
        // trailing empty strings, so "4," contributes only "4".
        List<String> sigValuesList = new LinkedList<>();
        for (final FormDataBodyPart sigValue : sigValues) {
            String val = sigValue.getValueAs(String.class);
            if (val == null) {
                continue;
            }

            if (val.contains(",")) {
                sigValuesList.addAll(Arrays.asList(val.split(",")));
            } else {
                sigValuesList.add(val);
            }
        }

        try {

            // Picks dirWin on Windows NT or later, dirMac on macOS and dirLinux on every other
            // system, so an unrecognized OS is not rejected here; a null choice reaches
            // FileToSignBase64.create as null.
            String signPath = SOUtil.isWindowsUpperEqualToNT() ? dirWin : SOUtil.isMac() ? dirMac : dirLinux;
            List<FileToSignBase64> files = new ArrayList<>();
            // filesJson must be a JSON array of objects, each holding string filename, id and file
            // (the base64 content); a missing key or a non-array body throws JSONException, which
            // the catch below turns into SIGN_ERROR_MESSAGE.
            JSONArray filesJsonArray = new JSONArray(filesJson);
            for (int i = 0 ; i < filesJsonArray.length() ; i++) {
                JSONObject file = filesJsonArray.getJSONObject(i);
                String fileName = file.getString("filename");
                String id = file.getString("id");
                String base64 = file.getString("file");
                files.add(FileToSignBase64.create(id, fileName, base64, signPath));
            }

            // An empty array is refused with a send error before the controller is invoked with no
            // files.
            if (files.isEmpty()) {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Ocorreu um erro ao enviar os documentos");
                return json.toString();
            }
            
            // Jackson turns the file list and the flattened sigValues list into JSON strings so
            // each fits into a single --filesPath or --sigValues argument; serialization errors
            // fall into the catch below.
            ObjectMapper objectMapper = new ObjectMapper();
            String filesJsonObj = objectMapper.writeValueAsString(files);
            String sigValuesJsonObj = objectMapper.writeValueAsString(sigValuesList);            

            addArgIfNotNull(args, "certificate", certificate);
            addArgIfNotNull(args, "filesPath", filesJsonObj);
            addArgIfNotNull(args, "sigValues", sigValuesJsonObj);
            addArgIfNotNull(args, "area", area);
            addArgIfNotNull(args, "reason", reason);
            addArgIfNotNull(args, "type", type);
            // The resolved signPath and the three raw per-platform dir fields are all forwarded,
            // each only when non-null, so the controller receives both the chosen folder and the
            // values it was chosen from.
            addArgIfNotNull(args, "signPath", signPath);
            addArgIfNotNull(args, "dirWin", dirWin);
            addArgIfNotNull(args, "dirLinux", dirLinux);
            addArgIfNotNull(args, "dirMac", dirMac);

            String[] argsArray = new String[args.size()];
            return SignatureControllerBase64.run(args.toArray(argsArray), isTrue(sleepOnError));
        } catch (Exception e) {
            log.error("Erro a assinar (signDocuments2)!", e);

            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", SIGN_ERROR_MESSAGE);
            return json.toString();
        }
    }

    /**
     * Runs a round trip with a remote backend: it builds signPath from this OS's dir field plus
     * uuid/signed, checks uuid, downloads the files listed at backendGetUrl, has
     * SignatureControllerGsp sign them, posts each filename with its signed base64 to
     * backendSubmitUrl, and on an accepted submission deletes signPath and returns the
     * controller's reply. Unlike the other signing endpoints it reads neither the signer
     * preference nor the output folder; both HTTP calls authenticate with cT.
     */
    @POST
    @Path("signDocumentsGSP/sign")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String signDocumentsGSP(
            @QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("uuid") String uuid,
            @FormDataParam("backendGetUrl") String backendGetUrl,
            @FormDataParam("backendSubmitUrl") String backendSubmitUrl,
            @FormDataParam("cT") String cT,
            @FormDataParam("certificate") String certificate,
            @FormDataParam("position") String position,
            @FormDataParam("canUseGovPT") String canUseGovPT,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {
        List<String> args = new LinkedList<>();

        try {
            // Echoes the request fields other than cT to standard output for tracing; the printing
            // does not affect the flow.
            System.out.println(" >>> uuid " + uuid);
            System.out.println(" >>> backendGetUrl " + backendGetUrl);
            System.out.println(" >>> backendSubmitUrl " + backendSubmitUrl);
            System.out.println(" >>> certificate " + certificate);
            System.out.println(" >>> position " + position);
            System.out.println(" >>> canUseGovPT " + canUseGovPT);
            
            System.out.println(" >>> dirWin " + dirWin);
            System.out.println(" >>> dirLinux " + dirLinux);
            System.out.println(" >>> dirMac " + dirMac);
            
            // signatureVisible is fixed to "true" and signaturePath stays null, so addArgIfNotNull
            // omits --signaturePath while --signatureVisible=true is still sent.
            String signatureVisible = "true";
            String signaturePath = null;
            
            String signPath = "";
            try {
                // With dirLinux "/w" and uuid "abc" this yields "/w/abc/signed/"; Windows builds
                // the same shape with backslashes, and an unknown OS returns an error before any
                // network call.
                if (SOUtil.isWindowsUpperEqualToNT()) {
                    signPath = dirWin + "\\" + uuid + "\\signed\\";
                } else if (SOUtil.isMac()) {
                    signPath = dirMac + "/" + uuid + "/signed/";
                } else if (SOUtil.isLinux()) {
                    signPath = dirLinux + "/" + uuid + "/signed/";
                } else {
                    JSONObject json = new JSONObject();
                    json.put("status", "error");
                    json.put("msg", "Sistema Operativo não se encontra registado, por favor contacte o administrador");
                    return json.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // o uuid é uma pasta dentro da pasta de trabalho, como em signDocuments: não pode sair dela
            // (resolvido sobre a pasta atual, porque a pasta de trabalho depende do sistema operativo)
            if (!isInsideFolder(".", String.valueOf(uuid))) {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Identificador inválido");
                return json.toString();
            }
            // The signed folder is created only after uuid has passed the check above, and mkdirs
            // also creates any missing parent folders.
            new File(signPath).mkdirs();

            // executeGet returns the body with a carriage return after each line, or null on any
            // failure; the JSON parser skips that trailing whitespace.
            String response = executeGet(backendGetUrl, null, cT);
            List<FileData> files = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject data = jsonObject.getJSONObject("data");
                // The backend must report data.cache.result.success as true; a false flag yields
                // the fetch error directly, and any missing key along that chain yields it through
                // the JSONException catch.
                if (!data.getJSONObject("cache").getJSONObject("result").getBoolean("success")) {
                    JSONObject json = new JSONObject();
                    json.put("status", "error");
                    json.put("msg", "Ocorreu um erro ao buscar os documentos do GSP");
                    return json.toString();
                }

                JSONArray arr = data.getJSONArray("files");
                for (int i = 0 ; i < arr.length() ; i++) {
                    JSONObject fileJsonObj = arr.getJSONObject(i);
                    String filename = fileJsonObj.getString("filename");
                    String base64 = fileJsonObj.getString("base64");

                    // Every FileData is built with the same uuid and signPath plus that file's
                    // base64 content and filename, keeping the backend's order.
                    files.add(new FileData(uuid, base64, filename, signPath));
                }
            } catch (JSONException err) {
                err.printStackTrace();
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Ocorreu um erro ao buscar os documentos do GSP");
                return json.toString();
            }

            // An empty files array from the backend is reported as a conversion error rather than
            // signing nothing.
            if (files.isEmpty()) {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Ocorreu um erro ao converter os documentos do GSP");
                return json.toString();
            }

            ObjectMapper objectMapper = new ObjectMapper();
            String filesJsonObj = objectMapper.writeValueAsString(files);            

            addArgIfNotNull(args, "certificate", certificate);
            addArgIfNotNull(args, "filesPath", filesJsonObj);
            addArgIfNotNull(args, "signaturePath", signaturePath);
            addArgIfNotNull(args, "signatureVisible", signatureVisible);
            // The position field is forwarded under the argument name sigValues, and canUseGovPT
            // is passed through as received.
            addArgIfNotNull(args, "sigValues", position);
            addArgIfNotNull(args, "signPath", signPath);
            addArgIfNotNull(args, "dirWin", dirWin);
            addArgIfNotNull(args, "dirLinux", dirLinux);
            addArgIfNotNull(args, "dirMac", dirMac);
            addArgIfNotNull(args, "canUseGovPT", canUseGovPT);

            String[] argsArray = new String[args.size()];
            String signResponse = SignatureControllerGsp.run(args.toArray(argsArray), isTrue(sleepOnError));

            // The controller reply is parsed as JSON and its status must equal "success" exactly;
            // any other value stops here, before anything is submitted, with a log line that
            // carries no stack trace.
            JSONObject signResponseJson = new JSONObject(signResponse);
            if (!"success".equals(signResponseJson.getString("status"))) {
                log.error("Erro a assinar (signDocumentsGSP)!");

                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", SIGN_ERROR_MESSAGE);
                return json.toString();
            }

            // The submission payload pairs each downloaded file's name with
            // file.getSignedBase64(), in the order the backend listed them, under the same uuid.
            FileDataReply payload = new FileDataReply();
            payload.setUuid(uuid);
            for (FileData file : files) {
                payload.getFiles().add(new FileDataReply.FileDataReplyFile(file.getFilename(), file.getSignedBase64()));
            }

            String payloadString = objectMapper.writeValueAsString(payload);
            String submitString = executePost(backendSubmitUrl, null, cT, payloadString);
            JSONObject submitJson = new JSONObject(submitString);
            // Success needs both code 200 and a true data flag in the backend's reply; only then
            // is the local signed folder deleted and the controller's own reply, not the
            // backend's, returned. A rejected submission leaves the signed files on disk and
            // returns the submit error.
            if (submitJson.getInt("code") == 200 && submitJson.getBoolean("data")) {
                FileSystemUtil.deleteDirectory(new File(signPath));

                return signResponse;
            }

            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ocorreu um erro ao submeter os documentos do GSP");
            return json.toString();
        } catch (Exception e) {
            log.error("Erro a assinar (signDocumentsGSP)!", e);

            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", SIGN_ERROR_MESSAGE);
            return json.toString();
        }
    }

    /**
     * OLD METHOD FOR SIGN
     *
     */
    @POST
    @Path("signDocuments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    @Deprecated
    public String signDocuments(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("certificate") String certificate,
            @FormDataParam("files[]") FormDataBodyPart body,
            @FormDataParam("sigValues[]") String sigValues,
            @FormDataParam("area") String area,
            @FormDataParam("reason") String reason,
            @FormDataParam("type") String type,
            @FormDataParam("uuid") String uuid,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {
        // Deprecated upload-based signing: after the enabled, output-folder and uuid checks it
        // creates outputFolder/uuid/unsigned and /signed, writes every files[] upload into
        // unsigned under its own filename, and hands the JSON list of written paths with sigValues
        // and the other fields to SignatureController.
        List<String> args = new LinkedList<>();

        if (!AppPreferences.isSignerEnabled()) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
            return json.toString();
        }

        String baseOutputFolder = AppPreferences.getSignerOutputFolder();
        if (baseOutputFolder == null || "".equals(baseOutputFolder)) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Parametro de resposta no AnoProcess não esta definido");
            json.put("responseExtraCase", "showOutputFolderHelperMsg");
            return json.toString();
        }

        // Same uuid confinement as openFolder; it runs before any folder is created, so a rejected
        // uuid leaves nothing on disk.
        if (!isInsideFolder(baseOutputFolder, new File(baseOutputFolder, String.valueOf(uuid)).getPath())) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Identificador inválido");
            return json.toString();
        }

        try {
            String filePathBase = "";
            String signPath = "";
            // Both staging folders are created before any upload is read, so the copies below have
            // a target; on an unknown OS nothing is created and an error returns.
            if (SOUtil.isWindowsUpperEqualToNT()) {
                new File(baseOutputFolder + "\\" + uuid + "\\unsigned\\").mkdirs();
                new File(baseOutputFolder + "\\" + uuid + "\\signed\\").mkdirs();
                filePathBase = baseOutputFolder + "\\" + uuid + "\\unsigned\\";
                signPath = baseOutputFolder + "\\" + uuid + "\\signed\\";
            } else if (SOUtil.isMac() || SOUtil.isLinux()) {
                new File(baseOutputFolder + "/" + uuid + "/unsigned/").mkdirs();
                new File(baseOutputFolder + "/" + uuid + "/signed/").mkdirs();
                filePathBase = baseOutputFolder + "/" + uuid + "/unsigned/";
                signPath = baseOutputFolder + "/" + uuid + "/signed/";
            } else {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Sistema Operativo não se encontra registado, por favor contacte o administrador");
                return json.toString();
            }

            List<String> filesPath = new ArrayList<>();
            // The files[] parameter only gives access to the enclosing multipart; looping over its
            // parent's parts collects every part named files[], so several uploads under that name
            // are all kept. The cast assumes each part is a form-data part.
            for (final BodyPart part : body.getParent().getBodyParts()) {
                if ("files[]".equals(((FormDataBodyPart) part).getName())) {
                    InputStream is = part.getEntityAs(InputStream.class);
                    // The client-supplied filename is appended to the unsigned folder and must
                    // resolve strictly inside it, so a name such as "../x.pdf" stops the whole
                    // request; files already written by earlier parts stay on disk.
                    String filePath = filePathBase + part.getContentDisposition().getFileName();
                    if (!isInsideFolder(filePathBase, filePath)) {
                        JSONObject json = new JSONObject();
                        json.put("status", "error");
                        json.put("msg", "Nome de ficheiro inválido");
                        return json.toString();
                    }
                    // REPLACE_EXISTING lets a repeated request overwrite earlier uploads; two
                    // parts with the same filename in one request leave only the second on disk
                    // while its path is listed twice.
                    Files.copy(is, new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    filesPath.add(filePath);
                }
            }

            ObjectMapper objectMapper = new ObjectMapper();
            String filesPathJson = objectMapper.writeValueAsString(filesPath);

            addArgIfNotNull(args, "certificate", certificate);
            addArgIfNotNull(args, "filesPath", filesPathJson);
            // Unlike signDocuments2, sigValues here is a single form string passed through without
            // splitting or JSON encoding.
            addArgIfNotNull(args, "sigValues", sigValues);
            addArgIfNotNull(args, "area", area);
            addArgIfNotNull(args, "reason", reason);
            addArgIfNotNull(args, "type", type);
            addArgIfNotNull(args, "signPath", signPath);
            addArgIfNotNull(args, "dirWin", dirWin);
            addArgIfNotNull(args, "dirLinux", dirLinux);
            addArgIfNotNull(args, "dirMac", dirMac);

            String[] argsArray = new String[args.size()];
            return SignatureController.run(args.toArray(argsArray), isTrue(sleepOnError));
        } catch (Exception e) {
            log.error("Erro a assinar (signDocuments)!", e);
            
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", SIGN_ERROR_MESSAGE);
            return json.toString();
        }
    }

    /**
     * Upload-based signing with an optional signature image: besides staging files like
     * signDocuments, it lets names[] override upload filenames by position, flattens sigValues[]
     * to a JSON list, and when signatureVisible is "true" places a signature.png in the uuid
     * folder, copied from the preference path or generated from a bundled default, before calling
     * SignatureController.
     */
    @POST
    @Path("signDocumentsImg")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String signDocumentsImg(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("certificate") String certificate,
            @FormDataParam("files[]") FormDataBodyPart body,
            @FormDataParam("names[]") List<FormDataBodyPart> names,
            @FormDataParam("sigValues[]") List<FormDataBodyPart> sigValues,
            @FormDataParam("area") String area,
            @FormDataParam("reason") String reason,
            @FormDataParam("type") String type,
            @FormDataParam("extra") String extra,
            @FormDataParam("uuid") String uuid,
            @FormDataParam("use_auth_gov") String useAuthGov,
            @FormDataParam("signature") String signature,
            @FormDataParam("signatureVisible") String signatureVisible,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {
        List<String> args = new LinkedList<>();

        // Traces some request fields to standard output; the printing does not affect the flow.
        System.out.println(" >>> uuid " + uuid);
        System.out.println(" >>> area " + area);
        System.out.println(" >>> reason " + reason);
        System.out.println(" >>> type " + type);
        System.out.println(" >>> extra " + extra);
        System.out.println(" >>> certificate " + certificate);

        // Same flattening as signDocuments2: comma-separated parts are split and null parts
        // skipped.
        List<String> sigValuesList = new LinkedList<>();
        for (final FormDataBodyPart sigValue : sigValues) {
            String val = sigValue.getValueAs(String.class);
            if (val == null) {
                continue;
            }

            if (val.contains(",")) {
                sigValuesList.addAll(Arrays.asList(val.split(",")));
            } else {
                sigValuesList.add(val);
            }
        }

        // names[] is flattened the same way, so a single part "a.pdf,b.pdf" supplies names for the
        // first two uploads, and a filename containing a comma is split into two names.
        List<String> fileNames = new LinkedList<>();
        for (final FormDataBodyPart fileName : names) {
            String val = fileName.getValueAs(String.class);
            if (val == null) {
                continue;
            }

            if (val.contains(",")) {
                fileNames.addAll(Arrays.asList(val.split(",")));
            } else {
                fileNames.add(val);
            }
        }

        // The parsing above runs before the enabled and output-folder checks, so both lists are
        // built even for requests that are then refused.
        if (!AppPreferences.isSignerEnabled()) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
            return json.toString();
        }

        String baseOutputFolder = AppPreferences.getSignerOutputFolder();
        if (baseOutputFolder == null || "".equals(baseOutputFolder)) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Parametro de resposta no AnoProcess não esta definido");
            json.put("responseExtraCase", "showOutputFolderHelperMsg");
            return json.toString();
        }

        if (!isInsideFolder(baseOutputFolder, new File(baseOutputFolder, String.valueOf(uuid)).getPath())) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Identificador inválido");
            return json.toString();
        }

        try {
            String filePathBase = "";
            String signaturePath = "";
            String signPath = "";
            if (SOUtil.isWindowsUpperEqualToNT()) {
                new File(baseOutputFolder + "\\" + uuid + "\\unsigned\\").mkdirs();
                new File(baseOutputFolder + "\\" + uuid + "\\signed\\").mkdirs();
                filePathBase = baseOutputFolder + "\\" + uuid + "\\unsigned\\";
                // signature.png sits directly in the uuid folder, beside unsigned and signed, and
                // its path is forwarded whether or not an image is written there.
                signaturePath = baseOutputFolder + "\\" + uuid + "\\signature.png";
                signPath = baseOutputFolder + "\\" + uuid + "\\signed\\";
            } else if (SOUtil.isMac() || SOUtil.isLinux()) {
                new File(baseOutputFolder + "/" + uuid + "/unsigned/").mkdirs();
                new File(baseOutputFolder + "/" + uuid + "/signed/").mkdirs();
                filePathBase = baseOutputFolder + "/" + uuid + "/unsigned/";
                signaturePath = baseOutputFolder + "/" + uuid + "/signature.png";
                signPath = baseOutputFolder + "/" + uuid + "/signed/";
            } else {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Sistema Operativo não se encontra registado, por favor contacte o administrador");
                return json.toString();
            }

            // i counts accepted uploads only, so it indexes fileNames by upload position, not by
            // multipart part position.
            int i = 0;

            List<String> filesPath = new ArrayList<>();
            for (final BodyPart part : body.getParent().getBodyParts()) {
                ContentDisposition meta = part.getContentDisposition();
                // Only parts whose content disposition carries a filename are treated as uploads;
                // parts without one, which is how plain form fields usually arrive, are skipped.
                if (meta.getFileName() != null) {
                    InputStream is = part.getEntityAs(InputStream.class);

                    // The i-th entry of names[] wins when present and non-empty; otherwise the
                    // name from the upload's content disposition is used.
                    String filename = i < fileNames.size() ? fileNames.get(i) : null;
                    if (filename == null || filename.isEmpty()) {
                        filename = meta.getFileName();
                        // Re-encodes the header filename as ISO-8859-15 and decodes those bytes as
                        // UTF-8, recovering UTF-8 names that were read byte by byte: "ç" sent as
                        // bytes C3 A7 arrives as "Ã§", whose ISO-8859-15 bytes C3 A7 decode back
                        // to "ç". A name taken from names[] skips this step.
                        filename = new String(filename.getBytes("ISO-8859-15"), "UTF-8");
                    }

                    String filePath = filePathBase + filename;
                    // The chosen name, from either source, must resolve strictly inside the
                    // unsigned folder, or the whole request stops.
                    if (!isInsideFolder(filePathBase, filePath)) {
                        JSONObject json = new JSONObject();
                        json.put("status", "error");
                        json.put("msg", "Nome de ficheiro inválido");
                        return json.toString();
                    }

                    // Advancing i only for accepted uploads keeps the next upload paired with the
                    // next entry of fileNames.
                    i++;
                    Files.copy(is, new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    filesPath.add(filePath);
                }
            }

            ObjectMapper objectMapper = new ObjectMapper();
            String filesPathJson = objectMapper.writeValueAsString(filesPath);
            String sigValuesJson = objectMapper.writeValueAsString(sigValuesList);

            // Only the exact lower-case string "true" writes a signature image; any other value,
            // including a missing field, skips this block but --signaturePath is still forwarded.
            if ("true".equals(signatureVisible)) {
                String baseSignaturePath = AppPreferences.getSignerSignaturePath();
                if (baseSignaturePath == null || "".equals(signaturePath)) {
                    generateDefaultImage(signaturePath);
                } else {
                    // The image at the preference path is copied only when that file exists; a
                    // path pointing to nothing falls back to the bundled default image.
                    File baseSignatureFile = new File(baseSignaturePath);
                    if (baseSignatureFile.exists()) {
                        File signatureNewFile = new File(signaturePath);
                        signatureNewFile.createNewFile();

                        FileUtils.copyFile(baseSignatureFile, signatureNewFile);
                    } else {
                        generateDefaultImage(signaturePath);
                    }
                }
            }

            addArgIfNotNull(args, "certificate", certificate);
            addArgIfNotNull(args, "filesPath", filesPathJson);
            addArgIfNotNull(args, "signaturePath", signaturePath);
            addArgIfNotNull(args, "signatureVisible", signatureVisible);
            addArgIfNotNull(args, "sigValues", sigValuesJson);
            addArgIfNotNull(args, "signPath", signPath);
            addArgIfNotNull(args, "area", area);
            addArgIfNotNull(args, "reason", reason);
            addArgIfNotNull(args, "type", type);
            addArgIfNotNull(args, "extra", extra);
            addArgIfNotNull(args, "dirWin", dirWin);
            addArgIfNotNull(args, "dirLinux", dirLinux);
            addArgIfNotNull(args, "dirMac", dirMac);
            // The form field use_auth_gov is forwarded under the camel-case argument name
            // useAuthGov, the last argument in the list.
            addArgIfNotNull(args, "useAuthGov", useAuthGov);

            String[] argsArray = new String[args.size()];
            return SignatureController.run(args.toArray(argsArray), isTrue(sleepOnError));
        } catch (Exception e) {
            log.error("Erro a assinar (signDocumentsImg)!", e);

            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", SIGN_ERROR_MESSAGE);
            return json.toString();
        }
    }

    /**
     * Writes the PNG bundled on the classpath at the fixed resource path to signaturePath, for use
     * when no user signature image is copied; an IOException propagates to signDocumentsImg, whose
     * catch returns the generic signing message.
     */
    private void generateDefaultImage(String signaturePath) throws IOException {
        String signaturePackagePath = "/pt/ano/anoprocess/sign/img/signature.png";
        BufferedImage img = ImageIO.read(getClass().getResource(signaturePackagePath));

        new File(signaturePath).createNewFile();
        ImageIO.write(img, "PNG", new File(signaturePath));
    }

    /**
     * Forwards only the three per-platform folder fields to FolderInputController; no signer or
     * output-folder check is done here.
     */
    @POST
    @Path("getFilesFromInitFolder")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String getFilesFromInitFolder(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {
        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);

        String[] argsArray = new String[args.size()];
        return FolderInputController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Waits for a job's signed files and then hands the folder to FolderController: after the
     * usual checks it builds outputFolder/uuid/signed and outputFolder/uuid, polls the signed
     * folder until it holds exactly fileCount regular files, and passes both paths with uuid and
     * the dir fields to the controller.
     */
    @POST
    @Path("sendFolderAndDelete")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String sendFolderAndDelete(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,

            @FormDataParam("uuid") String uuid,
            @FormDataParam("fileCount") String fileCount,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac
    ) {

        if (!AppPreferences.isSignerEnabled()) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ligação ao FutureSigner não esta ativa no AnoProcess");
            return json.toString();
        }

        String baseOutputFolder = AppPreferences.getSignerOutputFolder();
        if (baseOutputFolder == null || "".equals(baseOutputFolder)) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Parametro de resposta no AnoProcess não esta definido");
            json.put("responseExtraCase", "showOutputFolderHelperMsg");
            return json.toString();
        }

        if (!isInsideFolder(baseOutputFolder, new File(baseOutputFolder, String.valueOf(uuid)).getPath())) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Identificador inválido");
            return json.toString();
        }

        String uuidPathFull = "";
        String uuidPathToDelete = "";
        try {
            if (SOUtil.isWindowsUpperEqualToNT()) {
                uuidPathFull = baseOutputFolder + "\\" + uuid + "\\signed";
                uuidPathToDelete = baseOutputFolder + "\\" + uuid;
            } else if (SOUtil.isMac() || SOUtil.isLinux()) {
                uuidPathFull = baseOutputFolder + "/" + uuid + "/signed";
                uuidPathToDelete = baseOutputFolder + "/" + uuid;
            } else {
                JSONObject json = new JSONObject();
                json.put("status", "error");
                json.put("msg", "Sistema Operativo não se encontra registado, por favor contacte o administrador");
                return json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Esperar para a escrita dos ficheiros do futuresigner fechar
        int sentFileCount = Integer.valueOf(fileCount);
        int currentFileCount = 0;
        // fileCount must be a decimal integer string, parsed once before the loop. Each of up to
        // five tries lists the folder and sleeps two seconds on a mismatch, including after the
        // fifth, so a count that never matches waits about ten seconds; with fileCount "3" and 2
        // then 3 files listed, the loop ends on the second try after one sleep.
        for(int tryCount = 1 ; tryCount <= 5 ; tryCount++) {
            File[] listed = new File(uuidPathFull).listFiles();
            // a pasta pode ainda não existir: conta como vazia
            List<File> files = listed == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(listed));
            // Subfolders are dropped so only regular files count toward fileCount.
            files.removeIf(s -> !s.isFile());

            currentFileCount = files.size();
            // An exact match is required; more files than expected also keeps waiting and ends in
            // the timeout error.
            if (currentFileCount != sentFileCount) {
                // Aguardar 2 segundos para o próximo teste
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                break;
            }
        }

        // Uses the count from the last listing; no listing happens after the final sleep.
        if (currentFileCount != sentFileCount) {
            JSONObject json = new JSONObject();
            json.put("status", "error");
            json.put("msg", "Ficheiros demoram demasiado tempo a escrever no disco.");
            return json.toString();
        }

        // The controller receives the signed folder and the uuid folder named for deletion, plus
        // the raw uuid and dir fields, each only when non-null.
        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "uuid", uuid);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "uuidPathFull", uuidPathFull);
        addArgIfNotNull(args, "uuidPathToDelete", uuidPathToDelete);

        String[] argsArray = new String[args.size()];
        return FolderController.run(args.toArray(argsArray), isTrue(sleepOnError));

    }

    /**
     * Pass-through to DigitalSignController: every non-null form field becomes a --name=value
     * argument in the order listed, and none of them is validated or transformed in this method.
     */
    @POST
    @Path("digitalSign")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String digitalSign(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("nameWin") String nameWin,
            @FormDataParam("nameLinux") String nameLinux,
            @FormDataParam("nameMac") String nameMac,
            @FormDataParam("fileHashes") String fileHashes,
            @FormDataParam("hashRequest") String hashRequest,
            @FormDataParam("pathProviderToDigitalSign") String pathProviderToDigitalSign,
            @FormDataParam("vmax") String vmax,
            @FormDataParam("vmin") String vmin
    ) {
        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "nameWin", nameWin);
        addArgIfNotNull(args, "nameLinux", nameLinux);
        addArgIfNotNull(args, "nameMac", nameMac);
        addArgIfNotNull(args, "fileHashes", fileHashes);
        addArgIfNotNull(args, "hashRequest", hashRequest);
        addArgIfNotNull(args, "pathProviderToDigitalSign", pathProviderToDigitalSign);
        addArgIfNotNull(args, "vmax", vmax);
        addArgIfNotNull(args, "vmin", vmin);

        String[] argsArray = new String[args.size()];
        return DigitalSignController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Pass-through to DocumentController; form field names double as argument names here and in
     * the other pass-through endpoints, so renaming a field changes what the controller receives.
     */
    @POST
    @Path("editDocument")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String editDocument(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("fileHash") String fileHash,
            @FormDataParam("hashRequest") String hashRequest,
            @FormDataParam("numeroDePingsAoFicheiroAntesDeExistir") String numeroDePingsAoFicheiroAntesDeExistir,
            @FormDataParam("tempoEntrePingsAntesDoFicheiroExistir") String tempoEntrePingsAntesDoFicheiroExistir,
            @FormDataParam("numeroDePingsAoFicheiroDepoisDeExistir") String numeroDePingsAoFicheiroDepoisDeExistir,
            @FormDataParam("tempoEntrePingDepoisDoFicheiroExistir") String tempoEntrePingDepoisDoFicheiroExistir,
            @FormDataParam("checkoutId") String checkoutId) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "fileHash", fileHash);
        addArgIfNotNull(args, "hashRequest", hashRequest);
        addArgIfNotNull(args, "numeroDePingsAoFicheiroAntesDeExistir", numeroDePingsAoFicheiroAntesDeExistir);
        addArgIfNotNull(args, "tempoEntrePingsAntesDoFicheiroExistir", tempoEntrePingsAntesDoFicheiroExistir);
        addArgIfNotNull(args, "numeroDePingsAoFicheiroDepoisDeExistir", numeroDePingsAoFicheiroDepoisDeExistir);
        addArgIfNotNull(args, "tempoEntrePingDepoisDoFicheiroExistir", tempoEntrePingDepoisDoFicheiroExistir);
        addArgIfNotNull(args, "checkoutId", checkoutId);

        String[] argsArray = new String[args.size()];
        return DocumentController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Runs an external program through ExeController: program is required, and while the server is
     * running it must be allowed by AppPreferences.isProgramAllowed; positional arguments come
     * from fields arg1, arg2 and so on, or argb1, argb2 and so on, read until the first gap.
     */
    @POST
    @Path("runExe")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String runExe(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            FormDataMultiPart formParams) {

        FormDataBodyPart part;
        // A missing program field throws BadRequestException, which JAX-RS turns into a 400
        // response rather than a JSON error body.
        if ((part = formParams.getField("program")) == null) {
            throw new BadRequestException("\"program\" is required!");
        }
        String program = part.getValue();

        // The allow-list check applies only when ANOProcess.getServer().isRunning() is true; a
        // refused program is logged, shown to the local user, and answered with
        // ForbiddenException, a 403 response.
        if (ANOProcess.getServer().isRunning() && !AppPreferences.isProgramAllowed(program)) {
            log.error("Programa " + program + " não autorizado a ser executado!");

            // invokeLater queues the error dialog on the Swing event thread, so this request
            // thread throws at once without waiting for the user to dismiss it.
            SwingUtilities.invokeLater(() -> {
                Util.showErrorMessage(I18n.t("error.runExe.programNotAllowed", program));
            });

            throw new ForbiddenException("Programa " + program + " não autorizado a ser executado!");
        }

        List<String> args = new LinkedList<>();
        args.add("--program=" + program);

        // Index i starts at 1 and for each position takes argN if present, else argbN; the first
        // index with neither stops the scan. So arg1, argb2, arg3 yields three arguments, arg1
        // with arg3 yields only arg1, and when both arg2 and argb2 exist only arg2 is kept.
        int i = 1;
        while (true) {
            if ((part = formParams.getField("arg" + i)) != null) {
                // Each value is prefixed with its own field name, so the controller can tell an
                // arg value from an argb value at the same position.
                args.add("--arg" + i + "=" + part.getValue());
            } else if ((part = formParams.getField("argb" + i)) != null) {
                args.add("--argb" + i + "=" + part.getValue());
            } else {
                break;
            }
            
            i++;
        }

        String[] argsArray = new String[args.size()];
        return ExeController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Pass-through to GenericFileController under the route openFile, which differs from this Java
     * method's name; only the route matters to callers.
     */
    @POST
    @Path("openFile")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String openGenericFile(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("fileHash") String fileHash,
            @FormDataParam("hashRequest") String hashRequest) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "fileHash", fileHash);
        addArgIfNotNull(args, "hashRequest", hashRequest);

        String[] argsArray = new String[args.size()];
        return GenericFileController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Pass-through to LabelController; path and the four GSP_ fields are forwarded under their own
     * names like the connection fields, each only when present.
     */
    @POST
    @Path("printLabel")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String printLabel(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("hashRequest") String hashRequest,
            @FormDataParam("path") String path,
            @FormDataParam("GSP_285") String GSP_285,
            @FormDataParam("GSP_286") String GSP_286,
            @FormDataParam("GSP_287") String GSP_287,
            @FormDataParam("GSP_288") String GSP_288) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "hashRequest", hashRequest);
        addArgIfNotNull(args, "path", path);
        addArgIfNotNull(args, "GSP_285", GSP_285);
        addArgIfNotNull(args, "GSP_286", GSP_286);
        addArgIfNotNull(args, "GSP_287", GSP_287);
        addArgIfNotNull(args, "GSP_288", GSP_288);

        String[] argsArray = new String[args.size()];
        return LabelController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Pass-through to MDDController with the connection, scanner and configuration fields;
     * stampAndScanPaperStream calls the same controller with the same fields plus more.
     */
    @POST
    @Path("scanMDD")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String scanMDD(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("pathImageV") String pathImageV,
            @FormDataParam("setupScanner") String setupScanner,
            @FormDataParam("hashRequest") String hashRequest,
            @FormDataParam("selectScanner") String selectScanner,
            @FormDataParam("digitizedDocumentId") String digitizedDocumentId,
            @FormDataParam("vmin") String vmin,
            @FormDataParam("vmax") String vmax,
            @FormDataParam("applicationName") String applicationName,
            @FormDataParam("configurationMdd") String configurationMdd) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "pathImageV", pathImageV);
        addArgIfNotNull(args, "setupScanner", setupScanner);
        addArgIfNotNull(args, "hashRequest", hashRequest);
        addArgIfNotNull(args, "selectScanner", selectScanner);
        addArgIfNotNull(args, "digitizedDocumentId", digitizedDocumentId);
        addArgIfNotNull(args, "vmin", vmin);
        addArgIfNotNull(args, "vmax", vmax);
        addArgIfNotNull(args, "applicationName", applicationName);
        addArgIfNotNull(args, "configurationMdd", configurationMdd);

        String[] argsArray = new String[args.size()];
        return MDDController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Builds the scanMDD argument list, adds proc_num and the two paper-stream paths, and appends
     * the bare --stampPaperStreamBefore flag last before calling MDDController.
     */
    @POST
    @Path("stampAndScanPaperStream")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String stampAndScanPaperStream(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("pathImageV") String pathImageV,
            @FormDataParam("setupScanner") String setupScanner,
            @FormDataParam("hashRequest") String hashRequest,
            @FormDataParam("selectScanner") String selectScanner,
            @FormDataParam("digitizedDocumentId") String digitizedDocumentId,
            @FormDataParam("vmin") String vmin,
            @FormDataParam("vmax") String vmax,
            @FormDataParam("applicationName") String applicationName,
            @FormDataParam("configurationMdd") String configurationMdd,
            @FormDataParam("proc_num") String proc_num,
            @FormDataParam("pfimportPath") String pfimportPath,
            @FormDataParam("pfexportPath") String pfexportPath) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "pathImageV", pathImageV);
        addArgIfNotNull(args, "setupScanner", setupScanner);
        addArgIfNotNull(args, "hashRequest", hashRequest);
        addArgIfNotNull(args, "selectScanner", selectScanner);
        addArgIfNotNull(args, "digitizedDocumentId", digitizedDocumentId);
        addArgIfNotNull(args, "vmin", vmin);
        addArgIfNotNull(args, "vmax", vmax);
        addArgIfNotNull(args, "applicationName", applicationName);
        addArgIfNotNull(args, "configurationMdd", configurationMdd);
        addArgIfNotNull(args, "proc_num", proc_num);
        addArgIfNotNull(args, "pfimportPath", pfimportPath);
        addArgIfNotNull(args, "pfexportPath", pfexportPath);
        // Added unconditionally and without a value, unlike every other argument here, so
        // MDDController always sees this flag when called from this endpoint.
        args.add("--stampPaperStreamBefore");

        String[] argsArray = new String[args.size()];
        return MDDController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Forwards the workspace path, proc_num and the two paper-stream paths to
     * StampPaperStreamController; resetStampPaperStream calls the same controller with a restore
     * flag instead.
     */
    @POST
    @Path("setStampPaperStream")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String setStampPaperStream(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("workspacePath") String workspacePath,
            @FormDataParam("proc_num") String proc_num,
            @FormDataParam("pfimportPath") String pfimportPath,
            @FormDataParam("pfexportPath") String pfexportPath) {

        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "workspacePath", workspacePath);
        addArgIfNotNull(args, "proc_num", proc_num);
        addArgIfNotNull(args, "pfimportPath", pfimportPath);
        addArgIfNotNull(args, "pfexportPath", pfexportPath);

        String[] argsArray = new String[args.size()];
        return StampPaperStreamController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    @POST
    @Path("resetStampPaperStream")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String resetStampPaperStream(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("workspacePath") String workspacePath,
            @FormDataParam("pfimportPath") String pfimportPath) {

        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "workspacePath", workspacePath);
        addArgIfNotNull(args, "pfimportPath", pfimportPath);        
        // The bare --restoreProfile flag is what separates this call from setStampPaperStream,
        // which sends no flag to the same controller.
        args.add("--restoreProfile");

        String[] argsArray = new String[args.size()];
        return StampPaperStreamController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Takes exactly the fields of editDocument and builds the same argument list in the same
     * order, but hands it to PDFController instead of DocumentController.
     */
    @POST
    @Path("editPDFForm")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String editPDFForm(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("fileHash") String fileHash,
            @FormDataParam("hashRequest") String hashRequest,
            @FormDataParam("numeroDePingsAoFicheiroAntesDeExistir") String numeroDePingsAoFicheiroAntesDeExistir,
            @FormDataParam("tempoEntrePingsAntesDoFicheiroExistir") String tempoEntrePingsAntesDoFicheiroExistir,
            @FormDataParam("numeroDePingsAoFicheiroDepoisDeExistir") String numeroDePingsAoFicheiroDepoisDeExistir,
            @FormDataParam("tempoEntrePingDepoisDoFicheiroExistir") String tempoEntrePingDepoisDoFicheiroExistir,
            @FormDataParam("checkoutId") String checkoutId) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "fileHash", fileHash);
        addArgIfNotNull(args, "hashRequest", hashRequest);
        addArgIfNotNull(args, "numeroDePingsAoFicheiroAntesDeExistir", numeroDePingsAoFicheiroAntesDeExistir);
        addArgIfNotNull(args, "tempoEntrePingsAntesDoFicheiroExistir", tempoEntrePingsAntesDoFicheiroExistir);
        addArgIfNotNull(args, "numeroDePingsAoFicheiroDepoisDeExistir", numeroDePingsAoFicheiroDepoisDeExistir);
        addArgIfNotNull(args, "tempoEntrePingDepoisDoFicheiroExistir", tempoEntrePingDepoisDoFicheiroExistir);
        addArgIfNotNull(args, "checkoutId", checkoutId);

        String[] argsArray = new String[args.size()];
        return PDFController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Pass-through to StampController: connection fields, seven GSP_ fields and the proc_ fields,
     * each forwarded only when present.
     */
    @POST
    @Path("stamp")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String stamp(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("hashRequest") String hashRequest,
            @FormDataParam("GSP_162") String GSP_162,
            @FormDataParam("GSP_163") String GSP_163,
            @FormDataParam("GSP_164") String GSP_164,
            @FormDataParam("GSP_165") String GSP_165,
            @FormDataParam("GSP_166") String GSP_166,
            @FormDataParam("GSP_167") String GSP_167,
            @FormDataParam("GSP_168") String GSP_168,
            @FormDataParam("proc_num") String proc_num,
            @FormDataParam("proc_user") String proc_user,
            @FormDataParam("proc_area") String proc_area,
            @FormDataParam("proc_tipo") String proc_tipo,
            @FormDataParam("proc_data") String proc_data,
            @FormDataParam("proc_doc") String proc_doc,
            @FormDataParam("proc_class") String proc_class,
            @FormDataParam("proc_dep") String proc_dep) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "hashRequest", hashRequest);
        addArgIfNotNull(args, "GSP_162", GSP_162);
        addArgIfNotNull(args, "GSP_163", GSP_163);
        addArgIfNotNull(args, "GSP_164", GSP_164);
        addArgIfNotNull(args, "GSP_165", GSP_165);
        addArgIfNotNull(args, "GSP_166", GSP_166);
        addArgIfNotNull(args, "GSP_167", GSP_167);
        addArgIfNotNull(args, "GSP_168", GSP_168);
        addArgIfNotNull(args, "proc_num", proc_num);
        addArgIfNotNull(args, "proc_user", proc_user);
        addArgIfNotNull(args, "proc_area", proc_area);
        addArgIfNotNull(args, "proc_tipo", proc_tipo);
        addArgIfNotNull(args, "proc_data", proc_data);
        addArgIfNotNull(args, "proc_doc", proc_doc);
        addArgIfNotNull(args, "proc_class", proc_class);
        addArgIfNotNull(args, "proc_dep", proc_dep);

        String[] argsArray = new String[args.size()];
        return StampController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Pass-through to CitizenCardController with only the common connection fields and
     * hashRequest.
     */
    @POST
    @Path("citizenCard")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String citizenCard(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("callerId") String callerId,
            @FormDataParam("schema") String schema,
            @FormDataParam("host") String host,
            @FormDataParam("port") String port,
            @FormDataParam("dirWin") String dirWin,
            @FormDataParam("dirLinux") String dirLinux,
            @FormDataParam("dirMac") String dirMac,
            @FormDataParam("pathProvider") String pathProvider,
            @FormDataParam("cT") String cT,
            @FormDataParam("hashRequest") String hashRequest) {

        List<String> args = new LinkedList<>();

        addArgIfNotNull(args, "callerId", callerId);
        addArgIfNotNull(args, "schema", schema);
        addArgIfNotNull(args, "host", host);
        addArgIfNotNull(args, "port", port);
        addArgIfNotNull(args, "dirWin", dirWin);
        addArgIfNotNull(args, "dirLinux", dirLinux);
        addArgIfNotNull(args, "dirMac", dirMac);
        addArgIfNotNull(args, "pathProvider", pathProvider);
        addArgIfNotNull(args, "cT", cT);
        addArgIfNotNull(args, "hashRequest", hashRequest);

        String[] argsArray = new String[args.size()];
        return CitizenCardController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Forwards a single url argument to OpenIEController; a request without url sends an empty
     * argument array.
     */
    @POST
    @Path("openIE")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public String openIE(@QueryParam("sleepOnError") @DefaultValue("1") String sleepOnError,
            @FormDataParam("url") String url) {

        List<String> args = new LinkedList<>();
        addArgIfNotNull(args, "url", url);

        String[] argsArray = new String[args.size()];
        return OpenIEController.run(args.toArray(argsArray), isTrue(sleepOnError));
    }

    /**
     * Builds one "--name=value" argument: name "type" with value "A1" gives "--type=A1"; a null
     * value adds nothing, while an empty string still adds "--type=". The value is neither quoted
     * nor escaped, so it may itself contain '=' or spaces.
     */
    private void addArgIfNotNull(List<String> args, String name, String value) {
        if (value != null) {
            args.add("--" + name + "=" + value);
        }
    }

    /**
     * Canonicalizes both paths, resolving "..", "." and symbolic links, then accepts path only
     * when it is a proper descendant of baseFolder. Path.startsWith compares whole name elements,
     * so with base /out the target /out/a passes while /outx/a and /out itself fail; an
     * IOException while canonicalizing counts as outside.
     */
    private static boolean isInsideFolder(String baseFolder, String path) {
        try {
            File base = new File(baseFolder).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads a loose yes/no flag: after trimming and lower-casing, "1", "true", "yes", "y" and "s"
     * are true, so " YES " is true, while null, "0", "no" or "on" are false. Every endpoint passes
     * its sleepOnError query value through here, and the default "1" reads as true.
     */
    private boolean isTrue(String value) {
        if (value == null) {
            return false;
        }

        value = value.trim().toLowerCase();
        return value.equals("1") || value.equals("true") || value.equals("yes") || value.equals("y") || value.equals("s");
    }

    /**
     * Issues one GET to targetURL with the cT-derived Authorization header and returns the body
     * read as UTF-8, each line followed by a carriage return, so "a\nb" comes back as "a\rb\r".
     * Any exception, including an HTTP error status that makes getInputStream throw, is logged and
     * turns into null; an opened connection is disconnected in every case.
     */
    public static String executeGet(String targetURL, String urlParameters, String cT) {
        HttpURLConnection connection = null;
        try {
            // Create request
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            // Check if we are to trust all the SSL certificates (of this connection only)
            if (AppPreferences.isTrustAllSSLCertificates()) {
                Util.trustAllSSLCertificates(connection);
            }
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // setupConnectionAuth throws for a malformed or unsupported cT; that exception is
            // caught below and yields null like any network failure.
            setupConnectionAuth(connection, cT);
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            // The only caller in this class passes null, so no body is written and the request
            // carries just the headers.
            if (urlParameters != null) {
                // Send request
                try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                    wr.writeBytes(urlParameters);
                }
            }

            // Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            return response.toString();
        } catch (Exception e) {
            log.error("Erro a obter o ficheiro!", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs jsonPayload as UTF-8 JSON with the same authentication, response reading and
     * null-on-failure handling as executeGet; the only caller here passes urlParameters as null,
     * so the JSON payload is the whole body.
     */
    public static String executePost(String targetURL, String urlParameters, String cT, String jsonPayload) {
        HttpURLConnection connection = null;
        try {
            // Create request
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            // Check if we are to trust all the SSL certificates (of this connection only)
            if (AppPreferences.isTrustAllSSLCertificates()) {
                Util.trustAllSSLCertificates(connection);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            setupConnectionAuth(connection, cT);
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            if (urlParameters != null) {
                // Send request
                try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                    wr.writeBytes(urlParameters);
                }
            }

            // try-with-resources closes the output stream after the payload is written, before the
            // reply is read through getInputStream.
            try (OutputStream os = connection.getOutputStream()) {
                // A null jsonPayload throws here and ends in the catch, so the method returns
                // null.
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            return response.toString();
        } catch (Exception e) {
            log.error("Erro a submeter o ficheiro!", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes cT from base64 into "type/credentials" and sets the Authorization header by type,
     * matched case-insensitively: basic, hashrequest or none; any other type throws
     * UnsupportedOperationException.
     */
    private static void setupConnectionAuth(HttpURLConnection connection, String cT) throws UnsupportedEncodingException {
        String decodedCredentialsArg = new String(Base64.decodeBase64(cT));
        // The limit of 2 cuts at the first slash only, so credentials may themselves contain
        // slashes, as base64 text can; a decoded value with no slash has no second element and
        // throws ArrayIndexOutOfBoundsException.
        String[] split = decodedCredentialsArg.split("/", 2);
        String authType = split[0];
        String credentials = split[1];
        switch (authType.toLowerCase()) {
            case "basic":
                // For basic, credentials hold base64 text that is decoded as ISO-8859-1 and
                // re-encoded to base64 from its UTF-8 bytes, so ASCII input comes out unchanged
                // while "é" (byte E9) becomes bytes C3 A9 before encoding.
                String userPwdISO = new String(Base64.decodeBase64(credentials.getBytes()), "ISO-8859-1");
                String userPwdBase64 = new String(Base64.encodeBase64(userPwdISO.getBytes("UTF-8")), "UTF-8");
                connection.setRequestProperty("Authorization", "Basic " + userPwdBase64);
                break;
            case "hashrequest":
                // hashrequest forwards credentials as they arrive, after the "HashRequest " scheme
                // word, without decoding them.
                connection.setRequestProperty("Authorization", "HashRequest " + credentials);
                break;
            // none sets no header, so the request goes out with no Authorization header.
            case "none":
                break;
            default:
                throw new UnsupportedOperationException("Tipo de autenticação " + authType + " não supportado!");
        }
    }

}
