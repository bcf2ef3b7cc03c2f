/* Stand-in of the web application's document server that ANOProcess's controllers talk to through
 * ServletRequestLogic (see README.md). Files to serve are in <data>/files: by hash as
 * files/<hash>/<name>, and by path (printLabel's ?path=<Base64>) as files/<path>. Every POST is
 * kept, in memory and as <data>/posts/<n>/ (query.properties and its parts), and answered 200 "OK".
 * A GET of a path ending in "ping/" (ServletClientMain's ping) is kept in pings and answered 200 "OK".
 * Auth, as cT gives it: none, basic (user:password), session (cookie JSESSIONID) or hashrequest
 * (Authorization: HashRequest <token>); wrong credentials get 401. */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentServer extends StubServer {

    private final String basic;
    private final String session;
    private final String hashRequest;
    public final List<Post> posts = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> pings = new CopyOnWriteArrayList<>();

    public static class Post {
        public final Map<String, String> query;
        public final List<Part> parts;

        Post(Map<String, String> query, List<Part> parts) {
            this.query = query;
            this.parts = parts;
        }
    }

    public DocumentServer(int port, File data, String user, String password, String session, String hashRequest) throws IOException {
        super(port, data, null, null);
        this.basic = user + ":" + password;
        this.session = session;
        this.hashRequest = hashRequest;
    }

    public static void main(String[] args) throws IOException {
        run(new DocumentServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args[4], args[5]));
    }

    /** Adds a file that GET <path><hash> serves. */
    public void addFile(String hash, File file) throws IOException {
        File folder = new File(data, "files/" + hash);
        folder.mkdirs();
        Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
    }

    private boolean authorized(Request request) {
        String authorization = request.header("Authorization");
        String cookie = request.header("Cookie");
        if (authorization != null && authorization.startsWith("Basic "))
            return basic.equals(new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8));
        if (authorization != null && authorization.startsWith("HashRequest "))
            return authorization.substring(12).equals(hashRequest);
        if (authorization != null)
            return false;
        if (cookie != null && cookie.contains("JSESSIONID="))
            return cookie.contains("JSESSIONID=" + session);
        return true;
    }

    @Override
    protected void handle(Request request) throws IOException {
        if (!authorized(request)) {
            request.reply(401, "text/plain", "Unauthorized");
        } else if ("GET".equals(request.method) && request.path.endsWith("ping/")) {
            pings.add(request.query);
            request.reply(200, "text/plain", "OK");
        } else if ("GET".equals(request.method)) {
            File file;
            if (request.query.containsKey("path")) {
                file = new File(data, "files/" + new String(Base64.getDecoder().decode(request.query.get("path")), StandardCharsets.UTF_8));
            } else {
                File[] inFolder = new File(data, "files/" + request.path.replaceFirst(".*/", "")).listFiles();
                file = inFolder == null || inFolder.length == 0 ? null : inFolder[0];
            }
            if (file == null || !file.isFile()) {
                request.reply(404, "text/plain", "Not found");
                return;
            }
            request.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            request.reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            List<Part> parts = request.parts();
            File folder = new File(data, "posts/" + (posts.size() + 1));
            folder.mkdirs();
            Properties query = new Properties();
            query.putAll(request.query);
            try (OutputStream out = new FileOutputStream(new File(folder, "query.properties"))) {
                query.store(out, request.path);
            }
            for (Part part : parts)
                Files.write(new File(folder, part.name + (part.filename != null ? "-" + new File(part.filename).getName() : "")).toPath(), part.content);
            posts.add(new Post(request.query, parts));
            request.reply(200, "text/plain", "OK");
        }
    }
}
