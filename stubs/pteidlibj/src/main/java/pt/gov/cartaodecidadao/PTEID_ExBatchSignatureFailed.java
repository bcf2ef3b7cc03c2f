/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

public class PTEID_ExBatchSignatureFailed extends PTEID_Exception {
    private final long index;

    public PTEID_ExBatchSignatureFailed(int error, long index) {
        super(error);
        this.index = index;
    }

    public long GetFailedSignatureIndex() {
        return index;
    }
}
