/*
 * Acts as an X509TrustManager that defers all three operations to the first X509TrustManager
 * obtained from a default TrustManagerFactory, which is initialised anew on every call. Client and
 * server chains are validated by that delegate, and any GeneralSecurityException it raises is
 * passed back to the caller unchanged through throwUnchecked. If no delegate can be obtained, the
 * check methods throw and getAcceptedIssuers returns an empty array.
 */
package com.lanmelio.mizudroid.sipstack;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// checks certificates against the platform's default trust store
public final class TrustAllManagerAlt implements X509TrustManager {

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        // Rejections from the delegate propagate as the original exception, not wrapped in a
        // runtime exception.
        try {
            platformTrustManager().checkClientTrusted(chain, authType);
        } catch (GeneralSecurityException e) {
            TrustAllManagerAlt.<RuntimeException>throwUnchecked(e);
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType)
    {
        try {
            // Server chains are accepted only if the platform delegate accepts them; otherwise its
            // exception escapes from here.
            platformTrustManager().checkServerTrusted(chain, authType);
        } catch (GeneralSecurityException e) {
            TrustAllManagerAlt.<RuntimeException>throwUnchecked(e);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (GeneralSecurityException e) {
            // Falls back to no accepted issuers when the delegate lookup fails.
            return new X509Certificate[0];
        }
    }

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore selects the system default trust store.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        // Signals that the factory offered no X509 manager, which the callers above rethrow or
        // turn into an empty issuer list.
        throw new KeyStoreException("no X509TrustManager available");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        // The unchecked cast to T is erased at runtime, so the checked exception passed in leaves
        // this method as it is.
        throw (T) t;
    }
}
