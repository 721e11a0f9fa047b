// Stand-in for the ITSM web API, which can't be had here. Run with the JDK's source launcher and
// the JDBC driver on the class path:
//   java -cp <classpath> stubs/ItsmApi.java <port> <itsm jdbc url> <db user> <db password> <document folder> [<user id> <password>]
// GET /numbering/{numberingId} answers the rule's next CI number: the last number stored in the
// itsm database with its last dash part increased by one, width kept (CI-2026-0009 -> CI-2026-0010).
// GET /token checks the headers userId and password against the account it was started with and
// answers {"access_token": "<new random token>"}, or 401.
// POST /document keeps the posted JSON as the next numbered file in the document folder; when it was
// started with an account, a post without one of its tokens in Authorization gets 401.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ItsmApi {
    static String jdbcUrl, dbUser, dbPassword, userId, password;
    static Path documentFolder;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final AtomicInteger posts = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        jdbcUrl = args[1];
        dbUser = args[2];
        dbPassword = args[3];
        documentFolder = Path.of(args[4]);
        if (args.length > 6) {
            userId = args[5];
            password = args[6];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/numbering/", ItsmApi::numbering);
        server.createContext("/token", ItsmApi::token);
        server.createContext("/document", ItsmApi::document);
        server.start();
        System.out.println("ITSM API stand-in listening on 127.0.0.1:" + args[0]);
    }

    static void numbering(HttpExchange exchange) throws IOException {
        String numberingId = exchange.getRequestURI().getPath().substring("/numbering/".length());
        try (Connection conn = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
             PreparedStatement psmt = conn.prepareStatement("SELECT last_no FROM numbering_rule WHERE numbering_id = ?")) {
            psmt.setString(1, numberingId);
            ResultSet rs = psmt.executeQuery();
            if (!rs.next()) {
                answer(exchange, 404, "text/plain", "No numbering rule " + numberingId);
                return;
            }
            String[] parts = rs.getString(1).split("-");
            String last = parts[parts.length - 1];
            String next = String.format("%0" + last.length() + "d", Long.parseLong(last) + 1);
            parts[parts.length - 1] = next;
            answer(exchange, 200, "text/plain", String.join("-", parts));
        } catch (Exception e) {
            answer(exchange, 500, "text/plain", e.toString());
        }
    }

    static void token(HttpExchange exchange) throws IOException {
        if (userId == null || !userId.equals(exchange.getRequestHeaders().getFirst("userId"))
                || !password.equals(exchange.getRequestHeaders().getFirst("password"))) {
            answer(exchange, 401, "application/json", "{\"error\": \"invalid credentials\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer(exchange, 200, "application/json", "{\"access_token\": \"" + token + "\"}");
    }

    static void document(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "POST only");
            return;
        }
        if (userId != null && !tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
            answer(exchange, 401, "application/json", "{\"error\": \"invalid token\"}");
            return;
        }
        Files.createDirectories(documentFolder);
        Path file = documentFolder.resolve(String.format("post-%04d.json", posts.incrementAndGet()));
        Files.write(file, exchange.getRequestBody().readAllBytes());
        answer(exchange, 200, "application/json", "{\"result\": \"" + file.getFileName() + "\"}");
    }

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
