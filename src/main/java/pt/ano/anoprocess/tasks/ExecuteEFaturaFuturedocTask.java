/*
 * Runs EFaturaFuturedocIntegration.execute() on a background thread behind a modal progress
 * dialog. The task does not implement Cancelable, so no cancel handler is registered with the
 * dialog.
 */
package pt.ano.anoprocess.tasks;

import java.awt.Frame;

import pt.ano.anoprocess.EFaturaFuturedocIntegration;
import pt.ano.anoprocess.gui.I18n;

public class ExecuteEFaturaFuturedocTask extends AsyncTask {

    /* ### ******************************* CONSTRUCTORS/GETTERS/SETTERS ######################### */
    public ExecuteEFaturaFuturedocTask(final Frame parent) {
        super(parent, I18n.t("tray.execEFaturaFuturedoc.progress"));
    }

    @Override
    protected void doInBackground() {
        EFaturaFuturedocIntegration.execute();
    }
}
