/* Stand-in of SeAP's audience arrivals service (SeAPProxy): the day's arrivals per attendant, and
 * calling one, after which it is no longer listed. Its data folder holds
 *   <yyyy-MM-dd>/<username>/<audienceArrivalId>.json  an arrival of that day for that attendant
 *   called/<audienceArrivalId>                        once it has been called
 * Start: java stubs.SeAPServer port dataFolder user password */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeAPServer extends StubServer {

    private static final String API = "services/api/";
    private static final String ARRIVALS = API + "audience_arrival/arrivals/";

    public SeAPServer(int port, File data, String user, String password) throws IOException {
        super(port, data, user, password);
    }

    public static void main(String[] args) throws IOException {
        run(new SeAPServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]));
    }

    @Override
    protected synchronized void handle(Request request) throws IOException {
        File today = new File(data, LocalDate.now().toString());
        if (request.path.equals(API + "status/ping")) {
            request.reply(200, "text/plain", "OK");
        } else if (request.path.startsWith(ARRIVALS + "call/") && request.method.equals("POST")) {
            String id = request.path.substring((ARRIVALS + "call/").length());
            File[] arrival = today.listFiles(f -> new File(f, id + ".json").isFile());
            if (arrival == null || arrival.length == 0) {
                request.reply(404, "text/plain", "Chegada inexistente");
                return;
            }
            File called = new File(data, "called/" + id);
            called.getParentFile().mkdirs();
            called.createNewFile();
            request.reply(200, null, new byte[0]);
        } else if (request.path.startsWith(ARRIVALS)) {
            String username = URLDecoder.decode(request.path.substring(ARRIVALS.length()), "UTF-8");
            File[] files = new File(today, username).listFiles(f -> f.getName().endsWith(".json"));
            files = files == null ? new File[0] : files;
            Arrays.sort(files);
            JSONArray arrivals = new JSONArray();
            for (File file : files) {
                if (!new File(data, "called/" + file.getName().replaceFirst("\\.json$", "")).exists())
                    arrivals.put(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
            request.reply(200, "application/json", new JSONObject().put("sessionId", UUID.randomUUID().toString())
                    .put("audienceArrivals", arrivals).toString());
        } else {
            request.reply(404, "text/plain", "Not found");
        }
    }
}
