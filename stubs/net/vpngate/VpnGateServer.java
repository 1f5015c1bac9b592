// Stand-in for the VPN Gate list server (http://www.vpngate.net/api/iphone/), which can't be reached from here: it
// serves stubs/vpngate.csv on loopback and makes itself the JVM's HTTP proxy, so that the app's URL reaches it as is.
package net.vpngate;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VpnGateServer {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/iphone/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/vpngate.csv"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
