/*
 * Reply holding a uuid set by the caller and a list of file-name plus base64-content pairs. The
 * list is final with no setter, so callers add entries through getFiles.
 */
package pt.ano.anoprocess.core.signaturegsp;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed documents of one GSP request, sent back to the backend as JSON.
 */
public class FileDataReply {

    private String uuid;
    private final List<FileDataReplyFile> files = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<FileDataReplyFile> getFiles() {
        return files;
    }

    /**
     * Immutable pair of a file name and its content already encoded as base64 text.
     */
    public static class FileDataReplyFile {

        private final String filename;
        private final String base64;

        public FileDataReplyFile(String filename, String base64) {
            this.filename = filename;
            this.base64 = base64;
        }

        public String getFilename() {
            return filename;
        }

        public String getBase64() {
            return base64;
        }
    }
}
