/*
 * Stand-in for the Google Drive v3 REST server, which can't be reached here: HTTPS on this
 * machine's port 443, files in memory. The test JVM's settings (pom.xml) point www.googleapis.com
 * here (the hosts file beside this one) and trust its key (scripts/generate.sh).
 */
package drive;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class DriveServer {
    /** The headers of each request that reached the server. */
    public static final List<Headers> REQUESTS = new CopyOnWriteArrayList<>();
    /** Each file's JSON, mimeType and content, by id. */
    private static final Map<String, String[]> FILES = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", DriveServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        REQUESTS.add(headers);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String id = path.replace("/drive/v3/files/", "");
        String authorization = headers.getFirst("Authorization");
        int status = 200;
        String type = "application/json";
        String body;
        // Any value after "Bearer " is accepted here, while Drive checks the token and answers 401
        // when it is invalid or expired.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            status = 401;
            body = error(status, "Login Required.");
        } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
            id = UUID.randomUUID().toString();
            String mimeType = headers.getFirst("Content-Type");
            body = "{\"id\":\"" + id + "\",\"mimeType\":" + JSONObject.quote(mimeType) + "}";
            String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            FILES.put(id, new String[] {body, mimeType, content});
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            // All stored files come back in one answer, each holding only id and mimeType, and
            // query parameters such as q or pageSize are ignored. Drive's files.list filters and
            // pages its results.
            body = FILES.values().stream().map(file -> file[0]).collect(Collectors.joining(",", "{\"files\":[", "]}"));
        } else if (method.equals("GET") && FILES.containsKey(id)) {
            boolean media = "alt=media".equals(exchange.getRequestURI().getQuery());
            type = media ? FILES.get(id)[1] : type;
            body = FILES.get(id)[media ? 2 : 0];
        } else {
            status = 404;
            body = error(status, "File not found: " + id);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
    }
}
