/*
 * Builds TLS pieces that accept any server certificate chain and any host name, so an HTTP client
 * can reach https endpoints whose certificates would not pass normal validation, such as
 * self-signed ones. getSSLSocketFactory wraps the trust manager from getX509TrustManager in a new
 * TLS context, and callers pair that factory with the same trust manager and with
 * getHostnameVerifier.
 */
package com.misarex;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 信任所有证书和主机名的SSL配置，供OKHttpSender访问https测试环境（例如自签名证书）。
 */
public class SSLSocketClient {

    public static X509TrustManager getX509TrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns an empty array rather than null, because the X509TrustManager contract
                // expects a non-null result.
                return new X509Certificate[0];
            }
        };
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean this side presents no client certificate. Each call builds a
            // new context, so factories are never shared between calls.
            sslContext.init(null, new TrustManager[]{getX509TrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception as an unchecked one, so callers need no handling code.
            throw new IllegalStateException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }
}
