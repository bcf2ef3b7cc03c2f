/* Stand-in of FutureDoc's invoice registration (FutureDocProxy): registerRecordExt creates a record
 * with a fresh id and token, registerRecordExt/anexo stores each attachment under its record. Its
 * data folder holds records/<id>/record.json, records/<id>/token and records/<id>/<type>/<name>.
 * Like FutureDoc it answers a refusal with HTTP 200 and the reason in the body ("ERRO|..."), as an
 * invalid record or an empty attachment.
 * Start: java stubs.FutureDocServer port dataFolder user password */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FutureDocServer extends StubServer {

    /** The API version FutureDoc's invoice registration answers. */
    private static final String API_VERSION = "2";

    public FutureDocServer(int port, File data, String user, String password) throws IOException {
        super(port, data, user, password);
    }

    public static void main(String[] args) throws IOException {
        run(new FutureDocServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]));
    }

    @Override
    protected synchronized void handle(Request request) throws IOException {
        if (request.path.equals("ping")) {
            request.reply(200, "text/plain", "OK");
        } else if (request.path.equals("fatura/apiVersion")) {
            request.reply(200, "text/plain", API_VERSION);
        } else if (request.path.equals("fatura/registerRecordExt")) {
            try {
                new JSONObject(request.text());
            } catch (JSONException ex) {
                request.reply(200, "text/plain", "ERRO|registo inválido: " + ex.getMessage());
                return;
            }
            File records = new File(data, "records");
            records.mkdirs();
            int id = 1;
            while (new File(records, String.valueOf(id)).exists())
                id++;
            File record = new File(records, String.valueOf(id));
            record.mkdirs();
            String token = UUID.randomUUID().toString().replace("-", "");
            Files.write(new File(record, "record.json").toPath(), request.body);
            Files.write(new File(record, "token").toPath(), token.getBytes(StandardCharsets.UTF_8));
            request.reply(200, "text/plain", "OK|id=" + id + "|token=" + token);
        } else if (request.path.equals("fatura/registerRecordExt/anexo")) {
            Map<String, Part> parts = new HashMap<>();
            for (Part part : request.parts())
                parts.put(part.name, part);
            File record = new File(data, "records/" + (parts.containsKey("id") ? parts.get("id").text() : "?"));
            File token = new File(record, "token");
            if (!parts.containsKey("token") || !parts.containsKey("attachment") || !token.isFile()
                    || !new String(Files.readAllBytes(token.toPath()), StandardCharsets.UTF_8).equals(parts.get("token").text())) {
                request.reply(403, "text/plain", "ERRO|registo ou token inválido");
                return;
            }
            if (parts.get("attachment").content.length == 0) {
                request.reply(200, "text/plain", "ERRO|anexo vazio");
                return;
            }
            String name = parts.containsKey("name") ? parts.get("name").text() : parts.get("attachment").filename;
            File file = new File(record, (parts.containsKey("type") ? parts.get("type").text() : "ATTACH") + "/" + new File(name).getName());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), parts.get("attachment").content);
            request.reply(200, "text/plain", "OK");
        } else {
            request.reply(404, "text/plain", "Not found");
        }
    }
}
