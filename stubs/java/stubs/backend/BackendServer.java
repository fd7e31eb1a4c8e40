/*
 * Stand-in for the app's REST backend (not the real service), for runs and tests on this
 * machine: the routes of /work/shared/backend.md under /api and /mobile/api, plus the static,
 * file and web URLs, on 127.0.0.1. Data: Store (seeded from stubs/backend-seed.json); tasks: Tasks.
 *
 * Settings (system properties): backend.port (default 8089, 0 = any free port),
 * backend.seed (default stubs/backend-seed.json), backend.dataDir (sessions; default target/backend-data).
 * From tests: BackendServer server = BackendServer.start(0); server.baseUrl(); ...; server.stop();
 */
package stubs.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.backend.Store.ApiException;
import stubs.backend.Store.FileRec;

public final class BackendServer {

    private static final String[] SUPPLIER_KEYS = {"name", "email", "phone", "telephone", "isActive", "totalRank", "priceRank",
        "qualityRank", "counter", "type", "companyName", "companyIdNumber", "professionId", "city", "street", "number", "bankDetails"};
    /** Typed device keys (§11.1): the app casts these, so another type would drop the device. */
    private static final String[] DEVICE_INTS = {"signalThreshold", "openDuration", "scanTimeout", "connectTimeout", "sortOrder"};
    private static final String[] DEVICE_STRINGS = {"name", "address", "serviceUuid", "characteristicUuid", "accessCode", "buildingId",
        "location", "deviceType", "openCommand", "closeCommand", "version", "imageUrl", "ownerId", "description"};

    private final HttpServer http;
    private final Store store;
    private final Tasks tasks;

    private BackendServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.tasks = new Tasks(store);
    }

    /** Starts on 127.0.0.1 at that port (0 = any free port) with fresh seed data. */
    public static BackendServer start(int port) throws IOException {
        Store store;
        try {
            store = new Store(Paths.get(System.getProperty("backend.seed", "stubs/backend-seed.json")),
                    Paths.get(System.getProperty("backend.dataDir", "target/backend-data")));
        } catch (JSONException e) {
            throw new IOException("Bad seed file: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer server = new BackendServer(http, store);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The data behind the server (e.g. store().setForceLogout(true)). */
    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.getInteger("backend.port", 8089));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in backend listening on " + server.baseUrl() + " (API under /api and /mobile/api)");
        Thread.currentThread().join();
    }

    // ----- HTTP

    /** One request: method, path segments after the API prefix, query, JSON body, BASE as the client reached us. */
    private static final class Req {
        String method, base, token;
        String[] seg;
        Map<String, String> query = new HashMap<>();
        JSONObject body = new JSONObject();
        JSONObject user;

        /** Method and path like "buildings/x/apartments/x" (x = any one segment). */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != seg.length) {
                return false;
            }
            for (int i = 0; i < p.length; i++) {
                if (!p[i].equals("x") && !p[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = host != null ? "http://" + host : baseUrl();
            r.token = ex.getRequestHeaders().getFirst("authorization");
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestURI().getRawQuery() != null) {
                for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                    int eq = kv.indexOf('=');
                    r.query.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String prefix = path.startsWith("/api/") ? "/api/" : path.startsWith("/mobile/api/") ? "/mobile/api/" : "/";
            r.seg = path.substring(prefix.length()).split("/");
            if (!prefix.equals("/")) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    try {
                        r.body = new JSONObject(text);
                    } catch (JSONException e) {
                        throw new ApiException(400, "Body is not a JSON object");
                    }
                }
                if (!files(ex, r)) {
                    send(ex, 200, "application/json; charset=utf-8", api(r).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (!web(ex, r)) {
                throw new ApiException(404, "Not found");
            }
        } catch (ApiException e) {
            sendError(ex, e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app shows an error reply's whole body, so the message goes alone, as plain text. */
    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 1).put("data", data);
    }

    // ----- URLs fetched without a token (§10)

    private boolean files(HttpExchange ex, Req r) throws IOException {
        FileRec f = null;
        if (r.is("GET", "maintenanceService/task/file/x")) {
            f = store.files.get(r.seg[3]);
            f = f != null && f.kind.equals("task") ? f : null;
        } else if (r.is("GET", "buildingFacilitiesAndSystems/file/x/x")) {
            f = file("facility", r.seg[2], r.seg[3]);
        } else {
            return false;
        }
        sendFile(ex, f);
        return true;
    }

    private FileRec file(String kind, String buildingId, String name) {
        for (FileRec f : store.files.values()) {
            if (f.kind.equals(kind) && f.name.equals(name) && (buildingId == null || buildingId.equals(f.buildingId))) {
                return f;
            }
        }
        return null;
    }

    private static void sendFile(HttpExchange ex, FileRec f) throws IOException {
        if (f == null) {
            throw new ApiException(404, "File not found");
        }
        ex.getResponseHeaders().set("Content-Disposition",
                "inline; filename*=UTF-8''" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20"));
        send(ex, 200, f.mime, f.bytes);
    }

    private boolean web(HttpExchange ex, Req r) throws Exception {
        if (r.is("GET", "static/gfx/logos/x")) {
            sendFile(ex, file("logo", null, r.seg[3]));
        } else if (r.is("GET", "tenant/vaadPayment/x") || r.is("GET", "tenant/vaadPayment/x/x")) {
            sendHtml(ex, paymentPage(r.seg[2], r.seg.length > 3 ? r.seg[3] : null));
        } else if (r.is("GET", "tenant/oxsRemote/x")) {
            JSONObject link = store.remoteLinks.get(r.seg[2]);
            JSONObject device = link == null ? null : store.devices.get(link.getString("deviceId"));
            if (device == null) {
                throw new ApiException(404, "Link not found");
            }
            sendHtml(ex, "<h1>" + esc(device.optString("name")) + "</h1><p>"
                    + esc(store.address(store.buildings.get(device.getString("buildingId")))) + "</p>");
        } else {
            return false;
        }
        return true;
    }

    private static void sendHtml(HttpExchange ex, String body) throws IOException {
        String page = "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"></head><body>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The payment page of a building, or of one payer's apartment: this year's open payments. */
    private String paymentPage(String buildingId, String payerId) throws JSONException {
        JSONObject b = store.buildings.get(buildingId);
        if (b == null) {
            throw new ApiException(404, "Building not found");
        }
        JSONObject year = store.apartmentsOfYear(b, Instant.now().atZone(ZoneOffset.UTC).getYear());
        StringBuilder html = new StringBuilder("<h1>" + esc(store.address(b)) + "</h1>");
        boolean found = payerId == null;
        for (JSONObject apt : Store.list(year.getJSONArray("apartments"))) {
            String names = "";
            boolean mine = payerId == null;
            for (JSONObject pe : Store.list(apt.getJSONArray("payingEntities"))) {
                JSONObject payer = pe.optJSONObject("payer");
                mine |= payer != null && payer.optString("_id").equals(payerId);
                names += (names.isEmpty() ? "" : ", ") + (payer == null ? "" : payer.optString("firstName"));
            }
            if (!mine) {
                continue;
            }
            found = true;
            html.append("<h2>").append(esc(apt.getString("number"))).append(" - ").append(esc(names)).append("</h2><ul>");
            for (JSONObject p : Store.list(apt.getJSONArray("regularPayments"))) {
                if (p.optInt("debt") > 0) {
                    html.append("<li>").append(p.getString("paymentDate"), 0, 7).append(": ").append(p.optInt("debt")).append("</li>");
                }
            }
            for (JSONObject p : Store.list(apt.getJSONArray("specialPayments"))) {
                if (p.optInt("debt") > 0) {
                    html.append("<li>").append(esc(p.optString("description"))).append(": ").append(p.optInt("debt")).append("</li>");
                }
            }
            html.append("</ul><p>").append(apt.optInt("debt")).append("</p>");
        }
        if (!found) {
            throw new ApiException(404, "Payer not found");
        }
        return html.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ----- API routes (§3-§10)

    private JSONObject api(Req r) throws Exception {
        if (r.is("PUT", "user/login")) {
            return login(r.body);
        }
        r.user = store.sessionUser(r.token);
        if (r.user == null) {
            throw new ApiException(401, "Not logged in");
        }
        JSONObject u = r.user;
        String[] s = r.seg;
        if (r.is("PUT", "user/setMobileApp")) {
            return setMobileApp(u, r.body);
        } else if (r.is("GET", "mobileAppConfigs/byType/x")) {
            if (!s[2].equals("0")) {
                throw new ApiException(404, "No config of type " + s[2]);
            }
            return ok(store.config);
        } else if (r.is("GET", "companies/buildingsList/x")) {
            JSONObject c = store.company(u, s[2]);
            JSONArray list = new JSONArray();
            for (JSONObject b : store.companyBuildings(c.getString("_id"))) {
                list.put(Tasks.ref(b, "_id", "city", "street", "number", "enterance", "code", "comissionPayer")
                        .put("openServiceCallsCounter", tasks.openServiceCalls(b.getString("_id"))));
            }
            return ok(Tasks.ref(c, "_id", "name", "termsOfUse").put("buildings", list));
        } else if (r.is("GET", "companies/x")) {
            return ok(companyJson(store.company(u, s[1])));
        } else if (r.is("POST", "companies")) {
            return ok(companyJson(saveCompany(u, r.body)));
        } else if (r.is("GET", "buildings/x/apartments/x")) {
            JSONObject b = store.building(u, s[1]);
            try {
                return ok(store.apartmentsOfYear(b, Integer.parseInt(s[3])));
            } catch (NumberFormatException e) {
                throw new ApiException(400, "Bad year " + s[3]);
            }
        } else if (r.is("POST", "payer/x")) {
            return ok(savePayer(store.apartment(u, s[1])[1], r.body));
        } else if (r.is("PUT", "message/toApartment")) {
            JSONArray list = r.body.optJSONArray("list");
            if (list == null) {
                throw new ApiException(400, "list is required");
            }
            for (JSONObject m : Store.list(list)) {
                store.outbox.add(Store.copy(m).put("type", r.body.optString("type")).put("userId", u.getString("_id"))
                        .put("at", Store.iso(Instant.now())));
            }
            return ok(new JSONObject().put("count", list.length()));
        } else if (r.is("GET", "buildings/x/account")) {
            JSONObject account = store.building(u, s[1]).optJSONObject("account");
            return ok(account != null ? account : new JSONObject());
        } else if (r.is("GET", "buildingStructure/getProperties/x")) {
            return ok(new JSONObject().put("properties", store.building(u, s[2]).getJSONObject("properties")));
        } else if (s[0].equals("buildingStructure") && s.length > 2) {
            return ok(categories(r, store.building(u, s[2])));
        } else if (r.is("GET", "sapakim/getProviders/x") || r.is("GET", "sapakim/getProviders/x/x")) {
            String companyId = store.company(u, s[2]).getString("_id");
            String buildingId = s.length > 3 ? store.building(u, s[3]).getString("_id") : null;
            JSONArray list = new JSONArray();
            for (JSONObject p : store.providers.values()) {
                if (p.getString("companyId").equals(companyId)
                        && (buildingId == null || Tasks.has(p.optJSONArray("buildings"), buildingId))) {
                    list.put(supplierJson(p));
                }
            }
            JSONObject data = new JSONObject().put("providers", list);
            return ok(buildingId != null ? data : data.put("professions", new JSONArray(store.professions)));
        } else if (r.is("PUT", "sapakim/saveProvider")) {
            return ok(supplierJson(saveProvider(u, r.body)));
        } else if (s[0].equals("maintenanceService")) {
            return maintenance(r, u, s);
        } else if (s[0].equals("openoxs") || r.is("PUT", "tenant/createOxsRemoteLink")) {
            return devices(r, u, s);
        }
        throw new ApiException(404, "No route " + r.method + " " + String.join("/", s));
    }

    private JSONObject login(JSONObject body) throws Exception {
        for (JSONObject u : store.users.values()) {
            if (u.optString("email").equalsIgnoreCase(body.optString("loginEmail").trim())
                    && u.optString("password").equals(body.optString("loginPassword")) && u.optBoolean("isActive")) {
                JSONObject user = Tasks.ref(u, "_id", "companyId", "firstName", "lastName", "email", "isActive", "roleId", "allowedPaths");
                return ok(new JSONObject().put("token", store.createSession(u.getString("_id"))).put("user", user));
            }
        }
        throw new ApiException(401, "Wrong e-mail or password");
    }

    /** Keeps the push token and device info on the user, replacing the old token (§3.2). */
    private JSONObject setMobileApp(JSONObject u, JSONObject body) throws JSONException {
        JSONObject data = body.optJSONObject("mobileData");
        if (data == null || data.optString("newToken").isEmpty()) {
            throw new ApiException(400, "mobileData.newToken is required");
        }
        JSONArray apps = new JSONArray();
        for (JSONObject a : Store.list(u.optJSONArray("mobileApps"))) {
            if (!a.optString("token").equals(data.optString("oldToken")) && !a.optString("token").equals(data.getString("newToken"))) {
                apps.put(a);
            }
        }
        JSONObject app = new JSONObject().put("token", data.getString("newToken"))
                .put("app", data.optJSONObject("app") != null ? data.getJSONObject("app") : new JSONObject())
                .put("updatedAt", Store.iso(Instant.now()));
        u.put("mobileApps", apps.put(app));
        return ok(app);
    }

    private static JSONObject companyJson(JSONObject c) throws JSONException {
        return Tasks.ref(c, "_id", "name", "address", "logo", "contactDetails");
    }

    private JSONObject saveCompany(JSONObject u, JSONObject body) throws JSONException {
        JSONObject c = store.company(u, body.optString("_id", u.getString("companyId")));
        for (String k : new String[] {"name", "address"}) {
            if (body.has(k)) {
                c.put(k, body.optString(k));
            }
        }
        JSONObject in = body.optJSONObject("contactDetails");
        for (String k : new String[] {"email", "fax", "mobilePhone", "phone"}) {
            if (in != null && in.has(k)) {
                c.getJSONObject("contactDetails").put(k, in.optString(k));
            }
        }
        return c;
    }

    /** Replaces the paying entity with the same _id in the apartment, or adds it (§5.2). */
    private static JSONObject savePayer(JSONObject apt, JSONObject body) throws JSONException {
        JSONArray entities = apt.getJSONArray("payingEntities");
        JSONObject old = Tasks.byId(entities, body.optString("_id"));
        JSONObject oldPayer = old != null && old.optJSONObject("payer") != null ? old.getJSONObject("payer") : new JSONObject();
        JSONObject in = body.optJSONObject("payer") != null ? body.getJSONObject("payer") : new JSONObject();
        JSONObject payer = new JSONObject();
        for (String k : new String[] {"_id", "firstName", "paymentToken", "webViewToken"}) {
            String v = in.optString(k).isEmpty() ? oldPayer.optString(k) : in.optString(k);
            payer.put(k, !v.isEmpty() || k.equals("firstName") ? v : Store.newId());
        }
        JSONObject cd = in.optJSONObject("contactDetails") != null ? in.getJSONObject("contactDetails")
                : oldPayer.optJSONObject("contactDetails") != null ? oldPayer.getJSONObject("contactDetails") : new JSONObject();
        payer.put("contactDetails", Tasks.ref(cd, "email", "mobilePhone", "phone"));
        JSONObject pe = new JSONObject().put("_id", old != null ? old.getString("_id") : Store.newId())
                .put("notes", body.optString("notes")).put("isActive", body.optBoolean("isActive", true))
                .put("isMain", body.optBoolean("isMain")).put("payerType", body.optInt("payerType")).put("payer", payer);
        JSONArray out = new JSONArray();
        for (JSONObject e : Store.list(entities)) {
            if (pe.getBoolean("isMain")) {
                e.put("isMain", false);
            }
            out.put(e == old ? pe : e);
        }
        apt.put("payingEntities", old == null ? out.put(pe) : out);
        return pe;
    }

    /** The extra-property category routes (§6.2-6.5); data = the building's categories, or the deleted id. */
    private static Object categories(Req r, JSONObject b) throws JSONException {
        JSONArray cats = b.getJSONArray("extraProperties");
        if (r.is("GET", "buildingStructure/getExtraProperties/x")) {
            return cats;
        } else if (r.is("DELETE", "buildingStructure/deleteCategory/x/x") || r.is("GET", "buildingStructure/deleteCategory/x/x")) {
            JSONArray rest = new JSONArray();
            for (JSONObject c : Store.list(cats)) {
                if (!c.getString("_id").equals(r.seg[3])) {
                    rest.put(c);
                }
            }
            if (rest.length() == cats.length()) {
                throw new ApiException(404, "Category not found");
            }
            b.put("extraProperties", rest);
            return r.seg[3];
        }
        boolean add = r.is("PUT", "buildingStructure/addProperty/x");
        if (!add && !r.is("POST", "buildingStructure/updateProperties/x")) {
            throw new ApiException(404, "No route " + r.method + " " + String.join("/", r.seg));
        }
        JSONObject in = r.body.optJSONObject("data");
        if (in == null) {
            throw new ApiException(400, "data is required");
        }
        JSONObject cat = null;
        for (JSONObject c : Store.list(cats)) {
            boolean byId = !in.optString("_id").isEmpty();
            if (!add && (byId ? c.getString("_id").equals(in.optString("_id")) : c.optString("category").equals(in.optString("category")))) {
                cat = c;
            }
        }
        if (!add && cat == null) {
            throw new ApiException(404, "Category not found");
        }
        if (add) {
            cats.put(cat = new JSONObject().put("_id", Store.newId()));
        }
        JSONArray fields = new JSONArray();
        for (JSONObject f : Store.list(in.optJSONArray("fields"))) {
            fields.put(new JSONObject().put("_id", add || f.optString("_id").isEmpty() ? Store.newId() : f.getString("_id"))
                    .put("key", f.optString("key")).put("value", f.optString("value")).put("checked", f.optBoolean("checked")));
        }
        cat.put("category", in.optString("category")).put("checked", in.optBoolean("checked")).put("fields", fields);
        return cats;
    }

    private JSONObject supplierJson(JSONObject p) throws JSONException {
        JSONObject out = Store.copy(p);
        out.remove("companyId");
        out.remove("buildings");
        JSONObject profession = null;
        for (JSONObject pr : store.professions) {
            profession = pr.getString("_id").equals(p.optString("professionId")) ? pr : profession;
        }
        return profession == null ? out : out.put("professionName", profession.optString("name"));
    }

    /** Creates (isNew or no _id) or replaces a provider of the user's company (§7.3). */
    private JSONObject saveProvider(JSONObject u, JSONObject body) throws JSONException {
        JSONObject p;
        if (body.optBoolean("isNew") || body.optString("_id").isEmpty()) {
            p = new JSONObject().put("_id", Store.newId()).put("companyId", u.getString("companyId"))
                    .put("buildings", new JSONArray()).put("createdAt", Store.iso(Instant.now()));
            store.providers.put(p.getString("_id"), p);
        } else {
            p = store.providers.get(body.getString("_id"));
            if (p == null || !p.getString("companyId").equals(u.getString("companyId"))) {
                throw new ApiException(404, "Provider not found");
            }
        }
        for (String k : SUPPLIER_KEYS) {
            Object v = body.opt(k);
            if (k.equals("isActive")) {
                p.put(k, body.optBoolean(k));
            } else if (k.endsWith("Rank") || k.equals("counter")) {
                p.put(k, body.optInt(k));
            } else if (k.equals("bankDetails")) {
                p.put(k, Tasks.ref(v instanceof JSONObject ? (JSONObject) v : new JSONObject(), "bank", "branch", "account"));
            } else if (v == null) {
                p.remove(k);
            } else {
                p.put(k, String.valueOf(v));
            }
        }
        return p;
    }

    private JSONObject maintenance(Req r, JSONObject u, String[] s) throws JSONException {
        if (r.is("GET", "maintenanceService/openServiceCallCounter/x")) {
            return ok(tasks.openServiceCalls(store.building(u, s[2]).getString("_id")));
        } else if (r.is("GET", "maintenanceService/list")) {
            return tasks.list(u, r.query, r.base);
        } else if (r.is("GET", "maintenanceService/task/x/building/x")) {
            return ok(tasks.renderWithMeta(u, tasks.find(u, s[2], s[4]), r.base));
        } else if (r.is("GET", "maintenanceService/metadata")) {
            if (r.query.containsKey("companyId")) {
                store.company(u, r.query.get("companyId"));
            }
            String b = r.query.get("buildingId");
            return ok(tasks.metadata(u, b == null || b.isEmpty() ? null : store.building(u, b)));
        } else if (r.is("POST", "maintenanceService/task")) {
            return ok(tasks.renderWithMeta(u, tasks.create(u, r.body), r.base));
        } else if (r.is("PUT", "maintenanceService/task/file/upload")) {
            return ok(tasks.upload(u, null, r.body, r.base));
        } else if (r.is("PUT", "maintenanceService/task/file/upload/x")) {
            return ok(tasks.upload(u, s[4], r.body, r.base));
        }
        String buildingId = r.body.optString("buildingId");
        if (r.is("POST", "maintenanceService/task/close/x")) {
            JSONObject t = tasks.find(u, s[3], buildingId);
            tasks.close(t, r.body);
            return ok(tasks.render(t, r.base, false));
        } else if (r.is("POST", "maintenanceService/task/expenses/x")) {
            return ok(tasks.expenses(u, tasks.find(u, s[3], buildingId), r.body));
        } else if (r.is("POST", "maintenanceService/task/x")) {
            JSONObject t = tasks.find(u, s[2], buildingId);
            tasks.update(t, r.body);
            return ok(tasks.renderWithMeta(u, t, r.base));
        }
        throw new ApiException(404, "No route " + r.method + " " + String.join("/", s));
    }

    private JSONObject devices(Req r, JSONObject u, String[] s) throws JSONException {
        if (r.is("GET", "openoxs/devicesCommonSettings")) {
            return ok(store.commonSettings);
        } else if (r.is("GET", "openoxs/byBuildingId/x")) {
            JSONObject b = store.building(u, s[2]);
            JSONArray list = new JSONArray();
            for (JSONObject d : store.devices.values()) {
                if (d.getString("buildingId").equals(b.getString("_id"))) {
                    list.put(d);
                }
            }
            return ok(new JSONObject().put("devicesId", list).put("shareOxsRemoteLink", b.optBoolean("shareOxsRemoteLink")));
        } else if (r.is("PUT", "openoxs/device")) {
            store.building(u, r.body.optString("buildingId"));
            JSONObject d = new JSONObject().put("_id", Store.newId()).put("createdAt", Store.iso(Instant.now()));
            mergeDevice(d, r.body);
            // a device registered without UUIDs gets the common settings' ones, as the seeded devices hold them
            if (d.optString("serviceUuid").isEmpty() && d.optString("characteristicUuid").isEmpty()) {
                d.put("serviceUuid", store.commonSettings.getString("readableUUID"))
                        .put("characteristicUuid", store.commonSettings.getString("writeableUUID"));
            }
            store.devices.put(d.getString("_id"), d);
            return ok(d);
        }
        JSONObject d = store.devices.get(s.length > 2 ? s[2] : r.body.optString("deviceId"));
        // the "device deleted" event (3) comes after the delete, for a device the store no longer has
        boolean deletedEvent = d == null && r.is("PUT", "openoxs/deviceDidOpen/x/x") && r.body.optInt("eventType") == 3;
        if (!deletedEvent && (d == null || !store.buildings.get(d.getString("buildingId")).getString("companyId").equals(u.getString("companyId")))) {
            throw s.length > 2 || r.body.has("deviceId") ? new ApiException(404, "Device not found")
                    : new ApiException(400, "deviceId is required");
        }
        if (r.is("POST", "openoxs/device/x")) {
            if (r.body.has("buildingId")) {
                store.building(u, r.body.optString("buildingId"));
            }
            mergeDevice(d, r.body);
            return ok(d);
        } else if (r.is("DELETE", "openoxs/device/x/x") || r.is("GET", "openoxs/device/x/x")) {
            if (!d.getString("buildingId").equals(s[3])) {
                throw new ApiException(404, "Device not found in building " + s[3]);
            }
            store.devices.remove(s[2]);
            return ok(s[2]);
        } else if (r.is("PUT", "openoxs/deviceDidOpen/x/x")) {
            if (!(r.body.opt("eventType") instanceof Integer)) {
                throw new ApiException(400, "eventType must be an integer");
            }
            JSONObject event = new JSONObject().put("deviceId", s[2]).put("by", s[3]).put("eventType", r.body.getInt("eventType"))
                    .put("openingType", r.body.optString("openingType")).put("userId", u.getString("_id")).put("at", Store.iso(Instant.now()));
            store.deviceEvents.add(event);
            return ok(event);
        } else if (r.is("PUT", "tenant/createOxsRemoteLink")) {
            String token = Store.newId();
            store.remoteLinks.put(token, new JSONObject().put("token", token).put("payerId", r.body.optString("payerId"))
                    .put("deviceId", d.getString("_id")).put("createdAt", Store.iso(Instant.now())));
            return ok(new JSONObject().put("link", r.base + "/tenant/oxsRemote/" + token));
        }
        throw new ApiException(404, "No route " + r.method + " " + String.join("/", s));
    }

    /** Stores the body's keys verbatim (typed keys checked), keeping _id and createdAt. */
    private static void mergeDevice(JSONObject d, JSONObject body) throws JSONException {
        for (String k : DEVICE_INTS) {
            if (body.has(k) && !(body.get(k) instanceof Integer)) {
                throw new ApiException(400, k + " must be an integer");
            }
        }
        for (String k : DEVICE_STRINGS) {
            if (body.has(k) && !(body.get(k) instanceof String)) {
                throw new ApiException(400, k + " must be a string");
            }
        }
        if (body.has("active") && !(body.get("active") instanceof Boolean)) {
            throw new ApiException(400, "active must be a boolean");
        }
        for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("_id") && !k.equals("createdAt") && !k.equals("modifiedAt") && body.get(k) != JSONObject.NULL) {
                d.put(k, body.get(k));
            }
        }
        d.put("modifiedAt", Store.iso(Instant.now()));
    }
}
