/*
 * Runs a unit of work on a new background thread while a modal progress dialog blocks the calling
 * UI thread. execute() calls onPreExecute on the caller's thread, starts a thread that runs
 * doInBackground, then shows the dialog. When the work ends, the thread posts a runnable to the
 * event dispatch thread that disposes the dialog and calls onPostExecute. Subclasses report
 * progress through the setters, which queue their dialog changes with SwingUtilities.invokeLater,
 * and a subclass that also implements Cancelable is registered with the dialog as its cancel
 * handler.
 */
package pt.ano.anoprocess.tasks;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.ProgressDialog;
import pt.ano.anoprocess.gui.Util;

public abstract class AsyncTask {

    /* ### ******************************************* DATA ######################################## */
    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Owner of the progress dialog and of every error or result message box the task shows.
     */
    protected final Frame parent;
    /**
     * Created modal in every constructor, so showing it in execute() does not return until the
     * background thread's posted runnable disposes it.
     */
    protected final ProgressDialog progressDialog;

    /**
     * Assigned on each call to execute(), which creates a new thread every time.
     */
    private Thread thread;

    /* ### ******************************* CONSTRUCTORS/GETTERS/SETTERS ######################### */
    public AsyncTask(final Frame parent) {
        // Delegates with the localized default message and leaves the dialog's indeterminate state
        // as ProgressDialog sets it.
        this(parent, I18n.t("task.cancel.executing"));
    }

    public AsyncTask(final Frame parent, final String progressMessage) {
        this.parent = parent;
        this.progressDialog = new ProgressDialog(parent, true);
        this.progressDialog.setMessage(progressMessage);

        // A runtime type check rather than a hook: any subclass implementing Cancelable, such as
        // CancelableAsyncTask, is handed to the dialog so its onCancel runs when the user cancels.
        if(this instanceof Cancelable) {
            this.progressDialog.setCancelable((Cancelable) this);
        }
    }

    /**
     * Construtor com progresso determinado (progresso controlado atraves de setProgress).
     *
     * @param maximumProgress the maximum progress value
     */
    public AsyncTask(final Frame parent, final String progressMessage, final int maximumProgress) {
        this.parent = parent;
        this.progressDialog = new ProgressDialog(parent, true);
        this.progressDialog.setMessage(progressMessage);
        // Determinate mode with value 0 of maximumProgress makes the bar start empty; setProgress
        // moves it later.
        this.progressDialog.setIndeterminate(false);

        this.progressDialog.setMaximum(maximumProgress);
        this.progressDialog.setValue(0);

        if(this instanceof Cancelable) {
            this.progressDialog.setCancelable((Cancelable) this);
        }
    }

    /* ### ***************************************** METHODS ####################################### */
    public void execute() {
        // run onPreExecute in calling (currently UI) thread
        try {
            // A failure here aborts the task: the method returns before the thread is created and
            // before the dialog is shown, so neither doInBackground nor onPostExecute runs.
            this.onPreExecute();
        } catch(final Throwable ex) {
            this.log.error("Ocorreu um erro inesperado no onPreExecute!", ex);
            Util.showErrorMessageWithStackTrace(this.parent, I18n.t("error.generic"), ex);
            return;
        }

        // launch thread for background task
        this.thread = new Thread(() -> {
            try {
                // Runs off the event dispatch thread. Any Throwable is logged and reported, and
                // control still falls through to the posted block below, so onPostExecute runs
                // even after the background work failed.
                this.doInBackground();
            } catch(final Throwable ex) {
                this.log.error("Ocorreu um erro inesperado no doInBackground!", ex);
                Util.showErrorMessageWithStackTrace(this.parent, I18n.t("error.generic"), ex);
                this.progressDialog.dispose();
            }

            // The dispose releases the blocking setVisible(true) in execute(); the thread is
            // started before that call because the modal dialog would otherwise block before any
            // work began.
            SwingUtilities.invokeLater(() -> {
                this.progressDialog.dispose();
                try {
                    // By the time this runs the dialog is already disposed, so an error here is
                    // shown with no progress dialog open.
                    this.onPostExecute();
                } catch(final Throwable ex) {
                    this.log.error("Ocorreu um erro inesperado no onPostExecute!", ex);
                    Util.showErrorMessageWithStackTrace(this.parent, I18n.t("error.generic"), ex);
                    this.progressDialog.dispose();
                }
            });
        });

        // start (async) task thread
        this.thread.start();

        // show progress dialog
        this.progressDialog.setVisible(true);
    }

    /**
     * Optional method to execute before running this task.
     * <p><b>Note: this method will be executed in the UI thread!</b></p>
     */
    protected void onPreExecute() {

    }

    /**
     * Effectively code to execute, performed in new thread (non UI thread!)
     */
    protected abstract void doInBackground();


    /**
     * Optional method to execute after this task has ran.
     * <p><b>Note: this method will be executed in the UI thread!</b></p>
     */
    protected void onPostExecute() {

    }

    /* ### ******************************* CONSTRUCTORS/GETTERS/SETTERS ######################### */
    protected String getProgressMessage() {
        // The getters read the dialog directly, while the setters below only queue changes.
        return this.progressDialog.getMessage();
    }

    protected boolean isProgressIndeterminate() {
        return this.progressDialog.isIndeterminate();
    }

    protected int getMaximumProgress() {
        return this.progressDialog.getMaximum();
    }

    protected int getProgress() {
        return this.progressDialog.getValue();
    }

    protected String getProgressPercentage() {
        // Float division keeps the fraction, and the cast truncates: 30 of 120 gives 25 %, 2 of 3
        // gives 66 %. A maximum of 0 gives NaN (0 %) or infinity (Integer.MAX_VALUE %) instead of
        // throwing.
        final float fraction = getProgress() / (float) getMaximumProgress();
        final int percent = (int) (fraction * 100f);
        return percent + " %";
    }

    /* ### ******************************* CONSTRUCTORS/GETTERS/SETTERS ######################### */
    protected void setProgressMessage(final String message) {
        // Setters queue their changes with invokeLater so they can be called from doInBackground;
        // a getter called right after a setter may still return the old value.
        SwingUtilities.invokeLater(() -> this.progressDialog.setMessage(message));
    }

    protected void setProgress(final int progress) {
        SwingUtilities.invokeLater(() -> {
            // Any explicit value switches the bar to determinate mode, even for a task built with
            // an indeterminate constructor.
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setValue(progress);
        });
    }

    protected void setProgress(final int progress, final String message) {
        SwingUtilities.invokeLater(() -> {
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setValue(progress);
            this.progressDialog.setMessage(message);
        });
    }

    protected void setProgress(final int progress, final String message, final int maximum) {
        SwingUtilities.invokeLater(() -> {
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setValue(progress);
            this.progressDialog.setMessage(message);
            this.progressDialog.setMaximum(maximum);
        });
    }

    protected void setProgressIndeterminate() {
        SwingUtilities.invokeLater(() -> {
            this.progressDialog.setIndeterminate(true);
        });
    }

    protected void setProgressIndeterminate(final String message) {
        SwingUtilities.invokeLater(() -> {
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(message);
        });
    }
}
