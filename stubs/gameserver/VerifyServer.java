/*
 * STAND-IN for the game's verify server (not rebuilt): a small HTTP server on the loopback
 * address at a free port. A POSTed form whose tid, sign and content are non-empty is answered
 * {"status":0} (valid), any other {"status":1}.
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class VerifyServer {
    private final HttpServer server;

    public VerifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            boolean valid = !form.getOrDefault("tid", "").isEmpty() && !form.getOrDefault("sign", "").isEmpty()
                    && !form.getOrDefault("content", "").isEmpty();
            byte[] reply = ("{\"status\":" + (valid ? 0 : 1) + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/verify";
    }

    public void stop() {
        server.stop(0);
    }
}
