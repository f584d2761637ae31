/*
 * Starts a loopback HTTP server that answers every request with 204 and no body. It prints this
 * JVM's pid, then sends itself a GET every 200 ms so an attached agent has calls to trace.
 */
package ai.traceable.agent.java.instrument;

import com.sun.net.httpserver.HttpServer;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

// Target JVM for the attach tests: keeps making HTTP GETs to a loopback server until it is ended.
public class TracedApp {

    public static void main(String... args) throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The first line is the pid, which the runtime name starts with on HotSpot.
        System.out.println(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Reading the response code makes the request actually go out and complete.
            connection.getResponseCode();
            connection.disconnect();
            Thread.sleep(200);
        }
    }
}
