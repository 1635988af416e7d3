// Stand-in for the download server: java stubs/DownloadServer.java PORT FOLDER. POST /downloadInfo:
// 401 without a Bearer token; 200 with the URL and SHA-256 of FOLDER/<platform in lower case>.apk
// if it exists, else 404. GET /<name> sends FOLDER/<name>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both routes from one HttpServer on localhost, which picks the context with the longest
 * matching path prefix, so /downloadInfo requests reach the second handler and all other paths
 * reach the first; send writes the status and any body, then closes the exchange.
 */
public class DownloadServer {
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : null);
        });
        server.createContext("/downloadInfo", exchange -> {
            Matcher m = Pattern.compile("\"platform\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes()));
            Path file = folder.resolve((m.find() ? m.group(1).toLowerCase() : "") + ".apk");
            if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
                send(exchange, 401, null);
            } else if (!Files.isRegularFile(file)) {
                send(exchange, 404, null);
            } else {
                byte[] hash;
                try {
                    hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + file.getFileName();
                send(exchange, 200, ("{\"downloadURL\":\"" + url + "\",\"hash\":\"" + HexFormat.of().formatHex(hash) + "\"}").getBytes());
            }
        });
        server.start();
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
