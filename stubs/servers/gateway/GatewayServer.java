/*
 * STAND-IN for the payment gateway behind the gateway client (com.jaldator.library), which can't
 * be had. An HTTP server on 127.0.0.1 (the JDK's) that takes the client's form POSTs, one path a
 * call (/session/create, /session/check, /session/cancel, /session/destroy, /session/fields,
 * /session/search, /session/send, /reports/openauths, /reports/openbatch, /reports/transaction,
 * /reports/search, /images/signature, /images/receipt, /images/check, /images/sendreceipt), and
 * answers {"reply": "<reply object as a JSON string>"}. It keeps what it is sent: sessions and
 * their states, the images kept with each transaction; its transactions come from a file. An API
 * key it does not know gets {"reply": null, "error": "unauthorized"}.
 * Run alone: GatewayServer <port> <api key> <transactions file>.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class GatewayServer
{
    private final HttpServer server;
    private final String apiKey;
    /** Sessions by id, each its fields (amount, description, status, email). */
    public final Map<String, Map<String, String>> sessions = new LinkedHashMap<>();
    /** Transactions by id: amount, cardLast4, status, date, and the images kept (kind to base64). */
    public final Map<String, Map<String, String>> transactions = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> images = new LinkedHashMap<>();
    private int nextSession = 1, nextImage = 1;

    public GatewayServer(int port, String apiKey, Path transactionsFile) throws IOException
    {
        this.apiKey = apiKey;
        for (String line : Files.readAllLines(transactionsFile)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\^");
            Map<String, String> t = new LinkedHashMap<>();
            t.put("amount", f[1]);
            t.put("cardLast4", f[2]);
            t.put("status", f[3]);
            t.put("date", f[4]);
            transactions.put(f[0], t);
            images.put(f[0], new LinkedHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void start()
    {
        server.start();
        System.out.println("[gateway] serving " + transactions.size() + " transactions on " + server.getAddress());
    }

    public void stop()
    {
        server.stop(0);
    }

    private static Map<String, String> form(String body)
    {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try {
            respond(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException
    {
        Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String envelope;
        if (!apiKey.equals(p.get("apiKey"))) {
            envelope = "{\"reply\":null,\"error\":\"unauthorized\"}";
        } else {
            JSONObject reply;
            try {
                reply = answer(path, p);
            } catch (IllegalArgumentException e) {
                reply = new JSONObject().put("result", "error").put("message", e.getMessage());
            }
            envelope = new JSONObject().put("reply", reply.toString()).toString();
        }
        System.out.println("[gateway] " + path + " " + p.keySet() + " -> " + envelope.length() + " bytes");
        byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> found(Map<String, Map<String, String>> all, String id, String what)
    {
        Map<String, String> item = id == null ? null : all.get(id);
        if (item == null)
            throw new IllegalArgumentException("no " + what + " " + id);
        return item;
    }

    private JSONArray ids(Map<String, Map<String, String>> all, Predicate<Map<String, String>> which)
    {
        JSONArray ids = new JSONArray();
        for (Map.Entry<String, Map<String, String>> item : all.entrySet())
            if (which.test(item.getValue()))
                ids.put(item.getKey());
        return ids;
    }

    private String total(JSONArray ids) throws JSONException
    {
        double total = 0;
        for (int i = 0; i < ids.length(); i++)
            total += Double.parseDouble(transactions.get(ids.getString(i)).get("amount"));
        return String.format(java.util.Locale.US, "%.2f", total);
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException
    {
        JSONObject reply = new JSONObject().put("result", "success");
        switch (path) {
            case "/session/create": {
                if (p.get("amount") == null)
                    throw new IllegalArgumentException("no amount");
                Map<String, String> session = new LinkedHashMap<>();
                session.put("amount", p.get("amount"));
                session.put("description", p.getOrDefault("description", ""));
                session.put("status", "open");
                String id = "S-" + nextSession++;
                sessions.put(id, session);
                return reply.put("sessionId", id).put("status", "open");
            }
            case "/session/check":
                return reply.put("status", found(sessions, p.get("sessionId"), "session").get("status"));
            case "/session/cancel": {
                Map<String, String> session = found(sessions, p.get("sessionId"), "session");
                if (session.get("status").equals("cancelled"))
                    throw new IllegalArgumentException("session " + p.get("sessionId") + " is already cancelled");
                session.put("status", "cancelled");
                return reply.put("status", "cancelled");
            }
            case "/session/destroy":
                found(sessions, p.get("sessionId"), "session");
                sessions.remove(p.get("sessionId"));
                return reply;
            case "/session/fields":
                return reply.put("fields", new JSONObject(found(sessions, p.get("sessionId"), "session")));
            case "/session/search":
                return reply.put("sessionIds", ids(sessions, s -> p.getOrDefault("status", "").isEmpty() || s.get("status").equals(p.get("status"))));
            case "/session/send": {
                Map<String, String> session = found(sessions, p.get("sessionId"), "session");
                if (p.get("email") == null || !p.get("email").contains("@"))
                    throw new IllegalArgumentException("no e-mail address");
                session.put("email", p.get("email"));
                session.put("status", "sent");
                return reply.put("status", "sent");
            }
            case "/reports/openauths": {
                JSONArray ids = ids(transactions, t -> t.get("status").equals("auth"));
                return reply.put("transactionIds", ids).put("total", total(ids));
            }
            case "/reports/openbatch": {
                JSONArray ids = ids(transactions, t -> t.get("status").equals("captured"));
                return reply.put("transactionIds", ids).put("count", ids.length()).put("total", total(ids));
            }
            case "/reports/transaction": {
                String id = p.get("transactionId");
                Map<String, String> t = found(transactions, id, "transaction");
                for (Map.Entry<String, String> field : t.entrySet())
                    reply.put(field.getKey(), field.getValue());
                return reply.put("images", new JSONArray(images.get(id).keySet()));
            }
            case "/reports/search": {
                String from = p.getOrDefault("fromDate", ""), to = p.getOrDefault("toDate", "99999999");
                return reply.put("transactionIds", ids(transactions, t -> t.get("date").compareTo(from) >= 0 && t.get("date").compareTo(to) <= 0));
            }
            case "/images/signature":
            case "/images/receipt":
            case "/images/check": {
                String id = p.get("transactionId");
                found(transactions, id, "transaction");
                String image = p.getOrDefault("image", "");
                if (image.isEmpty() || !image.matches("[A-Za-z0-9+/=]+"))
                    throw new IllegalArgumentException("no base64 image");
                images.get(id).put(path.substring(8), image);
                return reply.put("imageId", "IMG-" + nextImage++);
            }
            case "/images/sendreceipt": {
                String id = p.get("transactionId");
                found(transactions, id, "transaction");
                if (!images.get(id).containsKey("receipt"))
                    throw new IllegalArgumentException("no receipt image kept for " + id);
                if (p.get("email") == null || !p.get("email").contains("@"))
                    throw new IllegalArgumentException("no e-mail address");
                return reply.put("status", "sent");
            }
            default:
                throw new IllegalArgumentException("no call " + path);
        }
    }

    public static void main(String[] args) throws Exception
    {
        new GatewayServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2])).start();
    }
}
