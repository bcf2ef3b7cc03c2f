/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

public class PTEID_Exception extends Exception {
    private final int error;

    public PTEID_Exception(int error) {
        super("PTEID error " + error);
        this.error = error;
    }

    public int GetError() {
        return error;
    }

    public String GetMessage() {
        return super.getMessage();
    }
}
