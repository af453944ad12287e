/*
 * All pinning state lives in static fields shared by every caller.
 * configureSSLApplicationProperties sets the mode and clears both caches. getSSLSocketFactory then
 * hands out a socket factory, and verifySSLPublicKeyPins checks a socket after its handshake.
 * setApplicationContext must be called before the first certificate-mode factory is built or the
 * first public-key check runs, since both read assets through that context. The pinned factory and
 * the parsed pins file are built lazily on first use and reused until the next configure call.
 */
package com.wellato.sdkcommons.Network;

import android.content.Context;
import android.content.res.AssetManager;

import com.wellato.sdkcommons.Exceptions.NetworkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL pinning for the SDK's secure connections, configured by the host app's application.properties.
 * The key {@value #KEY_SSL_PINNING_MODE} chooses the pinning:
 * <ul>
 * <li>{@value #MODE_NONE} (also when absent): the platform's trust, no pins;</li>
 * <li>{@value #MODE_CERTIFICATE}: the socket factory trusts only the certificates in the app's assets under certs/;</li>
 * <li>{@value #MODE_PUBLIC_KEY}: the platform's trust, and a connected server's public key must match a pin that
 * public_keys.json gives for its host: {"host": ["base64 of the SHA-256 of the DER public key", ...]}.</li>
 * </ul>
 */
public class KNYNetworkUtility {

    public static final String KEY_SSL_PINNING_MODE = "sslPinningMode";
    public static final String MODE_NONE = "none";
    public static final String MODE_CERTIFICATE = "certificate";
    public static final String MODE_PUBLIC_KEY = "publickey";
    private static final String FOLDER_CERTS = "certs";
    private static final String FILE_PUBLIC_KEYS_JSON = "public_keys.json";

    private static Context applicationContext;
    /**
     * Until configure runs, getSSLSocketFactory gives the platform default and
     * verifySSLPublicKeyPins does nothing.
     */
    private static String pinningMode = MODE_NONE;
    private static SSLSocketFactory certificatePinnedSocketFactory;
    private static JSONObject publicKeyPins;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void configureSSLApplicationProperties(Properties properties) {
        // The value is trimmed and lower-cased, so " PublicKey " selects publickey; an unknown
        // value matches no mode and behaves like none.
        pinningMode = properties.getProperty(KEY_SSL_PINNING_MODE, MODE_NONE).trim().toLowerCase(Locale.ROOT);
        // Clearing both caches makes the next use rebuild them from the current assets under the
        // new mode.
        certificatePinnedSocketFactory = null;
        publicKeyPins = null;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            // Every mode except certificate, publickey included, uses the default context;
            // public-key pins are checked only afterwards, by verifySSLPublicKeyPins.
            if (!MODE_CERTIFICATE.equals(pinningMode)) {
                return SSLContext.getDefault().getSocketFactory();
            }
            if (certificatePinnedSocketFactory == null) {
                certificatePinnedSocketFactory = createCertificatePinnedSocketFactory();
            }
            return certificatePinnedSocketFactory;
        } catch (GeneralSecurityException | IOException e) {
            // Setup failures are wrapped in an unchecked exception; the cache stays null, so the
            // next call tries to build the factory again.
            throw new IllegalStateException("SSL pinning could not be set up: " + e.getMessage(), e);
        }
    }

    private static SSLSocketFactory createCertificatePinnedSocketFactory() throws GeneralSecurityException, IOException {
        AssetManager assets = applicationContext.getAssets();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store, which must happen before
        // setCertificateEntry can add anything.
        keyStore.load(null, null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // list returns names relative to the folder, hence the prefix when opening; each file's
        // alias is its name.
        for (String name : assets.list(FOLDER_CERTS)) {
            try (InputStream certificate = assets.open(FOLDER_CERTS + "/" + name)) {
                keyStore.setCertificateEntry(name, certificateFactory.generateCertificate(certificate));
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only the certificates from certs/ are trust anchors here; null key managers mean no
        // client certificate is offered.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    public static void verifySSLPublicKeyPins(SSLSocket socket, String uri) throws NetworkException {
        if (!MODE_PUBLIC_KEY.equals(pinningMode)) {
            return;
        }
        String host = URI.create(uri).getHost();
        try {
            if (publicKeyPins == null) {
                publicKeyPins = readPublicKeyPins();
            }
            // optJSONArray gives null when the host has no entry or the entry is not an array; the
            // inner loop then never runs, and control reaches the final throw.
            JSONArray pins = publicKeyPins.optJSONArray(host);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The whole chain the server sent is checked, so a pin may match the leaf or any other
            // certificate in it, and the first match returns.
            for (Certificate certificate : socket.getSession().getPeerCertificates()) {
                // digest() also resets the MessageDigest, so one instance serves every certificate
                // in the loop.
                String pin = Base64.getEncoder().encodeToString(sha256.digest(certificate.getPublicKey().getEncoded()));
                for (int i = 0; pins != null && i < pins.length(); i++) {
                    if (pin.equals(pins.getString(i))) {
                        return;
                    }
                }
            }
        } catch (GeneralSecurityException | IOException | JSONException e) {
            // A missing pins file, malformed JSON or an unverified peer all end here as one
            // NetworkException.
            throw new NetworkException("Public key pins of " + host + " could not be verified: " + e.getMessage());
        }
        throw new NetworkException("No public key of " + host + " matches a pin in " + FILE_PUBLIC_KEYS_JSON);
    }

    /**
     * Reads the whole file in 4096-byte chunks and decodes it as UTF-8; content that is not a JSON
     * object throws JSONException.
     */
    private static JSONObject readPublicKeyPins() throws IOException, JSONException {
        try (InputStream in = applicationContext.getAssets().open(FILE_PUBLIC_KEYS_JSON)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                content.write(buffer, 0, read);
            }
            return new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
