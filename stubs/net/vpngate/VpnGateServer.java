// Stand-in for the VPN Gate list server (https://www.vpngate.net/api/iphone/), which can't be reached from here: as the
// JVM's HTTPS proxy on loopback, it answers the app's request itself with stubs/vpngate.csv, under a certificate for
// www.vpngate.net that keytool makes and only this JVM trusts.
package net.vpngate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves a fixed CSV file over HTTPS to clients in this JVM that use the default socket factory
 * and the proxy properties.
 */
public class VpnGateServer {
    private static final String HOST = "www.vpngate.net";
    private static final String PASSWORD = "vpngate";
    private static ServerSocket proxy;

    public static synchronized void start() throws IOException {
        if (proxy != null) {
            return;
        }
        SSLContext tls = certifiedContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            while (true) {
                try (Socket client = proxy.accept()) {
                    readHead(client.getInputStream());
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, HOST, 443, true)) {
                        tunnel.setUseClientMode(false);
                        readHead(tunnel.getInputStream());
                        // Every request gets the same file, whatever its path or query, while the
                        // VPN Gate server returns its current list of servers.
                        byte[] body = Files.readAllBytes(Paths.get("stubs/vpngate.csv"));
                        OutputStream out = tunnel.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                                .getBytes());
                        out.write(body);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        server.setDaemon(true);
        server.start();
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Reads a request up to the empty line after its headers. */
    private static void readHead(InputStream in) throws IOException {
        for (int tail = 0, b = 0; tail != 0x0d0a0d0a && b >= 0; tail = tail << 8 | b) {
            b = in.read();
        }
    }

    private static SSLContext certifiedContext() throws IOException {
        File store = File.createTempFile("vpngate", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.getPath(), "-storepass", PASSWORD, "-alias", HOST, "-keyalg", "EC",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            keytool.waitFor();
            KeyStore keys = KeyStore.getInstance(store, PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }
}
