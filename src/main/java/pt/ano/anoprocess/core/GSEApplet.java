/*
 * Applet form of the same run sequence. On applet init it builds the context, runs the executor
 * when afterStart agrees, then calls beforeStop, whose result is not kept. Any failure is posted
 * to the server when a context exists and is then rethrown, wrapped with the context text.
 */
package pt.ano.anoprocess.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.servletclient.ServletRequestLogic;
import pt.ano.servletclient.context.AbstractExecutionContext;

@Deprecated
public abstract class GSEApplet <T extends AbstractExecutionContext> extends JApplet{

	protected final Logger log = Logger.getLogger(this.getClass());
	
	protected T executionContext;
	

	@Override
	public void init() {
		log.info("init GSEApplet. -- run of 1.1");
		try {
			//BuildContext
			executionContext = buildContext();
			
			if(afterStart()){
				log.info("started successfully...");
				buildExecutor().execute(executionContext);

				beforeStop();
			}
		} catch (Throwable t) {
			// Without a context (buildContext failed) there is no server to report to.
			if (executionContext != null) {
				error(t);
			}
			throw new RuntimeException(String.valueOf(executionContext), t);
		}
		
	}
	
	/**
	 * Posting failures are only logged, so reporting an error never throws from here; the
	 * throwable's message is sent without a fallback to its class name.
	 */
	public void error(Throwable t){
		final Map<String,String> parameters = new HashMap<String, String>();
		parameters.put("hashRequest", executionContext.getHashRequest());
		parameters.put("error", t.getMessage());
		try {
			ServletRequestLogic.postPDF(executionContext, Collections.EMPTY_MAP , parameters, AppPreferences.isTrustAllSSLCertificates());
		} catch (Exception exS) {
			log.error(null, exS);
		}
	}
	
	public abstract boolean afterStart();
	public abstract void beforeStop();
	public abstract T buildContext();
	public abstract AnoAppletExecutor buildExecutor();
}
