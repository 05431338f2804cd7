/*
 * Keeps process-wide HTTP settings in static state guarded by the class lock: two timeouts, a list
 * of extra CA certificates, and a cached SSL socket factory built from that list.
 * addSSLCertificates appends to the list and drops the cached factory. The next
 * getSSLSocketFactory call rebuilds the factory with a trust manager that accepts a server chain
 * if either the system trust store or the extra certificates accept it. Timeouts are only stored
 * and read here, and both start at 30 seconds.
 */
package de.brilaro.core.net;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Process-wide settings of HTTP connections: default timeouts and extra trusted root
 * certificates (trusted in addition to the system's).
 */
public final class HTTPClient {
    private static int sConnectTimeoutMillis = 30_000;
    private static int sReadTimeoutMillis = 30_000;
    private static final List<X509Certificate> sExtraCAs = new ArrayList<>();
    private static SSLSocketFactory sSocketFactory;

    private HTTPClient() {
    }

    /**
     * Values are stored as given; no range is checked here.
     */
    public static synchronized void setDefaultTimeouts(int connectTimeoutMillis, int readTimeoutMillis) {
        sConnectTimeoutMillis = connectTimeoutMillis;
        sReadTimeoutMillis = readTimeoutMillis;
    }

    public static synchronized int getConnectTimeoutMillis() {
        return sConnectTimeoutMillis;
    }

    public static synchronized int getReadTimeoutMillis() {
        return sReadTimeoutMillis;
    }

    /**
     * Reads X.509 certificates (PEM or DER) from the streams, closes them, and trusts them from
     * now on. A stream that holds no certificate is an error.
     */
    public static synchronized void addSSLCertificates(List<InputStream> certificates) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (InputStream in : certificates) {
                // The try-with-resources closes each stream once it has been read, also when
                // parsing fails.
                try (InputStream is = in) {
                    java.util.Collection<? extends Certificate> certs = cf.generateCertificates(is);
                    // generateCertificates gives an empty collection for a stream with no
                    // certificate, so that case is turned into an error here instead of passing
                    // silently.
                    if (certs.isEmpty()) {
                        throw new java.security.cert.CertificateException("stream holds no certificate");
                    }
                    for (Certificate c : certs) {
                        // An X.509 factory yields only X.509 certificates, so the cast holds.
                        sExtraCAs.add((X509Certificate) c);
                    }
                }
            }
            // Drops the cached factory so the next getSSLSocketFactory call builds one that
            // includes the new certificates.
            sSocketFactory = null;
        } catch (Exception e) {
            // Any failure, whether in the factory lookup, in reading or in closing a stream,
            // surfaces as an unchecked exception that wraps the cause.
            throw new IllegalArgumentException("cannot read certificates", e);
        }
    }

    /**
     * The socket factory of HTTPS connections: the system's trust plus the added certificates.
     */
    public static synchronized SSLSocketFactory getSSLSocketFactory() {
        if (sSocketFactory == null) {
            try {
                // Initialising with a null key store makes the trust manager use the platform's
                // default trust store.
                final X509TrustManager system = trustManager(null);
                final X509TrustManager extra;
                // With no extra certificates there is no fallback, and a system rejection is
                // final.
                if (sExtraCAs.isEmpty()) {
                    extra = null;
                } else {
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with nulls creates an empty in-memory key store, which must happen
                    // before entries are set.
                    ks.load(null, null);
                    for (int i = 0; i < sExtraCAs.size(); i++) {
                        // Aliases extra0, extra1 and so on follow list order, so each certificate
                        // gets its own entry.
                        ks.setCertificateEntry("extra" + i, sExtraCAs.get(i));
                    }
                    extra = trustManager(ks);
                }
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                        // Client chains are checked against the system store only.
                        system.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                        // The system store is tried first. Only when it rejects is the chain
                        // checked against the extra certificates, and their exception propagates
                        // if they reject too.
                        try {
                            system.checkServerTrusted(chain, authType);
                        } catch (java.security.cert.CertificateException e) {
                            if (extra == null) {
                                throw e;
                            }
                            extra.checkServerTrusted(chain, authType);
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        List<X509Certificate> all = new ArrayList<>(java.util.Arrays.asList(system.getAcceptedIssuers()));
                        // The list is read when this method runs, not when the context was built.
                        all.addAll(sExtraCAs);
                        return all.toArray(new X509Certificate[0]);
                    }
                }}, null);
                sSocketFactory = ctx.getSocketFactory();
            } catch (Exception e) {
                throw new IllegalStateException("cannot set up TLS", e);
            }
        }
        return sSocketFactory;
    }

    /**
     * Returns the first X509TrustManager that the default-algorithm factory gives for the key
     * store; a null store means the system default.
     */
    private static X509TrustManager trustManager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509 trust manager");
    }
}
