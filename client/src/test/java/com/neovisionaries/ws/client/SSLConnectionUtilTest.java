/*
 * Robolectric tests that run SSLConnectionUtil against a real TLS server on the loopback address.
 * Each test creates a KonyMain activity before calling configureSSLPinning, so the application
 * context that KonyMain keeps in onCreate is set first. Only then does the test open connections.
 * The server's key and certificate come from a PKCS12 test resource. The same key store also
 * serves as the server's trust material, so a client built from serverContext always accepts this
 * server.
 */
package com.neovisionaries.ws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.konylabs.android.KonyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class SSLConnectionUtilTest {

    private SSLContext serverContext;
    private SSLServerSocket server;

    /** A local TLS server on 127.0.0.1 with the certificate that the app ships in certs/. */
    @Before
    public void startServer() throws Exception {
        char[] password = "password".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(getClass().getResourceAsStream("/server.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which the tests read back through getLocalPort;
        // the backlog is 5 and only the loopback address is bound.
        server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                // An SSL server socket's accept returns before any handshake; reading one byte
                // drives the server side of the handshake, and try-with-resources then closes the
                // connection.
                try (Socket client = server.accept()) {
                    client.getInputStream().read();
                } catch (Exception ignored) {
                    // a refused handshake or the server closing
                }
            }
        });
        // Daemon, so an accept still blocked after the tests end does not keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @After
    public void stopServer() throws Exception {
        // Closing makes the blocked accept throw, the exception is swallowed, and isClosed then
        // ends the acceptor loop.
        server.close();
    }

    private SSLSocket connect(SSLContext context) throws Exception {
        // A null context selects the factory under test; any other context tests the server with
        // its own socket factory.
        SSLSocket socket = (SSLSocket) (context == null ? SSLConnectionUtil.getSSLSocketFactory() : context.getSocketFactory())
                .createSocket("127.0.0.1", server.getLocalPort());
        // Forcing the handshake here makes trust failures surface inside connect and ensures the
        // session already holds the peer certificates that verification reads.
        socket.startHandshake();
        return socket;
    }

    @Test
    public void applicationPropertiesPinPublicKeysPerHost() throws Exception {
        Robolectric.buildActivity(KonyMain.class).create();
        SSLConnectionUtil.configureSSLPinning();

        try (SSLSocket socket = connect(serverContext)) {
            // The port changes on every run, so this call is expected to pass on the host alone;
            // the next call reaches the same server under another host name and must fail.
            SSLConnectionUtil.verifySSLPublicKeyPins(socket, "wss://127.0.0.1:" + server.getLocalPort() + "/events");
            WebSocketException wrongPin = assertThrows(WebSocketException.class,
                    () -> SSLConnectionUtil.verifySSLPublicKeyPins(socket, "wss://localhost/events"));
            assertEquals(WebSocketError.NETWORK_SECURITY_ERROR, wrongPin.getError());
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenReadsTabPropertiesAndTrustsShippedCertificates() throws Exception {
        Robolectric.buildActivity(KonyMain.class).create();
        SSLConnectionUtil.configureSSLPinning();

        try (SSLSocket socket = connect(null)) {
            // connect(null) handshakes with SSLConnectionUtil's own factory, so reaching this line
            // means that factory trusted the server; the name check confirms the peer is the local
            // test server.
            assertEquals("CN=127.0.0.1", socket.getSession().getPeerPrincipal().getName());
        }
    }

    /** A host app whose assets hold no application.properties. */
    public static class AppWithoutAssets extends KonyMain {
        @Override
        public Context getApplicationContext() {
            // KonyMain's onCreate stores the result of getApplicationContext(), so this wrapper,
            // which changes only the assets, is the context that gets stored.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    // A fresh AssetManager that holds nothing, so every asset lookup through this
                    // context fails.
                    return new AssetManager();
                }
            };
        }
    }

    @Test
    public void missingApplicationPropertiesIsOnlyLogged() {
        Robolectric.buildActivity(AppWithoutAssets.class).create();
        SSLConnectionUtil.configureSSLPinning();

        // The test passes only if configureSSLPinning returns without throwing and the first log
        // entry under this tag starts with exactly this text.
        assertTrue(ShadowLog.getLogsForTag("SSLConnectionUtil").get(0).msg.startsWith("error occured in configureSSLPinning method"));
    }
}
