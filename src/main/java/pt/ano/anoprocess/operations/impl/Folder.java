/*
 * Uploads the files in a request's folder to the signing service and, once the service answers OK,
 * deletes the request's folder. It first checks that the signer is enabled and that the output
 * folder preference is set. It then sends each regular file as a multipart part tagged with the
 * request uuid. Each failure sets the response to "error" with a message; success sets no
 * response.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.folder.FolderContext;
import pt.ano.anoprocess.core.folder.FolderReply;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.rest.FutureSignerProxy;
import pt.ano.anoprocess.rest.RetrofitClient;
import pt.ano.anoprocess.util.FileSystemUtil;

/**
 * This class will handle the requests for the Signer 
 * 
 */
public class Folder implements AnoAppletExecutor<FolderContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(FolderContext executionContext) {

        if (!AppPreferences.isSignerEnabled()) {
            executionContext.setResponseMsg("Ligação ao FutureSigner não esta ativa no AnoProcess");
            executionContext.setResponse("error");
            return;
        }

        String baseOutputFolder = AppPreferences.getSignerOutputFolder();

        // Both null and empty count as unset; the extra case value marks this particular failure
        // for the caller.
        if (baseOutputFolder == null || "".equals(baseOutputFolder)) {
            executionContext.setResponseMsg("Parametro de resposta no AnoProcess não esta definido");
            executionContext.setResponse("error");
            executionContext.setResponseExtraCase("showOutputFolderHelperMsg");
            return;
        }

        String uuid = executionContext.getUuid();
        String uuidPathFull = executionContext.getUuidPathFull();
        String uuidPathToDelete = executionContext.getUuidPathToDelete();

        File[] listed = new File(uuidPathFull).listFiles();
        // a folder that does not exist counts as empty
        List<File> files = listed == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(listed));

        // Subdirectories are dropped and not searched, so only files directly inside the folder
        // are sent.
        files.removeIf((File s) -> !s.isFile());

        if (files.isEmpty()) {
            executionContext.setResponseMsg("Nenhum ficheiro encontrado pelo AnoProcess");
            executionContext.setResponse("error");
            return;
        }

        String endpoint = AppPreferences.getSignerEndpoint();
        String username = "USERWS";
        String password = new String(Base64.decodeBase64("YW5vMzAwMg=="));

        FutureSignerProxy proxy = RetrofitClient.getFutureSignerProxy(endpoint, username, password, AppPreferences.isTrustAllSSLCertificates());

        try {

            List<MultipartBody.Part> parts = new ArrayList<>();
            for (File file : files) {
                // create RequestBody instance from file
                RequestBody requestFile = RequestBody.create(MediaType.parse("application/pdf"), file);

                Headers headers = new Headers.Builder()
                        .addUnsafeNonAscii("Content-Disposition", "form-data; name=\"invoice\"; filename=\"" + file.getName() + "\"")
                        .build();
                MultipartBody.Part partPdf = MultipartBody.Part.create(headers, requestFile);
                parts.add(partPdf);
            }

            // The call is synchronous, and body() is null for a non-success HTTP status, which
            // falls through to the error response below.
            FolderReply reply = proxy.sendExternalFilesSigned(uuid, parts).execute().body();
            if (reply != null) {
                if ("OK".equals(reply.getStatus())) {
                    // Deletion targets uuidPathToDelete, which is taken separately from the folder
                    // the files were read from.
                    FileSystemUtil.deleteDirectory(new File(uuidPathToDelete));
                    return;
                }
            }
            // an error reply or none (server error): the files stay for another try
            executionContext.setResponseMsg("O FutureSigner não aceitou os ficheiros");
            executionContext.setResponse("error");

        } catch (Exception ex) {
            // Network and I/O failures land here; the files are kept, as in the rejected case.
            ex.printStackTrace();
            executionContext.setResponseMsg("Erro a enviar os ficheiros para o FutureSigner");
            executionContext.setResponse("error");
        }
    }

}
