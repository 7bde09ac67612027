/*
 * Implements X509TrustManager by passing client and server certificate checks to the first
 * X509TrustManager from the default TrustManagerFactory. The factory is initialised with a null
 * KeyStore, so it uses the platform's default trust store. If none can be loaded, the field stays
 * null: every check throws CertificateException and getAcceptedIssuers returns null.
 */
package com.lanmelio.mizudroid.sipstack;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertificatesManager implements X509TrustManager {
    /**
     * Loaded once per instance, when the instance is constructed.
     */
    private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
            }
        } catch (GeneralSecurityException e) { }
        return null;
    }

    public void checkClientTrusted(X509Certificate[] tmustedcerts, String authType) throws CertificateException {
        if (platformTrustManager == null) throw new CertificateException("no platform trust manager available");
        platformTrustManager.checkClientTrusted(tmustedcerts, authType);
    }
    public void checkServerTrusted(X509Certificate[] tmustedcerts, String authType) throws CertificateException {
        if (platformTrustManager == null) throw new CertificateException("no platform trust manager available");
        platformTrustManager.checkServerTrusted(tmustedcerts, authType);
    }
    public X509Certificate[] getAcceptedIssuers() {
        if (platformTrustManager == null) return null;
        return platformTrustManager.getAcceptedIssuers();
    }
}
