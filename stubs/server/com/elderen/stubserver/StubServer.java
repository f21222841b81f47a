/*
 * Stand-in for the company's server (master and tenant API in one program), for local runs and
 * tests only; it is not the real server. It listens on 127.0.0.1 only, serves under /api/ the
 * routes the app's repositories call, keeps in memory what it is sent (per collection, keyed by
 * id, with updatedAt set on write), answers from what it holds, checks logins against its users
 * and answers 401 to an unknown access token. It starts from a seed file of one demo tenant
 * (stubs/server/seed.json). The tests and the start command start it in-process:
 * StubServer.startForTests(port) or start(port), then reset(), put(), list(), stop().
 */
package com.elderen.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final long TOKEN_TTL = 1209600L;
    private static final Set<String> PUBLIC_ROUTES = Set.of("tenantClients/loginTenantClient",
            "tenantClients/registerTenantClient", "users/login");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Map<String, Map<String, JsonObject>> data = new HashMap<>();
    private final Map<String, byte[]> fileContents = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private boolean seeding;

    /** Starts on 127.0.0.1:port (0 picks a free port) with the seed stubs/server/seed.json. */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer();
        stub.reset();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    private static StubServer shared;

    /** For tests: this JVM's one stand-in on port, started on the first call and reset to the seed on each later one. */
    public static synchronized StubServer startForTests(int port) throws IOException {
        if (shared == null) {
            // Robolectric loads this class once per sandbox: a stand-in that another sandbox of
            // this JVM started on the port is stopped (through a JDK type) before this one starts.
            Object other = System.getProperties().get("stub.server.stop." + port);
            if (other instanceof Runnable) ((Runnable) other).run();
            shared = start(port);
            StubServer started = shared;
            System.getProperties().put("stub.server.stop." + port, (Runnable) () -> {
                started.stop();
                synchronized (StubServer.class) {
                    if (shared == started) shared = null;
                }
            });
        } else {
            shared.reset();
        }
        return shared;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Drops everything stored and every issued token, and loads the seed again. */
    public synchronized void reset() throws IOException {
        data.clear();
        fileContents.clear();
        tokens.clear();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        seeding = true;
        try {
            for (Map.Entry<String, JsonElement> collection : seed.entrySet()) {
                if (!collection.getValue().isJsonArray()) continue;
                for (JsonElement doc : collection.getValue().getAsJsonArray()) {
                    save(collection.getKey(), doc.getAsJsonObject(), null, true);
                }
            }
        } finally {
            seeding = false;
        }
    }

    /** Stores doc in a collection as a change made on the server (merged over the stored one, updatedAt now). */
    public synchronized JsonObject put(String collection, JsonObject doc) {
        return save(collection, doc, null, true).deepCopy();
    }

    /** What is stored in a collection now (copies), for tests that check what the app sent. */
    public synchronized List<JsonObject> list(String collection) {
        List<JsonObject> copies = new ArrayList<>();
        docs(collection).forEach(doc -> copies.add(doc.deepCopy()));
        return copies;
    }

    // ---------------------------------------------------------------- http

    private static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement element) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Request {
        String method;
        List<String> segments;
        JsonObject query;
        JsonElement body;
        byte[] rawBody;
        String contentType;
        String host;
        String token;
        JsonObject user;

        /** The call's parameters: the JSON body of a POST/PUT, else the query. */
        JsonObject params() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : query;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/api/")) throw new HttpError(404, "NOT_FOUND", "Нет такого адреса: " + path);
            request.segments = new ArrayList<>();
            for (String s : path.substring(5).split("/")) if (!s.isEmpty()) request.segments.add(s);
            request.query = parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                request.rawBody = in.readAllBytes();
            }
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (request.rawBody.length > 0 && (request.contentType == null || !request.contentType.startsWith("multipart/"))) {
                String text = new String(request.rawBody, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{") || text.startsWith("[")) {
                    request.body = JsonParser.parseString(text);
                } else if (!text.isEmpty()) {
                    request.body = parseQuery(text);
                }
            }
            request.host = exchange.getRequestHeaders().getFirst("Host");
            request.token = exchange.getRequestHeaders().getFirst("x-access-token");
            if (request.token == null && request.query.has("access_token")) request.token = request.query.get("access_token").getAsString();
            synchronized (this) {
                reply = route(request);
            }
        } catch (HttpError e) {
            reply = error(e.status, e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "INTERNAL_ERROR", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static Reply error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("statusCode", status);
        error.addProperty("name", "Error");
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(wrapper).getBytes(StandardCharsets.UTF_8));
    }

    /** filter=<JSON> and bracket style (filter[where][x][gt]=1, filter[include][0]=a) into one object. */
    static JsonObject parseQuery(String raw) {
        JsonObject result = new JsonObject();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            JsonElement parsed = new JsonPrimitive(value);
            String trimmed = value.trim();
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    parsed = JsonParser.parseString(trimmed);
                } catch (Exception ignored) {
                    // stays a string
                }
            }
            List<String> path = new ArrayList<>();
            Matcher matcher = Pattern.compile("([^\\[\\]]+)|\\[([^\\]]*)\\]").matcher(key);
            while (matcher.find()) path.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            JsonObject target = result;
            for (int i = 0; i < path.size() - 1; i++) {
                JsonElement next = target.get(path.get(i));
                if (next == null || !next.isJsonObject()) {
                    next = new JsonObject();
                    target.add(path.get(i), next);
                }
                target = next.getAsJsonObject();
            }
            String last = path.isEmpty() ? key : path.get(path.size() - 1);
            if (last.isEmpty()) last = String.valueOf(target.size());
            target.add(last, parsed);
        }
        return result;
    }

    private static JsonObject filterOf(JsonObject params) {
        JsonElement filter = params == null ? null : params.get("filter");
        if (filter != null && filter.isJsonPrimitive() && filter.getAsString().trim().startsWith("{")) {
            filter = JsonParser.parseString(filter.getAsString());
        }
        return filter != null && filter.isJsonObject() ? filter.getAsJsonObject() : new JsonObject();
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Request request) throws IOException {
        List<String> seg = request.segments;
        if (seg.isEmpty()) throw new HttpError(404, "NOT_FOUND", "Нет коллекции");
        String c = seg.get(0);
        String action = seg.size() > 1 ? seg.get(1) : null;
        String route = c + "/" + action;
        if (!PUBLIC_ROUTES.contains(route)) authorize(request);
        String method = request.method;
        JsonObject params = request.params();

        switch (route) {
            case "tenantClients/loginTenantClient": return Reply.json(loginTenantClient(request));
            case "tenantClients/registerTenantClient": return Reply.json(registerTenantClient(params));
            case "tenantClients/checkTenantClientDeployAvailability":
                return Reply.json(result(find("tenantClients", str(params.get("tenantClientId"))) != null));
            case "users/login": return Reply.json(loginUser(params, request.query));
            case "cashRegisterShifts/performClosingShiftOperation": return Reply.json(closeShift(params, request.user));
            case "files/upload": return Reply.json(upload(request));
            default:
                break;
        }
        if (c.equals("files") && seg.size() >= 3 && seg.get(seg.size() - 1).equals("download")) return download(seg.get(1));

        if (action == null) {
            switch (method) {
                case "GET": return Reply.json(toArray(LbQuery.find(docs(c), filterOf(params), this::relation)));
                case "POST":
                    if (request.body != null && request.body.isJsonArray()) return Reply.json(saveAll(c, request.body, request.user));
                    return Reply.json(save(c, params, request.user, true));
                case "DELETE": {
                    JsonElement where = params.has("where") ? params.get("where") : filterOf(params).get("where");
                    int count = 0;
                    for (JsonObject doc : docs(c)) {
                        if (LbQuery.matches(doc, where)) count += remove(c, str(doc.get("id")));
                    }
                    return Reply.json(count(count));
                }
                default: throw new HttpError(405, "METHOD_NOT_ALLOWED", method);
            }
        }
        switch (action) {
            case "aggregate": return Reply.json(aggregate(c, params));
            case "bulkUpsert": return Reply.json(saveAll(c, request.body, request.user));
            case "bulkDestroy": {
                int count = 0;
                for (JsonElement e : LbQuery.asList(request.body != null && request.body.isJsonObject() && request.body.getAsJsonObject().has("data")
                        ? request.body.getAsJsonObject().get("data") : request.body)) {
                    if (e.isJsonObject()) count += remove(c, str(e.getAsJsonObject().get("id")));
                }
                return Reply.json(count(count));
            }
            case "process": return Reply.json(save(c, params, request.user, true));
            case "makePosted": return Reply.json(makePosted(c, params, str(request.query.get("mode")), request.user));
            case "sliceLast": return Reply.json(sliceLast(c, params));
            default:
                break;
        }
        String id = action;
        JsonObject existing = find(c, id);
        switch (method) {
            case "GET":
                if (existing == null) throw new HttpError(404, "MODEL_NOT_FOUND", "Не найден объект " + c + " " + id);
                return Reply.json(LbQuery.shape(existing, filterOf(params), this::relation));
            case "PUT":
            case "PATCH": {
                JsonObject body = params.deepCopy();
                body.addProperty("id", id);
                return Reply.json(save(c, body, request.user, true));
            }
            case "DELETE": return Reply.json(count(remove(c, id)));
            default: throw new HttpError(405, "METHOD_NOT_ALLOWED", method);
        }
    }

    private void authorize(Request request) {
        JsonObject token = request.token == null ? null : tokens.get(request.token);
        if (token == null) throw new HttpError(401, "AUTHORIZATION_REQUIRED", "Требуется авторизация");
        request.user = find("users", str(token.get("userId")));
    }

    // ---------------------------------------------------------------- storage

    private List<JsonObject> docs(String c) {
        Map<String, JsonObject> collection = data.get(c);
        return collection == null ? new ArrayList<>() : new ArrayList<>(collection.values());
    }

    private JsonObject find(String c, String id) {
        Map<String, JsonObject> collection = data.get(c);
        return collection == null || id == null ? null : collection.get(id);
    }

    private int remove(String c, String id) {
        Map<String, JsonObject> collection = data.get(c);
        return collection != null && id != null && collection.remove(id) != null ? 1 : 0;
    }

    static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String now() {
        return LbQuery.formatDate(Instant.now());
    }

    /**
     * Stores doc (merged over the stored one with the same id when merge): item arrays sent as
     * "xxxItemList" are kept as "xxxItems", a missing id is made, createdAt is kept or set,
     * updatedAt is set now; a new document gets the caller's employee as authorId.
     */
    private JsonObject save(String c, JsonObject input, JsonObject user, boolean merge) {
        JsonObject doc = input.deepCopy();
        String id = str(doc.get("id"));
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        doc.addProperty("id", id);
        for (String key : new ArrayList<>(doc.keySet())) {
            JsonElement value = doc.get(key);
            if (key.endsWith("ItemList") && value.isJsonArray()) {
                doc.remove(key);
                String itemsKey = key.substring(0, key.length() - "List".length()) + "s";
                doc.add(itemsKey, value);
                key = itemsKey;
            }
            if (key.endsWith("Items") && value.isJsonArray()) {
                for (JsonElement item : value.getAsJsonArray()) {
                    if (!item.isJsonObject()) continue;
                    JsonObject itemObject = item.getAsJsonObject();
                    if (str(itemObject.get("id")) == null) itemObject.addProperty("id", UUID.randomUUID().toString());
                    if (str(itemObject.get("ownerId")) == null) itemObject.addProperty("ownerId", id);
                }
            }
        }
        JsonObject existing = find(c, id);
        JsonObject target = existing != null && merge ? existing.deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> e : doc.entrySet()) target.add(e.getKey(), e.getValue());
        String now = now();
        if (str(target.get("createdAt")) == null) target.addProperty("createdAt", now);
        if (seeding && input.has("updatedAt")) {
            target.add("updatedAt", input.get("updatedAt"));
        } else {
            target.addProperty("updatedAt", now);
        }
        if (existing == null && target.has("periodAt") && str(target.get("authorId")) == null && user != null
                && "OrmEmployee".equals(str(user.get("principalType")))) {
            target.add("authorId", user.get("principalId"));
        }
        data.computeIfAbsent(c, k -> new LinkedHashMap<>()).put(id, target);
        return target;
    }

    private JsonArray saveAll(String c, JsonElement body, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : LbQuery.asList(body)) {
            if (e.isJsonObject()) out.add(save(c, e.getAsJsonObject(), user, true));
        }
        return out;
    }

    private static JsonArray toArray(List<JsonObject> docs) {
        JsonArray array = new JsonArray();
        docs.forEach(array::add);
        return array;
    }

    private static JsonObject count(int count) {
        JsonObject result = new JsonObject();
        result.addProperty("count", count);
        return result;
    }

    private static JsonObject result(boolean value) {
        JsonObject result = new JsonObject();
        result.addProperty("result", value);
        return result;
    }

    /** Collection of a model name: OrmCustomerOrder -> customerOrders, OrmCurrency -> currencies. */
    static String collectionOf(String model) {
        if (model == null) return null;
        String name = model.startsWith("Orm") ? model.substring(3) : model;
        if (name.isEmpty()) return null;
        name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        if (name.endsWith("s")) return name;
        if (name.endsWith("y")) return name.substring(0, name.length() - 1) + "ies";
        return name + "s";
    }

    /** A relation that is not an item array: the object under xType+xId or in the collection named after x. */
    private JsonElement relation(Map.Entry<String, JsonObject> request) {
        String relation = request.getKey();
        JsonObject doc = request.getValue();
        String id = str(doc.get(relation + "Id"));
        String type = str(doc.get(relation + "Type"));
        JsonObject related = find(type != null ? collectionOf(type) : collectionOf(relation), id);
        return related == null ? null : related.deepCopy();
    }

    // ---------------------------------------------------------------- accounts and tokens

    private JsonObject findUser(String login) {
        if (login == null) return null;
        for (JsonObject user : docs("users")) {
            if (login.equalsIgnoreCase(str(user.get("username"))) || login.equalsIgnoreCase(str(user.get("email")))) return user;
        }
        return null;
    }

    private JsonObject checkLogin(String login, String password) {
        JsonObject user = findUser(login);
        if (user == null || password == null || !password.equals(str(user.get("password")))
                || (user.has("deleted") && user.get("deleted").getAsBoolean())) {
            throw new HttpError(401, "LOGIN_FAILED", "Неверный логин или пароль");
        }
        return user;
    }

    private JsonObject issueToken(JsonObject user) {
        JsonObject token = new JsonObject();
        token.addProperty("id", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""));
        token.addProperty("ttl", TOKEN_TTL);
        token.addProperty("created", now());
        token.add("userId", user.get("id"));
        tokens.put(token.get("id").getAsString(), token);
        JsonObject reply = token.deepCopy();
        reply.add("user", user);
        return reply;
    }

    private JsonObject loginTenantClient(Request request) {
        JsonObject params = request.params();
        JsonObject user = checkLogin(str(params.get("login")), str(params.get("password")));
        JsonObject tenantClient = find("tenantClients", str(user.get("tenantClientId")));
        if (tenantClient == null) throw new HttpError(401, "LOGIN_FAILED", "Учетная запись не привязана к клиенту");
        JsonObject reply = new JsonObject();
        reply.addProperty("tenantServerUrl", "http://" + request.host);
        reply.add("tenantClientId", tenantClient.get("id"));
        reply.add("tenantClientRealm", tenantClient.get("realm"));
        reply.addProperty("testMode", tenantClient.has("testMode") && tenantClient.get("testMode").getAsBoolean());
        reply.add("masterAccessToken", issueToken(user));
        reply.add("tenantAccessToken", issueToken(user));
        return reply;
    }

    private JsonObject loginUser(JsonObject params, JsonObject query) {
        String login = str(params.has("email") ? params.get("email") : params.has("username") ? params.get("username") : params.get("login"));
        JsonObject token = issueToken(checkLogin(login, str(params.get("password"))));
        if (!"user".equals(str(query.get("include")))) token.remove("user");
        return token;
    }

    private JsonObject registerTenantClient(JsonObject params) {
        String email = str(params.get("email"));
        if (email == null || !email.contains("@")) throw new HttpError(422, "VALIDATION_ERROR", "Укажите электронную почту");
        if (findUser(email) != null) throw new HttpError(422, "EMAIL_EXISTS", "Пользователь с такой почтой уже есть");
        String realm = email.substring(0, email.indexOf('@')).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (realm.isEmpty()) realm = "client";
        String base = realm;
        for (int i = 2; !LbQuery.filterAndSort(docs("tenantClients"), JsonParser.parseString("{\"where\":{\"realm\":\"" + realm + "\"}}").getAsJsonObject()).isEmpty(); i++) {
            realm = base + i;
        }
        JsonObject client = new JsonObject();
        client.addProperty("name", email);
        client.addProperty("realm", realm);
        client.addProperty("testMode", true);
        client = save("tenantClients", client, null, true);
        JsonObject employee = new JsonObject();
        String fullName = str(params.get("fullName"));
        if (fullName == null) fullName = (nz(str(params.get("lastName"))) + " " + nz(str(params.get("firstName")))).trim();
        employee.addProperty("name", fullName.isEmpty() ? email : fullName);
        employee.add("firstName", params.get("firstName"));
        employee.add("lastName", params.get("lastName"));
        employee.addProperty("email", email);
        employee.add("phone", params.get("phone"));
        employee.addProperty("elementType", 0);
        employee.addProperty("allowLogin", true);
        employee = save("employees", employee, null, true);
        JsonObject user = new JsonObject();
        user.addProperty("username", "admin@" + realm);
        user.addProperty("email", email);
        user.addProperty("password", UUID.randomUUID().toString().substring(0, 8));
        user.addProperty("principalType", "OrmEmployee");
        user.add("principalId", employee.get("id"));
        user.addProperty("employee", true);
        user.add("tenantClientId", client.get("id"));
        user = save("users", user, null, true);
        JsonObject reply = new JsonObject();
        reply.add("tenantClientId", client.get("id"));
        reply.addProperty("tenantClientRealm", realm);
        reply.add("user", user);
        reply.add("accessToken", issueToken(user));
        return reply;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- documents and registers

    private JsonObject makePosted(String c, JsonObject document, String mode, JsonObject user) {
        JsonObject doc = document.deepCopy();
        if ("post".equals(mode)) {
            doc.addProperty("posted", true);
            doc.addProperty("postedAt", now());
        } else if ("unpost".equals(mode)) {
            doc.addProperty("posted", false);
            doc.add("postedAt", JsonNull.INSTANCE);
        } else if (!"write".equals(mode)) {
            throw new HttpError(400, "INVALID_MODE", "Неизвестный режим: " + mode);
        }
        return save(c, doc, user, true);
    }

    private JsonArray aggregate(String c, JsonObject params) {
        JsonObject filter = filterOf(params);
        List<JsonElement> stages = new ArrayList<>();
        if (filter.has("where") && filter.get("where").isJsonObject() && filter.getAsJsonObject("where").size() > 0) {
            JsonObject match = new JsonObject();
            match.add("$match", filter.get("where"));
            stages.add(match);
        }
        stages.addAll(LbQuery.asList(filter.get("aggregate")));
        return LbQuery.aggregate(docs(c), stages);
    }

    private static boolean isKey(String key) {
        return (key.endsWith("Id") || key.endsWith("Type")) && !Set.of("id", "ownerId", "ownerType", "_id").contains(key);
    }

    /** The latest record (period up to params.period or now) of each dimension set, then filtered. */
    private JsonArray sliceLast(String c, JsonObject params) {
        String period = str(params.get("period"));
        Instant at = period == null ? Instant.now() : LbQuery.parseDate(period);
        Map<String, JsonObject> last = new LinkedHashMap<>();
        for (JsonObject doc : docs(c)) {
            Instant docPeriod = LbQuery.parseDate(str(doc.get("period")));
            if (at != null && docPeriod != null && docPeriod.isAfter(at)) continue;
            JsonObject keys = new JsonObject();
            for (Map.Entry<String, JsonElement> e : doc.entrySet()) if (isKey(e.getKey())) keys.add(e.getKey(), e.getValue());
            JsonObject current = last.get(keys.toString());
            if (current == null || LbQuery.compare(doc.get("period"), current.get("period")) >= 0) last.put(keys.toString(), doc);
        }
        return toArray(LbQuery.find(new ArrayList<>(last.values()), filterOf(params), this::relation));
    }

    private JsonObject closeShift(JsonObject params, JsonObject user) {
        JsonObject shiftInput = params.has("cashRegisterShift") && params.get("cashRegisterShift").isJsonObject()
                ? params.getAsJsonObject("cashRegisterShift").deepCopy() : new JsonObject();
        String shiftId = str(params.get("cashRegisterShiftId"));
        if (shiftId != null) shiftInput.addProperty("id", shiftId);
        if (str(shiftInput.get("id")) == null) throw new HttpError(422, "VALIDATION_ERROR", "Не указана кассовая смена");
        shiftInput.addProperty("statusId", "cash_register_shift_statuses.closed");
        if (str(shiftInput.get("closedAt")) == null) shiftInput.addProperty("closedAt", now());
        JsonObject shift = save("cashRegisterShifts", shiftInput, user, true);
        JsonObject report = params.has("salesReport") && params.get("salesReport").isJsonObject()
                ? params.getAsJsonObject("salesReport").deepCopy() : new JsonObject();
        if (str(report.get("id")) == null) report.addProperty("id", UUID.randomUUID().toString());
        String reportId = str(report.get("id"));
        String cashRegisterId = str(params.get("cashRegisterId")) != null ? str(params.get("cashRegisterId")) : str(shift.get("cashRegisterId"));
        report.addProperty("cashRegisterShiftId", str(shift.get("id")));
        report.addProperty("cashRegisterId", cashRegisterId);
        if (str(report.get("organizationId")) == null) report.add("organizationId", shift.get("organizationId"));
        if (str(report.get("periodAt")) == null) report.addProperty("periodAt", now());
        if (str(report.get("responsibleId")) == null && user != null) report.add("responsibleId", user.get("principalId"));
        boolean hasItems = (report.has("productItemList") && report.getAsJsonArray("productItemList").size() > 0)
                || (report.has("productItems") && report.getAsJsonArray("productItems").size() > 0);
        double amount = 0;
        JsonArray items = new JsonArray();
        for (JsonObject check : docs("checks")) {
            if (!str(shift.get("id")).equals(str(check.get("cashRegisterShiftId")))) continue;
            double sign = "check_types.income_refund".equals(str(check.get("typeId"))) || "check_types.outcome".equals(str(check.get("typeId"))) ? -1 : 1;
            amount += sign * (check.has("amount") ? check.get("amount").getAsDouble() : 0);
            if (check.has("productItems")) {
                for (JsonElement item : check.getAsJsonArray("productItems")) {
                    JsonObject copy = item.getAsJsonObject().deepCopy();
                    copy.addProperty("id", UUID.randomUUID().toString());
                    copy.addProperty("ownerId", reportId);
                    copy.addProperty("ownerType", "OrmSalesReport");
                    copy.addProperty("lineNumber", items.size() + 1);
                    items.add(copy);
                }
            }
            check.addProperty("salesReportId", reportId);
            check.addProperty("updatedAt", now());
        }
        if (!hasItems) {
            report.add("productItems", items);
            report.addProperty("amount", amount);
        }
        report.addProperty("posted", true);
        report.addProperty("postedAt", now());
        return save("salesReports", report, user, true);
    }

    // ---------------------------------------------------------------- files

    /** multipart: part "metadata" = {"<resourceName>": {...}}, and a file part named resourceName. */
    private JsonArray upload(Request request) {
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> partTypes = new HashMap<>();
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(request.contentType == null ? "" : request.contentType);
        if (!boundaryMatcher.find()) throw new HttpError(400, "BAD_REQUEST", "Ожидается multipart/form-data");
        String body = new String(request.rawBody, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundaryMatcher.group(1);
        int pos = body.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (body.startsWith("--", start)) break;
            int next = body.indexOf(delimiter, start);
            if (next < 0) break;
            String part = body.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                    Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                    if (type.find()) partTypes.put(name.group(1), type.group(1).trim());
                }
            }
            pos = next;
        }
        if (!parts.containsKey("metadata")) throw new HttpError(400, "BAD_REQUEST", "Нет части metadata");
        JsonObject metadata = JsonParser.parseString(new String(parts.get("metadata"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : metadata.entrySet()) {
            byte[] content = parts.get(entry.getKey());
            if (content == null) continue;
            JsonObject meta = entry.getValue().getAsJsonObject().deepCopy();
            meta.addProperty("resourceName", entry.getKey());
            meta.addProperty("size", content.length);
            if (str(meta.get("mimeType")) == null && partTypes.containsKey(entry.getKey())) meta.addProperty("mimeType", partTypes.get(entry.getKey()));
            JsonObject saved = save("files", meta, request.user, true);
            fileContents.put(str(saved.get("id")), content);
            result.add(saved);
        }
        return result;
    }

    private Reply download(String id) {
        byte[] content = fileContents.get(id);
        JsonObject meta = find("files", id);
        if (content == null || meta == null) throw new HttpError(404, "NOT_FOUND", "Файл не найден");
        String type = str(meta.get("mimeType"));
        return new Reply(200, type == null ? "application/octet-stream" : type, content);
    }
}
