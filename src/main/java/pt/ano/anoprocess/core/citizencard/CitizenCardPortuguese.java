/*
 * Holds the identity fields and photo bytes of a Portuguese Citizen Card as read through the
 * pteidlib middleware. loadPteidLib loads the native library and reports failure as false instead
 * of throwing. loadData copies every field and the picture from the card inside one Init/Exit
 * session. loadPhoto decodes the stored picture into an RGB image. The getters return only what
 * loadData stored, so they give null until a read has returned true.
 */
package pt.ano.anoprocess.core.citizencard;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import pt.ano.dss.os.OSHandler;
import pteidlib.PTEID_ID;
import pteidlib.PteidException;
import pteidlib.pteid;

/**
 * Dados do Cartão de Cidadão português, lidos pelo middleware (pteidlib). Os getters públicos são
 * o que é enviado ao servidor em JSON.
 */
public class CitizenCardPortuguese {

    private static final Logger log = Logger.getLogger(CitizenCardPortuguese.class);

    private String firstname;
    private String name;
    private String sex;
    private String birthDate;
    private String nationality;
    private String numBI;
    private String nif;
    private String numSS;
    private String numSNS;
    private String cardNumber;
    private String validityDate;
    /**
     * Raw image bytes as returned by GetPic; loadPhoto decodes them, so it needs a successful
     * loadData first.
     */
    private byte[] picture;

    public CitizenCardPortuguese() {
    }

    /**
     * Carrega a biblioteca nativa do middleware; false se não for possível.
     */
    public static boolean loadPteidLib() {
        try {
            new OSHandler().loadPTEIDLib();
            return true;
        } catch (Throwable t) {
            log.error("Erro a carregar a biblioteca do Cartão de Cidadão!", t);
            return false;
        }
    }

    /**
     * Lê a identificação e a fotografia do cartão inserido.
     */
    public boolean loadData() throws PteidException {
        // Opens the middleware session; the finally block closes it on every path, including the
        // null-ID return and any exception from GetID or GetPic.
        pteid.Init("");
        try {
            PTEID_ID id = pteid.GetID();
            // A null ID leaves every field as it was and reports false, so older values from an
            // earlier read stay visible through the getters.
            if (id == null)
                return false;
            firstname = id.firstname;
            name = id.name;
            sex = id.sex;
            birthDate = id.birthDate;
            nationality = id.nationality;
            numBI = id.numBI;
            nif = id.numNIF;
            numSS = id.numSS;
            numSNS = id.numSNS;
            cardNumber = id.cardNumber;
            validityDate = id.validityDate;
            // The picture is read in the same session as the ID, so both come from the same card.
            picture = pteid.GetPic().picture;
            return true;
        } finally {
            // Runs whether the read succeeded, returned false or threw, so a failed read does not
            // leave the session open.
            pteid.Exit(pteid.PTEID_EXIT_LEAVE_CARD);
        }
    }

    /**
     * A fotografia do cartão em RGB (sem transparência), para gravar em JPEG.
     */
    public BufferedImage loadPhoto() throws IOException {
        // ImageIO.read returns null when no registered reader recognises the bytes, and the
        // getWidth call below would then throw.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        // Drawing at 0,0 onto a new canvas of the same size converts whatever pixel format was
        // decoded into packed RGB ints.
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        return rgb;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNumBI() {
        return numBI;
    }

    public String getNif() {
        return nif;
    }

    public String getNumSS() {
        return numSS;
    }

    public String getNumSNS() {
        return numSNS;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getValidityDate() {
        return validityDate;
    }
}
