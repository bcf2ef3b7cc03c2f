/*
 * Runs a single authenticated ping against the "/web/ping/" path of a servlet host, with host and
 * port overridable through system properties; the returned status code is ignored.
 */
package pt.ano.servletclient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServletClientMain {

	protected final Log log = LogFactory.getLog(getClass());

	public static void main(String[] args) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		String scheme = "http";
		// o endereço fixo pode ser trocado por -Dservletclient.host=... -Dservletclient.port=...
		String host = System.getProperty("servletclient.host", "192.168.10.25");
		// Integer.getInteger falls back to 8080 when the property is absent or not a valid
		// integer.
		int port = Integer.getInteger("servletclient.port", 8080);

		String pingWebPath = "/web/ping/";
		String callerId = "pingServletClient";

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("cid", callerId);
		String toEncode = "USERNAME:PASSWORD";
		// The Basic branch of configureAuthentication decodes this token and re-encodes it, so it
		// must be the Base64 of "user:password".
		String userPwd = Base64.encodeBase64String(toEncode.getBytes());
		String localDestination = "C:\\lixo\\";

		ServletRequestLogic.ping(scheme, host, port, pingWebPath, callerId, parameters, ServletClientConstants.BASIC_AUTH_TYPE,
				userPwd, false);

	}

}
