/* Stand-in of FutureSigner, the signing service ANOProcess sends signed files to (FutureSignerProxy,
 * see README.md). POST .../request/signed?uuid=<id> (multipart, parts "invoice") keeps each file as
 * <data>/<uuid>/<filename> and answers {"status":"OK"}. Basic auth is taken as sent. */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FutureSignerServer extends StubServer {

    public FutureSignerServer(int port, File data) throws IOException {
        super(port, data, null, null);
    }

    public static void main(String[] args) throws IOException {
        run(new FutureSignerServer(Integer.parseInt(args[0]), new File(args[1])));
    }

    @Override
    protected void handle(Request request) throws IOException {
        String uuid = request.query.get("uuid");
        if (!"POST".equals(request.method) || !request.path.endsWith("request/signed") || uuid == null) {
            request.reply(404, "text/plain", "Not found");
            return;
        }
        File folder = new File(data, new File(uuid).getName());
        folder.mkdirs();
        for (Part part : request.parts())
            Files.write(new File(folder, new File(part.filename).getName()).toPath(), part.content);
        request.reply(200, "application/json", "{\"status\":\"OK\"}");
    }
}
