/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

import java.io.File;

/**
 * The readers seen by the stand-in: one reader whose card is the folder named by the
 * environment variable PTEID_CARD_DIR (or the system property pteid.card.dir). The card is
 * present when that folder exists.
 */
public class PTEID_ReaderSet {
    private static PTEID_ReaderSet instance;

    public static synchronized void initSDK() {
        instance = new PTEID_ReaderSet();
    }

    public static synchronized void releaseSDK() {
        instance = null;
    }

    public static synchronized PTEID_ReaderSet instance() throws PTEID_Exception {
        if (instance == null)
            throw new PTEID_Exception(pteidlibJava_WrapperConstants.EIDMW_ERR_CARD);
        return instance;
    }

    static File cardFolder() {
        String dir = System.getProperty("pteid.card.dir", System.getenv("PTEID_CARD_DIR"));
        return dir == null ? null : new File(dir);
    }

    public long readerCount() {
        return 1;
    }

    public PTEID_ReaderContext getReaderByNum(long num) throws PTEID_Exception {
        if (num != 0)
            throw new PTEID_Exception(pteidlibJava_WrapperConstants.EIDMW_ERR_CARD);
        return new PTEID_ReaderContext(cardFolder());
    }
}
