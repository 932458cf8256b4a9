package com.draretra.frytally.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the activation service, which cannot be had here: a plain HTTPS server on this
 * machine (127.0.0.1:443) for the app's one service origin. Orders stay pending and unpaid, it
 * never signs a licence, recovery and restore are refused, and a sign-in flow becomes ready only
 * once its link page is visited with an email. Runs reach it through the JVM's hosts file and
 * trust store (see pom.xml).
 */
public final class ActivationService {
    public static final String ORIGIN = "https://license-api.example";
    private static final int[] TIERS = {1, 3, 6, 10};
    private static final int[] PRICES = {0, 199, 599, 999};
    private static HttpsServer server;

    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, String> orderSecrets = new HashMap<>();
    private final Map<String, String> idempotency = new HashMap<>();
    private final Map<String, Flow> flows = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();

    private static final class Flow {
        final String device, challenge;
        final long expires;
        String email = "", confirmation;

        Flow(String device, String challenge, long expires) {
            this.device = device; this.challenge = challenge; this.expires = expires;
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) { super(code); this.status = status; }
    }

    /** Starts the service once per process; a service already bound to the port is used as it is. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "stand-in".toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("service.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException running) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ActivationService service = new ActivationService();
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "activation-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/v1/payment-qr")) {
                send(exchange, 200, "image/png", qr());
            } else if (path.startsWith("/account/link/")) {
                send(exchange, 200, "text/html; charset=utf-8", link(path.substring(14), exchange, body)
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", route(method, path, exchange, body).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, "application/json",
                    ("{\"error\":\"" + refusal.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception malformed) {
            send(exchange, 400, "application/json", "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String method, String path, HttpExchange exchange, byte[] body) throws Exception {
        if (method.equals("GET") && path.equals("/v1/catalog")) return catalog();
        if (method.equals("POST") && path.equals("/v1/upgrade-quote")) return quote(json(body));
        if (method.equals("POST") && path.equals("/v1/orders")) return create(json(body));
        if (path.startsWith("/v1/orders/")) {
            String[] parts = path.substring(11).split("/");
            JSONObject order = owned(parts[0], exchange);
            if (method.equals("GET") && parts.length == 1) return order;
            if (method.equals("POST") && parts.length == 2 && parts[1].equals("payment")) {
                JSONObject payment = json(body);
                return order.put("payment_reference", payment.getString("payment_reference"));
            }
            if (method.equals("POST") && parts.length == 2 && parts[1].equals("receipt")) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (order.getBoolean("receipt_submitted")) throw new Refusal(409, "receipt_final");
                return order.put("receipt_submitted", true).put("receipt_mime", type)
                        .put("receipt_sha256", sha256(body));
            }
        }
        if (method.equals("POST") && path.startsWith("/v1/account/")) return account(path.substring(12), json(body));
        throw new Refusal(404, "not_found");
    }

    private static JSONObject json(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static JSONObject catalog() throws Exception {
        JSONArray plans = new JSONArray();
        for (int i = 0; i < TIERS.length; i++) plans.put(new JSONObject().put("counters", TIERS[i]).put("price_php", PRICES[i]));
        return new JSONObject().put("v", 1).put("currency", "PHP").put("plans", plans)
                .put("configured", true).put("payment_ready", true).put("qrConfigured", true)
                .put("payment", new JSONObject().put("method_id", "bank_transfer_qr").put("qr_url", "/v1/payment-qr")
                        .put("account_name", "Stand-in bank account")
                        .put("instructions", "Pay the exact amount due, then attach the receipt."))
                .put("account_binding", new JSONObject()
                        .put("enabled", !"off".equals(System.getProperty("service.accounts"))).put("configured", true));
    }

    /** Every install here is registered on Free: no paid credit, revision 0. */
    private static JSONObject quote(JSONObject request) throws Exception {
        request.getString("device_hash");
        JSONArray plans = new JSONArray();
        for (int i = 1; i < TIERS.length; i++) {
            plans.put(new JSONObject().put("counters", TIERS[i]).put("plan_price_php", PRICES[i])
                    .put("credit_php", 0).put("amount_php", PRICES[i]));
        }
        return new JSONObject().put("v", 1).put("currency", "PHP").put("current_counters", 1)
                .put("credit_php", 0).put("quote_revision", 0).put("plans", plans);
    }

    private JSONObject create(JSONObject request) throws Exception {
        String kind = request.getString("kind");
        if (kind.equals("recovery")) throw new Refusal(409, "no_recovery_entitlement");
        String key = request.getString("idempotency_key");
        if (idempotency.containsKey(key)) return orders.get(idempotency.get(key));
        int counters = request.getInt("counters");
        int tier = java.util.Arrays.binarySearch(TIERS, counters);
        if (!kind.equals("purchase") || tier <= 0) throw new Refusal(400, "invalid_order");
        String id = UUID.randomUUID().toString();
        JSONObject order = new JSONObject().put("order_id", id).put("order_reference", "ET-" + id)
                .put("status", "pending").put("kind", kind).put("currency", "PHP").put("amount_php", PRICES[tier])
                .put("license", JSONObject.NULL).put("payment_reference", JSONObject.NULL)
                .put("receipt_submitted", false).put("receipt_mime", JSONObject.NULL)
                .put("receipt_sha256", JSONObject.NULL).put("v", 1).put("counters", counters)
                .put("plan_price_php", PRICES[tier]).put("credit_php", 0).put("from_counters", 1)
                .put("quote_revision", request.optLong("quote_revision", 0));
        orders.put(id, order);
        orderSecrets.put(id, request.getString("client_secret"));
        idempotency.put(key, id);
        return order;
    }

    private JSONObject owned(String id, HttpExchange exchange) throws Refusal {
        String secret = orderSecrets.get(id);
        if (secret == null || !("Bearer " + secret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Refusal(404, "order_not_found");
        }
        return orders.get(id);
    }

    private JSONObject account(String operation, JSONObject request) throws Exception {
        String device = request.getString("device_hash");
        long now = System.currentTimeMillis() / 1000;
        switch (operation) {
            case "start": {
                byte[] random = new byte[24];
                new SecureRandom().nextBytes(random);
                String flow = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
                Flow started = new Flow(device, request.getString("code_challenge"), now + 900);
                flows.put(flow, started);
                return new JSONObject().put("flow_id", flow).put("browser_url", ORIGIN + "/account/link/" + flow)
                        .put("expires_at", started.expires);
            }
            case "status":
                String install = request.getString("client_secret");
                return accounts.containsKey(install) ? linked(accounts.get(install)) : answer("none", "", null, 0);
            case "restore":
                throw new Refusal(404, "no_account_entitlement");
            default:
        }
        String id = request.getString("flow_id");
        Flow flow = flows.get(id);
        if (flow == null || !flow.device.equals(device)
                || !flow.challenge.equals(sha256Url(request.getString("code_verifier")))) {
            throw new Refusal(404, "flow_not_found");
        }
        if (flow.expires <= now) throw new Refusal(410, "flow_expired");
        switch (operation) {
            case "poll":
                return flow.email.isEmpty() ? answer("pending", "", null, flow.expires)
                        : answer("ready", flow.email, flow.confirmation, flow.expires);
            case "confirm":
                if (flow.email.isEmpty() || !flow.confirmation.equals(request.getString("confirmation_token"))) {
                    throw new Refusal(409, "account_mismatch");
                }
                flows.remove(id);
                accounts.put(request.getString("client_secret"), flow.email);
                return linked(flow.email);
            case "cancel":
                flows.remove(id);
                return new JSONObject().put("status", "cancelled");
            default:
                throw new Refusal(404, "not_found");
        }
    }

    private static JSONObject linked(String email) throws Exception {
        return answer("linked", email, null, 0);
    }

    private static JSONObject answer(String status, String email, String confirmation, long expires) throws Exception {
        return new JSONObject().put("status", status).put("email", email)
                .put("confirmation_token", confirmation == null ? JSONObject.NULL : confirmation)
                .put("expires_at", expires).put("license", JSONObject.NULL);
    }

    /** The link page signs the flow in with the email that its form sends. */
    private String link(String id, HttpExchange exchange, byte[] body) throws Exception {
        Flow flow = flows.get(id);
        if (flow == null) throw new Refusal(404, "flow_not_found");
        String query = exchange.getRequestURI().getRawQuery();
        String form = query != null ? query : new String(body, StandardCharsets.UTF_8);
        String email = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("email=")) email = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            return "<form method=\"get\"><label>Email <input name=\"email\" type=\"email\"></label>"
                    + "<button>Sign in</button></form>";
        }
        flow.email = email;
        flow.confirmation = UUID.randomUUID().toString();
        return "<p>Signed in as " + email + ". Return to the app to review and link this account.</p>";
    }

    /** A plain two-tone square in place of a bank's QR code. */
    private static byte[] qr() throws IOException {
        BufferedImage image = new BufferedImage(210, 210, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 210; x++) {
            for (int y = 0; y < 210; y++) image.setRGB(x, y, ((x / 30 + y / 30) % 2 == 0) ? 0x000000 : 0xffffff);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    private static String sha256Url(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
