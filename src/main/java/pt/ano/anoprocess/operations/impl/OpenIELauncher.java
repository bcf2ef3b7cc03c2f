/*
 * Starts the browser executable configured in AppPreferences, with the context URL as its only
 * argument. A failure to start is rethrown unchecked.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.IOException;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.openIE.OpenIEExecutionContext;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

public class OpenIELauncher
        implements AnoAppletExecutor<OpenIEExecutionContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(OpenIEExecutionContext context) {
        try {
            ProcessBuilder pb = new ProcessBuilder(AppPreferences.getIEPath(), context.getUrl());
            Util.obtainFocus();
            // The returned Process is discarded, so execute returns as soon as the program starts.
            pb.start();

        } catch (IOException ex) {
            throw new RuntimeException("Erro a abrir o Internet Explorer!", ex);
        }
    }

}
