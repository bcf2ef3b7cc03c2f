/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

import java.util.ArrayList;
import java.util.List;

/** A batch of documents to sign with the same seal; the stand-in card reads it back. */
public class PTEID_PDFSignature {
    final List<String> documents = new ArrayList<>();
    final List<Boolean> lastPage = new ArrayList<>();
    long sealWidth;
    long sealHeight;
    PTEID_SignatureLevel level = PTEID_SignatureLevel.PTEID_LEVEL_BASIC;

    public void addToBatchSigning(String path, boolean lastPage) {
        documents.add(path);
        this.lastPage.add(lastPage);
    }

    public void setCustomSealSize(long width, long height) {
        sealWidth = width;
        sealHeight = height;
    }

    public void setSignatureLevel(PTEID_SignatureLevel level) {
        this.level = level;
    }
}
