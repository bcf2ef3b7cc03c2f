/* Stand-in of the eFaturaGov service (pt.ano.anoprocess.rest.EFaturaProxy), for one user. Its data
 * folder: uploads/<uuid>/ what registerCIUS received (an XML, or a zip whose XML entries make one
 * invoice); inbox/ where a file (an invoice alone) or a folder (an invoice .xml and its attachments)
 * dropped by hand waits to be given; pending/<type>/<id>/ the invoices waiting for the user (the
 * invoice first, then the attachments), moved to delivered/<type>/<id>/ by ack; alerts.txt the names
 * registerCIUS/alert received, one a line.
 * Start: java -cp stub-servers.jar:json.jar stubs.EFaturaServer <port> <data folder> <user> <password> */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class EFaturaServer extends StubServer {

    public static final String TYPE = "CIUS";

    public EFaturaServer(int port, File data, String user, String password) throws IOException {
        super(port, data, user, password);
    }

    public static void main(String[] args) throws Exception {
        run(new EFaturaServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]));
    }

    @Override
    protected void handle(Request request) throws IOException {
        String[] path = request.path.split("/");
        if (request.path.equals("ping")) {
            request.reply(200, "text/plain", "OK");
        } else if (request.path.equals("registerCIUS") && request.method.equals("POST")) {
            register(request);
        } else if (request.path.equals("registerCIUS/alert") && request.method.equals("POST")) {
            StringBuilder names = new StringBuilder();
            for (Object name : new JSONObject(request.text()).getJSONArray("invoices"))
                names.append(name).append('\n');
            Files.write(new File(data, "alerts.txt").toPath(), names.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            request.reply(200, null, new byte[0]);
        } else if (request.path.equals("download/pending")) {
            JSONArray invoices = new JSONArray();
            for (File invoice : pending())
                invoices.put(new JSONObject().put("id", Long.parseLong(invoice.getName())).put("type", invoice.getParentFile().getName())
                        .put("code", files(invoice).get(0).getName().replaceFirst("\\.[^.]*$", "")));
            request.reply(200, "application/json", new JSONObject().put("invoices", invoices).toString());
        } else if (path.length == 3 && path[0].equals("download") && invoice("pending", path[1], path[2]).isDirectory()) {
            List<File> files = files(invoice("pending", path[1], path[2]));
            JSONArray attachments = new JSONArray();
            for (File file : "true".equals(request.query.get("attachments")) ? files : files.subList(0, 1))
                attachments.put(new JSONObject().put("filename", file.getName())
                        .put("base64", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
            request.reply(200, "application/json", new JSONObject().put("attachments", attachments).toString());
        } else if (path.length == 4 && path[0].equals("download") && path[3].equals("ack") && request.method.equals("POST")
                && invoice("pending", path[1], path[2]).isDirectory()) {
            File delivered = invoice("delivered", path[1], path[2]);
            delivered.getParentFile().mkdirs();
            Files.move(invoice("pending", path[1], path[2]).toPath(), delivered.toPath());
            request.reply(200, null, new byte[0]);
        } else {
            request.reply(404, "text/plain", "Not found");
        }
    }

    /** Stores the part "invoice" under a new uuid and gives it to the user; refuses what is not XML or a zip of XML. */
    private void register(Request request) throws IOException {
        Part invoice = null;
        for (Part part : request.parts())
            if ("invoice".equals(part.name))
                invoice = part;
        Map<String, byte[]> files = new LinkedHashMap<>();
        String reason = null;
        if (invoice == null || invoice.filename == null) {
            reason = "Falta a fatura";
        } else if (invoice.filename.toLowerCase().endsWith(".zip") || "application/zip".equals(invoice.contentType)) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(invoice.content))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                    if (!entry.isDirectory())
                        files.put(new File(entry.getName()).getName(), readAll(zip));
            }
            if (files.isEmpty())
                reason = "Zip vazio ou inválido";
        } else {
            files.put(new File(invoice.filename).getName(), invoice.content);
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (reason == null && !isXml(file.getValue()))
                reason = "XML mal formado: " + file.getKey();
        }
        if (reason != null) {
            request.reply(400, "application/json", new JSONObject().put("state", "ERRO").put("code", 400).put("reason", reason).toString());
            return;
        }
        String uuid = UUID.randomUUID().toString();
        File stored = new File(data, "uploads/" + uuid);
        stored.mkdirs();
        Files.write(new File(stored, new File(invoice.filename).getName()).toPath(), invoice.content);
        File given = invoice("pending", TYPE, String.valueOf(nextId()));
        given.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet())
            Files.write(new File(given, file.getKey()).toPath(), file.getValue());
        request.reply(200, "application/json", new JSONObject().put("state", "OK").put("code", 0)
                .put("reason", "Fatura registada").put("uuid", uuid).toString());
    }

    private static boolean isXml(byte[] content) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private File invoice(String state, String type, String id) {
        return new File(data, state + "/" + type + "/" + id);
    }

    /** The invoices waiting, after giving the user what was dropped in inbox/. */
    private List<File> pending() throws IOException {
        File[] dropped = new File(data, "inbox").listFiles();
        if (dropped != null) {
            Arrays.sort(dropped);
            for (File file : dropped) {
                File given = invoice("pending", TYPE, String.valueOf(nextId()));
                given.getParentFile().mkdirs();
                if (file.isDirectory()) {
                    Files.move(file.toPath(), given.toPath());
                } else {
                    given.mkdirs();
                    Files.move(file.toPath(), new File(given, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        List<File> invoices = new ArrayList<>();
        File[] types = new File(data, "pending").listFiles();
        for (File type : types == null ? new File[0] : types)
            for (File invoice : type.listFiles())
                if (!files(invoice).isEmpty())
                    invoices.add(invoice);
        invoices.sort((a, b) -> Long.compare(Long.parseLong(a.getName()), Long.parseLong(b.getName())));
        return invoices;
    }

    /** The files of an invoice: its first .xml, then the others by name. */
    private static List<File> files(File invoice) {
        List<File> files = new ArrayList<>(Arrays.asList(invoice.listFiles(File::isFile)));
        files.sort((a, b) -> a.getName().toLowerCase().endsWith(".xml") == b.getName().toLowerCase().endsWith(".xml")
                ? a.getName().compareTo(b.getName()) : a.getName().toLowerCase().endsWith(".xml") ? -1 : 1);
        return files;
    }

    private long nextId() {
        long max = 0;
        for (String state : new String[]{"pending", "delivered"}) {
            File[] types = new File(data, state).listFiles();
            for (File type : types == null ? new File[0] : types)
                for (String id : type.list())
                    max = Math.max(max, Long.parseLong(id));
        }
        return max + 1;
    }
}
