/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pteidlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The card of the stand-in is the folder named by the environment variable PTEID_CARD_DIR (or the
 * system property pteid.card.dir): card.properties holds the identity fields, photo.jpg the photo.
 */
public class pteid {
    public static final int PTEID_OK = 0;
    public static final int PTEID_EXIT_LEAVE_CARD = 0;
    public static final int SC_ERROR_NO_CARD = -1101;
    public static final int PTEID_E_FILE = -1102;

    private static File card;

    /**
     * The reader name is ignored here, whereas the middleware uses it to pick the reader; Init
     * fails unless the card folder holds card.properties.
     */
    public static synchronized void Init(String reader) throws PteidException {
        String dir = System.getProperty("pteid.card.dir", System.getenv("PTEID_CARD_DIR"));
        if (dir == null || !new File(dir, "card.properties").isFile())
            throw new PteidException(SC_ERROR_NO_CARD);
        card = new File(dir);
    }

    /**
     * The mode is ignored here, whereas the middleware uses it to leave, reset or unpower the
     * card.
     */
    public static synchronized void Exit(int mode) {
        card = null;
    }

    private static File file(String name) throws PteidException {
        if (card == null)
            throw new PteidException(SC_ERROR_NO_CARD);
        return new File(card, name);
    }

    public static PTEID_ID GetID() throws PteidException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file("card.properties"))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PteidException(PTEID_E_FILE);
        }
        PTEID_ID id = new PTEID_ID();
        id.firstname = p.getProperty("firstname");
        id.name = p.getProperty("name");
        id.sex = p.getProperty("sex");
        id.birthDate = p.getProperty("birthDate");
        id.nationality = p.getProperty("nationality");
        id.numBI = p.getProperty("numBI");
        id.numNIF = p.getProperty("nif");
        id.numSS = p.getProperty("numSS");
        id.numSNS = p.getProperty("numSNS");
        id.cardNumber = p.getProperty("cardNumber");
        id.validityDate = p.getProperty("validityDate");
        return id;
    }

    public static PTEID_PIC GetPic() throws PteidException {
        PTEID_PIC pic = new PTEID_PIC();
        try {
            pic.picture = Files.readAllBytes(file("photo.jpg").toPath());
        } catch (IOException e) {
            throw new PteidException(PTEID_E_FILE);
        }
        return pic;
    }
}
