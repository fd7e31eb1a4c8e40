/*
 * Stand-in for the app's REST backend (not the real service): maintenance tasks and service calls
 * (/maintenanceService routes). Tasks are kept with ids; replies carry the references populated.
 */
package stubs.backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.backend.Store.ApiException;
import stubs.backend.Store.FileRec;

final class Tasks {

    static final int PAGE_SIZE = 20;
    private static final String FILE_PATH = "/task/file/";
    private static final String[] PERSONNEL = {"handling", "provider", "responsible"};

    private final Store store;

    Tasks(Store store) {
        this.store = store;
    }

    // ----- reading

    JSONObject find(JSONObject user, String taskNumber, String buildingId) {
        for (JSONObject t : store.tasks.values()) {
            if (t.optString("taskNumber").equals(taskNumber) && t.optString("companyId").equals(user.optString("companyId"))
                    && (buildingId == null || buildingId.isEmpty() || t.optString("buildingId").equals(buildingId))) {
                return t;
            }
        }
        throw new ApiException(404, "Task not found");
    }

    int openServiceCalls(String buildingId) {
        int n = 0;
        for (JSONObject t : store.tasks.values()) {
            n += t.optBoolean("isServiceCall") && t.optString("buildingId").equals(buildingId) && isOpen(t) ? 1 : 0;
        }
        return n;
    }

    private static boolean isOpen(JSONObject t) {
        return "open".equals(t.optString("status"));
    }

    /** The whole reply of GET /maintenanceService/list: {status, pages, data}. */
    JSONObject list(JSONObject user, Map<String, String> q, String base) throws JSONException {
        String buildingId = q.get("buildingId");
        if (buildingId != null) {
            store.building(user, buildingId);
        } else if (q.containsKey("companyId")) {
            store.company(user, q.get("companyId"));
        } else {
            throw new ApiException(400, "buildingId or companyId is required");
        }
        boolean sc = "sc".equals(q.get("type"));
        String status = q.getOrDefault("status", "");
        List<String> statuses = status.isEmpty() ? null : Arrays.asList(status.split(","));
        String dateType = q.getOrDefault("dateType", sc ? "createdAt" : "executionDate");
        final String sortBy = q.getOrDefault("sortBy", sc ? "createdAt" : "executionDate");
        if (!isDateField(dateType) || !isDateField(sortBy)) {
            throw new ApiException(400, "Unknown date field");
        }
        Instant start = day(q.get("dateStart"), 0), end = day(q.get("dateEnd"), 1);
        final int order = intParam(q, "order", sc ? -1 : 1) < 0 ? -1 : 1;
        int page = intParam(q, "page", 1);
        String handling = q.get("handling");

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : store.tasks.values()) {
            Instant date = Store.parseDate(t.optString(dateType));
            if (!t.optString("companyId").equals(user.optString("companyId"))
                    || (buildingId != null && !t.optString("buildingId").equals(buildingId))
                    || t.optBoolean("isServiceCall") != sc
                    || (statuses != null && !statuses.contains(t.optString("status")))
                    || ((start != null || end != null) && date == null)
                    || (start != null && date.isBefore(start)) || (end != null && !date.isBefore(end))
                    || (handling != null && !hasHandler(t, handling))) {
                continue;
            }
            found.add(t);
        }
        found.sort(Comparator.comparing((JSONObject t) -> Store.parseDate(t.optString(sortBy)),
                        Comparator.<Instant>nullsLast((x, y) -> order * x.compareTo(y)))
                .thenComparing(t -> Long.parseLong(t.optString("taskNumber"))));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < found.size() && i < page * PAGE_SIZE; i++) {
            rows.put(render(found.get(i), base, true));
        }
        return new JSONObject().put("status", 1).put("pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("data", rows);
    }

    private static boolean isDateField(String f) {
        return f.equals("createdAt") || f.equals("executionDate");
    }

    private static Instant day(String yyyyMMdd, int plusDays) {
        try {
            return yyyyMMdd == null || yyyyMMdd.isEmpty() ? null
                    : LocalDate.parse(yyyyMMdd).plusDays(plusDays).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException e) {
            throw new ApiException(400, "Bad date " + yyyyMMdd);
        }
    }

    private static int intParam(Map<String, String> q, String key, int dflt) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key)) : dflt;
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Bad " + key);
        }
    }

    private static boolean hasHandler(JSONObject t, String id) {
        JSONObject personnel = t.optJSONObject("personnel");
        for (JSONObject h : Store.list(personnel == null ? null : personnel.optJSONArray("handling"))) {
            JSONObject party = h.optJSONObject("handling");
            if (party != null && id.equals(party.optString("_id"))) {
                return true;
            }
        }
        return false;
    }

    /** A task as the app reads it (§8.0); list rows also get flat handling/responsible lists. */
    JSONObject render(JSONObject t, String base, boolean row) throws JSONException {
        JSONObject b = store.buildings.get(t.getString("buildingId"));
        JSONObject c = store.companies.get(t.getString("companyId"));
        JSONObject out = new JSONObject().put("_id", t.getString("_id")).put("taskNumber", t.getString("taskNumber"))
                .put("isServiceCall", t.optBoolean("isServiceCall"))
                .put("buildingId", new JSONObject().put("_id", b.getString("_id")).put("address", store.address(b)))
                .put("companyId", new JSONObject().put("_id", c.getString("_id")).put("name", c.optString("name")));
        JSONObject facility = byId(b.optJSONArray("facilities"), t.optString("facilityId"));
        if (facility != null) {
            JSONObject ref = ref(facility, "_id", "name", "mobileIcon");
            out.put("facilityId", ref).put("facility", ref);
        }
        JSONObject category = byId(b.optJSONArray("facilityCategories"), t.optString("facilityCategory"));
        if (category != null) {
            out.put("facilityCategory", ref(category, "_id", "name", "mobileIcon"));
        }
        JSONObject type = byId(store.options.optJSONArray("actions"), t.optString("taskType"));
        if (type != null) {
            out.put("taskType", ref(type, "_id", "name"));
        }
        JSONObject status = new JSONObject().put("value", t.optString("status"))
                .put("label", label(store.options.optJSONArray("status"), t.optString("status")));
        if (t.has("frequency")) {
            status.put("frequency", label(store.options.optJSONArray("frequency"), t.optString("frequency")));
        }
        out.put("status", status);
        for (String k : new String[] {"executionDate", "createdAt", "doneDate", "doneNote"}) {
            if (t.has(k)) {
                out.put(k, t.get(k));
            }
        }
        out.put("notify", t.optJSONArray("notify") != null ? t.optJSONArray("notify") : new JSONArray());
        JSONArray images = new JSONArray();
        for (int i = 0; t.optJSONArray("images") != null && i < t.optJSONArray("images").length(); i++) {
            images.put(expand(t.optJSONArray("images").optString(i), base));
        }
        out.put("images", images);
        out.put("reminder", t.optJSONObject("reminder") != null ? t.optJSONObject("reminder") : new JSONObject());
        JSONObject personnel = t.optJSONObject("personnel") != null ? t.optJSONObject("personnel") : new JSONObject();
        JSONObject p = new JSONObject();
        for (String k : PERSONNEL) {
            p.put(k, personnel.optJSONArray(k) != null ? personnel.optJSONArray(k) : new JSONArray());
        }
        out.put("personnel", p);
        JSONObject treatment = t.optJSONObject("treatment") != null ? t.optJSONObject("treatment") : new JSONObject();
        JSONObject tr = new JSONObject().put("log", treatment.optJSONArray("log") != null ? treatment.optJSONArray("log") : new JSONArray())
                .put("files", files(treatment.optJSONArray("files"), base));
        if (facility != null) {
            tr.put("facility", new JSONObject().put("_id", facility.getString("_id")).put("instructions", facility.optString("instructions"))
                    .put("facilityDocuments", strings(facility.optJSONArray("facilityDocuments")))
                    .put("facilityPhotos", strings(facility.optJSONArray("facilityPhotos"))));
        }
        out.put("treatment", tr);
        JSONObject budget = t.optJSONObject("budget") != null ? t.optJSONObject("budget") : new JSONObject();
        out.put("budget", new JSONObject().put("expectedCost", budget.optDouble("expectedCost", 0))
                .put("totalTaskCost", budget.optDouble("totalTaskCost", 0))
                .put("invoices", files(budget.optJSONArray("invoices"), base)).put("offers", files(budget.optJSONArray("offers"), base))
                .put("expenses", budget.optJSONArray("expenses") != null ? budget.optJSONArray("expenses") : new JSONArray()));
        if (t.optBoolean("isServiceCall")) {
            String platform = t.optString("platform", "managerApp");
            JSONObject labels = store.options.optJSONObject("platforms");
            out.put("platform", new JSONObject().put("platform", platform)
                    .put("label", labels != null ? labels.optString(platform, platform) : platform));
            JSONObject data = t.optJSONObject("serviceCallData") != null ? t.optJSONObject("serviceCallData") : new JSONObject();
            out.put("serviceCallData", new JSONObject().put("description", data.optString("description"))
                    .put("isPriority", data.optBoolean("isPriority"))
                    .put("reportedBy", data.optJSONObject("reportedBy") != null ? data.optJSONObject("reportedBy") : new JSONObject()));
            JSONObject floor = byId(b.optJSONArray("floors"), t.optString("floorId"));
            if (floor != null) {
                out.put("floorId", ref(floor, "_id", "name"));
            }
            JSONObject creator = store.users.get(t.optString("createdBy"));
            if (creator != null) {
                out.put("createdBy", ref(creator, "_id", "firstName", "lastName"));
            }
        }
        if (row) {
            out.put("handling", parties(p.getJSONArray("handling"), "handling"))
                    .put("responsible", parties(p.getJSONArray("responsible"), "responsible"));
        }
        return out;
    }

    /** A single-task reply: the task with the options of its building (§8.3; also sent after saves). */
    JSONObject renderWithMeta(JSONObject user, JSONObject t, String base) throws JSONException {
        return render(t, base, false).put("metaData", metadata(user, store.buildings.get(t.getString("buildingId"))));
    }

    /** data of GET /maintenanceService/metadata (§8.4); building may be null. */
    JSONObject metadata(JSONObject user, JSONObject b) throws JSONException {
        JSONObject m = new JSONObject();
        for (String k : new String[] {"priority", "reporterTypes", "reminder", "frequency", "status", "actions"}) {
            m.put(k, store.options.getJSONArray(k));
        }
        String companyId = user.getString("companyId");
        JSONArray users = new JSONArray(), providers = new JSONArray(), payers = new JSONArray();
        for (JSONObject u : store.users.values()) {
            if (u.optString("companyId").equals(companyId)) {
                users.put(store.userRef(u));
            }
        }
        for (JSONObject s : store.providers.values()) {
            if (s.optString("companyId").equals(companyId)) {
                boolean linked = b != null && has(s.optJSONArray("buildings"), b.getString("_id"));
                providers.put(ref(s, "_id", "name", "phone", "email").put("connectedToBuilding", linked));
            }
        }
        JSONArray floors = new JSONArray(), facilities = new JSONArray(), categories = new JSONArray();
        if (b != null) {
            for (JSONObject apt : Store.list(b.getJSONArray("apartments"))) {
                for (JSONObject pe : Store.list(apt.getJSONArray("payingEntities"))) {
                    JSONObject payer = pe.optJSONObject("payer");
                    if (payer == null || !pe.optBoolean("isActive", true)) {
                        continue;
                    }
                    JSONObject cd = payer.optJSONObject("contactDetails") != null ? payer.optJSONObject("contactDetails") : new JSONObject();
                    payers.put(new JSONObject().put("_id", payer.optString("_id")).put("name", payer.optString("firstName"))
                            .put("phone", cd.optString("phone")).put("mobilePhone", cd.optString("mobilePhone"))
                            .put("email", cd.optString("email")).put("apartmentId", apt.getString("_id"))
                            .put("apartmentNumber", apt.getString("number")));
                }
            }
            for (JSONObject f : Store.list(b.optJSONArray("floors"))) {
                floors.put(ref(f, "_id", "name"));
            }
            for (JSONObject f : Store.list(b.optJSONArray("facilities"))) {
                facilities.put(ref(f, "_id", "name"));
            }
            for (JSONObject f : Store.list(b.optJSONArray("facilityCategories"))) {
                categories.put(ref(f, "_id", "name"));
            }
        }
        return m.put("users", users).put("providers", providers).put("payers", payers)
                .put("floors", floors).put("facilities", facilities).put("facilityCategories", categories);
    }

    // ----- writing

    /** POST /maintenanceService/task: a new service call (§8.5). */
    JSONObject create(JSONObject user, JSONObject body) throws JSONException {
        JSONObject b = store.building(user, body.optString("buildingId"));
        long max = 0;
        for (JSONObject t : store.tasks.values()) {
            if (t.optString("companyId").equals(user.getString("companyId"))) {
                max = Math.max(max, Long.parseLong(t.optString("taskNumber", "0")));
            }
        }
        JSONObject t = new JSONObject().put("_id", Store.newId()).put("taskNumber", String.valueOf(max + 1))
                .put("companyId", user.getString("companyId")).put("buildingId", b.getString("_id"))
                .put("isServiceCall", body.optBoolean("isServiceCall", true)).put("platform", body.optString("platform", "managerApp"))
                .put("status", "open").put("createdAt", Store.iso(Instant.now())).put("createdBy", user.getString("_id"))
                .put("serviceCallData", new JSONObject());
        setRefs(t, b, body);
        mergeServiceCallData(t, body.optJSONObject("serviceCallData"));
        Instant exec = Store.parseDate(body.optString("executionDate"));
        if (exec != null) {
            t.put("executionDate", Store.iso(exec));
        }
        t.put("images", paths(body.optJSONArray("images")));
        if (body.optJSONObject("personnel") != null) {
            mergePersonnel(t, body.getJSONObject("personnel"));
        }
        store.tasks.put(t.getString("_id"), t);
        return t;
    }

    /** POST /maintenanceService/task/{taskNumber}: merges the keys present (§8.6). */
    void update(JSONObject t, JSONObject body) throws JSONException {
        JSONObject b = store.buildings.get(t.getString("buildingId"));
        Instant exec = Store.parseDate(body.optString("executionDate"));
        if (exec != null) {
            t.put("executionDate", Store.iso(exec));
        }
        if (body.optJSONObject("reminder") != null) {
            JSONObject r = body.getJSONObject("reminder");
            t.put("reminder", new JSONObject().put("label", r.optString("label")).put("reminder", r.optString("reminder")));
        }
        mergeServiceCallData(t, body.optJSONObject("serviceCallData"));
        setRefs(t, b, body);
        if (body.optJSONObject("treatment") != null) {
            JSONObject in = body.getJSONObject("treatment");
            JSONArray log = new JSONArray();
            for (JSONObject e : Store.list(in.optJSONArray("log"))) {
                Instant at = Store.parseDate(e.optString("createdAt"));
                log.put(new JSONObject().put("_id", e.optString("_id").isEmpty() ? Store.newId() : e.optString("_id"))
                        .put("text", e.optString("text")).put("createdBy", e.optString("createdBy"))
                        .put("createdAt", Store.iso(at != null ? at : Instant.now())));
            }
            t.put("treatment", new JSONObject().put("log", log).put("files", fileInfos(in.optJSONArray("files"))));
        }
        if (body.optJSONArray("images") != null) {
            t.put("images", paths(body.getJSONArray("images")));
        }
        if (body.optJSONObject("personnel") != null) {
            mergePersonnel(t, body.getJSONObject("personnel"));
        }
        if (body.optJSONObject("budget") != null) {
            t.put("budget", budget(body.getJSONObject("budget")));
        }
    }

    /** POST /maintenanceService/task/close/{taskNumber} (§8.7). */
    void close(JSONObject t, JSONObject body) throws JSONException {
        t.put("status", "close").put("doneNote", body.optString("doneNote")).put("doneDate", Store.iso(Instant.now()))
                .put("notify", strings(body.optJSONArray("notify")));
    }

    /** POST /maintenanceService/task/expenses/{taskNumber} (§8.8): adds to the expense report; a budget also replaces the task's. */
    JSONObject expenses(JSONObject user, JSONObject t, JSONObject body) throws JSONException {
        JSONObject entry = new JSONObject().put("companyId", user.getString("companyId")).put("taskNumber", t.getString("taskNumber"))
                .put("buildingId", t.getString("buildingId")).put("at", Store.iso(Instant.now()));
        if (body.optJSONObject("budget") != null) {
            t.put("budget", budget(body.getJSONObject("budget")));
            entry.put("budget", t.getJSONObject("budget"));
        } else if (body.optJSONObject("treatment") != null) {
            entry.put("treatment", body.getJSONObject("treatment"));
        } else {
            throw new ApiException(400, "budget is required");
        }
        return entry;
    }

    /** PUT /maintenanceService/task/file/upload[/{taskNumber}] (§8.9): data {_id, path, description, ext}. */
    JSONObject upload(JSONObject user, String taskNumber, JSONObject body, String base) throws JSONException {
        if (taskNumber != null) {
            find(user, taskNumber, null);
        }
        if (!(body.opt("base64str") instanceof String)) {
            throw new ApiException(400, "base64str is required");
        }
        String name = body.optString("fileName").isEmpty() ? "file" : body.optString("fileName");
        FileRec rec = store.addFile(null, "task", name, body.getString("base64str"));
        String path = FILE_PATH + rec.id;
        return new JSONObject().put("_id", rec.id).put("path", taskNumber == null ? path : expand(path, base))
                .put("description", rec.name).put("ext", rec.ext);
    }

    private void setRefs(JSONObject t, JSONObject b, JSONObject body) throws JSONException {
        String[][] refs = {{"facilityId", "facilities"}, {"facilityCategory", "facilityCategories"}, {"floorId", "floors"}};
        for (String[] r : refs) {
            String id = body.optString(r[0]);
            if (!id.isEmpty()) {
                if (byId(b.optJSONArray(r[1]), id) == null) {
                    throw new ApiException(400, "Unknown " + r[0] + " " + id);
                }
                t.put(r[0], id);
            }
        }
    }

    private static void mergeServiceCallData(JSONObject t, JSONObject in) throws JSONException {
        if (in == null) {
            return;
        }
        JSONObject data = t.optJSONObject("serviceCallData") != null ? t.getJSONObject("serviceCallData") : new JSONObject();
        if (in.has("description")) {
            data.put("description", in.optString("description"));
        }
        if (in.has("isPriority")) {
            data.put("isPriority", in.optBoolean("isPriority"));
        }
        if (in.optJSONObject("reportedBy") != null) {
            data.put("reportedBy", in.getJSONObject("reportedBy"));
        }
        t.put("serviceCallData", data);
    }

    private static void mergePersonnel(JSONObject t, JSONObject in) throws JSONException {
        JSONObject p = t.optJSONObject("personnel") != null ? t.getJSONObject("personnel") : new JSONObject();
        for (String k : PERSONNEL) {
            if (in.optJSONArray(k) != null) {
                p.put(k, in.getJSONArray(k));
            }
        }
        t.put("personnel", p);
    }

    private static JSONObject budget(JSONObject in) throws JSONException {
        JSONArray expenses = new JSONArray();
        for (JSONObject e : Store.list(in.optJSONArray("expenses"))) {
            JSONObject x = new JSONObject().put("_id", e.optString("_id").isEmpty() ? Store.newId() : e.optString("_id"))
                    .put("itemName", e.optString("itemName")).put("itemCost", number(e, "itemCost"));
            if (e.optJSONObject("provider") != null && !e.getJSONObject("provider").optString("_id").isEmpty()) {
                x.put("provider", e.getJSONObject("provider"));
            }
            expenses.put(x);
        }
        return new JSONObject().put("expectedCost", number(in, "expectedCost")).put("totalTaskCost", number(in, "totalTaskCost"))
                .put("invoices", fileInfos(in.optJSONArray("invoices"))).put("offers", fileInfos(in.optJSONArray("offers")))
                .put("expenses", expenses);
    }

    private static double number(JSONObject o, String key) {
        double d = o.optDouble(key, 0);
        return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
    }

    /** Stored FileInfos: an id each, paths of our own files kept relative. */
    private static JSONArray fileInfos(JSONArray in) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : Store.list(in)) {
            out.put(new JSONObject().put("_id", f.optString("_id").isEmpty() ? Store.newId() : f.optString("_id"))
                    .put("path", relative(f.optString("path"))).put("description", f.optString("description"))
                    .put("ext", f.optString("ext")));
        }
        return out;
    }

    private static JSONArray files(JSONArray stored, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : Store.list(stored)) {
            out.put(Store.copy(f).put("path", expand(f.optString("path"), base)));
        }
        return out;
    }

    private static JSONArray paths(JSONArray in) {
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            out.put(relative(in.optString(i)));
        }
        return out;
    }

    /** A URL of one of our task files becomes its relative path /task/file/{id}. */
    private static String relative(String path) {
        int at = path.indexOf("/maintenanceService" + FILE_PATH);
        return at < 0 ? path : path.substring(at + "/maintenanceService".length());
    }

    /** A relative path becomes BASE/api/maintenanceService{path} (§8.10). */
    static String expand(String path, String base) {
        return path.startsWith("/") ? base + "/api/maintenanceService" + path : path;
    }

    private static JSONArray parties(JSONArray entries, String key) {
        JSONArray out = new JSONArray();
        for (JSONObject e : Store.list(entries)) {
            if (e.optJSONObject(key) != null) {
                out.put(e.optJSONObject(key));
            }
        }
        return out;
    }

    static JSONObject byId(JSONArray a, String id) {
        for (JSONObject o : Store.list(a)) {
            if (o.optString("_id").equals(id) && !id.isEmpty()) {
                return o;
            }
        }
        return null;
    }

    private static String label(JSONArray opts, String value) {
        for (JSONObject o : Store.list(opts)) {
            if (o.optString("value").equals(value)) {
                return o.optString("label");
            }
        }
        return value;
    }

    static JSONObject ref(JSONObject o, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) {
            out.put(k, o.has(k) ? o.get(k) : "");
        }
        return out;
    }

    static boolean has(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    static JSONArray strings(JSONArray a) {
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.put(a.optString(i));
        }
        return out;
    }
}
