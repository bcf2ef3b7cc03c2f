/*
 * Turns either explicit settings or an AbstractExecutionContext into one HTTP call through
 * ServletRequestUtils: ping reports the status code, getFile saves the downloaded body into a
 * local folder, and postFile uploads files as multipart and reports success plus the body text.
 * Each context overload only unpacks scheme, host, port, the matching path, caller id, auth type
 * and credentials token, then delegates to the explicit-argument form. The PDF methods forward to
 * the file methods unchanged. buildContext parses a positional argument array into a
 * ServletExecutionContext, splitting one Base64 argument into authentication type and token.
 */
package pt.ano.servletclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

import pt.ano.servletclient.context.AbstractExecutionContext;

public class ServletRequestLogic {

	/**
	 * Used only by readResponseBody to report failures while reading a response body.
	 */
	protected static final Log log = LogFactory.getLog(ServletRequestLogic.class);

	/**********************************************************************************************************************/
	/******************************************* NÍVEL 2 ******************************************************************/
	/**********************************************************************************************************************/
	public static int ping(String scheme, String host, int port, String path, String callerId, Map<String, String> parameters,
			String authType, String userPwd, boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// Copies the caller's map so adding "cid" leaves it untouched; a "cid" already present in
		// parameters is overwritten by callerId.
		HashMap<String, String> innerParams = new HashMap<>(parameters);
		innerParams.put("cid", callerId);

		// Every status, including 4xx and 5xx, is returned rather than thrown, so the caller
		// decides what counts as a successful ping.
		return ServletRequestUtils.doGetRequest(scheme, host, port, path, innerParams, authType, userPwd, trustAllSSLCertificates, new ResponseHandler<Integer>() {

			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				return response.getStatusLine().getStatusCode();
			}
		});
	}

	public static int ping(AbstractExecutionContext context, Map<String, String> parameters,
			boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// Uses the context's ping path; the caller supplies only extra query parameters and the
		// TLS choice.
		return ping(context.getScheme(), context.getHost(), context.getPort(), context.getPingPath(), context.getCallerId(), parameters, context.getAuthenticationType(), context.getCredentialsToken(), trustAllSSLCertificates);
	}

	/**********************************************************************************************************************/
	private static Pair<String> getFile(String scheme, String host, int port, String path, String fileHashValue, String callerId,
			Map<String, String> parameters, String authType, String userPwd, String localDestination,
			boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		// The hash is appended with no separator, so the path needs its trailing slash, e.g.
		// "/files/" + "ab12" gives "/files/ab12".
		String internalPath = path + fileHashValue;
		HashMap<String, String> innerParams = new HashMap<>(parameters);
		innerParams.put("cid", callerId);

		return ServletRequestUtils.doGetRequest(scheme, host, port, internalPath, innerParams, authType, userPwd, trustAllSSLCertificates, new ResponseHandler<Pair<String>>() {

			public Pair<String> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int statusCode = response.getStatusLine().getStatusCode();

				// Any non-200 status falls through to return null without reading the body, so
				// callers must null-check the result.
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					Header header = response.getFirstHeader("Content-Disposition");
					// sem Content-Disposition usa-se o hash como nome do ficheiro
					HeaderElement[] helelms = header != null ? header.getElements() : new HeaderElement[0];
					// Default name when the header is absent, has no elements, is not an
					// attachment or carries no filename parameter.
					String fileName = fileHashValue;
					if (helelms.length > 0) {
						HeaderElement helem = helelms[0];
						// Only an "attachment" disposition may supply the name, compared
						// case-insensitively; e.g. "inline; filename=a.pdf" keeps the hash as the
						// file name.
						if (helem.getName().equalsIgnoreCase("attachment")) {
							NameValuePair nmv = helem.getParameterByName("filename");
							if (nmv != null) {
								// apenas o nome, sem componentes de caminho vindos do servidor
								fileName = new File(nmv.getValue()).getName();
							}
						}
					}
					
					try (InputStream inputStream = entity.getContent()) {
						int bytes;
						// The destination is joined by plain concatenation, so it must end with a
						// path separator; an existing file with the same name is overwritten.
						File file = new File(localDestination + fileName);
						try (FileOutputStream outputStream = new FileOutputStream(file)) {
							// Reads one byte at a time until read returns -1, so the whole body is
							// written before the file stream closes.
							while ((bytes = inputStream.read()) != -1) {
								outputStream.write(bytes);
							}
						}

						// The absolute saved path comes first and the requested hash second in the
						// returned pair.
						return new Pair<>(file.getAbsolutePath(), fileHashValue);
					}
				}

				return null;
			}
		});
	}

	public static Pair<String> getFile(AbstractExecutionContext context, String fileHashValue, Map<String, String> parameters,
			boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// Downloads into the context's workspace path using its get-files path.
		return getFile(context.getScheme(), context.getHost(), context.getPort(), context.getGetFilesPath(), fileHashValue, context.getCallerId(), parameters, context.getAuthenticationType()
				, context.getCredentialsToken(), context.getWorkspacePath(), trustAllSSLCertificates);
	}

	/**********************************************************************************************************************/
	public static PostResponse postFile(String scheme, String host, int port, String path, String callerId, Map<String, String> parameters,
			String authType, String userPwd, Map<String, File> files, boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// Same copy-then-set rule for "cid" as in ping.
		HashMap<String, String> innerParams = new HashMap<>(parameters);
		innerParams.put("cid", callerId);

		return ServletRequestUtils.doPostRequest(scheme, host, port, path, innerParams, authType, userPwd, files, trustAllSSLCertificates,
				new ResponseHandler<PostResponse>() {

					public PostResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						// Only exactly 200 counts as success; e.g. a 201 reply gives false, though
						// its body is still read and returned.
						boolean successful = status == HttpStatus.SC_OK;
						// May be null when reading the body fails, since readResponseBody logs and
						// swallows the exception.
						String content = readResponseBody(response);

						return new PostResponse(successful, content);
					}
				});
	}

	public static PostResponse postFile(AbstractExecutionContext context, Map<String, File> files, Map<String, String> parameters,
			boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return postFile(context.getScheme(), context.getHost(), context.getPort(), context.getPostFilesPath(), context.getCallerId(), parameters, context.getAuthenticationType()
				, context.getCredentialsToken(), files, trustAllSSLCertificates);
	}

	/**********************************************************************************************************************/
	/******************************************* Métodos API NÍVEL 1 ******************************************************/
	/**********************************************************************************************************************/

	/*=============================  M É T O D O S  P D F ==========================================*/
	public static Pair<String> getPDF(String scheme, String host, int port, String path, String fileHashValue,
			String callerId, Map<String, String> parameters,
			String authType, String userPwd, String localDestination, boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// Forwards unchanged to getFile; PDFs get no special handling.
		return getFile(scheme, host, port, path, fileHashValue, callerId, parameters, authType, userPwd, localDestination,
				trustAllSSLCertificates);
	}

	public static Pair<String> getPDF(AbstractExecutionContext context, String fileHashValue,
			Map<String, String> parameters, boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return getPDF(context.getScheme(), context.getHost(), context.getPort(), context.getGetFilesPath(), fileHashValue, context.getCallerId(), parameters,
				context.getAuthenticationType(), context.getCredentialsToken(), context.getWorkspacePath(), trustAllSSLCertificates);
	}

	/*===============================================================================================*/

	/*=============================  M É T O D O S  P D F ==========================================*/
	public static PostResponse postPDF(String scheme, String host, int port, String path, String callerId,
			Map<String, String> parameters,
			String authType, String userPwd, Map<String, File> files, boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// Forwards unchanged to postFile.
		return postFile(scheme, host, port, path, callerId, parameters, authType, userPwd, files, trustAllSSLCertificates);
	}

	public static PostResponse postPDF(AbstractExecutionContext context, Map<String, File> files,
			Map<String, String> parameters, boolean trustAllSSLCertificates) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return postPDF(context.getScheme(), context.getHost(), context.getPort(), context.getPostFilesPath(), context.getCallerId(), parameters, context.getAuthenticationType(),
				context.getCredentialsToken(), files, trustAllSSLCertificates);
	}

	/*====================================  M É T O D O  B U I L D  ==========================================*/
	public static ServletExecutionContext buildContext(String[] args) {
		// At least 13 positional arguments are required; any beyond the thirteenth are ignored.
		if (args.length < 13) {
			throw new IllegalArgumentException(
					"Ficheiro corrupto; os argumentos sao: [clientId] [scheme] [host] [port] [pingPath] [getFilesPath] [postFilesPath] [credentialsToken] [localWorkspacePath] [fileHashes] [hashRequest] [vmin] [vmax]");

		}

		String clientId = args[0];
		String scheme = args[1];
		String host = args[2];
		// A non-numeric port throws NumberFormatException here.
		int port = Integer.parseInt(args[3]);
		String pingPath = args[4];
		String getFilesPath = args[5];
		String postFilesPath = args[6];

		// The eighth argument is Base64 of "type/token", decoded with the platform charset;
		// splitting with limit 2 keeps later slashes in the token, e.g. "basic/abc/def" gives type
		// "basic" and token "abc/def", while a value with no slash makes split[1] throw
		// ArrayIndexOutOfBoundsException.
		String decodedCredentialsArg = new String(Base64.decodeBase64(args[7]));
		String[] split = decodedCredentialsArg.split("/", 2);
		String authenticationType = split[0];
		String credentialsToken = split[1];
		String localWorkspacePath = args[8];
		String unparsedHashes = args[9];
		// Hashes are ';'-separated into a fixed-size list; an empty argument yields one
		// empty-string element, and trailing empty entries are dropped by split.
		List<String> hashes = Arrays.asList(unparsedHashes.split(";"));
		String hashRequest = args[10];
		String vmin = args[11];
		String vmax = args[12];
		// No argument carries the application name, so contexts built here always have an empty
		// one.
		String applicationName = "";

		return new ServletExecutionContext(clientId, scheme, host, port,
				authenticationType, credentialsToken, pingPath,	getFilesPath, postFilesPath, localWorkspacePath,
				hashes,	hashRequest, vmin, vmax,applicationName);
	}
	/**********************************************************************************************************************/

	private static String readResponseBody(HttpResponse response) {
		// Joins the body's lines with "\n", so "\r\n" endings become "\n" and the final line
		// terminator is dropped; any failure, including a missing entity, is logged and yields
		// null.
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

			String line = null;
			StringBuilder sb = new StringBuilder();
			// Skipping the separator before the first line avoids a leading newline; an empty body
			// gives "".
			boolean firstLine = true;
			while ((line = reader.readLine()) != null) {
				if (!firstLine) {
					sb.append("\n");
				} else {
					firstLine = false;
				}
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception ex) {
			ServletRequestLogic.log.error("Erro a ler o corpo da resposta!", ex);
		}
		return null;
	}

}
