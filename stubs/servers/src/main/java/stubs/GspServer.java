/* Stand-in of the GSP backend of signDocumentsGSP/sign (see README.md). GET (backendGetUrl, any path)
 * answers {"data":{"cache":{"result":{"success":true}},"files":[{"filename","base64"}]}} with the
 * files of <data>; POST (backendSubmitUrl, any path) takes the JSON {"uuid","files":[{"filename",
 * "base64"}]}, keeps each file as <data>/submitted/<uuid>/<filename> and answers {"code":200,
 * "data":true}. Auth as cT gives it: Basic user:password when a user is set, else none. */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class GspServer extends StubServer {

    public GspServer(int port, File data, String user, String password) throws IOException {
        super(port, data, user, password);
    }

    public static void main(String[] args) throws IOException {
        run(new GspServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null));
    }

    @Override
    protected void handle(Request request) throws IOException {
        if ("GET".equals(request.method)) {
            JSONArray files = new JSONArray();
            File[] inFolder = data.listFiles(File::isFile);
            for (File file : inFolder == null ? new File[0] : inFolder)
                files.put(new JSONObject().put("filename", file.getName())
                        .put("base64", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
            JSONObject cache = new JSONObject().put("result", new JSONObject().put("success", true));
            request.reply(200, "application/json", new JSONObject().put("data", new JSONObject().put("cache", cache).put("files", files)).toString());
        } else {
            JSONObject payload = new JSONObject(request.text());
            File folder = new File(data, "submitted/" + new File(payload.optString("uuid", "none")).getName());
            folder.mkdirs();
            JSONArray files = payload.getJSONArray("files");
            for (int i = 0; i < files.length(); i++)
                Files.write(new File(folder, new File(files.getJSONObject(i).getString("filename")).getName()).toPath(),
                        Base64.getDecoder().decode(files.getJSONObject(i).getString("base64")));
            request.reply(200, "application/json", new JSONObject().put("code", 200).put("data", true).toString());
        }
    }
}
