package pt.ano.anoprocess.tasks;

/**
 * AsyncTask registers any task implementing this with its progress dialog.
 */
public interface Cancelable {

    /**
     * Executed when user clicks cancel for this cancelable task.
     * <p>
     * For complex cancel operations (ie need to abort service call itself, etc) this has to be
     * done in this method...
     * </p>
     */
    void onCancel();
}
