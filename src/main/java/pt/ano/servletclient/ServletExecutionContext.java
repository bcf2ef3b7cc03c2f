/*
 * Extends the shared execution context with a file hash list, version bounds and an application
 * name, all set once in the constructor and only read through getters afterwards.
 */
package pt.ano.servletclient;

import java.util.List;

import pt.ano.servletclient.context.AbstractExecutionContext;

public class ServletExecutionContext extends AbstractExecutionContext {

	private final List<String> hashes;
	private final String applicationName;
	private final String vmin;
	private final String vmax;
	

	public ServletExecutionContext(String clientId, String scheme, String host, int port, String authenticationType,
			String credentialsToken, String pingPath, String getFilesPath, String postFilesPath, String workspacePath,
			List<String> hashes, String hashRequest,String vmin,String vmax,String applicationName) {
		// Connection, path, credential and hashRequest values go to the base class constructor,
		// which keeps them for the getters used by ServletRequestLogic.
		super(clientId, scheme, host, port, authenticationType, credentialsToken, pingPath, getFilesPath, postFilesPath,
				workspacePath, hashRequest);
		// The list reference is stored as passed, so a fixed-size list from Arrays.asList stays
		// fixed-size here.
		this.hashes = hashes;
		this.vmin = vmin;
		this.vmax = vmax;
		this.applicationName = applicationName;
			
	}

	public List<String> getHashes() {
		return hashes;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getVmin() {
		return vmin;
	}

	public String getVmax() {
		return vmax;
	}
	
	

}
