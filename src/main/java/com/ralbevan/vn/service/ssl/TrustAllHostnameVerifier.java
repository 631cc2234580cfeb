package com.ralbevan.vn.service.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks host names with the platform's default verifier, captured before any replacement.
 */
public class TrustAllHostnameVerifier implements HostnameVerifier {
    /**
     * Captured once at class load, so a later replacement of the platform default does not change
     * what this class delegates to.
     */
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Accepts a host only when the captured default verifier accepts it.
        return DEFAULT_VERIFIER.verify(hostname, session);
    }
}
