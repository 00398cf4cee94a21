package com.prirovan.connector.server;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the connector SDK's server (C1 API and CIP), for tests: an HTTP server on a loopback
 * port that follows the path scheme written at the top of WebService. Users, tickets, sessions,
 * devices, master data, opt-ins, properties, bookmarks, purchases (whose products are the
 * entitlements), tracking events and contractors live in memory, and every answer is worked out
 * from what earlier requests stored. Errors come as {"status": ..., "errors": [{"code", "message"}]};
 * wrong credentials get 403. With a client key and secret set, signed requests must carry a valid
 * signature. Offer sets and in-app offers are the server's own configuration, set by the test.
 */
public class C1StandInServer {

    private final HttpServer server;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);

    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Set<String> loginTickets = new LinkedHashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> serviceTickets = new HashMap<>();
    private final Map<String, String[]> serviceSessions = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Set<String> trackingIds = new LinkedHashSet<>();
    private final Map<String, String> trackingUsers = new HashMap<>();
    private final Map<String, Map<String, Object>> stores = new HashMap<>();
    private final List<Map<String, Object>> purchases = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, List<String>> offers = new HashMap<>();
    private final Map<String, String> migrations = new HashMap<>();
    private String clientKey;
    private String clientSecret;

    public C1StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The URL to set as apiBaseUrl and cipBaseUrl; tracking events go to baseUrl() + "events".
     */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setClient(String key, String secret) {
        clientKey = key;
        clientSecret = secret;
    }

    public synchronized void addOffer(String offerSetId, String offerId) {
        offers.computeIfAbsent(offerSetId, k -> new ArrayList<>()).add(offerId);
    }

    public synchronized void addInAppOffer(String storeId, String appId, String identifier) {
        offers.computeIfAbsent(storeId + "/" + appId, k -> new ArrayList<>()).add(identifier);
    }

    public synchronized String getMigration(String migrationId) {
        return migrations.get(migrationId);
    }

    private static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object reply;
        try {
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                checkSignature(exchange, body);
                reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath().substring(1),
                        query(exchange.getRequestURI().getRawQuery()), body);
            }
            status = reply == null ? 204 : 200;
        } catch (Fail f) {
            status = f.status;
            reply = map("status", f.status, "errors", List.of(map("code", f.code, "message", f.getMessage())));
        } catch (IOException | RuntimeException e) {
            status = 400;
            reply = map("status", 400, "errors", List.of(map("code", "bad_request", "message", String.valueOf(e))));
        }
        byte[] bytes = reply == null ? new byte[0] : json.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void checkSignature(HttpExchange exchange, String body) {
        String signature = exchange.getRequestHeaders().getFirst("X-C1-Signature");
        if (clientSecret == null || signature == null) {
            return;
        }
        try {
            String time = exchange.getRequestHeaders().getFirst("X-C1-Timestamp");
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8))) {
                md5.append(String.format("%02x", b));
            }
            String uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(
                    (exchange.getRequestMethod() + "\n" + uri + "\n" + time + "\n" + md5).getBytes(StandardCharsets.UTF_8)));
            if (!clientKey.equals(exchange.getRequestHeaders().getFirst("X-C1-Client-Key")) || !expected.equals(signature)) {
                throw new Fail(401, "bad_signature", "Request signature does not match");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String[] g;

    private boolean is(String request, String pattern) {
        Matcher m = Pattern.compile(pattern.replace("{}", "([^/]+)")).matcher(request);
        if (!m.matches()) {
            return false;
        }
        g = new String[m.groupCount() + 1];
        for (int i = 1; i <= m.groupCount(); i++) {
            g[i] = m.group(i) == null ? null : URLDecoder.decode(m.group(i), StandardCharsets.UTF_8);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private Object route(String r, Map<String, List<String>> q, String text) throws IOException {
        Object parsed = text.isEmpty() ? null : json.fromJson(text);
        Map<String, Object> in = parsed instanceof Map ? (Map<String, Object>) parsed : new HashMap<>();
        if (is(r, "\\w+ users/{}(/.*)?")) {
            user(g[1]);
        }

        // devices and tracking ids
        if (is(r, "POST devices") || is(r, "PUT devices/{}")) {
            String deviceId = g.length > 1 ? g[1] : (String) in.get("device_id");
            if (g.length > 1 && !devices.containsKey(deviceId)) {
                throw new Fail(404, "unknown_device", "Device is not registered");
            }
            String trackingId = devices.containsKey(deviceId) ? devices.get(deviceId)
                    : trackingIds.contains(in.get("tracking_id")) ? (String) in.get("tracking_id") : newTrackingId();
            devices.put(deviceId, trackingId);
            return map("tracking_id", trackingId);
        }
        if (is(r, "POST tracking-ids")) {
            return map("tracking_id", newTrackingId());
        }

        // login and sessions
        if (is(r, "POST login-tickets")) {
            String ticket = id();
            loginTickets.add(ticket);
            return map("login_ticket", ticket);
        }
        if (is(r, "POST sessions")) {
            if (!loginTickets.remove(in.get("login_ticket"))) {
                throw new Fail(403, "invalid_login_ticket", "Login ticket is unknown or used");
            }
            String userId = userByLogin((String) in.get("login"));
            if (userId == null || !users.get(userId).get("password").equals(in.get("password"))) {
                throw new Fail(403, "bad_credentials", "Wrong login or password");
            }
            linkTracking((String) in.get("tracking_id"), userId);
            String sessionId = id();
            sessions.put(sessionId, userId);
            return session(sessionId, userId);
        }
        if (is(r, "GET sessions/{}")) {
            return session(g[1], session(g[1]));
        }
        if (is(r, "DELETE sessions/{}")) {
            session(g[1]);
            sessions.remove(g[1]);
            return null;
        }
        if (is(r, "POST sessions/{}/service-tickets")) {
            String ticket = id();
            serviceTickets.put(ticket, new String[] { session(g[1]), required(in, "service_id") });
            return map("service_ticket", ticket);
        }
        if (is(r, "POST service-sessions")) {
            String[] ticket = serviceTickets.get(in.get("service_ticket"));
            if (ticket == null || !ticket[1].equals(in.get("service_id")) || !users.containsKey(ticket[0])) {
                throw new Fail(403, "invalid_service_ticket", "Service ticket is not valid for this service");
            }
            String id = id();
            serviceSessions.put(id, new String[] { ticket[0], (String) in.get("service_ticket") });
            return session(id, ticket[0]);
        }
        if (is(r, "(GET|DELETE) service-sessions/{}")) {
            String[] serviceSession = serviceSessions.get(g[2]);
            if (serviceSession == null || !serviceSession[1].equals(first(q, "service_ticket"))) {
                throw new Fail(404, "unknown_session", "Service session is unknown");
            }
            if (g[1].equals("DELETE")) {
                serviceSessions.remove(g[2]);
                return null;
            }
            return session(g[2], serviceSession[0]);
        }

        // single sign-on: the account behind the device's tracking id
        if (is(r, "POST sso/sessions")) {
            String userId = trackingUsers.get(in.get("tracking_id"));
            if (userId == null) {
                throw new Fail(403, "no_account", "No account is known for this device");
            }
            String sessionId = id();
            sessions.put(sessionId, userId);
            return map("session_id", sessionId, "user_id", userId);
        }
        if (is(r, "POST sso/service-sessions")) {
            String userId = session(required(in, "session_id"));
            String id = id();
            serviceSessions.put(id, new String[] { userId, (String) in.get("session_id") });
            return map("session_id", id, "user_id", userId);
        }
        if (is(r, "(GET|DELETE) sso/service-sessions/{}")) {
            String authCode = first(q, "auth_code");
            session(authCode);
            if (g[1].equals("DELETE")) {
                sessions.remove(authCode);
                serviceSessions.values().removeIf(s -> s[1].equals(authCode));
            }
            return null;
        }
        if (is(r, "DELETE sso/sessions/{}")) {
            user(g[1]);
            sessions.values().removeIf(g[1]::equals);
            return null;
        }

        // user account
        if (is(r, "POST users")) {
            String login = required(in, "login");
            required(in, "password");
            if (userByLogin(login) != null) {
                throw new Fail(409, "login_taken", "Login name is taken");
            }
            String userId = id();
            Map<String, Object> user = new HashMap<>(in);
            user.put("state", "registered");
            user.put("masterdata", new LinkedHashMap<String, Object>());
            user.put("optins", new LinkedHashMap<String, Object>());
            user.put("contractors", new LinkedHashSet<String>());
            users.put(userId, user);
            linkTracking((String) in.get("tracking_id"), userId);
            return map("user_id", userId);
        }
        if (is(r, "DELETE users/{}")) {
            users.remove(g[1]);
            sessions.values().removeIf(g[1]::equals);
            return null;
        }
        if (is(r, "GET users/{}/state")) {
            return map("state", user(g[1]).get("state"));
        }
        if (is(r, "PUT users/{}/state")) {
            if (!"activate".equals(in.get("state"))) {
                throw new Fail(400, "bad_state", "Unknown state change " + in.get("state"));
            }
            user(g[1]).put("state", "activated");
            return map("state", "activated");
        }
        if (is(r, "GET users/{}/info/{}")) {
            Object value = user(g[1]).get(g[2]);
            if (!(value instanceof String)) {
                throw new Fail(404, "unknown_key", "No user information " + g[2]);
            }
            return map("key", g[2], "value", value);
        }
        if (is(r, "GET users/{}/login")) {
            return map("login_name", user(g[1]).get("login"), "alias", user(g[1]).get("alias"));
        }
        if (is(r, "PUT users/{}/login/name")) {
            String login = required(in, "login_name");
            String owner = userByLogin(login);
            if (owner != null && !owner.equals(g[1])) {
                throw new Fail(409, "login_taken", "Login name is taken");
            }
            user(g[1]).put("login", login);
            return null;
        }
        if (is(r, "PUT users/{}/login/password")) {
            if (in.get("old_password") != null && !in.get("old_password").equals(user(g[1]).get("password"))) {
                throw new Fail(403, "bad_credentials", "Old password is wrong");
            }
            user(g[1]).put("password", required(in, "new_password"));
            return null;
        }
        if (is(r, "PUT users/{}/login/alias")) {
            user(g[1]).put("alias", in.get("alias"));
            return null;
        }

        // master data and opt-ins
        if (is(r, "(GET|PUT|DELETE) users/{}/masterdata(?:/([^/]+))?")) {
            Map<String, Object> data = (Map<String, Object>) user(g[2]).get("masterdata");
            if (g[1].equals("PUT")) {
                data.putAll(in);
                return null;
            }
            if (g[3] == null) {
                return map("masterdata", data);
            }
            if (!data.containsKey(g[3])) {
                throw new Fail(404, "unknown_key", "No master data " + g[3]);
            }
            return g[1].equals("DELETE") ? remove(data, g[3]) : map("masterdata", map(g[3], data.get(g[3])));
        }
        if (is(r, "GET users/{}/optins")) {
            Map<String, Object> optins = (Map<String, Object>) user(g[1]).get("optins");
            List<Object> out = new ArrayList<>();
            for (String deliverer : q.getOrDefault("deliverer", new ArrayList<>(optins.keySet()))) {
                if (optins.containsKey(deliverer)) {
                    out.add(map("deliverer", deliverer, "opt_in", optins.get(deliverer)));
                }
            }
            return out;
        }
        if (is(r, "PUT users/{}/optins")) {
            for (Map<String, Object> optin : (List<Map<String, Object>>) parsed) {
                ((Map<String, Object>) user(g[1]).get("optins")).put((String) optin.get("deliverer"), optin.get("opt_in"));
            }
            return null;
        }

        // contractors
        if (is(r, "GET users/{}/contractors")) {
            return map("contractors", user(g[1]).get("contractors"));
        }
        if (is(r, "(PUT|DELETE) users/{}/contractors(?:/([^/]+))?")) {
            Set<String> contractors = (Set<String>) user(g[2]).get("contractors");
            if (g[1].equals("PUT")) {
                user(g[3]);
                contractors.add(g[3]);
            } else if (g[3] == null) {
                contractors.clear();
            } else if (!contractors.remove(g[3])) {
                throw new Fail(404, "unknown_contractor", "User is not assigned");
            }
            return null;
        }

        // properties of a user or a device, per store
        if (is(r, "(GET|POST|DELETE) (users|tracking-ids)/{}/stores/{}/properties(?:/([^/]+))?")) {
            if (g[2].equals("tracking-ids") && !trackingIds.contains(g[3])) {
                throw new Fail(404, "unknown_tracking_id", "Tracking id is unknown");
            }
            Map<String, Object> properties = store(g[2] + "/" + g[3] + "/" + g[4] + "/properties");
            if (g[1].equals("POST")) {
                List<Map<String, Object>> added = "batch".equals(g[5]) ? (List<Map<String, Object>>) in.get("properties") : List.of(in);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> property : added) {
                    properties.put(required(property, "key"), property.get("value"));
                    out.add(map("key", property.get("key"), "value", property.get("value")));
                }
                return g[5] != null ? out : g[2].equals("users") ? out.get(0) : null;
            }
            if (g[5] == null) {
                List<Object> out = new ArrayList<>();
                properties.forEach((k, v) -> out.add(map("key", k, "value", v)));
                return out;
            }
            if (!properties.containsKey(g[5])) {
                throw new Fail(404, "unknown_key", "No property " + g[5]);
            }
            return g[1].equals("DELETE") ? remove(properties, g[5]) : map("key", g[5], "value", properties.get(g[5]));
        }

        // bookmarks and reading history
        if (is(r, "(GET|PUT|DELETE) users/{}/stores/{}/documents/{}/bookmarks(?:/([^/]+))?")) {
            Map<String, Object> bookmarks = store("users/" + g[2] + "/" + g[3] + "/" + g[4] + "/bookmarks");
            if (g[5] == null) {
                List<Object> out = new ArrayList<>();
                bookmarks.keySet().forEach(id -> out.add(map("bookmark_id", id, "document_id", g[4])));
                return out;
            }
            if (g[1].equals("GET")) {
                return map("bookmarked", bookmarks.containsKey(g[5]));
            }
            if (g[1].equals("PUT")) {
                bookmarks.put(g[5], g[4]);
                return null;
            }
            if (!bookmarks.containsKey(g[5])) {
                throw new Fail(404, "unknown_bookmark", "No such bookmark");
            }
            return remove(bookmarks, g[5]);
        }
        if (is(r, "GET users/{}/stores/{}/read-documents")) {
            List<Object> out = new ArrayList<>();
            for (String document : readDocuments(g[1])) {
                out.add(map("document_id", document));
            }
            return out;
        }
        if (is(r, "GET documents/{}/recommendations")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Map<String, Object> reader : events) {
                if (g[1].equals(reader.get("document_id")) && "read".equals(reader.get("event"))) {
                    for (Map<String, Object> other : events) {
                        if ("read".equals(other.get("event")) && reader.get("tracking_id").equals(other.get("tracking_id"))
                                && !g[1].equals(other.get("document_id"))) {
                            counts.merge((String) other.get("document_id"), 1, Integer::sum);
                        }
                    }
                }
            }
            List<String> documents = new ArrayList<>(counts.keySet());
            documents.sort((a, b) -> counts.get(b) - counts.get(a));
            return map("document_ids", documents);
        }

        // purchases and the entitlements they give
        if (is(r, "POST purchases")) {
            if (in.get("order_id") == null && in.get("token") == null) {
                throw new Fail(400, "missing_order", "Order id or token is needed");
            }
            Map<String, Object> purchase = new HashMap<>(in);
            if (String.valueOf(in.get("order_id")).startsWith("{")) {
                // a store receipt: it names the product and the purchase token that assignments use
                Map<String, Object> receipt = (Map<String, Object>) json.fromJson((String) in.get("order_id"));
                purchase.putIfAbsent("product_in_app_id", receipt.get("productId"));
                purchase.put("purchase_token", receipt.get("purchaseToken"));
            }
            purchase.put("purchase_id", id());
            purchase.put("time", (double) System.currentTimeMillis());
            purchases.add(purchase);
            return map("purchase_id", purchase.get("purchase_id"));
        }
        if (is(r, "POST users/{}/purchases")) {
            List<String> orders = Arrays.asList(String.valueOf(in.get("order_ids")).split(","));
            Object first = null;
            for (Map<String, Object> purchase : purchases) {
                if (orders.contains(purchase.get("order_id")) || orders.contains(purchase.get("token")) || orders.contains(purchase.get("purchase_token"))
                        || (in.get("product_in_app_id") != null && in.get("product_in_app_id").equals(purchase.get("product_in_app_id"))
                        && g[1].equals(purchase.get("user_id")))) {
                    purchase.put("assigned_to", g[1]);
                    first = first == null ? purchase.get("purchase_id") : first;
                }
            }
            if (first == null) {
                throw new Fail(404, "unknown_purchase", "No purchase matches");
            }
            return map("purchase_id", first);
        }
        if (is(r, "GET (users|tracking-ids)/{}/entitlements")) {
            return map("entitlements", entitlements(g[1].equals("users") ? g[2] : null, g[1].equals("users") ? null : g[2], q));
        }
        if (is(r, "GET user-groups")) {
            String userId = first(q, "service_ticket") != null && serviceTickets.containsKey(first(q, "service_ticket"))
                    ? serviceTickets.get(first(q, "service_ticket"))[0]
                    : "tracking_id".equals(first(q, "id_type")) ? trackingUsers.get(first(q, "user_id"))
                    : first(q, "user_id") != null ? first(q, "user_id") : trackingUsers.get(first(q, "tracking_id"));
            Set<Object> groups = new LinkedHashSet<>();
            groups.add(user(userId).get("state"));
            for (Map<String, Object> entitlement : entitlements(userId, null, new HashMap<>())) {
                groups.add(entitlement.get("entitlement_id"));
            }
            return map("user_groups", groups);
        }
        if (is(r, "GET stores/{}/apps/{}/in-app-offers")) {
            List<Object> out = new ArrayList<>();
            for (String identifier : offers.getOrDefault(g[1] + "/" + g[2], List.of())) {
                out.add(map("identifier", identifier));
            }
            return map("offers", out);
        }
        if (is(r, "GET offers/{}")) {
            List<Object> out = new ArrayList<>();
            for (String offerId : offers.getOrDefault(g[1], List.of())) {
                out.add(map("offer_id", offerId));
            }
            return out;
        }

        // migrations and tracking events
        if (is(r, "POST migrations/{}")) {
            migrations.put(g[1], text);
            return null;
        }
        if (is(r, "POST events")) {
            for (Map<String, Object> event : (List<Map<String, Object>>) parsed) {
                event.put("tracking_id", first(q, "tracking_id"));
                events.add(event);
            }
            return map("accepted", ((List<?>) parsed).size());
        }
        throw new Fail(404, "not_found", "No resource " + r);
    }

    private List<Map<String, Object>> entitlements(String userId, String trackingId, Map<String, List<String>> q) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<String> states = q.get("states");
        for (Map<String, Object> purchase : purchases) {
            double time = (Double) purchase.get("time");
            boolean owned = userId != null ? userId.equals(purchase.get("assigned_to")) || userId.equals(purchase.get("user_id"))
                    : trackingId.equals(purchase.get("tracking_id"));
            if (owned && (first(q, "store_id") == null || first(q, "store_id").equals(purchase.get("store_id")))
                    && (states == null || states.contains("active"))
                    && (first(q, "end_time") == null || time <= Double.parseDouble(first(q, "end_time")))) {
                out.add(map("entitlement_id", purchase.get("product_in_app_id"), "store_id", purchase.get("store_id"),
                        "state", "active", "start_time", time));
            }
        }
        return out;
    }

    private Set<String> readDocuments(String userId) {
        Set<String> documents = new LinkedHashSet<>();
        for (Map<String, Object> event : events) {
            if ("read".equals(event.get("event")) && userId.equals(trackingUsers.get(event.get("tracking_id")))) {
                documents.add((String) event.get("document_id"));
            }
        }
        return documents;
    }

    private Map<String, Object> user(String userId) {
        Map<String, Object> user = users.get(userId);
        if (user == null) {
            throw new Fail(404, "unknown_user", "User is unknown");
        }
        return user;
    }

    private String userByLogin(String login) {
        for (Map.Entry<String, Map<String, Object>> user : users.entrySet()) {
            if (user.getValue().get("login").equals(login)) {
                return user.getKey();
            }
        }
        return null;
    }

    private String session(String sessionId) {
        String userId = sessions.get(sessionId);
        if (userId == null || !users.containsKey(userId)) {
            throw new Fail(404, "unknown_session", "Session is unknown or ended");
        }
        return userId;
    }

    private static Map<String, Object> session(String sessionId, String userId) {
        return map("session", map("id", sessionId, "user", map("id", userId)));
    }

    private void linkTracking(String trackingId, String userId) {
        if (trackingId != null) {
            trackingUsers.put(trackingId, userId);
        }
    }

    private String newTrackingId() {
        String trackingId = id();
        trackingIds.add(trackingId);
        return trackingId;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> store(String key) {
        return (Map<String, Object>) stores.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
    }

    private static Object remove(Map<String, Object> map, String key) {
        map.remove(key);
        return null;
    }

    private static String required(Map<String, Object> in, String key) {
        if (!(in.get(key) instanceof String) || ((String) in.get(key)).isEmpty()) {
            throw new Fail(400, "missing_" + key, key + " is needed");
        }
        return (String) in.get(key);
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    private static String first(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            q.computeIfAbsent(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
