/*
 * Represents one document in the GSP flow as base64 text and moves it lazily between memory and
 * disk under signPath. getFile decodes the base64 and writes signPath+filename on first use;
 * getSignedBase64 reads the signed copy beside it and encodes it back. Each result is cached once
 * it succeeds. Both paths go through resolveInside, which refuses targets that canonicalize
 * outside signPath. Errors are logged or printed rather than thrown, so callers get null and a
 * later call tries again.
 */
package pt.ano.anoprocess.core.signaturegsp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

import pt.ano.dss.esig.ESignPDF;

public class FileData {

    /**
     * signPath is joined to file names by plain concatenation, so it needs a trailing separator:
     * "/sign/" + "a.pdf" gives "/sign/a.pdf", while "/sign" + "a.pdf" gives "/signa.pdf", which
     * resolveInside rejects.
     */
    private String uuid, base64, filename, signPath;
    /**
     * Ignoring file and signedBase64 in JSON also hides their getters from Jackson, so serializing
     * never triggers the disk write or read.
     */
    @JsonIgnore
    private File file;
    @JsonIgnore
    private String signedBase64;

    public FileData() {
    }

    public FileData(String uuid, String base64, String filename, String signPath) {
        this.uuid = uuid;
        this.base64 = base64;
        this.filename = filename;
        this.signPath = signPath;
    }

    /**
     * Writes the decoded bytes, replacing any file already at that path. On IOException it logs
     * and leaves file null.
     */
    private void generateFile() {
        try {
            if (this.file == null) {
                final byte[] data = Base64.decodeBase64(this.base64);

                try (OutputStream stream = new FileOutputStream(resolveInside(signPath, signPath + filename))) {
                    stream.write(data);
                }

                // The cached File keeps the concatenated path, not the canonical one that
                // resolveInside checked.
                file = new File(signPath + filename);
            }
        } catch (IOException ex) {
            Logger.getLogger(FileData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public File getFile() {
        // After a failed write file is still null, so each call retries until one succeeds.
        if (this.file == null) {
            generateFile();
        }

        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Cached after the first success. A failure prints the trace and returns null, and the next
     * call tries again. "a.pdf" and "a.PDF" map to "a_signed.pdf": only the extension is replaced.
     */
    public String getSignedBase64() {
        if (signedBase64 == null) {
            String filenameSigned = ESignPDF.signedName(this.filename);

            try {
                // The signed copy sits directly in signPath, next to the decoded original.
                File signedFile = resolveInside(signPath, signPath + filenameSigned);
                signedBase64 = encodeFileToBase64Binary(signedFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return signedBase64;
    }

    public void setSignedBase64(String signedBase64) {
        this.signedBase64 = signedBase64;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSignPath() {
        return signPath;
    }

    public void setSignPath(String signPath) {
        this.signPath = signPath;
    }

    private static String encodeFileToBase64Binary(final File file)
            throws IOException {

        final byte[] bytes = FileUtils.readFileToByteArray(file);
        // Passing false turns off line chunking, so the encoded text is one unbroken line.
        final byte[] encoded = Base64.encodeBase64(bytes, false);

        // Base64 output is pure ASCII, so US_ASCII decodes it byte for byte.
        return new String(encoded, StandardCharsets.US_ASCII);
    }

    /**
     * Both paths are canonicalized first, so ".." and symlinks are resolved before the check.
     * Path.startsWith compares whole name elements, so "/sign2/a.pdf" is not inside "/sign", while
     * the base directory itself counts as inside.
     */
    private static File resolveInside(String base, String path) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Path outside base directory: " + path);
        }
        return target;
    }
}
