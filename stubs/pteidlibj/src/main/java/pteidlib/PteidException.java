/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pteidlib;

public class PteidException extends Exception {
    private final int status;

    public PteidException(int status) {
        super("PTEID status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
