/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

import java.io.File;

public class PTEID_ReaderContext {
    private final File card;

    PTEID_ReaderContext(File card) {
        this.card = card;
    }

    public boolean isCardPresent() {
        return card != null && card.isDirectory();
    }

    public PTEID_EIDCard getEIDCard() throws PTEID_Exception {
        if (!isCardPresent())
            throw new PTEID_Exception(pteidlibJava_WrapperConstants.EIDMW_ERR_NO_CARD);
        return new PTEID_EIDCard(card);
    }
}
