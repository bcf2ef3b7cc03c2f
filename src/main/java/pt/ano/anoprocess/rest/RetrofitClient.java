/*
 * Builds Retrofit proxies for the remote services; each of the five public getters passes its
 * interface class to one generic factory, so every proxy gets the same setup. That factory turns
 * the user name and password into one Basic credential and attaches it to every outgoing request
 * through an OkHttp interceptor. It then applies the TLS settings the flag selects and registers
 * the scalar and Gson converters. Each call builds a new OkHttpClient and Retrofit, so proxies
 * share no client.
 */
package pt.ano.anoprocess.rest;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Cria os clientes Retrofit dos serviços remotos, com autenticação Basic em todos os pedidos.
 */
public class RetrofitClient {

    /**
     * No instances; everything is reached through the static getters.
     */
    private RetrofitClient() {
    }

    public static EFaturaProxy getEFaturaProxy(String endpoint, String username, String password, boolean trustAllSSLCertificates) {
        return create(EFaturaProxy.class, endpoint, username, password, trustAllSSLCertificates);
    }

    public static EFaturaFdocProxy getEFaturaFdocProxy(String endpoint, String username, String password, boolean trustAllSSLCertificates) {
        return create(EFaturaFdocProxy.class, endpoint, username, password, trustAllSSLCertificates);
    }

    public static FutureDocProxy getFutureDocProxy(String endpoint, String username, String password, boolean trustAllSSLCertificates) {
        return create(FutureDocProxy.class, endpoint, username, password, trustAllSSLCertificates);
    }

    public static FutureSignerProxy getFutureSignerProxy(String endpoint, String username, String password, boolean trustAllSSLCertificates) {
        return create(FutureSignerProxy.class, endpoint, username, password, trustAllSSLCertificates);
    }

    public static SeAPProxy getSeAPProxy(String endpoint, String username, String password, boolean trustAllSSLCertificates) {
        return create(SeAPProxy.class, endpoint, username, password, trustAllSSLCertificates);
    }

    private static <T> T create(Class<T> proxyClass, String endpoint, String username, String password, boolean trustAllSSLCertificates) {
        // A null user name or password becomes an empty string, so the credential is still built;
        // with both null it encodes just the colon.
        final String credentials = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
        // header() replaces any Authorization header a proxy method sets rather than adding a
        // second one.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()));
        if (trustAllSSLCertificates) {
            try {
                UnsafeTrustManager trustManager = new UnsafeTrustManager();
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new UnsafeTrustManager[]{trustManager}, new SecureRandom());
                client.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                        .hostnameVerifier(new UnsafeHostnameVerifier());
            } catch (Exception ex) {
                // A failure while building the SSL context is rethrown unchecked, so the getter
                // fails instead of returning a proxy.
                throw new IllegalStateException("Erro a configurar o SSL!", ex);
            }
        }
        return new Retrofit.Builder()
                .baseUrl(endpoint.endsWith("/") ? endpoint : endpoint + "/")
                .client(client.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(proxyClass);
    }

    /**
     * Aceita qualquer nome de servidor.
     */
    public static class UnsafeHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Confia em todos os certificados.
     */
    public static class UnsafeTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
