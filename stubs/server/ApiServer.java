// A small working replacement of the app's API server, which can't be had here. It serves the
// two calls that the notification poll job makes, computed from a JSON file of notifications
// (an array of entries in the shape that NotificationParser reads), read anew on each request:
//   GET /notification/count?token=T  -> {"code":0,"count":N}, N the entries with "is_new": true
//   GET /notification/all/0?token=T  -> {"code":0,"content":[the entries]}
// A missing or wrong token gets {"code":1}. Start: java stubs/server/ApiServer.java PORT TOKEN FILE
// (PORT 0 takes a free one); it listens on 127.0.0.1 and prints its base URL.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        String token = args[1];
        Path file = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/notification/", exchange -> {
            String body;
            try {
                body = answer(exchange, token, Files.readString(file).trim());
            } catch (RuntimeException e) {
                body = "{\"code\":1,\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The reply body, or null for an unknown path. */
    static String answer(HttpExchange exchange, String token, String entries) {
        String path = exchange.getRequestURI().getPath();
        boolean count = path.equals("/notification/count");
        if (!count && !path.equals("/notification/all/0")) return null;
        String query = exchange.getRequestURI().getRawQuery();
        String given = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) given = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        if (!token.equals(given)) return "{\"code\":1}";
        if (!count) return "{\"code\":0,\"content\":" + entries + "}";
        int n = 0;
        for (Object entry : (List<?>) new Json(entries).value()) {
            if (entry instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) entry).get("is_new"))) n++;
        }
        return "{\"code\":0,\"count\":" + n + "}";
    }

    /** Reads JSON text into maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new HashMap<>();
                i++;
                while (!next('}')) {
                    next(',');
                    skipSpace();
                    String key = (String) value();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (!next(']')) {
                    next(',');
                    list.add(value());
                }
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            int k = "bfnrt".indexOf(ch);
                            if (k >= 0) ch = "\b\f\n\r\t".charAt(k);
                        }
                    }
                    out.append(ch);
                }
                i++;
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return Double.parseDouble(word);
            }
        }

        private boolean next(char c) {
            skipSpace();
            if (s.charAt(i) != c) return false;
            i++;
            return true;
        }

        private void expect(char c) {
            if (!next(c)) throw new IllegalArgumentException("Expected " + c + " at " + i);
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
