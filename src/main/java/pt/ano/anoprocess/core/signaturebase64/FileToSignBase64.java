package pt.ano.anoprocess.core.signaturebase64;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import pt.ano.dss.AnoStamp;
import pt.ano.dss.esig.ESignPDF;

/**
 * One document in the base64 flow. The uploaded content is written to basePath/id/filename. The
 * stamp is kept out of JSON output.
 */
public class FileToSignBase64 {

    private String id, filename, path, basePath;
    @JsonIgnore
    private AnoStamp stamp;

    public FileToSignBase64() {
    }

    public FileToSignBase64(String id, String filename, String path, String basePath) {
        this.id = id;
        this.filename = filename;
        this.path = path;
        this.basePath = basePath;
    }

    /**
     * Decodes base64 and writes it to basePath/id/filename, then returns an entry for it.
     * Malformed base64 throws IllegalArgumentException. A path that resolves outside basePath
     * throws IOException.
     */
    public static FileToSignBase64 create(String id, String filename, String base64, String basePath) throws IOException {
        byte[] decodedBytes = Base64.getDecoder().decode(base64);

        InputStream is = new ByteArrayInputStream(decodedBytes);
        // Parts are joined with the system's separator. For example, base "/sign", id "7" and
        // filename "a.pdf" give "/sign/7/a.pdf".
        String path = basePath + File.separator + id + File.separator + filename;
        // Resolved before anything is written. If an id or filename climbs out of basePath, this
        // throws and no file is created.
        File targetFile = resolveInside(basePath, path);

        FileUtils.copyInputStreamToFile(is, targetFile);

        return new FileToSignBase64(id, filename, basePath + File.separator + id + File.separator + filename, basePath);
    }

    /**
     * Reads the signed copy from basePath/filename, outside the id folder. Only the file name
     * changes, ".pdf" (in any case) becoming "_signed.pdf", so "/sign/a.pdf" becomes
     * "/sign/a_signed.pdf". JsonIgnore keeps serialization from reading the file.
     */
    @JsonIgnore
    public String getEncode() throws IOException, FileNotFoundException {

        String signedPath = basePath + File.separator + ESignPDF.signedName(filename);

        try (InputStream is = new FileInputStream(resolveInside(basePath, signedPath))) {

            byte[] bytes = IOUtils.toByteArray(is);

            return Base64.getEncoder().encodeToString(bytes);
        }
    }

    /**
     * Both sides are made canonical, so ".." and links are resolved before the prefix test.
     * Path.startsWith compares whole name elements, so "C:\signx" does not count as inside
     * "C:\sign".
     */
    private static File resolveInside(String base, String path) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Path outside base directory: " + path);
        }
        return target;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public AnoStamp getStamp() {
        return stamp;
    }

    public void setStamp(AnoStamp stamp) {
        this.stamp = stamp;
    }
}
