/*
 * Builds and runs one HTTP GET or POST per call with Apache HttpClient, creating a fresh client
 * each time and closing it in finally. A request flows through buildURI, which assembles scheme,
 * host, port, path and query; createHttpClient, which picks default or accept-all TLS;
 * configureAuthentication, which adds a session cookie, a Basic header, a HashRequest header or
 * nothing; and finally the caller's ResponseHandler, which turns the response into the result
 * before the client closes. The doGetRequest overload without an auth type sends no authentication
 * at all.
 */
package pt.ano.servletclient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;

public class ServletRequestUtils {

	protected static final Log log = LogFactory.getLog(ServletRequestUtils.class);

	/**********************************************************************************************************************/
	/********************************************* M É T O D O S **********************************************************/
	/**********************************************************************************************************************/
	private static URI buildURI(String scheme, String host, int port, String path,
			Map<String, String> parameters) throws URISyntaxException {
		URIBuilder ub = new URIBuilder()
				.setScheme(scheme)
				.setHost(host)
				.setPort(port)
				.setPath(path);

		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// setParameter replaces any earlier value for the same name, so each key appears once
			// in the query string.
			ub.setParameter(entry.getKey(), entry.getValue());
		}
		return new URI(ub.toString());
	}

	private static void configureAuthentication(HttpClientContext context, HttpHost httpHost, HttpRequestBase method,
			String authType, String credentials) throws UnsupportedEncodingException {
		log.info("Tipo de autenticação: " + authType);
		// The type is lower-cased before matching, so "Basic" and "BASIC" both hit the "basic"
		// constant; a null type throws NullPointerException.
		switch (authType.toLowerCase()) {
		case "session":
			// ISO-8859-1
			String decodedCredentials = new String(Base64.decodeBase64(credentials.getBytes()), "ISO-8859-1");
			// Credentials are Base64 of "name:sessionid"; only the text after the first colon is
			// kept, e.g. "u:abc:1" yields JSESSIONID "abc:1".
			String[] fields = decodedCredentials.split(":", 2);

			// A decoded value without any colon yields one field and is rejected.
			if (fields == null || fields.length != 2) {
				throw new UnsupportedOperationException("Formato de credentials inválido! [" + decodedCredentials + "]");
			}

			String jsessionid = fields[1];
			BasicCookieStore cookieStore = new BasicCookieStore();
			BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", jsessionid);
			// Scoping the cookie to the target host name and root path makes it match every
			// request path on that host.
			cookie.setDomain(httpHost.getHostName());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			context.setCookieStore(cookieStore);
			break;
		case ServletClientConstants.BASIC_AUTH_TYPE:
			AuthCache authCache = new BasicAuthCache();
			BasicScheme basicAuth = new BasicScheme();
			authCache.put(httpHost, basicAuth);
			context.setAuthCache(authCache);

			// Decoding as ISO-8859-1 and re-encoding as UTF-8 sends non-ASCII characters of user
			// or password in UTF-8; a pure ASCII token comes out identical.
			String userPwdISO = new String(Base64.decodeBase64(credentials.getBytes()), "ISO-8859-1");
			String userPwdBase64 = new String(Base64.encodeBase64(userPwdISO.getBytes("UTF-8")), "UTF-8");
			method.setHeader("Authorization", "Basic " + userPwdBase64);
			break;
		case "hashrequest":
			// The token is sent as given, without decoding.
			method.setHeader("Authorization", "HashRequest " + credentials);
			break;
		case "none":// Não faz nada
			break;
		default:
			throw new UnsupportedOperationException("Tipo de autenticação " + authType + " não supportado!");
		}

	}

	public static <T> T doGetRequest(String scheme, String host, int port, String path,
			Map<String, String> parameters,
			String authType, String userPwd, boolean trustAllSSLCertificates, ResponseHandler<T> responseHandler)
					throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException,
					KeyManagementException {
		// Left null until creation, so a URI error before createHttpClient skips the close in
		// finally.
		CloseableHttpClient client = null;
		try {
			URI uri = buildURI(scheme, host, port, path, parameters);
			HttpHost httpHost = new HttpHost(host,port,scheme);
			client = createHttpClient(trustAllSSLCertificates);

			HttpGet request = new HttpGet(uri);
			HttpClientContext context = HttpClientContext.create();
			configureAuthentication(context, httpHost, request, authType, userPwd);

			HttpResponse response = client.execute(request, context);
			// The handler runs before finally closes the client, so it must read everything it
			// needs from the body here.
			return responseHandler.handleResponse(response);
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * No authentication is configured and no HttpClientContext is passed, so only the client's
	 * defaults apply.
	 */
	public static <T> T doGetRequest(String scheme, String host, int port, String path,
			Map<String, String> parameters,
			boolean trustAllSSLCertificates, ResponseHandler<T> responseHandler)
					throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException,
					KeyManagementException {
		CloseableHttpClient client = null;
		try {
			URI uri = buildURI(scheme, host, port, path, parameters);
			client = createHttpClient(trustAllSSLCertificates);

			HttpGet request = new HttpGet(uri);
			HttpResponse response = client.execute(request);
			return responseHandler.handleResponse(response);

		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	public static <T> T doPostRequest(String scheme, String host, int port, String path,
			Map<String, String> parameters,
			String authType, String userPwd, Map<String, File> files, boolean trustAllSSLCertificates,
			ResponseHandler<T> responseHandler)
					throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException,
					KeyManagementException {
		CloseableHttpClient client = null;
		try {
			URI uri = buildURI(scheme, host, port, path, parameters);
			HttpHost httpHost = new HttpHost(host,port,scheme);
			client = createHttpClient(trustAllSSLCertificates);

			HttpPost request = new HttpPost(uri);
			HttpClientContext context = HttpClientContext.create();
			// Authentication is attached before the body is built; both affect only this request
			// object and its context.
			configureAuthentication(context, httpHost, request, authType, userPwd);

			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// Each map key becomes the multipart part name for its file; an empty map still sends
			// a multipart body, just with no parts.
			for (Map.Entry<String, File> entry : files.entrySet()) {
				String name = entry.getKey();
				File file = entry.getValue();

				entityBuilder.addBinaryBody(name, file);
			}

			HttpEntity multipartEntity = entityBuilder.build();
			request.setEntity(multipartEntity);
			CloseableHttpResponse response = client.execute(request, context);

			return responseHandler.handleResponse(response);
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * (indica se deve aceitar/confiar em TODOS os certificados HTTPS)
	 */
	private static CloseableHttpClient createHttpClient(boolean trustAllSSLCertificates)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// Every client gets its own ServletRetryHandler instance for retry decisions.
		HttpClientBuilder builder = HttpClientBuilder.create().setRetryHandler(new ServletRetryHandler());
		if (trustAllSSLCertificates) {
			// With the flag set, every server certificate chain is accepted and host names are not
			// checked, both for the builder and the socket factory.
			builder.setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)
			.setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.custom()
					.loadTrustMaterial(null, (chain, authType) -> true)
					.build(), SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER));
		} else {
			// Otherwise the default factory applies the JVM's standard trust store and host name
			// verification.
			builder.setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory());
		}

		return builder.build();
	}

}
