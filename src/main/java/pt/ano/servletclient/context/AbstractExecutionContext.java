/*
 * Holds the connection settings shared by every execution context: caller id, scheme, host, port,
 * authentication type and token, server paths, workspace path and a hash request. All are final
 * and set once through a subclass constructor, and only getters read them back. toString prints
 * them for logs with the token masked.
 */
package pt.ano.servletclient.context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dados de ligação ao servidor da aplicação web, comuns a todos os contextos de execução.
 * Com o construtor sem argumentos o host fica a null e nada é enviado ao servidor.
 */
public abstract class AbstractExecutionContext {

	/**
	 * Static and named after this abstract class, so every subclass logs through one shared
	 * logger.
	 */
	protected static final Log log = LogFactory.getLog(AbstractExecutionContext.class);

	private final String callerId;
	private final String scheme;
	private final String host;
	private final int port;
	private final String authenticationType;
	private final String credentialsToken;
	private final String pingPath;
	private final String getFilesPath;
	private final String postFilesPath;
	private final String workspacePath;
	private final String hashRequest;

	protected AbstractExecutionContext() {
		// Every reference field becomes null and the port 0.
		this(null, null, null, 0, null, null, null, null, null, null, null);
	}

	/**
	 * Values are stored as given, with no checks; null is accepted for any of them.
	 */
	protected AbstractExecutionContext(String callerId, String scheme, String host, int port,
			String authenticationType, String credentialsToken, String pingPath, String getFilesPath,
			String postFilesPath, String workspacePath, String hashRequest) {
		this.callerId = callerId;
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.authenticationType = authenticationType;
		this.credentialsToken = credentialsToken;
		this.pingPath = pingPath;
		this.getFilesPath = getFilesPath;
		this.postFilesPath = postFilesPath;
		this.workspacePath = workspacePath;
		this.hashRequest = hashRequest;
	}

	public String getCallerId() {
		return callerId;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public String getCredentialsToken() {
		return credentialsToken;
	}

	public String getPingPath() {
		return pingPath;
	}

	public String getGetFilesPath() {
		return getFilesPath;
	}

	public String getPostFilesPath() {
		return postFilesPath;
	}

	public String getWorkspacePath() {
		return workspacePath;
	}

	public String getHashRequest() {
		return hashRequest;
	}

	/**
	 * O token é mascarado: este texto acaba em mensagens de exceção e nos logs.
	 */
	@Override
	public String toString() {
		// Prints "****" when a token is set and null when not, so the log still shows whether one
		// exists; hashRequest is not printed.
		return getClass().getSimpleName() + "{callerId=" + callerId + ", scheme=" + scheme + ", host=" + host
				+ ", port=" + port + ", authenticationType=" + authenticationType + ", credentialsToken="
				+ (credentialsToken != null ? "****" : null) + ", pingPath=" + pingPath + ", getFilesPath="
				+ getFilesPath + ", postFilesPath=" + postFilesPath + ", workspacePath=" + workspacePath + "}";
	}
}
