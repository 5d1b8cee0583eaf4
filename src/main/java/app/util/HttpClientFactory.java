/*
 * Builds OkHttp clients with 5-second connect, read and write timeouts and no automatic retry
 * after a connection failure. TLS is checked against the platform's default trust store. An HTTP
 * proxy is added only when isNeedProxy is exactly "true". The socket factory and the trust manager
 * given to OkHttp come from separate createTrustManager calls, and both use the same default trust
 * source.
 */
package app.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTP客户端工厂类
 * 支持可选的HTTP代理
 */
public class HttpClientFactory {

    public static OkHttpClient createHttpClient(String isNeedProxy, String proxyHost, String proxyPort) {
        SSLSocketFactory sslSocketFactory = createSslSocketFactory();
        X509TrustManager trustManager = createTrustManager();

        Proxy proxy = null;
        // The match is case-sensitive, so "TRUE" means no proxy. With a proxy, a non-numeric port
        // throws NumberFormatException and a port outside 0 to 65535 throws
        // IllegalArgumentException. Without one, proxy stays null and OkHttp keeps its default
        // proxy selection.
        if ("true".equals(isNeedProxy)) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt (proxyPort)));
        }

        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, trustManager)
                .retryOnConnectionFailure(false)
                .proxy(proxy)
                .build();
    }

    public static SSLSocketFactory createSslSocketFactory() {
        try {
            // Any failure, such as an unavailable protocol, is rethrown unchecked, so client
            // creation fails at once rather than returning a client without TLS.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{createTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 使用系统默认的证书校验
    public static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first X509TrustManager the default factory offers is returned; if it offers
            // none, IllegalStateException follows.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }
}
