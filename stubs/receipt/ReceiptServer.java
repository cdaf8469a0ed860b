// Stand-in for the maker's receipt server (billing.example), which can't be had here: an HTTP
// server on a loopback port that serves /receipt/billing_android.php. It keeps every request it
// got, decoded from Base64, always refuses receipt checks (request 300) and takes billing logs
// (request 310). Callers reach it by pointing http.proxyHost and http.proxyPort at port().
package receipt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiptServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ReceiptServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/receipt/billing_android.php", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String query = exchange.getRequestURI().getRawQuery();
        String request = new String(Base64.getDecoder().decode(query.substring(query.indexOf("q=") + 2)), StandardCharsets.UTF_8);
        requests.add(request);
        byte[] answer = new byte[0];
        if (new JSONObject(request).optInt("request") == 300)
            answer = Base64.getEncoder().encode("{\"result\":\"refused\"}".getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
