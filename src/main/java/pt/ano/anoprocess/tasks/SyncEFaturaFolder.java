/*
 * Runs EFaturaIntegration.execute() off the UI thread while a modal progress dialog is shown. It
 * has no cancel handler and no pre- or post-execute hooks.
 */
package pt.ano.anoprocess.tasks;

import java.awt.Frame;

import pt.ano.anoprocess.EFaturaIntegration;
import pt.ano.anoprocess.gui.I18n;

public class SyncEFaturaFolder extends AsyncTask {

    /* ### ******************************* CONSTRUCTORS/GETTERS/SETTERS ######################### */
    public SyncEFaturaFolder(final Frame parent) {
        super(parent, I18n.t("tray.execEFatura.progress"));
    }

    @Override
    protected void doInBackground() {
        EFaturaIntegration.execute();
    }
}
