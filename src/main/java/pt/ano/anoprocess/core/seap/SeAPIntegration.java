/*
 * Polls for today's audience arrivals on a java.util.Timer and hands each response body to
 * SeAPAudienceArrivalConsumer. startSeAPTimer creates at most one timer, which runs SeAPTask at a
 * fixed rate. Each tick calls execute, which builds a Retrofit proxy from the current preferences
 * and fetches arrivals for the configured username. The static seapTimer is shared and guarded by
 * SEAP_LOCK, so start, stop and a fetch never run at the same time.
 */
package pt.ano.anoprocess.core.seap;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.rest.RetrofitClient;
import pt.ano.anoprocess.rest.SeAPProxy;
import retrofit2.Response;

public class SeAPIntegration {

    private static final Logger log = Logger.getLogger(SeAPIntegration.class);
    /**
     * Guards seapTimer and also serializes fetches, so a slow request holds off stopSeAPTimer
     * until it returns.
     */
    private static final Object SEAP_LOCK = new Object();
    private static Timer seapTimer;

    public static void startSeAPTimer() {
        synchronized (SEAP_LOCK) {
            // A second start while a timer exists does nothing. To apply a changed interval, call
            // stopSeAPTimer first.
            if (seapTimer == null) {
                try {

                    seapTimer = new Timer();

                    final long interval = AppPreferences.getSeAPIntegrationMillisecondsBetweenExecution();
                    // The first run comes one interval after start, not immediately.
                    // scheduleAtFixedRate throws IllegalArgumentException for an interval of zero
                    // or less, which lands in the catch below.
                    seapTimer.scheduleAtFixedRate(new SeAPTask(), interval, interval);

                } catch (Exception ex) {
                    // no timer left behind, so that a later start tries again
                    seapTimer.cancel();
                    seapTimer = null;
                    Util.showErrorMessageWithStackTrace(I18n.t("error.seap.starting"), ex);
                }
            }
        }

    }

    public static void stopSeAPTimer() {
        synchronized (SEAP_LOCK) {
            if (seapTimer != null) {
                // cancel drops the runs still scheduled, purge clears the cancelled tasks, and
                // nulling the field lets a later start build a new timer.
                seapTimer.cancel();
                seapTimer.purge();
                seapTimer = null;
            }
        }

    }

    public static void execute() {
        // This check is made without the lock, so a tick that passed it just before a stop still
        // performs one fetch once it gets the lock.
        if (seapTimer == null) {
            return;
        }
        synchronized (SEAP_LOCK) {
            try {
                String message;
                final String endpoint = AppPreferences.getSeAPIntegrationEndpoint();
                final String username = AppPreferences.getSeAPIntegrationUsername();
                final String password = AppPreferences.getSeAPIntegrationPassword();
                if (!ANOProcess.isGuiDisabled()) {
                    ANOProcess.getServer().incBusyCount();
                }
                final SeAPProxy proxy = RetrofitClient.getSeAPProxy(endpoint, username, password, AppPreferences.isTrustAllSSLCertificates());
                // The call is synchronous on the timer thread. Any Exception, from the request or
                // from parsing in the consumer, is logged below and the timer keeps its schedule.
                Response<String> audiencesNotification = proxy.getTodayAudienceArrivalsByUsername(username).execute();
                message = audiencesNotification.body();
                final SeAPAudienceArrivalConsumer seapAudienceArrivalConsumer = new SeAPAudienceArrivalConsumer(message);
                seapAudienceArrivalConsumer.consume();
            } catch (Exception e) {
                log.error("Erro a obter as chegadas da SeAP!", e);
            } finally {
                if (!ANOProcess.isGuiDisabled()) {
                    ANOProcess.getServer().decBusyCount();
                }
            }
        }
    }

    /**
     * Adapter that lets the Timer call execute on each tick.
     */
    public static class SeAPTask extends TimerTask {

        public SeAPTask() {
        }

        @Override
        public void run() {
            SeAPIntegration.execute();
        }
    }

}
