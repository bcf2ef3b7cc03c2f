/*
 * Adds a cancellation flag to AsyncTask. Because the class implements Cancelable, the AsyncTask
 * constructors register it with the progress dialog, and cancelling calls onCancel, which sets the
 * flag. doInBackground implementations poll isCancelled() to stop early or discard results.
 */
package pt.ano.anoprocess.tasks;

import java.awt.Frame;

public abstract class CancelableAsyncTask extends AsyncTask implements Cancelable {

    /* ### ******************************************* DATA ######################################## */
    private volatile boolean cancelled = false;


    /* ### ******************************* CONSTRUCTORS/GETTERS/SETTERS ######################### */
    public CancelableAsyncTask(final Frame parent) {
        super(parent);
    }

    public CancelableAsyncTask(final Frame parent, final String progressMessage) {
        super(parent, progressMessage);
    }

    /**
     * Construtor com progresso determinado (progresso controlado atraves de setProgress).
     *
     * @param maximumProgress the maximum progress value
     */
    public CancelableAsyncTask(final Frame parent, final String progressMessage, final int maximumProgress) {
        super(parent, progressMessage, maximumProgress);
    }


    @Override
    protected abstract void doInBackground();


    @Override
    protected void onPostExecute() {
        super.onPostExecute();
    }

    @Override
    public void onCancel() {
        cancel();
    }

    public void cancel() {
        // The flag is volatile because a cancel click on the UI thread sets it while the
        // background thread reads it. Nothing resets it.
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
