// Stub of the account and server-list API (and the update manifest) that the app's Api talks to,
// whose real hosts can't be reached here. State is kept in memory; the offer, invites, servers
// and update come from data.json beside this file. Payment is a billing service: its stand-in
// hands out a checkout link and leaves the account unpaid; only a test's own markPaid() pays.
// Run on its own: see README.md.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubServer {
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final JSONObject data;
    /** The trial's length: data.json's trial_hours unless stub.trial.hours is set; tests may change it. */
    public volatile long trialSeconds;
    private final byte[] signingKey = new byte[Ed25519.SECRET_KEY_SIZE];
    private final byte[] publicKey = new byte[Ed25519.PUBLIC_KEY_SIZE];
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> trialAddresses = new HashSet<>();
    private final HttpServer http;
    private int nextHost = 2;

    private static final class Account {
        final String id;
        long expires;
        boolean trial;
        final List<JSONObject> devices = new ArrayList<>();
        final String variableSymbol;

        Account(String id, long expires, boolean trial, String variableSymbol) {
            this.id = id;
            this.expires = expires;
            this.trial = trial;
            this.variableSymbol = variableSymbol;
        }
    }

    /** Starts on the given loopback port (0: a free one). */
    public StubServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.data", "stubs/server/stub/data.json"))), StandardCharsets.UTF_8));
        trialSeconds = Long.getLong("stub.trial.hours", data.optLong("trial_hours", 24)) * 3600;
        Ed25519.generatePrivateKey(random, signingKey);
        Ed25519.generatePublicKey(signingKey, 0, publicKey, 0);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public String baseUrl() {
        return url() + "/api/v1";
    }

    public String manifestUrl() {
        return url() + "/dl/latest.json";
    }

    public String publicKeyB64() {
        return Base64.getEncoder().encodeToString(publicKey);
    }

    /** Points the app's Api (dorderel.* system properties) at this stub. */
    public void install() {
        System.setProperty("dorderel.api.base", baseUrl());
        System.setProperty("dorderel.manifest.url", manifestUrl());
        System.setProperty("dorderel.signing.key", publicKeyB64());
    }

    public void stop() {
        http.stop(0);
    }

    /** The billing side, for tests: a payment of the given months arrived for the account. */
    public synchronized void markPaid(String id, int months) {
        Account a = accounts.get(id);
        long now = now();
        a.expires = Math.max(a.expires, now) + months * 30L * 86400;
        a.trial = false;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            respond(ex);
        } catch (Exception e) {
            sendError(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void respond(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        JSONObject body = new JSONObject();
        byte[] in = ex.getRequestBody().readAllBytes();
        if (in.length > 0) body = new JSONObject(new String(in, StandardCharsets.UTF_8));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account acc = auth != null && auth.startsWith("Bearer ") ? accounts.get(auth.substring(7)) : null;
        String caller = ex.getRemoteAddress().getAddress().getHostAddress();

        if (path.equals("/dl/latest.json")) {
            send(ex, 200, new JSONObject().put("android", data.getJSONObject("update")));
        } else if (path.equals("/api/v1/ip")) {
            send(ex, 200, new JSONObject().put("ip", caller));
        } else if (path.equals("/api/v1/servers")) {
            send(ex, 200, servers());
        } else if (path.equals("/api/v1/account") && method.equals("POST")) {
            String invite = body.optString("invite", null);
            boolean trial;
            if (invite != null) {
                if (!isInvite(invite)) {
                    sendError(ex, 403, "invalid invite");
                    return;
                }
                trial = true;
            } else {
                trial = trialAddresses.add(caller);
            }
            Account a = new Account(newId(), now() + (trial ? trialSeconds : 0), trial,
                    String.valueOf(1_000_000_000L + random.nextInt(1_000_000_000)));
            accounts.put(a.id, a);
            send(ex, 200, account(a));
        } else if (acc == null) {
            sendError(ex, 401, "unknown account");
        } else if (path.equals("/api/v1/account") && method.equals("GET")) {
            send(ex, 200, account(acc));
        } else if (path.equals("/api/v1/devices") && method.equals("POST")) {
            addDevice(ex, acc, body.getString("public_key"));
        } else if (path.startsWith("/api/v1/devices/") && method.equals("DELETE")) {
            String key = URLDecoder.decode(path.substring("/api/v1/devices/".length()), StandardCharsets.UTF_8);
            acc.devices.removeIf(d -> d.optString("public_key").equals(key));
            send(ex, 204, null);
        } else if ((path.equals("/api/v1/pay") || path.equals("/api/v1/pay-card")) && method.equals("POST")) {
            byte[] token = new byte[16];
            random.nextBytes(token);
            String link = data.getString("checkout") + Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            send(ex, 200, new JSONObject().put("checkout_link", link));
        } else {
            sendError(ex, 404, "not found");
        }
    }

    private void addDevice(HttpExchange ex, Account acc, String key) throws Exception {
        for (Account other : accounts.values()) {
            for (JSONObject d : other.devices) {
                if (!d.getString("public_key").equals(key)) continue;
                if (other == acc) send(ex, 200, d);
                else sendError(ex, 409, "key in use");
                return;
            }
        }
        int max = maxDevices(acc);
        if (acc.devices.size() >= max) {
            sendError(ex, 403, (acc.trial ? "trial " : "") + "device limit (" + max + ")");
            return;
        }
        int host = nextHost++;
        JSONObject d = new JSONObject().put("public_key", key)
                .put("ip4", "10.64." + (host >> 8) + "." + (host & 255))
                .put("ip6", "fc00:bbbb:bbbb:bb01::" + Integer.toHexString(host))
                .put("created", now());
        acc.devices.add(d);
        send(ex, 200, d);
    }

    private boolean isInvite(String invite) throws Exception {
        JSONArray invites = data.getJSONArray("invites");
        for (int i = 0; i < invites.length(); i++) if (invites.getString(i).equals(invite)) return true;
        return false;
    }

    private int maxDevices(Account a) throws Exception {
        return a.trial ? data.getInt("trial_max_devices") : data.getInt("max_devices");
    }

    private JSONObject account(Account a) throws Exception {
        JSONObject payment = new JSONObject(data.getJSONObject("payment").toString())
                .put("variable_symbol", a.variableSymbol)
                .put("message", a.id);
        return new JSONObject().put("id", a.id).put("expires", a.expires).put("active", a.expires > now())
                .put("trial", a.trial).put("devices", new JSONArray(a.devices)).put("max_devices", maxDevices(a))
                .put("payment", payment);
    }

    private JSONObject servers() throws Exception {
        byte[] payload = new JSONObject().put("valid_until", now() + 3600)
                .put("servers", data.getJSONArray("servers")).toString().getBytes(StandardCharsets.UTF_8);
        byte[] sig = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(signingKey, 0, payload, 0, payload.length, sig, 0);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(sig));
    }

    private String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub API at " + s.url());
        System.out.println("Public key: " + s.publicKeyB64());
        System.out.println("Point the app at it with -Ddorderel.api.base=" + s.baseUrl()
                + " -Ddorderel.manifest.url=" + s.manifestUrl() + " -Ddorderel.signing.key=" + s.publicKeyB64());
    }
}
