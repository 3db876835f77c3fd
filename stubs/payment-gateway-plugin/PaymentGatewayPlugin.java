import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a payment-gateway plug-in: the HTTP service that PaymentGatewayPluginService (001_bridalio) calls at
 * each URL of a payment gateway.
 *   GET  {url}/ping                  200
 *   POST {url}/payment               JSON depositId, amount, currency, description, returnUrl, language: the payment is
 *                                    kept and answered 201 with Location {url}/payment?depositId=...; 400 when depositId,
 *                                    amount or returnUrl is missing
 *   GET  {url}/payment?depositId=    200 with the kept payment as a JSON object; 404 when unknown
 * {url} may carry any path (http://localhost:8180/a, http://localhost:8180/b), so one stand-in serves several gateways.
 *
 * Run: java stubs/payment-gateway-plugin/PaymentGatewayPlugin.java [port, 8180 by default]
 */
public class PaymentGatewayPlugin {

    private static final Pattern MEMBER = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    // the prepared payments: depositId -> member name -> its JSON value as sent
    private final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new PaymentGatewayPlugin()::handle);
        server.start();
        System.out.println("Payment-gateway plug-in stand-in on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + exchange.getRequestURI());
        if (method.equals("GET") && path.endsWith("/ping")) {
            answer(exchange, 200, "");
        } else if (method.equals("POST") && path.endsWith("/payment")) {
            preparePayment(exchange, path);
        } else if (method.equals("GET") && path.endsWith("/payment")) {
            Map<String, String> payment = payments.get(parameter(exchange.getRequestURI().getRawQuery(), "depositId"));
            answer(exchange, payment == null ? 404 : 200, payment == null ? "" : toJson(payment));
        } else {
            answer(exchange, 404, "");
        }
    }

    private void preparePayment(HttpExchange exchange, String path) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> payment = new LinkedHashMap<>();
        Matcher member = MEMBER.matcher(body);
        while (member.find()) {
            payment.put(member.group(1), member.group(2));
        }
        String depositId = unquote(payment.get("depositId"));
        if (depositId == null || unquote(payment.get("amount")) == null || unquote(payment.get("returnUrl")) == null) {
            answer(exchange, 400, "depositId, amount and returnUrl are required");
            return;
        }
        payments.put(depositId, payment);
        exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + path
                + "?depositId=" + URLEncoder.encode(depositId, "UTF-8"));
        answer(exchange, 201, "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (body.startsWith("{")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String toJson(Map<String, String> payment) {
        StringBuilder json = new StringBuilder("{");
        payment.forEach((name, value) -> json.append(json.length() > 1 ? "," : "").append('"').append(name).append("\":").append(value));
        return json.append('}').toString();
    }

    // a JSON value as text: strings without quotes and escapes, null for null or a missing member
    private static String unquote(String value) {
        if (value == null || value.equals("null")) {
            return null;
        }
        if (!value.startsWith("\"")) {
            return value;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                c = value.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            text.append(c);
        }
        return text.toString();
    }

    private static String parameter(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }
}
