/*
 * Pings the FutureDoc endpoint with the supplied credentials through a Retrofit proxy, off the UI
 * thread and under a cancelable progress dialog. doInBackground keeps the outcome in success and
 * errorMessage, and onPostExecute reports it unless the task was cancelled. onCancel raises the
 * flag and cancels the in-flight call. The static testConnection runs the same ping synchronously.
 */
package pt.ano.anoprocess.tasks;

import java.awt.Frame;

import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.rest.FutureDocProxy;
import pt.ano.anoprocess.rest.RetrofitClient;

import retrofit2.Call;
import retrofit2.Response;

public class TestFuturedocConnectionTask extends CancelableAsyncTask {

    /* ### ******************************************* DATA ######################################## */
    private final String endpoint;
    private final String username;
    private final String password;
    private final boolean trustAllSSLCertificates;

    /**
     * Shared between threads: assigned in doInBackground, read by onCancel on the UI thread, so it
     * is declared volatile.
     */
    private volatile Call<String> call;
    private boolean success = false;
    /**
     * Only assigned on failure, with the localized failure text wrapping either the HTTP code and
     * reason or the exception message.
     */
    private String errorMessage;

    /* ### ***************************************** METHODS ####################################### */
    public TestFuturedocConnectionTask(final Frame parent, final String endpoint, final String username, final String password, final boolean trustAllSSLCertificates) {
        super(parent, I18n.t("config.efatura.test.testing"));
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
        this.trustAllSSLCertificates = trustAllSSLCertificates;
    }

    @Override
    protected void doInBackground() {
        try {
            final FutureDocProxy proxy = RetrofitClient.getFutureDocProxy(this.endpoint, this.username, this.password, this.trustAllSSLCertificates);

            // Assigned before execute() so that a cancel arriving during the request can abort it.
            this.call = proxy.ping();
            final Response<String> res = this.call.execute();

            if(!isCancelled()) {
                // Only a 2xx status with body exactly "OK" passes; a 404, or a 200 with an empty
                // body, falls to the error branch.
                if (res.isSuccessful() && "OK".equals(res.body())) {
                    this.success = true;
                } else {
                    this.log.error("Erro a testar a conexão: " + res.code() + " - " + res.message());
                    this.success = false;
                    this.errorMessage = I18n.t("config.efatura.test.fail", res.code() + " - " + res.message());
                }
            }
        } catch(final Exception ex) {
            // A cancelled call ends here with an exception; the check drops it instead of
            // recording a failure.
            if(!isCancelled()) {
                this.log.error("Erro a testar a conexão!", ex);
                this.success = false;
                this.errorMessage = I18n.t("config.efatura.test.fail", ex.getMessage());
            }
        }
    }

    /**
     * Usable without a dialog or Frame; it throws a RuntimeException with "Ping failed: code -
     * reason" for a non-OK reply.
     */
    public static void testConnection(final String endpoint, final String username, final String password, final boolean trustAllSSLCertificates) throws Exception {
        final Response<String> res = RetrofitClient.getFutureDocProxy(endpoint, username, password, trustAllSSLCertificates)
                .ping()
                .execute();

        if(!(res.isSuccessful() && "OK".equals(res.body()))) {
            throw new RuntimeException("Ping failed: " + res.code() + " - " + res.message());
        }
    }

    /* ### ******************************** EVENT HANDLERS/LISTENER ############################# */
    @Override
    protected void onPostExecute() {
        // A cancelled test reports nothing, even if the request finished before the cancel.
        if(!isCancelled()) {
            if (this.success) {
                Util.showMessage(this.parent, I18n.t("config.efatura.test.success"));
            } else {
                Util.showErrorMessage(this.parent, this.errorMessage);
            }
        }
    }

    @Override
    public void onCancel() {
        // The flag goes first so the aborted execute() is already treated as cancelled; if the
        // call is still null, the ping proceeds and its result is discarded.
        super.onCancel();
        if(this.call != null) {
            this.call.cancel();
        }
    }
}
