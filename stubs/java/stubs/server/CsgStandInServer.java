/*
 * Stand-in for the app's backend server, which can't be had here: the user API (sign-up, sign-in,
 * reset password, profile), the contact alias lookup, messaging (send, fetch, statuses), push
 * registration, the file vault and the group gateway (CsgStandInGateway). A small HTTP server on
 * loopback that keeps its state in memory and speaks the JSON shapes of the app's request and
 * response classes, on the paths that CsgBasicUrlProvider names. It checks no signature and keeps no licences.
 *
 * Start: see README.md ("Stand-ins"); tests start it in-process with start(0) (a free port).
 */
package stubs.server;

import static com.soltavia.csg4.api.CsgBasicUrlProvider.*;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Answers every request through one handler that dispatches on method and path while holding the
 * server's lock. Vault file paths are matched first and keep the body as raw bytes; all other
 * paths parse the body as JSON, and a runtime exception while handling becomes a 400 with the
 * validation code. Sign-up puts one account into both maps and gives it an empty message queue.
 * Sending routes a message to the gateway first, then to a uid or alias, and each guid's status
 * goes from S to D when fetched, or to E once its ttl has passed.
 */
public final class CsgStandInServer {

    // User API codes (the app's UserApiResponses constants of the same codes)
    static final String SUCCESS_LOGIN = "E0106";
    static final String SUCCESS_RESET_PASS = "E0108";
    static final String REGISTRATION_SUCCESS_VERIFY_EMAIL = "E0205";
    static final String VALIDATION_FAILED = "E0003";
    static final String USER_ALREADY_EXISTS = "E0308";
    static final String INVALID_DETAILS = "E0313";
    static final String INVALID_LOGIN = "E0315";
    static final String INVALID_USER_ID = "E0323";
    // Messaging codes (MessagingApiErrors)
    static final String MESSAGE_NOT_FOUND = "E0005";
    static final String STATUS_NOT_FOUND = "E0010";
    static final String NO_ACTIVE_DEVICES_FOR_RECIPIENT = "E0014";
    static final String ACCESS_DENIED = "E0103";
    // Contact lookup code (ContactApiError.ERROR_NOT_REGISTERED)
    static final String ALIAS_NOT_REGISTERED = "E0401";

    static final class Account {
        String uid, email, password, firstName, lastName, uri = "", defaultCallerId, pushToken;
        final List<String> aliases = new ArrayList<>();
        final JsonArray devices = new JsonArray();
        long lastModified;
    }

    static final class Slot {
        final String uid;
        final long expires;
        byte[] data;

        Slot(String uid, long expires) {
            this.uid = uid;
            this.expires = expires;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByUid = new HashMap<>();
    private final Map<String, Deque<JsonObject>> queues = new HashMap<>();
    private final Map<String, String> statuses = new HashMap<>();
    private final Map<String, Slot> slots = new HashMap<>();

    /** The group gateway: its control user and the groups, reached by messages (CsgStandInGateway). */
    final CsgStandInGateway gateway = new CsgStandInGateway(new CsgStandInGateway.Outbox() {
        @Override
        public void queue(CsgStandInGateway.Identity from, String to, String mimeType, String body, JsonObject behalfOf) {
            JsonObject message = new JsonObject();
            message.addProperty("from", from.alias);
            message.addProperty("mime_type", mimeType);
            message.addProperty("body", body);
            message.add("core", gson.toJsonTree(new String[]{"score", "1"}));
            message.addProperty("ttl", 604800);
            if (behalfOf != null) message.add("behalf_of", behalfOf);
            deliver(message, from.uid, accountsByUid.get(to), to, System.currentTimeMillis() / 1000.0);
        }

        @Override
        public String displayName(String uid) {
            Account account = accountsByUid.get(uid);
            return account == null ? "" : (account.firstName + " " + account.lastName).trim();
        }
    });

    /** The call switch this server works with ("host:port"), given to each account at sign-in. */
    public volatile String switchAddress;

    /** When set, every sign-in is answered with this user API code (a test's own choice, e.g. E0331). */
    public volatile String signInErrorCode;

    private CsgStandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
    }

    /** Starts a server on loopback; port 0 takes a free port. */
    public static CsgStandInServer start(int port) throws IOException {
        CsgStandInServer server = new CsgStandInServer(port);
        server.http.start();
        return server;
    }

    /** The address a user types as the private server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CsgStandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) server.switchAddress = args[1];
        System.out.println("Stand-in server at " + server.url() + " (type this address as the private server)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith(VAULT_FILES_PATH)) {
                    vaultFile(exchange, method, path.substring(VAULT_FILES_PATH.length()), body);
                    return;
                }
                JsonElement json = body.length == 0 ? JsonNull.INSTANCE : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                String host = exchange.getRequestHeaders().getFirst("Host");
                switch (method + " " + path) {
                    case "POST " + SIGN_UP_PATH: signUp(exchange, json.getAsJsonObject(), host); break;
                    case "POST " + SIGN_IN_PATH: signIn(exchange, json.getAsJsonObject()); break;
                    case "POST " + RESET_PASSWORD_PATH: resetPassword(exchange, json.getAsJsonObject()); break;
                    case "GET " + PROFILE_PATH: profile(exchange, query.get("uid"), null); break;
                    case "PUT " + PROFILE_PATH: profile(exchange, query.get("uid"), json.getAsJsonObject()); break;
                    case "POST " + ALIAS_LOOKUP_PATH: lookup(exchange, json.getAsJsonObject()); break;
                    case "POST " + SEND_PATH: send(exchange, json.getAsJsonObject()); break;
                    case "GET " + ALL_MESSAGES_PATH: allMessages(exchange, query.get("uid")); break;
                    case "GET " + STATUS_FOR_GUID_PATH: statusForGuid(exchange, query.get("uid"), query.get("guid")); break;
                    case "PUT " + STATUS_PATH: setStatuses(exchange, query.get("uid"), json.getAsJsonArray()); break;
                    case "POST " + PUSH_REGISTER_PATH: pushRegister(exchange, json.getAsJsonObject()); break;
                    case "POST " + VAULT_SLOT_PATH: vaultSlot(exchange, json.getAsJsonObject(), host); break;
                    default: reply(exchange, 404, error(VALIDATION_FAILED));
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(VALIDATION_FAILED));
        }
    }

    // ---- user API

    private void signUp(HttpExchange exchange, JsonObject request, String host) throws IOException {
        String email = lower(string(request, "email"));
        String password = string(request, "enc_password");
        if (email.isEmpty() || password.isEmpty()) {
            reply(exchange, 400, error(VALIDATION_FAILED));
            return;
        }
        if (accountsByEmail.containsKey(email)) {
            reply(exchange, 409, error(USER_ALREADY_EXISTS));
            return;
        }
        Account account = new Account();
        account.uid = UUID.randomUUID().toString();
        account.email = email;
        account.password = password;
        account.firstName = string(request, "first_name");
        account.lastName = string(request, "last_name");
        account.defaultCallerId = email;
        account.aliases.add(email);
        account.lastModified = System.currentTimeMillis() / 1000;
        accountsByEmail.put(email, account);
        accountsByUid.put(account.uid, account);
        queues.put(account.uid, new ArrayDeque<>());

        JsonObject response = userResult(REGISTRATION_SUCCESS_VERIFY_EMAIL);
        response.addProperty("uid", account.uid);
        response.addProperty("verification_support_email_token", UUID.randomUUID().toString());
        response.addProperty("verification_support_email_address", "support@" + hostName(host));
        reply(exchange, 200, response);
    }

    private void signIn(HttpExchange exchange, JsonObject request) throws IOException {
        if (signInErrorCode != null) {
            reply(exchange, 400, error(signInErrorCode));
            return;
        }
        Account account = accountsByEmail.get(lower(string(request, "email")));
        if (account == null) {
            reply(exchange, 400, error(INVALID_DETAILS));
            return;
        }
        if (!account.password.equals(string(request, "enc_password"))) {
            reply(exchange, 400, error(INVALID_LOGIN));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject device = new JsonObject();
        device.addProperty("device_name", string(request, "device_name"));
        device.addProperty("device_app_version", string(request, "device_app_version"));
        device.addProperty("device_os_id", request.has("device_os_id") ? request.get("device_os_id").getAsInt() : 0);
        device.addProperty("device_os_version", string(request, "device_os_version"));
        device.addProperty("device_language", string(request, "language"));
        device.addProperty("date_created", now);
        device.addProperty("last_registered", now);
        account.devices.add(device);

        JsonObject response = profileOf(account);
        response.addProperty("code", SUCCESS_LOGIN);
        response.addProperty("result", 1);
        response.addProperty("uid", account.uid);
        response.addProperty("did", UUID.randomUUID().toString());
        response.addProperty("signalling_token", UUID.randomUUID().toString());
        response.addProperty("switch_address", switchAddress);
        reply(exchange, 200, response);
    }

    private void resetPassword(HttpExchange exchange, JsonObject request) throws IOException {
        Account account = accountsByEmail.get(lower(string(request, "email")));
        if (account == null) {
            reply(exchange, 404, error(INVALID_DETAILS));
            return;
        }
        JsonObject response = userResult(SUCCESS_RESET_PASS);
        response.addProperty("uid", account.uid);
        reply(exchange, 200, response);
    }

    /** GET answers the profile; PUT (a UserAPIProfileUpdate) changes the fields it carries first. */
    private void profile(HttpExchange exchange, String uid, JsonObject update) throws IOException {
        Account account = accountsByUid.get(uid);
        if (account == null) {
            reply(exchange, 404, error(INVALID_USER_ID));
            return;
        }
        if (update != null) {
            if (has(update, "first_name")) account.firstName = string(update, "first_name");
            if (has(update, "last_name")) account.lastName = string(update, "last_name");
            if (has(update, "uri")) account.uri = string(update, "uri");
            if (has(update, "default_caller_id")) account.defaultCallerId = string(update, "default_caller_id");
            if (has(update, "aliases")) {
                account.aliases.clear();
                account.aliases.add(account.email);
                for (JsonElement alias : update.getAsJsonArray("aliases")) {
                    String value = lower(alias.getAsString());
                    if (!value.isEmpty() && !account.aliases.contains(value)) account.aliases.add(value);
                }
            }
            account.lastModified = System.currentTimeMillis() / 1000;
        }
        JsonObject response = profileOf(account);
        response.addProperty("result", 1);
        reply(exchange, 200, response);
    }

    private JsonObject profileOf(Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("last_modified", account.lastModified);
        profile.addProperty("uri", account.uri);
        profile.addProperty("first_name", account.firstName);
        profile.addProperty("last_name", account.lastName);
        profile.addProperty("default_caller_id", account.defaultCallerId);
        profile.add("aliases", gson.toJsonTree(account.aliases));
        profile.add("devices", account.devices.deepCopy());
        JsonObject gatewayUser = new JsonObject();
        gatewayUser.addProperty("uid", gateway.control.uid);
        gatewayUser.addProperty("alias", gateway.control.alias);
        JsonArray gatewayUsers = new JsonArray();
        gatewayUsers.add(gatewayUser);
        profile.add("ecs_gateway_users", gatewayUsers);
        return profile;
    }

    // ---- contact lookup: hashed alias -> {status, uid} (status 0 with an error code when unknown)

    private void lookup(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject response = new JsonObject();
        for (JsonElement element : request.getAsJsonArray("contacts")) {
            String hash = element.getAsString();
            Account found = null;
            for (Account account : accountsByUid.values()) {
                for (String alias : account.aliases) {
                    if (sha256Hex(alias).equalsIgnoreCase(hash)) found = account;
                }
            }
            JsonObject entry = new JsonObject();
            if (found != null) {
                entry.addProperty("status", 1);
                entry.addProperty("uid", found.uid);
            } else {
                entry.addProperty("status", 0);
                entry.addProperty("error_code", ALIAS_NOT_REGISTERED);
            }
            response.add(hash, entry);
        }
        reply(exchange, 200, response);
    }

    // ---- messaging

    /** A MessageOutArray; each message is queued for its recipient (a uid or an alias). */
    private void send(HttpExchange exchange, JsonObject request) throws IOException {
        Account sender = accountsByUid.get(string(request, "uid"));
        if (sender == null) {
            reply(exchange, 400, error(ACCESS_DENIED));
            return;
        }
        double now = System.currentTimeMillis() / 1000.0;
        JsonObject results = new JsonObject();
        int accepted = 0;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            Account recipient = recipient(string(message, "to"));
            CsgStandInGateway.Identity identity = gateway.identity(string(message, "to"));
            JsonObject result = new JsonObject();
            result.addProperty("message_id", string(message, "message_id"));
            result.add("mime_type", message.get("mime_type"));
            result.addProperty("date", now);
            if (identity != null) {
                gateway.receive(identity, sender.uid, message);
                String guid = UUID.randomUUID().toString();
                statuses.put(guid, "D");
                result.addProperty("guid", guid);
                result.addProperty("result", 1);
                accepted++;
            } else if (recipient == null) {
                result.addProperty("result", 0);
                result.addProperty("code", NO_ACTIVE_DEVICES_FOR_RECIPIENT);
            } else {
                result.addProperty("guid", deliver(message, sender.uid, recipient, string(message, "to"), now));
                result.addProperty("result", 1);
                accepted++;
            }
            results.add(string(message, "id"), result);
        }
        JsonObject response = new JsonObject();
        response.addProperty("messages", accepted);
        response.add("result", results);
        reply(exchange, 200, response);
    }

    /** Queues a copy of the message for the recipient as it fetches it; gives its guid. */
    private String deliver(JsonObject message, String senderUid, Account recipient, String toName, double now) {
        String guid = UUID.randomUUID().toString();
        JsonObject incoming = message.deepCopy();
        incoming.addProperty("uid", recipient.uid);
        incoming.addProperty("from_uid", senderUid);
        JsonObject to = new JsonObject();
        to.addProperty("tid", recipient.uid);
        to.addProperty("cn", toName);
        incoming.add("to", to);
        incoming.addProperty("status", "S");
        incoming.addProperty("guid", guid);
        incoming.addProperty("date", now);
        queues.get(recipient.uid).add(incoming);
        statuses.put(guid, "S");
        // a push without data: the app fetches what waits for it
        if (recipient.pushToken != null) FirebaseMessagingService.send(recipient.pushToken, new HashMap<>());
        return guid;
    }

    private Account recipient(String to) {
        Account account = accountsByUid.get(to);
        if (account != null) return account;
        for (Account candidate : accountsByUid.values()) {
            if (candidate.aliases.contains(lower(to))) return candidate;
        }
        return null;
    }

    /** The recipient's queue, emptied: what it fetches is delivered; what outlived its ttl expires. */
    private void allMessages(HttpExchange exchange, String uid) throws IOException {
        Deque<JsonObject> queue = queues.get(uid);
        if (queue == null) {
            reply(exchange, 400, error(ACCESS_DENIED));
            return;
        }
        double now = System.currentTimeMillis() / 1000.0;
        JsonArray messages = new JsonArray();
        for (Iterator<JsonObject> it = queue.iterator(); it.hasNext(); ) {
            JsonObject message = it.next();
            it.remove();
            String guid = string(message, "guid");
            if (has(message, "ttl") && message.get("date").getAsDouble() + message.get("ttl").getAsDouble() < now) {
                statuses.put(guid, "E");
                continue;
            }
            statuses.put(guid, "D");
            message.addProperty("status", "D");
            messages.add(message);
        }
        JsonObject response = new JsonObject();
        response.add("messages", messages);
        response.addProperty("result", 1);
        response.addProperty("messages_remaining", 0);
        reply(exchange, 200, response);
    }

    private void statusForGuid(HttpExchange exchange, String uid, String guid) throws IOException {
        if (!accountsByUid.containsKey(uid)) {
            reply(exchange, 400, error(ACCESS_DENIED));
            return;
        }
        JsonObject response = new JsonObject();
        response.add(guid, statusEntry(guid, statuses.get(guid), STATUS_NOT_FOUND));
        reply(exchange, 200, response);
    }

    /** The recipient's own statuses (read, ...) for the guids it received, a list of MessageStatus. */
    private void setStatuses(HttpExchange exchange, String uid, JsonArray request) throws IOException {
        if (!accountsByUid.containsKey(uid)) {
            reply(exchange, 400, error(ACCESS_DENIED));
            return;
        }
        JsonObject response = new JsonObject();
        for (JsonElement element : request) {
            String guid = string(element.getAsJsonObject(), "guid");
            String status = string(element.getAsJsonObject(), "status");
            if (statuses.containsKey(guid)) statuses.put(guid, status);
            response.add(guid, statusEntry(guid, statuses.get(guid), MESSAGE_NOT_FOUND));
        }
        reply(exchange, 200, response);
    }

    private static JsonObject statusEntry(String guid, String status, String notFoundCode) {
        JsonObject entry = new JsonObject();
        entry.addProperty("guid", guid);
        if (status != null) {
            entry.addProperty("status", status);
            entry.addProperty("result", 1);
        } else {
            entry.addProperty("result", 0);
            entry.addProperty("code", notFoundCode);
        }
        return entry;
    }

    // ---- push registration

    private void pushRegister(HttpExchange exchange, JsonObject request) throws IOException {
        Account account = accountsByUid.get(string(request, "uid"));
        String token = string(request, "token");
        JsonObject response = new JsonObject();
        if (account == null || token.isEmpty()) {
            response.addProperty("status", 0);
        } else {
            account.pushToken = token;
            response.addProperty("status", 1);
            response.addProperty("token", token);
        }
        reply(exchange, 200, response);
    }

    // ---- vault: a slot (a CsgSlotRequestDTO) gives an address to PUT the file to and GET it from

    private void vaultSlot(HttpExchange exchange, JsonObject request, String host) throws IOException {
        String uid = string(request, "uid");
        if (!accountsByUid.containsKey(uid)) {
            reply(exchange, 400, error(ACCESS_DENIED));
            return;
        }
        String token = UUID.randomUUID().toString();
        double ttl = has(request, "ttl") ? request.get("ttl").getAsDouble() : 0;
        slots.put(token, new Slot(uid, System.currentTimeMillis() + (long) (ttl * 1000)));
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        response.addProperty("uri", "http://" + host + "/" + VAULT_FILES_PATH + token);
        response.addProperty("completed", 0);
        response.addProperty("date", System.currentTimeMillis() / 1000.0);
        response.addProperty("id", string(request, "id"));
        reply(exchange, 200, response);
    }

    private void vaultFile(HttpExchange exchange, String method, String token, byte[] body) throws IOException {
        Slot slot = slots.get(token);
        if (slot != null && slot.expires < System.currentTimeMillis()) {
            slots.remove(token);
            slot = null;
        }
        if (slot == null || ("GET".equals(method) && slot.data == null)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if ("PUT".equals(method) && slot.data == null) {
            slot.data = body;
            reply(exchange, 200, new JsonObject());
        } else if ("GET".equals(method)) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, slot.data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(slot.data);
            }
        } else {
            reply(exchange, 409, error(ACCESS_DENIED));
        }
    }

    // ---- helpers

    private static JsonObject userResult(String code) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("result", 1);
        return response;
    }

    private static JsonObject error(String code) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("result", 0);
        return response;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    private static boolean has(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    private static String string(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsString() : "";
    }

    private static String lower(String text) {
        return text.trim().toLowerCase(Locale.ROOT);
    }

    private static String hostName(String host) {
        return host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
