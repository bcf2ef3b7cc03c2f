/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

public class PTEID_ByteArray {
    private final byte[] bytes;

    public PTEID_ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] GetBytes() {
        return bytes.clone();
    }
}
