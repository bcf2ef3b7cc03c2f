/*
 * Runs one client operation from command-line arguments and reports the outcome. init builds the
 * execution context, asks afterStart whether to go on, runs the executor on that context and takes
 * its reply from beforeStop; subclasses supply these four steps. Any failure goes to error, which
 * posts it to the context's server. Whether the failure is also shown in a Swing dialog or
 * rethrown depends on whether ANOProcess's server is running. destroy is called before init
 * returns or rethrows.
 */
package pt.ano.anoprocess.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.exceptions.InvalidFileExtensionException;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.servletclient.PostResponse;
import pt.ano.servletclient.ServletRequestLogic;
import pt.ano.servletclient.context.AbstractExecutionContext;

public abstract class AbstractController<T extends AbstractExecutionContext> {

	protected final Logger log = Logger.getLogger(this.getClass());

	protected T executionContext;

	/**
	 * Set by each init call and read by error, which waits two seconds before posting when it is
	 * true.
	 */
	protected boolean sleepOnError = false;

	protected String init(String[] args) {
		return init(args, false);
	}

	protected String init(String[] args, boolean sleepOnError) {
		log.info("init ANOProcess");
		String response = null;
		this.sleepOnError = sleepOnError;
		try {
			// BuildContext
			executionContext = buildContext(args);

			if (afterStart()) {
				log.info("started successfully...");
				buildExecutor().execute(executionContext);
				response = beforeStop();
			}
		} catch (Throwable t) {
			log.error("Erro a executar o controller", t);
			// Without the running server, the error is posted on a best-effort basis and the
			// failure is always rethrown, wrapped with the context text.
			if (!ANOProcess.getServer().isRunning()) {
				try {
					response = error(t);
				} catch (Exception ex) {
					log.error("Erro a enviar o erro para o servidor!", ex);
				}
				destroy();
				// The context is null when buildContext itself failed.
				throw new RuntimeException(String.valueOf(executionContext), t);
			} else {
				// The dialog is built on the Swing event thread, while the error post below runs
				// at once on this thread without waiting for the dialog.
				SwingUtilities.invokeLater(() -> {
					if (t instanceof InvalidFileExtensionException) {
						InvalidFileExtensionException ex = (InvalidFileExtensionException) t;
						Util.showErrorMessage(I18n.t("error.invalidFileExtension", ex.getExtension()));
					} else {
						Util.showErrorMessageWithStackTrace(t);
					}
				});
				try {
					response = error(t);
				} catch (Exception ex) {
					destroy();
					throw new RuntimeException("Erro a enviar o erro para o servidor!", ex);
				}
			}
		}
		destroy();
		return response;
	}

	protected String error(Throwable t) throws Exception {
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("hashRequest", executionContext.getHashRequest());
		// A throwable without a message, such as a bare NullPointerException, is reported by its
		// class name instead.
		parameters.put("error", t.getMessage() != null ? t.getMessage() : t.getClass().getName());

		if (sleepOnError) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}

		// With no host there is nowhere to post, so the reply is null; otherwise the server's
		// response body becomes init's return value.
		if (executionContext.getHost() != null) {
			PostResponse r = ServletRequestLogic.postPDF(executionContext, Collections.EMPTY_MAP, parameters, AppPreferences.isTrustAllSSLCertificates());
			return r.getContent();
		} else {
			return null;
		}

	}

	protected void destroy() {
	}

	protected abstract boolean afterStart() throws Exception;

	protected abstract String beforeStop() throws Exception;

	protected abstract T buildContext(String[] args);

	protected abstract AnoAppletExecutor buildExecutor();

	public boolean isSleepOnError() {
		return sleepOnError;
	}

}
