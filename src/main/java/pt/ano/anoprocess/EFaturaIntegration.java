/*
 * Links a local folder to a remote e-invoice service on timers: it uploads invoice files found in
 * a configured folder, downloads pending invoices and their attachments into another folder, and
 * once a day reports files that failed to upload. When the upload service starts, a ledger of
 * submitted files is loaded from a JSON file in the user's local data folder. It is kept in memory
 * as a list plus a by-name index over the same entry objects, and written back after a run changes
 * it. Timer start and stop and all three jobs synchronize on one lock, so none of them overlaps
 * another. Uploads are skipped when the file's size, modification time or MD5 checksum matches the
 * ledger, and failed uploads may be moved to an error subfolder that feeds the daily report; a
 * terminal menu edits the same preferences, and a polling task ends the process on request.
 */
package pt.ano.anoprocess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.model.Base64Attachment;
import pt.ano.anoprocess.model.Base64Attachments;
import pt.ano.anoprocess.rest.EFaturaProxy;
import pt.ano.anoprocess.rest.JsonReply;
import pt.ano.anoprocess.rest.RetrofitClient;
import pt.ano.anoprocess.tasks.TestEFaturaConnectionTask;
import pt.ano.anoprocess.util.Holder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds only static state and static methods; the nested TimerTask classes call back into it, so
 * every scheduled job shares the timers, the ledger fields and the lock below.
 */
public class EFaturaIntegration {

    private static final Logger log = Logger.getLogger(EFaturaIntegration.class);

    /**
     * Pattern for the date stored on each new ledger entry: two-digit day, month, four-digit year
     * and 24-hour time. Entries converted from the old text format keep whatever date text they
     * had.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Monitor for the timer and ledger fields: start, stop and the locked part of each of the
     * three jobs all synchronize on it, so at most one of them runs at a time.
     */
    private static final Object EFATURA_LOCK = new Object();

    /**
     * A null timer means that service is stopped; each job checks its own timer and returns early
     * when it is null, so stopping also turns off direct calls through execute.
     */
    private static Timer efaturaUploadTimer;
    private static Timer efaturaDownloadTimer;
    /**
     * Polls for an external stop request; unlike the other three it is not cancelled by
     * stopEFaturaTimer and is cleared only inside EFaturaStopTask.
     */
    private static Timer efaturaStopTimer;
    private static Timer efaturaNotificationTimer;

    /**
     * In-memory copy of the ledger in file order, with new entries appended at the end. It is set
     * only while the upload timer exists and is cleared together with it, so processFolder can
     * read it without a null check.
     */
    private static List<UploadedFile> uploadedFiles;
    /**
     * Keys are the lower-cased path relative to the upload folder. The lists hold the same objects
     * as uploadedFiles, so a setter called through the map changes what saveUploadedFiles writes.
     */
    private static Map<String, List<UploadedFile>> uploadedFilesMap; // para agilizar procurar o ficheiro, já aproveitando para ter as diferentes versões deste

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000. It is the initial delay as well as the period, so the
     * first report comes a full day after the service starts.
     */
    private static final long EFATURA_NOTIFICATION_TASK_TIMER_INTERVAL = 86_400_000; // 24h

    /**
     * Private constructor: the class is used only through its static members.
     */
    private EFaturaIntegration() {
    }

    /**
     * Starts each service that is enabled and not already running, so calling this again after a
     * preference change starts only what is missing. The configured interval is also the initial
     * delay, so the first upload or download happens one interval after start, not at once. With
     * scheduleAtFixedRate on a single Timer thread, a late run is followed by catch-up runs rather
     * than overlapping ones.
     */
    public static void startEFaturaTimer() {
        synchronized (EFATURA_LOCK) {
            // Iniciar serviço de upload
            if (AppPreferences.isEFaturaUploadEnabledAndConfigured() && efaturaUploadTimer == null) {
                try {
                    efaturaUploadTimer = new Timer();
                    // loadUploadedFile may also convert and rename an old text ledger the first
                    // time, and a parse failure there lands in the catch below.
                    uploadedFiles = loadUploadedFile(); // ler aqui para um erro de leitura ser mostrado ao iniciar o serviço
                    uploadedFilesMap = mapUploadedFiles(uploadedFiles); // mapa por nome de ficheiro para agilizar encontrar as entradas
                    final long interval = AppPreferences.getEFaturaUploadIntervalMilliseconds();
                    efaturaUploadTimer.scheduleAtFixedRate(new EFaturaUploadTask(), interval, interval);
                } catch (Exception ex) {
                    // no timer left behind, so that a later start tries again
                    efaturaUploadTimer.cancel();
                    efaturaUploadTimer = null;
                    Util.showErrorMessageWithStackTrace(I18n.t("error.efatura.starting"), ex);
                }
            }

            // Iniciar serviço de download
            if (AppPreferences.isEFaturaDownloadEnabledAndConfigured() && efaturaDownloadTimer == null) {
                try {
                    efaturaDownloadTimer = new Timer();
                    final long interval = AppPreferences.getEFaturaDownloadIntervalMilliseconds();
                    efaturaDownloadTimer.scheduleAtFixedRate(new EFaturaDownloadTask(), interval, interval);
                } catch (Exception ex) {
                    efaturaDownloadTimer.cancel();
                    efaturaDownloadTimer = null;
                    Util.showErrorMessageWithStackTrace(I18n.t("error.efatura.starting"), ex);
                }
            }

            // Iniciar serviço de notificações
            if (AppPreferences.isEFaturaNotificationEnabled() && efaturaNotificationTimer == null) {
                try {
                    // Notifications have no interval setting; they always use the fixed daily
                    // period.
                    efaturaNotificationTimer = new Timer();
                    efaturaNotificationTimer.scheduleAtFixedRate(new EFaturaNotificationTask(), EFATURA_NOTIFICATION_TASK_TIMER_INTERVAL, EFATURA_NOTIFICATION_TASK_TIMER_INTERVAL);
                } catch (Exception ex) {
                    Util.showErrorMessageWithStackTrace(I18n.t("error.efatura.starting"), ex);
                }
            }
        }
    }

    /**
     * Cancels and forgets every running service timer. Timer.cancel does not interrupt a task that
     * is already executing, but such a task holds the lock, so this waits for it to finish. The
     * ledger fields are dropped together with the upload timer to keep the rule that both exist
     * only while uploading is on; the next start reloads them from disk.
     */
    public static void stopEFaturaTimer() {
        synchronized (EFATURA_LOCK) {
            if (efaturaUploadTimer != null) {
                efaturaUploadTimer.cancel();
                efaturaUploadTimer.purge();
                efaturaUploadTimer = null;
                uploadedFiles = null;
                uploadedFilesMap = null;
            }
            if (efaturaDownloadTimer != null) {
                efaturaDownloadTimer.cancel();
                efaturaDownloadTimer.purge();
                efaturaDownloadTimer = null;
            }
            if (efaturaNotificationTimer != null) {
                efaturaNotificationTimer.cancel();
                efaturaNotificationTimer.purge();
                efaturaNotificationTimer = null;
            }
        }
    }

    /**
     * Starts a poll every 10 seconds, after an initial 10-second delay, that ends the process when
     * preferences ask for it; a second call while the poll exists does nothing.
     */
    public static void startEFaturaStopTimer() {
        synchronized (EFATURA_LOCK) {
            if (efaturaStopTimer == null) {
                efaturaStopTimer = new Timer();
                efaturaStopTimer.scheduleAtFixedRate(new EFaturaStopTask(), 10_000, 10_000);
            }
        }
    }

    /**
     * Ledger location in the per-user local data folder: under AppData\Local on Windows and under
     * .local/share elsewhere. The folder itself is not created here.
     */
    private static String getUploadedFilesPath() {
        String uploadedFilesPath;
        if (Util.isOSWindows()) {
            uploadedFilesPath = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator + "ANOProcess" + File.separator + "efatura-uploaded.json";
        } else {
            uploadedFilesPath = System.getProperty("user.home") + File.separator + ".local" + File.separator + "share" + File.separator + "ANOProcess" + File.separator + "efatura-uploaded.json";
        }
        return uploadedFilesPath;
    }

    /**
     * Same folder as getUploadedFilesPath, but with the .txt name of the older comma-separated
     * ledger. It is read only for the one-time conversion in loadUploadedFile.
     */
    private static String getOldUploadedFilesPath() {
        String uploadedFilesPath;
        if (Util.isOSWindows()) {
            uploadedFilesPath = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator + "ANOProcess" + File.separator + "efatura-uploaded.txt";
        } else {
            uploadedFilesPath = System.getProperty("user.home") + File.separator + ".local" + File.separator + "share" + File.separator + "ANOProcess" + File.separator + "efatura-uploaded.txt";
        }
        return uploadedFilesPath;
    }

    /**
     * Returns the ledger as a mutable list in file order. The JSON file wins when present;
     * otherwise an old text ledger is converted, written as JSON and moved aside. When neither
     * file exists, the result is empty. Malformed JSON or a missing files array throws
     * JSONException to the caller.
     */
    public static List<UploadedFile> loadUploadedFile() throws IOException, JSONException {
        // Load list of uploaded files
        // Old format: STATE,CODE,FILENAME or STATE,CODE,DATE,UUID,FILENAME
        // New format (JSON): {"files": [{"state": STATE, "code": CODE, "fileName": FILENAME, "date": DATE, "uuid": UUID, "size": SIZE, "lastModified": LASTMODIFIED, "checksum": CHECKSUM}, ...]}
        // DATE is optional

        final List<UploadedFile> files = new LinkedList<>();

        final String uploadedFilesPath = getUploadedFilesPath();
        final File uploadedFilesFile = new File(uploadedFilesPath);
        if (uploadedFilesFile.exists()) {

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(uploadedFilesFile), "UTF-8"))) {
                // The whole file is read into one string and parsed. Each array element must be a
                // JSON object and becomes an UploadedFile that wraps that object directly.
                final JSONObject root = new JSONObject(IOUtils.toString(reader));
                final JSONArray array = root.getJSONArray("files");
                for (Object item : array) {
                    files.add(new UploadedFile((JSONObject) item));
                }
            }

        } else {
            // Converter o ficheiro antigo (deixá-lo renomeado com sufixo .old) para JSON
            final String oldUploadedFilesPath = getOldUploadedFilesPath();
            final File oldUploadedFilesFile = new File(oldUploadedFilesPath);
            if (oldUploadedFilesFile.exists()) {
                log.info("A converter o ficheiro efatura-uploaded.txt para JSON");

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldUploadedFilesFile), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // fromOldString returns null for lines it cannot parse; those are dropped,
                        // so one bad line does not stop the conversion.
                        final UploadedFile uploaded = UploadedFile.fromOldString(line);
                        if (uploaded != null) {
                            files.add(uploaded);
                        }
                    }
                }

                // Saving before renaming means that if the write throws, the .txt file stays in
                // place and the conversion is tried again on the next load.
                saveUploadedFiles(files);

                // renomear o ficheiro antigo para sufixo .old, depois de converter com sucesso
                File backupFile = new File(oldUploadedFilesFile + ".old");
                // After a successful save, later loads read the JSON file and never reach this
                // branch again, whether or not the old file still has its .txt name.
                oldUploadedFilesFile.renameTo(backupFile);

                log.info("Convertido para JSON");
            }
        }
        return files;
    }

    /**
     * Groups entries by their stored file name and keeps list order, so each group runs from the
     * oldest entry to the newest; processFolder relies on the last element being the newest. The
     * entries are shared, not copied. Example: entries a.xml, b.xml, a.xml give {a.xml=[first,
     * third], b.xml=[second]}. An entry without a fileName is grouped under the null key, which
     * HashMap accepts.
     */
    public static Map<String, List<UploadedFile>> mapUploadedFiles(List<UploadedFile> list) {
        final Map<String, List<UploadedFile>> map = new HashMap<>();
        for (UploadedFile item : list) {
            List<UploadedFile> l = map.get(item.getFileName());
            if (l == null) {
                l = new LinkedList<>();
                map.put(item.getFileName(), l);
            }
            l.add(item);
        }
        return map;
    }

    /**
     * Overwrites the ledger file with every entry in list order, wrapped as {"files": [...]}, in
     * UTF-8. The getJson objects are written as they are, so fields set through the setters are
     * included. FileOutputStream does not create a missing parent folder.
     */
    public static void saveUploadedFiles(List<UploadedFile> files) throws IOException {

        final String uploadedFilesPath = getUploadedFilesPath();

        final JSONObject root = new JSONObject();
        final JSONArray array = new JSONArray();
        root.put("files", array);
        for (UploadedFile file : files) {
            array.put(file.getJson());
        }

        try (OutputStream out = new FileOutputStream(uploadedFilesPath)) {
            IOUtils.write(root.toString(), out, "UTF-8");
        }
    }

    /**
     * Runs one upload pass. It returns early when uploading is off or the service is stopped;
     * otherwise, under the lock, it scans the upload folder and saves the ledger once at the end
     * if anything in it changed.
     */
    public static void executeUploadTask() {
        AppPreferences.sync();
        if (!AppPreferences.isEFaturaUploadEnabledAndConfigured() || efaturaUploadTimer == null) {
            log.warn("Integração eFaturaGov - Submissão inativa ou não configurada, ou serviço parado!");
            return;
        }

        synchronized (EFATURA_LOCK) {
            try {
                final String endpoint = AppPreferences.getEFaturaEndpoint();
                final String username = AppPreferences.getEFaturaUsername();
                final String password = AppPreferences.getEFaturaPassword();
                // A missing folder is created, so a first run against a new path scans an empty
                // folder instead of failing.
                final File folder = new File(AppPreferences.getEFaturaUploadFolder());

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                final boolean uploadSubfolders = AppPreferences.isEFaturaUploadingSubfolders();
                final List<String> extensionsToSync = AppPreferences.getEFaturaXMLExtensionsToSync();

                log.info("Início execução do serviço submissão eFaturaGov.");

                // para mostrar busy no screen
                if (!ANOProcess.isGuiDisabled()) {
                    // Paired with the decrement in the finally block below, so the busy indicator
                    // returns to its previous count when the run ends.
                    ANOProcess.getServer().incBusyCount();
                }

                // listFiles returns null when the path is not a folder or cannot be read; in that
                // case the run only logs and skips the scan.
                if (folder.exists() && folder.isDirectory() && folder.listFiles() != null) {
                    // One client is built per run from the current endpoint and credentials, so
                    // changed settings take effect on the next run without restarting the timer.
                    final EFaturaProxy proxy = RetrofitClient.getEFaturaProxy(endpoint, username, password, AppPreferences.isTrustAllSSLCertificates());

                    // processFolder sets this to true whenever it adds or updates a ledger entry.
                    // It starts false, so a run that changes nothing does not rewrite the file.
                    final Holder<Boolean> uploadedFilesModified = new Holder<>(false);

                    try {
                        // An exception from processFolder ends the scan early, but it is caught
                        // here, so the save below still keeps the entries of files already sent in
                        // this run.
                        processFolder(folder, "", proxy, uploadSubfolders, extensionsToSync, uploadedFilesModified);
                    } catch (Exception ex) {
                        log.error("Erro a submeter um ficheiro!", ex);
                    }

                    if (Boolean.TRUE.equals(uploadedFilesModified.getValue())) {
                        saveUploadedFiles(uploadedFiles);
                    }
                } else {
                    log.error("A pasta não existe, não é uma pasta ou não é possível listar os conteúdos a pasta (sem permissões?)");
                }

                log.info("Fim execução do serviço submissão eFaturaGov.");
            } catch (Exception ex) {
                log.error("Erro inesperado no serviço submissão eFaturaGov!", ex);
            } finally {
                if (!ANOProcess.isGuiDisabled()) {
                    ANOProcess.getServer().decBusyCount();
                }
            }
        }

    }

    /**
     * Sends the names of the files in the upload folder's error subfolder to the service's error
     * alert endpoint. Nothing is sent when that folder is missing or holds no regular files. The
     * request is queued with enqueue, so the reply is handled later on the HTTP client's thread,
     * after this method has logged its end, released the lock and lowered the busy count.
     */
    public static void executeNotificationTask() {
        AppPreferences.sync();
        if (!AppPreferences.isEFaturaNotificationEnabled() || efaturaNotificationTimer == null) {
            log.warn("Integração eFaturaGov - Notificações inativa ou não configurada, ou serviço parado!");
            return;
        }

        synchronized (EFATURA_LOCK) {
            try {
                log.info("Início execução do serviço notificações eFaturaGov.");

                // para mostrar busy no screen
                if (!ANOProcess.isGuiDisabled()) {
                    ANOProcess.getServer().incBusyCount();
                }

                EFaturaUploadTask.listErrorFilenames().ifPresent(l -> {
                    // Example body: {"invoices": ["a.xml", "b.xml"]}, with bare names rather than
                    // paths, in the set's iteration order, which is not sorted.
                    final JSONObject requestJSON = new JSONObject().put("invoices", new JSONArray(l));
                    final EFaturaProxy proxy = RetrofitClient.getEFaturaProxy(AppPreferences.getEFaturaEndpoint(), AppPreferences.getEFaturaUsername(), AppPreferences.getEFaturaPassword(), AppPreferences.isTrustAllSSLCertificates());

                    proxy.alertRegisterInvoiceError(
                            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJSON.toString())
                    ).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Retrofit calls onResponse for any HTTP reply, error statuses
                            // included, and calls onFailure only when no usable reply arrived;
                            // only a successful status is logged here.
                            if (response.isSuccessful()) {
                                log.info("Documentos com erro na submissão foram notificados ao suporte");
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable throwable) {
                            log.error("Erro a notificar", throwable);
                        }

                    });
                });

                log.info("Fim execução do serviço notificações eFaturaGov.");
            } catch (Exception ex) {
                log.error("Erro inesperado no serviço notificações eFaturaGov!", ex);
            } finally {
                if (!ANOProcess.isGuiDisabled()) {
                    ANOProcess.getServer().decBusyCount();
                }
            }
        }

    }

    /**
     * Runs an upload pass and then a download pass on the calling thread; each returns at once if
     * its service is disabled or its timer is not running.
     */
    public static void execute() {
        executeUploadTask();
        executeDownloadTask();
    }

    /**
     * Runs one download pass: it asks the service for pending invoices, fetches each invoice's
     * files as Base64, writes them under a subfolder named after the invoice type, and
     * acknowledges each invoice for which at least one file was written. Every call is a blocking
     * execute made while the lock is held, so a slow server also delays any upload waiting on the
     * lock.
     */
    public static void executeDownloadTask() {
        AppPreferences.sync();
        if (!AppPreferences.isEFaturaDownloadEnabledAndConfigured() || efaturaDownloadTimer == null) {
            log.warn("Integração eFaturaGov - Transferência inativa ou não configurada, ou serviço parado!");
            return;
        }

        synchronized (EFATURA_LOCK) {
            try {
                final File folder = new File(AppPreferences.getEFaturaDownloadFolder());

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                log.info("Início execução do serviço transferência eFaturaGov.");

                // para mostrar busy no screen
                if (!ANOProcess.isGuiDisabled()) {
                    ANOProcess.getServer().incBusyCount();
                }

                if (folder.exists() && folder.isDirectory() && folder.listFiles() != null) {
                    final String endpoint = AppPreferences.getEFaturaEndpoint();
                    final String username = AppPreferences.getEFaturaUsername();
                    final String password = AppPreferences.getEFaturaPassword();
                    final boolean attachments = AppPreferences.isEFaturaDownloadAttachmentsActive();
                    final String downloadFolder = AppPreferences.getEFaturaDownloadFolder();
                    final EFaturaProxy proxy = RetrofitClient.getEFaturaProxy(endpoint, username, password, AppPreferences.isTrustAllSSLCertificates());

                    // Obter as faturas disponíveis
                    final Response<String> pendingInvoicesResponse = proxy.getPendingANOProcessDownload().execute();
                    // The body is taken as raw JSON text and must hold an invoices array; a
                    // missing array throws JSONException, which the outer catch logs, ending this
                    // run.
                    if (pendingInvoicesResponse.isSuccessful() && pendingInvoicesResponse.body() != null) {
                        final JSONObject responseBodyJSON = new JSONObject(pendingInvoicesResponse.body());
                        final JSONArray invoicesJSONArray = responseBodyJSON.getJSONArray("invoices");
                        // Iterar sobre as faturas
                        for (int i = 0; i < invoicesJSONArray.length(); i++) {
                            final JSONObject invoiceJSON = invoicesJSONArray.getJSONObject(i);
                            // Entries without an id, or with a null one, are skipped without
                            // logging. type and code are read with getString, so an entry that has
                            // an id but lacks either one throws and stops the rest of the list for
                            // this run.
                            if (invoiceJSON.has("id") && !invoiceJSON.isNull("id")) {
                                // Obter os ficheiros da fatura em BASE64
                                final String type = invoiceJSON.getString("type");
                                final long invoiceId = invoiceJSON.getLong("id");
                                final String invoiceDocumentNumber = invoiceJSON.getString("code");
                                // When attachments is false, only the first file of the reply is
                                // written below; when it is true, every returned file is written.
                                final Response<Base64Attachments> invoiceFileResponse = proxy.getInvoiceBase64Files(type, invoiceId, attachments).execute();
                                if (invoiceFileResponse.isSuccessful() && invoiceFileResponse.body() != null) {
                                    // Obter lista de anexos
                                    final List<Base64Attachment> invoiceFiles = invoiceFileResponse.body().getAttachments();
                                    if (invoiceFiles != null && !invoiceFiles.isEmpty()) {
                                        // Guardar documentos numa diretoria
                                        boolean success = false;
                                        // The invoice type becomes a subfolder of the download
                                        // folder. resolveWithin rejects a type that would land
                                        // outside that folder, such as ../x, or on the folder
                                        // itself, such as a single dot, with an IOException that
                                        // ends the run.
                                        final Path partitionPath = Files.createDirectories(resolveWithin(Paths.get(downloadFolder), type));

                                        if (attachments) {
                                            // Criar uma diretoria para guardar os documentos da fatura
                                            try {
                                                // Each invoice gets a new folder named after its
                                                // document number followed by an underscore and the
                                                // current time in milliseconds, so downloading the
                                                // same invoice again never overwrites an earlier
                                                // copy. If the folder cannot be created, the error
                                                // is logged, success stays false and no
                                                // acknowledgement is sent.
                                                final Path attachmentsPath = resolveWithin(partitionPath, String.format("%s_%d", invoiceDocumentNumber, new Date().getTime()));
                                                Files.createDirectories(attachmentsPath);

                                                // Guardar os anexos da fatura
                                                for (Base64Attachment invoiceFile : invoiceFiles) {
                                                    final String fileName = invoiceFile.getFilename();
                                                    // Attachment names come from the reply and pass
                                                    // through resolveWithin, so a name pointing outside
                                                    // the invoice folder makes only that write fail, and
                                                    // it is logged.
                                                    byte[] fileContent = Base64.decodeBase64(invoiceFile.getBase64());

                                                    try {
                                                        Files.write(resolveWithin(attachmentsPath, fileName), fileContent);
                                                        // success becomes true as soon as any one attachment
                                                        // is written, so an invoice with some failed
                                                        // attachments is still acknowledged.
                                                        success = true;
                                                    } catch (IOException e) {
                                                        log.error("Não foi possível guardar o anexo: " + fileName);
                                                    }
                                                }
                                            } catch (IOException e) {
                                                log.error("Não foi possível criar a diretoria: " + invoiceDocumentNumber);
                                            }
                                        } else {
                                            // Guardar apenas o primeiro ficheiro (CIUS)
                                            final Base64Attachment ciusFile = invoiceFiles.get(0);
                                            final String fileName = ciusFile.getFilename();
                                            byte[] fileContent = Base64.decodeBase64(ciusFile.getBase64());

                                            try {
                                                // Files.write with its default options creates or
                                                // truncates, so an existing file of the same name in
                                                // the type folder is replaced.
                                                Files.write(resolveWithin(partitionPath, fileName), fileContent);
                                                success = true;
                                            } catch (IOException e) {
                                                log.error("Não foi possível guardar o documento: " + fileName);
                                            }
                                        }
                                        // The acknowledgement is sent only after a write
                                        // succeeded; an invoice with nothing written is left
                                        // unacknowledged. A failed acknowledgement is only logged,
                                        // and the success message is logged either way.
                                        if (success) {
                                            // Enviar Ack ao eFaturaGov a dizer que já estão transferidos
                                            final Response<Void> ackResponse = proxy.ackANOProcessDownload(type, invoiceId).execute();
                                            if (!ackResponse.isSuccessful()) {
                                                log.error("Erro a enviar o erro de integração para o eFaturaGov: " + ackResponse.code() + " - " + ackResponse.message());
                                            }

                                            log.info(String.format("Ficheiros da fatura %s transferidos com sucesso", invoiceDocumentNumber));
                                        }
                                    } else {
                                        log.error(String.format("Nenhum ficheiro a transferir da fatura %s", invoiceDocumentNumber));
                                    }
                                } else {
                                    log.error(String.format("Erro a obter os ficheiros da fatura %s: %s - %s", invoiceDocumentNumber, invoiceFileResponse.code(), invoiceFileResponse.message()));
                                }
                            }
                        }
                    } else {
                        log.error("Erro a obter as faturas pendentes: " + pendingInvoicesResponse.code() + " - " + pendingInvoicesResponse.message());
                    }
                } else {
                    log.error("A pasta não existe, não é uma pasta ou não é possível listar os conteúdos a pasta (sem permissões?)");
                }
                log.info("Fim execução do serviço transferência eFaturaGov.");
            } catch (Exception ex) {
                log.error("Erro inesperado no serviço transferência eFaturaGov!", ex);
            } finally {
                if (!ANOProcess.isGuiDisabled()) {
                    ANOProcess.getServer().decBusyCount();
                }
            }
        }

    }

    /**
     * Walks one folder, and its subfolders when allowed, and decides for each matching file
     * whether to submit it. The skip rules apply in order. First, when the newest ledger version
     * lacks stored size, time or checksum, they are filled in and the file counts as sent. Next,
     * any version with equal size and modification time means sent. Last, any version with the
     * same MD5 checksum adds an IGUAL entry and skips. Otherwise the file is uploaded and, on
     * success, a new entry is appended to both the list and the map.
     */
    public static void processFolder(File folder, String folderPath, EFaturaProxy proxy, boolean uploadSubfolders, List<String> extensionsToSync, Holder<Boolean> uploadedFilesModified) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            log.error("Erro a listar o conteúdo da pasta '" + folder.getAbsolutePath() + "'!");
            return;
        }
        for (File file : files) {
            // The ledger key and the extension test both use the relative path in lower case, so
            // names that differ only in case share one entry. Example: file Inv.XML in subfolder A
            // gives a/inv.xml, or a\inv.xml on Windows, because folderPath ends with
            // File.separator.
            final String nameLower = folderPath.toLowerCase() + file.getName().toLowerCase();
            if (file.isFile()) {
                boolean sync = false;
                // Example: extensions [xml, zip] match a/inv.xml. A file that matches none keeps
                // sync false and is never sent or recorded.
                for (String extension : extensionsToSync) {
                    if (nameLower.endsWith("." + extension.toLowerCase())) {
                        sync = true;
                        break;
                    }
                }
                // Only the .zip ending changes the declared content type; every other matched
                // extension is sent as XML.
                final String mimeType = nameLower.endsWith(".zip") ? "application/zip" : "application/xml";
                final long lastModified = file.lastModified();
                final long size = file.length();
                // The MD5 checksum reads the whole file, so it is computed at most once per file
                // and only when a step below needs it.
                String checksum = null;

                if (sync && uploadedFilesMap.containsKey(nameLower)) {
                    // se já tem o mesmo "size" e "lastModified" já foi submetido...
                    final List<UploadedFile> uploadedVersions = uploadedFilesMap.get(nameLower);
                    if (!uploadedVersions.isEmpty()) {
                        // Starting the iterator at size walks from the newest entry back to the
                        // oldest. After previous returns the element at index k, nextIndex is k,
                        // so the test below equals size minus one only for the first, newest
                        // element.
                        ListIterator<UploadedFile> it = uploadedVersions.listIterator(uploadedVersions.size());
                        while (it.hasPrevious()) {
                            final UploadedFile version = it.previous();
                            // getSize and getLastModified read back as 0 when the key is absent,
                            // so a missing checksum is what sends an entry from the old text
                            // format here. The current file's size, timestamp and hash are stamped
                            // onto that entry, when it is the newest version, and the file counts
                            // as submitted. From then on the cheaper size and timestamp test
                            // decides. An older version without them matches nothing.
                            if (it.nextIndex() == uploadedVersions.size() - 1
                                    && (version.getSize() == null || version.getLastModified() == null || version.getChecksum() == null)) {
                                // Se não tem os dados guardados para as versões anteriores, guarda-os para da próxima vez usar estes dados
                                if (checksum == null) {
                                    checksum = calculateChecksum(file);
                                }
                                version.setSize(size);
                                version.setLastModified(lastModified);
                                version.setChecksum(checksum);
                                uploadedFilesModified.setValue(Boolean.TRUE);

                                // se não tem os dados ainda, assume que já foi submetido pois não pode ser comparado
                                sync = false;
                                break;
                            }
                            // Both values are unboxed to long, so this compares values. Example: a
                            // ledger version with size 2048 and the same modification time as the
                            // file makes it skip, even if the content changed without touching
                            // either value.
                            if (size == version.getSize() && lastModified == version.getLastModified()) {
                                // já foi submetido, não enviar
                                sync = false;
                                break;
                            }
                        }
                        // Size or time differ from every version, so the content hash is tried
                        // against all versions, newest first.
                        if (sync) {
                            if (checksum == null) {
                                checksum = calculateChecksum(file);
                            }
                            ListIterator<UploadedFile> checksumIterator = uploadedVersions.listIterator(uploadedVersions.size());
                            while (checksumIterator.hasPrevious()) {
                                final UploadedFile version = checksumIterator.previous();
                                if (checksum.equals(version.getChecksum())) {
                                    // ficheiro está igual a uma versão anterior, não enviar e criar nova entrada no ficheiro de submetidos
                                    final UploadedFile newUploadedFile = new UploadedFile("IGUAL", 0, new Date(), "", nameLower);
                                    newUploadedFile.setChecksum(checksum);
                                    newUploadedFile.setLastModified(lastModified);
                                    newUploadedFile.setSize(size);
                                    uploadedFiles.add(newUploadedFile); // guardar a entrada no ficheiro
                                    uploadedVersions.add(newUploadedFile); // manter mapa em memória atualizado
                                    sync = false;
                                    uploadedFilesModified.setValue(Boolean.TRUE);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Reached when the file matched an extension and no ledger check marked it as
                // sent, which includes a name with no ledger entry at all.
                if (sync) {
                    log.info("A submeter o ficheiro \"" + folderPath + file.getName() + "\"");
                    try {
                        final RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);

                        // cabeçalho montado à mão para aceitar caracteres não ASCII no nome do ficheiro
                        Headers headers = new Headers.Builder()
                                .addUnsafeNonAscii("Content-Disposition", "form-data; name=\"invoice\"; filename=\"" + file.getName() + "\"")
                                .build();

                        MultipartBody.Part invoice = MultipartBody.Part.create(headers, requestFile);

                        // Blocking call. An HTTP error status goes to the else branch and a
                        // network or conversion failure goes to the catch; both hand the file to
                        // EFaturaUploadTask.error.
                        final Response<JsonReply> res = proxy.registerInvoiceCIUSWS(invoice).execute();
                        if (res.isSuccessful() && res.body() != null) {
                            final JsonReply reply = res.body();
                            log.info("Resultado da submissão: "
                                    + reply.getState() + ", "
                                    + reply.getCode() + ", "
                                    + reply.getReason() + " - "
                                    + reply.getUuid());

                            if (checksum == null) {
                                checksum = calculateChecksum(file);
                            }
                            // Any successful HTTP reply is recorded, whatever state and code the
                            // service returned. With its size and time stored, the file is not
                            // sent again until one of them changes.
                            final UploadedFile uploadedFile = new UploadedFile(reply.getState(), reply.getCode(), new Date(), reply.getUuid(), nameLower);
                            uploadedFile.setLastModified(lastModified);
                            uploadedFile.setSize(size);
                            uploadedFile.setChecksum(checksum);
                            uploadedFiles.add(uploadedFile); // guardar a entrada no ficheiro

                            // manter mapa em memória atualizado
                            List<UploadedFile> mapList = uploadedFilesMap.get(nameLower);
                            if (mapList == null) {
                                mapList = new LinkedList<>();
                                uploadedFilesMap.put(nameLower, mapList);
                            }
                            mapList.add(uploadedFile);

                            uploadedFilesModified.setValue(Boolean.TRUE);
                        } else {
                            log.error("Erro a submeter o ficheiro: " + res.code() + " - " + res.message());
                            // When notifications are on and the move succeeds, the file leaves the
                            // scanned tree and is not tried again; otherwise it stays and is sent
                            // again on the next run.
                            EFaturaUploadTask.error(file);
                        }
                    } catch (Exception ex) {
                        log.error("Erro a submeter o ficheiro: " + ex.getMessage());
                        EFaturaUploadTask.error(file);
                    }
                }
            } else if (file.isDirectory() && uploadSubfolders
                    // the error folder holds the files that failed, which are not sent again
                    && !(folderPath.isEmpty() && file.getName().equals(EFaturaUploadTask.ERROR_FOLDER_NAME) && AppPreferences.isEFaturaNotificationEnabled())) {
                // Each level appends the folder name and a separator, so ledger keys stay relative
                // to the upload folder. Only the top-level error folder is skipped; a subfolder
                // named error deeper down is scanned.
                processFolder(file, folderPath + file.getName() + File.separator, proxy, uploadSubfolders, extensionsToSync, uploadedFilesModified);
            }

        }
    }

    /**
     * Interactive terminal menu over the same preferences the services read. Each pass prints
     * every setting with its current value, reads one option and applies it, until 0, q or Q is
     * entered; any other unknown input just prints the menu again. Changes go straight to
     * AppPreferences, and running timers are not restarted here.
     */
    public static void configureCLI() {
        System.out.println(I18n.t("config.efatura.cli.header1"));
        System.out.println(I18n.t("config.efatura.cli.header2"));

        final Scanner scanner = new Scanner(System.in);

        while (true) {
            System.out.println();
            System.out.println("0)  " + I18n.t("tray.quit"));
            System.out.println("1)  " + I18n.t("config.efatura.active") + " " + (AppPreferences.isEFaturaEnabled() ? I18n.t("yes") : I18n.t("no")));
            System.out.println("2)  " + I18n.t("config.efatura.endpoint") + " " + AppPreferences.getEFaturaEndpoint());
            System.out.println("3)  " + I18n.t("config.efatura.username") + " " + AppPreferences.getEFaturaUsername());
            System.out.println("4)  " + I18n.t("config.efatura.password") + " " + (StringUtils.isBlank(AppPreferences.getEFaturaPassword()) ? "" : "*****"));
            System.out.println("5)  " + I18n.t("config.efatura.upload.active") + " " + (AppPreferences.isEFaturaUploadEnabled() ? I18n.t("yes") : I18n.t("no")));
            System.out.println("6)  " + I18n.t("config.efatura.upload.folder") + " " + AppPreferences.getEFaturaUploadFolder());
            System.out.println("7)  " + I18n.t("config.efatura.enterSubfolders") + " " + (AppPreferences.isEFaturaUploadingSubfolders() ? I18n.t("yes") : I18n.t("no")));
            System.out.println("8)  " + I18n.t("config.efatura.xmlExtensionsToSync") + " " + AppPreferences.getEFaturaXMLExtensionsToSyncStr());
            System.out.println("9)  " + I18n.t("config.efatura.upload.interval") + " " + AppPreferences.getEFaturaUploadInterval());
            System.out.println("10)  " + I18n.t("config.efatura.download.active") + " " + (AppPreferences.isEFaturaDownloadEnabled() ? I18n.t("yes") : I18n.t("no")));
            System.out.println("11)  " + I18n.t("config.efatura.download.folder") + " " + AppPreferences.getEFaturaDownloadFolder());
            System.out.println("12)  " + I18n.t("config.efatura.downloadAttachmentsActive") + " " + (AppPreferences.isEFaturaDownloadAttachmentsActive() ? I18n.t("yes") : I18n.t("no")));
            System.out.println("13)  " + I18n.t("config.efatura.download.interval") + " " + AppPreferences.getEFaturaDownloadInterval());
            System.out.println("14)  " + I18n.t("config.allowedOrigins.trustAllSSLCertificates") + "? " + (AppPreferences.isTrustAllSSLCertificates() ? I18n.t("yes") : I18n.t("no")));
            System.out.println("15) " + I18n.t("config.efatura.test"));
            System.out.println("16) " + I18n.t("config.efatura.uploadedFiles.button"));

            String line = readLine(scanner, I18n.t("config.efatura.cli.promptOption"));

            System.out.println();

            switch (line) {
                case "0":
                case "q":
                case "Q":
                    return;
                case "1":
                    AppPreferences.setEFaturaEnabled(!AppPreferences.isEFaturaEnabled());
                    break;
                case "2":
                    AppPreferences.setEFaturaEndpoint(readLine(scanner, I18n.t("config.efatura.cli.promptValue")));
                    break;
                case "3":
                    AppPreferences.setEFaturaUsername(readLine(scanner, I18n.t("config.efatura.cli.promptValue")));
                    break;
                case "4":
                    System.out.print(I18n.t("config.efatura.cli.promptValue") + " ");
                    // The password is read through System.console so it is not echoed, unlike the
                    // other values, which are read with the Scanner.
                    AppPreferences.setEFaturaPassword(new String(System.console().readPassword()));
                    break;
                case "5":
                    AppPreferences.setEFaturaUploadEnabled(!AppPreferences.isEFaturaUploadEnabled());
                    break;
                case "6":
                    AppPreferences.setEFaturaUploadFolder(readLine(scanner, I18n.t("config.efatura.cli.promptValue")));
                    break;
                case "7":
                    AppPreferences.setEFaturaUploadingSubFolders(!AppPreferences.isEFaturaUploadingSubfolders());
                    break;
                case "8":
                    AppPreferences.setEFaturaXMLExtensionsToSync(readLine(scanner, I18n.t("config.efatura.cli.promptValue")));
                    break;
                case "9":
                    // Intervals must parse as positive integers. Zero, negative numbers and text
                    // print an invalid-value message and pause one second so it can be read before
                    // the menu is printed again.
                    String str = readLine(scanner, I18n.t("config.efatura.cli.promptValue"));
                    try {
                        int value = Integer.parseInt(str);
                        if (value > 0) {
                            AppPreferences.setEFaturaUploadInterval(value);
                        } else {
                            System.out.println(I18n.t("config.efatura.cli.invalidValue"));
                            sleep(1000);
                        }
                    } catch (NumberFormatException ex) {
                        System.out.println(I18n.t("config.efatura.cli.invalidValue"));
                        sleep(1000);
                    }
                    break;
                case "10":
                    AppPreferences.setEFaturaDownloadEnabled(!AppPreferences.isEFaturaDownloadEnabled());
                    break;
                case "11":
                    AppPreferences.setEFaturaDownloadFolder(readLine(scanner, I18n.t("config.efatura.cli.promptValue")));
                    break;
                case "12":
                    AppPreferences.setEFaturaDownloadAttachments(!AppPreferences.isEFaturaDownloadAttachmentsActive());
                    break;
                case "13":
                    str = readLine(scanner, I18n.t("config.efatura.cli.promptValue"));
                    try {
                        int value = Integer.parseInt(str);
                        if (value > 0) {
                            AppPreferences.setEFaturaDownloadInterval(value);
                        } else {
                            System.out.println(I18n.t("config.efatura.cli.invalidValue"));
                            sleep(1000);
                        }
                    } catch (NumberFormatException ex) {
                        System.out.println(I18n.t("config.efatura.cli.invalidValue"));
                        sleep(1000);
                    }
                    break;
                case "14":
                    AppPreferences.setTrustAllSSLCertificates(!AppPreferences.isTrustAllSSLCertificates());
                    break;
                case "15":
                    try {
                        System.out.println(I18n.t("config.efatura.test.testing"));
                        // Any exception from the test counts as a failure, and its message is
                        // shown.
                        TestEFaturaConnectionTask.testConnection(AppPreferences.getEFaturaEndpoint(), AppPreferences.getEFaturaUsername(), AppPreferences.getEFaturaPassword(), false);
                        System.out.println(I18n.t("config.efatura.test.success"));
                    } catch (Exception ex) {
                        System.out.println(I18n.t("config.efatura.test.fail", ex.getMessage()));
                    }
                    sleep(1);
                    break;
                case "16":
                    try {
                        // Reads the ledger from disk, not the in-memory list, so it shows the last
                        // saved state; this call can also run the one-time conversion of an old
                        // text ledger. IGUAL entries, which only record unchanged copies, are
                        // hidden.
                        final List<UploadedFile> files = loadUploadedFile();
                        for (UploadedFile file : files) {
                            if (!"IGUAL".equals(file.getState())) {
                                System.out.println(file.getState() + " (" + file.getCode() + ") - " + file.getDate() + " - " + file.getFileName());
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println(I18n.t("error.efatura.loadingUploadedFiles", ex.getMessage()));
                    }
                    sleep(1);
                    break;
            }

        }
    }

    /**
     * Prints the prompt with a trailing space and returns the next input line trimmed.
     * Scanner.nextLine throws NoSuchElementException once input is closed.
     */
    public static String readLine(Scanner scanner, String prompt) {
        System.out.print(prompt + " ");
        return scanner.nextLine().trim();
    }

    /**
     * Asks until the trimmed, upper-cased answer equals the translated y or n string exactly,
     * returning true for y; any other answer repeats the prompt. Only the input is upper-cased, so
     * the translations must be in upper case to match.
     */
    public static boolean readYN(Scanner scanner, String prompt) {
        Boolean doContinue = null;
        final String y = I18n.t("y");
        final String n = I18n.t("n");
        while (doContinue == null) {
            System.out.print(prompt + " ");
            String line = scanner.nextLine().trim().toUpperCase();
            if (y.equals(line)) {
                doContinue = true;
            } else if (n.equals(line)) {
                doContinue = false;
            }
        }
        return doContinue;
    }

    /**
     * Pause that ignores any exception, interruption included, so the menu carries on either way.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Resolves name against base and returns the absolute, normalized result, throwing IOException
     * unless it lies strictly inside base. Example with base /d: a.xml and x/../a.xml both give
     * /d/a.xml; ../a.xml gives /a.xml and is rejected; a single dot gives /d itself and is
     * rejected. startsWith compares whole path elements, so /dd is not inside /d, and an absolute
     * name resolves to itself.
     */
    private static Path resolveWithin(Path base, String name) throws IOException {
        final Path basePath = base.toAbsolutePath().normalize();
        final Path resolved = basePath.resolve(name).normalize();
        if (!resolved.startsWith(basePath) || resolved.equals(basePath)) {
            throw new IOException("Caminho fora da pasta de destino: " + name);
        }
        return resolved;
    }

    /**
     * Returns the MD5 of the file contents as lower-case hex, read as a stream. On any read
     * failure it logs and returns an empty string instead of throwing, so one unreadable file does
     * not stop the folder scan.
     */
    private static String calculateChecksum(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        } catch (Exception ex) {
            log.error("Erro a calcular a checksum do ficheiro " + file.getAbsolutePath() + "!", ex);
            return "";
        }
    }

    /**
     * Ledger entry backed directly by the JSON object it was built from or read into. Getters read
     * fields with defaults and setters write into that same object, so saving needs no separate
     * conversion step. Missing text fields read as null and a missing code reads as 0.
     */
    public static class UploadedFile {

        private final JSONObject json;

        public UploadedFile(JSONObject json) {
            this.json = json;
        }

        /**
         * Entry with only a name and code 0; state, date and uuid are absent and read as null.
         */
        public UploadedFile(String fileName) {
            this(new JSONObject());
            json.put("fileName", fileName);
            json.put("code", 0);
        }

        /**
         * Formats the date with the shared DATE_FORMAT and delegates to the constructor that takes
         * the date as text.
         */
        public UploadedFile(String state, int code, Date date, String uuid, String fileName) {
            this(state, code, DATE_FORMAT.format(date), uuid, fileName);
        }

        /**
         * A null uuid is left out rather than stored. org.json's put with a null value removes the
         * key, so a null date, as from a three-field old line, leaves no date field.
         */
        public UploadedFile(String state, int code, String date, String uuid, String fileName) {
            this(new JSONObject());
            this.json.put("state", state);
            this.json.put("code", code);
            this.json.put("date", date);
            this.json.put("fileName", fileName);
            if (uuid != null) {
                this.json.put("uuid", uuid);
            }
        }

        public JSONObject getJson() {
            return this.json;
        }

        public String getState() {
            return json.optString("state", null);
        }

        public int getCode() {
            return json.optInt("code", 0);
        }

        public String getFileName() {
            return json.optString("fileName", null);
        }

        public String getDate() {
            return json.optString("date", null);
        }

        public String getUuid() {
            return json.optString("uuid", null);
        }

        public Long getLastModified() {
            return json.optLong("lastModified", 0);
        }

        public void setLastModified(long lastModified) {
            json.put("lastModified", lastModified);
        }

        public Long getSize() {
            return json.optLong("size", 0);
        }

        public void setSize(long size) {
            json.put("size", size);
        }

        public String getChecksum() {
            return json.optString("checksum", null);
        }

        public void setChecksum(String checksum) {
            json.put("checksum", checksum);
        }

        /**
         * Parses one line of the old ledger. The limit of 5 stops splitting after the fourth
         * comma, so in the five-field form the file name keeps any commas it contains. Three
         * fields mean state, code, name; five mean state, code, date, uuid, name. Example:
         * S,12,a.xml gives state S, code 12, name a.xml. Any other count, or a code that is not an
         * integer, returns null.
         */
        public static UploadedFile fromOldString(String line) {
            String[] split = line.split(",", 5);
            UploadedFile uploaded;
            try {
                switch (split.length) {
                    case 3:
                        uploaded = new UploadedFile(split[0], Integer.parseInt(split[1]), (String) null, null, split[2]);
                        break;
                    case 5:
                        uploaded = new UploadedFile(split[0], Integer.parseInt(split[1]), split[2], split[3], split[4]);
                        break;
                    default:
                        uploaded = null;
                        break;
                }
            } catch (NumberFormatException ex) {
                uploaded = null;
            }
            return uploaded;
        }

    }

    /**
     * Timer task for the upload pass, plus the helpers that move failed files to the error
     * subfolder and list them for the daily report.
     */
    public static class EFaturaUploadTask extends TimerTask {

        /**
         * Folder name under the upload folder; processFolder skips the top-level folder with this
         * name while notifications are on.
         */
        private final static String ERROR_FOLDER_NAME = "error";

        public EFaturaUploadTask() {
        }

        @Override
        public void run() {
            EFaturaIntegration.executeUploadTask();
        }

        /**
         * Moves a failed file into the error folder directly under the upload folder, creating
         * that folder when needed, and only while notifications are on. Files from any subfolder
         * land in that one folder, and REPLACE_EXISTING overwrites an earlier file of the same
         * name. A failed move is logged to both java.util.logging and log4j, and the file stays
         * where it was.
         */
        public static void error(File file) {
            if (!AppPreferences.isEFaturaNotificationEnabled()) {
                // notificações inativas, não movimenta o ficheiro
                return;
            }
            try {
                Files.move(
                        file.toPath(),
                        Files.createDirectories(
                                Paths.get(
                                        AppPreferences.getEFaturaUploadFolder(),
                                        ERROR_FOLDER_NAME
                                )
                        ).resolve(file.getName()),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(EFaturaIntegration.class.getName()).log(Level.SEVERE, null, ex);
                EFaturaIntegration.log.error("Erro a mover o ficheiro com erro: " + ex.getMessage());
            }
        }

        /**
         * Returns the names of the regular files in the error folder. The result is empty when the
         * folder is missing, holds only subfolders or nothing, or cannot be listed. The final
         * filter turns an empty set into an empty Optional, so the caller sends a report only when
         * there is something to report.
         */
        public static Optional<Set<String>> listErrorFilenames() {
            final Path errorFolder = Paths.get(AppPreferences.getEFaturaUploadFolder(), ERROR_FOLDER_NAME);
            if (Files.notExists(errorFolder)) {
                return Optional.empty();
            }
            try (Stream<Path> stream = Files.list(errorFolder)) {
                return Optional
                        .of(stream
                                .filter(file -> !Files.isDirectory(file))
                                .map(Path::getFileName)
                                .map(Path::toString)
                                .collect(Collectors.toSet()))
                        .filter(l -> !l.isEmpty());
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(EFaturaIntegration.class.getName()).log(Level.SEVERE, null, ex);
                return Optional.empty();
            }
        }

    }

    /**
     * Timer task that runs one download pass each period.
     */
    public static class EFaturaDownloadTask extends TimerTask {

        public EFaturaDownloadTask() {
        }

        @Override
        public void run() {
            EFaturaIntegration.executeDownloadTask();
        }

    }

    /**
     * Polled every ten seconds once startEFaturaStopTimer has run.
     */
    public static class EFaturaStopTask extends TimerTask {

        public EFaturaStopTask() {
        }

        @Override
        public void run() {
            AppPreferences.sync();
            // When preferences ask for a stop, this cancels its own timer, marks the service as
            // not running in preferences and ends the JVM with status 0. It does not take
            // EFATURA_LOCK or call stopEFaturaTimer first, so a job in the middle of a run ends
            // with the process.
            if (AppPreferences.isAskedToStopEfaturaService()) {
                EFaturaIntegration.log.info("A terminar a execução conforme pedido.");
                EFaturaIntegration.efaturaStopTimer.cancel();
                EFaturaIntegration.efaturaStopTimer = null;
                AppPreferences.setEfaturaServiceRunning(false);
                System.exit(0);
            }
        }

    }

    /**
     * Timer task for the daily error report; it delegates to executeNotificationTask.
     */
    public static class EFaturaNotificationTask extends TimerTask {

        public EFaturaNotificationTask() {
        }

        @Override
        public void run() {
            EFaturaIntegration.executeNotificationTask();
        }

    }

}
