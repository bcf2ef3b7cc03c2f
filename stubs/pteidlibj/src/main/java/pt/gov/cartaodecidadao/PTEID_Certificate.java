/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

public class PTEID_Certificate {
    private final byte[] der;

    PTEID_Certificate(byte[] der) {
        this.der = der;
    }

    public PTEID_ByteArray getCertData() {
        return new PTEID_ByteArray(der);
    }
}
