/*
 * Stand-in for the account API server (sign-in by e-mail code and the device list), on a loopback
 * port. The e-mail is not sent: the code is printed instead.
 *   POST /api/auth/request-code {"email"}          a random 6-digit code for that address
 *   POST /api/auth/verify-code  {"email","code"}   {"session_token": ...} for the right code, else 401
 *   GET  /api/devices  (Authorization: Bearer T)   the devices given at start, 401 for an unknown token
 *
 * Run: java stubs/ApiServer.java PORT [NAME|RELAY|CODE ...]   (PORT 0 takes a free port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        StringBuilder devices = new StringBuilder("[");
        for (int i = 1; i < args.length; i++) {
            String[] d = args[i].split("\\|", 3);
            if (devices.length() > 1) devices.append(',');
            devices.append("{\"name\":").append(quote(d[0])).append(",\"relay\":").append(quote(d[1]))
                    .append(",\"code\":").append(quote(d[2])).append('}');
        }
        String deviceList = devices.append(']').toString();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/auth/request-code", ex -> {
            String email = field(body(ex), "email");
            if (!ex.getRequestMethod().equals("POST") || email == null || email.isEmpty()) { reply(ex, 400, "{}"); return; }
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(email, code);
            System.out.println("code for " + email + ": " + code);
            reply(ex, 200, "{}");
        });
        server.createContext("/api/auth/verify-code", ex -> {
            String body = body(ex), email = field(body, "email"), code = field(body, "code");
            if (!ex.getRequestMethod().equals("POST") || email == null || code == null || !code.equals(codes.get(email))) {
                reply(ex, 401, "{\"error\":\"wrong code\"}");
                return;
            }
            codes.remove(email);
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            System.out.println("signed in: " + email);
            reply(ex, 200, "{\"session_token\":" + quote(token) + "}");
        });
        server.createContext("/api/devices", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) reply(ex, 401, "{\"error\":\"unauthorized\"}");
            else reply(ex, 200, deviceList);
        });
        server.start();
        System.out.println("api server listening on port " + server.getAddress().getPort());
    }

    static String body(HttpExchange ex) throws java.io.IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int status, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** The string value of a top-level key of a flat JSON object, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            char e = s.charAt(++i);
            if (e == 'u') { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
        }
        return out.toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
