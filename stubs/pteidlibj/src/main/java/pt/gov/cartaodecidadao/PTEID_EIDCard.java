/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * A card read from a folder: its signature certificate is the file signature.der. SignPDF does not
 * sign: it writes each batched document into the output folder as name_signed.pdf, unchanged, and
 * appends what it was asked (file, page, position, seal size, last page, location, reason) as a line
 * of the card's SignPDF.log, so a run can be checked.
 */
public class PTEID_EIDCard {
    private final File folder;

    PTEID_EIDCard(File folder) {
        this.folder = folder;
    }

    public PTEID_Certificate getSignature() throws PTEID_Exception {
        try {
            return new PTEID_Certificate(Files.readAllBytes(new File(folder, "signature.der").toPath()));
        } catch (IOException e) {
            throw new PTEID_Exception(pteidlibJava_WrapperConstants.EIDMW_ERR_FILE_IO);
        }
    }

    public void SignPDF(PTEID_PDFSignature signature, int page, double x, double y, String location,
            String reason, String outputFolder) throws PTEID_Exception {
        for (int i = 0; i < signature.documents.size(); i++) {
            File in = new File(signature.documents.get(i));
            String name = in.getName().replaceFirst("(?i)\\.pdf$", "");
            try {
                Files.copy(in.toPath(), new File(outputFolder, name + "_signed.pdf").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                String line = in.getName() + " page=" + page + " x=" + x + " y=" + y + " size=" + signature.sealWidth
                        + "x" + signature.sealHeight + " lastPage=" + signature.lastPage.get(i) + " location=" + location
                        + " reason=" + reason + "\n";
                Files.write(new File(folder, "SignPDF.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new PTEID_ExBatchSignatureFailed(pteidlibJava_WrapperConstants.EIDMW_ERR_FILE_IO, i);
            }
        }
    }
}
