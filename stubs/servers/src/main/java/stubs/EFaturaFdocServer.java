/* Stand-in of the eFatura side of the eFatura-Futuredoc integration (EFaturaFdocProxy): a lock per
 * user, the pending invoices and the results ANOProcess reports for them. Its data folder holds:
 *   pending/<invoiceId>/record.json  the invoice's record, as FutureDoc's registerRecordExt takes it
 *   pending/<invoiceId>/<file>       each of its attachments (every other file of that folder)
 *   locks/<user>                     while that user holds the lock
 *   error/<invoiceId>                each error reported, one "chave: obs" block after another
 *   success/<invoiceId>              the FutureDoc id reported; the invoice then moves to done/<invoiceId>
 * Start: java stubs.EFaturaFdocServer port dataFolder user password */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EFaturaFdocServer extends StubServer {

    private static final Pattern INVOICE = Pattern.compile("anoprocess/(invoiceAttachments|error|success)/(\\d+)");

    public EFaturaFdocServer(int port, File data, String user, String password) throws IOException {
        super(port, data, user, password);
    }

    public static void main(String[] args) throws IOException {
        run(new EFaturaFdocServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]));
    }

    @Override
    protected synchronized void handle(Request request) throws IOException {
        Matcher invoice = INVOICE.matcher(request.path);
        if (request.path.equals("ping")) {
            request.reply(200, "text/plain", "OK");
        } else if (request.path.equals("anoprocess/lock") || request.path.equals("anoprocess/unlock")) {
            File lock = new File(data, "locks/" + user(request));
            lock.getParentFile().mkdirs();
            boolean done = request.path.endsWith("/lock") ? lock.createNewFile() : lock.delete();
            request.reply(200, "application/json", String.valueOf(done));
        } else if (request.path.equals("anoprocess/pendingInvoices")) {
            JSONArray invoices = new JSONArray();
            for (File folder : invoices()) {
                String record = new String(Files.readAllBytes(new File(folder, "record.json").toPath()), StandardCharsets.UTF_8);
                invoices.put(new JSONObject().put("invoiceId", Long.parseLong(folder.getName())).put("json", new JSONObject(record)));
            }
            request.reply(200, "application/json", new JSONObject().put("invoices", invoices).toString());
        } else if (invoice.matches()) {
            File folder = new File(data, "pending/" + invoice.group(2));
            if (!folder.isDirectory()) {
                request.reply(404, "text/plain", "Fatura inexistente");
            } else if (invoice.group(1).equals("invoiceAttachments")) {
                JSONArray attachments = new JSONArray();
                for (File file : files(folder)) {
                    if (!file.getName().equals("record.json"))
                        attachments.put(new JSONObject().put("filename", file.getName())
                                .put("base64", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
                }
                request.reply(200, "application/json", new JSONObject().put("attachments", attachments).toString());
            } else {
                String chave = null, obs = null;
                for (Part part : request.parts()) {
                    if ("chave".equals(part.name))
                        chave = part.text();
                    else if ("obs".equals(part.name))
                        obs = part.text();
                }
                File result = new File(data, invoice.group(1) + "/" + invoice.group(2));
                result.getParentFile().mkdirs();
                if (invoice.group(1).equals("error")) {
                    Files.write(result.toPath(), (chave + ": " + obs + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } else {
                    Files.write(result.toPath(), String.valueOf(chave).getBytes(StandardCharsets.UTF_8));
                    File done = new File(data, "done/" + folder.getName());
                    done.getParentFile().mkdirs();
                    Files.move(folder.toPath(), done.toPath());
                }
                request.reply(200, null, new byte[0]);
            }
        } else {
            request.reply(404, "text/plain", "Not found");
        }
    }

    private File[] invoices() {
        File[] folders = new File(data, "pending").listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
        if (folders == null)
            return new File[0];
        Arrays.sort(folders, (a, b) -> Long.compare(Long.parseLong(a.getName()), Long.parseLong(b.getName())));
        return folders;
    }

    private static File[] files(File folder) {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }

    /** The user of the request's Basic authorization. */
    private static String user(Request request) {
        String header = request.header("Authorization");
        String credentials = header == null ? ":" : new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return credentials.substring(0, credentials.indexOf(':'));
    }
}
