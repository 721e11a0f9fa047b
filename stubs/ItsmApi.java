// Stand-in for the ITSM web API, which can't be had here. Run with the JDK's source launcher and
// the JDBC driver on the class path:
//   java -cp <classpath> stubs/ItsmApi.java <port> <itsm jdbc url> <db user> <db password>
// GET /numbering/{numberingId} answers the rule's next CI number: the last number stored in the
// itsm database with its last dash part increased by one, width kept (CI-2026-0009 -> CI-2026-0010).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ItsmApi {
    static String jdbcUrl, dbUser, dbPassword;

    public static void main(String[] args) throws Exception {
        jdbcUrl = args[1];
        dbUser = args[2];
        dbPassword = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/numbering/", ItsmApi::numbering);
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

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
