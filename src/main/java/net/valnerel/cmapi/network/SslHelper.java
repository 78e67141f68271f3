/*
 * Builds the TLS socket factory and trust manager used by the shared HTTP client. buildSslConfig
 * can take an explicit trust manager, a BKS client keystore and certificate streams.
 * createSslConfig passes none of them, so the result trusts the platform's default certificate
 * store through the static trustManager. hostnameVerifier adds a check on top of the platform
 * verifier, comparing the name against ServerConfig.host at verification time.
 */
package net.valnerel.cmapi.network;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;


@SuppressWarnings({"unused", "RedundantSuppression"})
public class SslHelper {
    public static SslConfig createSslConfig() {
        // The three nulls fill the trust manager, keystore and password. The certificate varargs
        // become an empty array, so no custom keys or trust are loaded.
        return buildSslConfig(null, null, null);
    }

    private static SslConfig buildSslConfig(X509TrustManager trustManager, InputStream bksFile, String password, InputStream... certificates) {
        SslConfig config = new SslConfig();
        try {
            KeyManager[] keyManagers = loadKeyManagers(bksFile, password);
            TrustManager[] trustManagers = loadTrustManagers(certificates);

            // Trust precedence: an explicit manager first, then one built from the given
            // certificates, then the platform default.
            X509TrustManager trust;
            if (trustManager != null) {
                trust = trustManager;
            } else if (trustManagers != null) {
                trust = findX509TrustManager(trustManagers);
            } else {
                trust = SslHelper.trustManager;
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only the chosen X509 manager is installed, so the socket factory and the returned
            // trustManager match.
            sslContext.init(keyManagers, new TrustManager[]{trust}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            config.socketFactory = sslSocketFactory;
            config.trustManager = trust;
            return config;
        } catch (NoSuchAlgorithmException e) {
            // Checked exceptions from context setup are rethrown unchecked as AssertionError.
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        }
    }

    private static KeyManager[] loadKeyManagers(InputStream bksFile, String password) {

        // Without both a keystore stream and a password, no client keys are used.
        if (bksFile == null || password == null) {
            return null;
        }
        try {
            KeyStore clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks the store and its keys; any failure is logged and returns
            // null.
            keyManagerFactory.init(clientKeyStore, password.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static TrustManager[] loadTrustManagers(InputStream... certificates) {
        // An empty or missing certificate list returns null, which makes buildSslConfig fall back.
        if (certificates == null || certificates.length <= 0) {
            return null;
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                // Each certificate is stored with its position as alias ("0", "1" and so on), and
                // its stream is closed after parsing.
                keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));
                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Returns the first X509 manager, or null when none is present.
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager)
                return (X509TrustManager) trustManager;
        }
        return null;
    }

    private static X509TrustManager loadDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            X509TrustManager manager = findX509TrustManager(tmf.getTrustManagers());
            // A failure here aborts class initialization, since trustManager is filled from this
            // method.
            if (manager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
            return manager;
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    // Initialized when SslHelper loads; this is the default fallback in buildSslConfig.
    public static X509TrustManager trustManager = loadDefaultTrustManager();

    // Accepts a hostname only when it exactly equals the host that requests go to: the AS host,
    // or the configured default while there is none. The comparison is case-sensitive.
    public static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        /**
         * @param hostname  hostName
         * @param sslSession sslSession
         * @return bool
         */
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            // Both checks must pass: the name equality and the platform's default check of the
            // name against the certificate.
            return hostname.equals(ServerConfig.host)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
    };


    // Pairs the socket factory with the trust manager it was built from.
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }
}
