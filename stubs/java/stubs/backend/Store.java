/*
 * Stand-in for the app's REST backend (not the real service): its in-memory store. The data is
 * read from the seed file (stubs/backend-seed.json) at every start; only the login sessions are
 * kept on disk (sessions.json in the data directory), so a stored token survives a restart.
 */
package stubs.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

    /** A stored file: an upload, a company logo or a facility photo/document. */
    static final class FileRec {
        String id, kind, buildingId, name, ext, mime;
        byte[] bytes;
    }

    /** Thrown by a route to answer with a non-2xx status and a short JSON body. */
    static final class ApiException extends RuntimeException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final DateTimeFormatter ISO_OUT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    // yyyy-MM-ddTHH:mm:ss[.fraction][Z|+02:00|+0200]; no offset counts as UTC
    private static final DateTimeFormatter ISO_IN = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE).appendLiteral('T').appendPattern("HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0).toFormatter(Locale.US);
    private static final Pattern DATE_TOKEN = Pattern.compile("@(now|today|monthStart|monthEnd)(?:([+-]\\d+)([dhm]))?");
    private static final SecureRandom RANDOM = new SecureRandom();

    final JSONObject config;
    final JSONObject commonSettings;
    final JSONObject options;
    final Map<String, JSONObject> companies = new LinkedHashMap<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> buildings = new LinkedHashMap<>();
    final List<JSONObject> professions = new ArrayList<>();
    final Map<String, JSONObject> providers = new LinkedHashMap<>();
    final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final Map<String, FileRec> files = new LinkedHashMap<>();
    /** What the app sent that no GET returns, kept for the tests and the tenant page: SMS outbox, device events, tenant links. */
    public final List<JSONObject> outbox = new ArrayList<>();
    final List<JSONObject> deviceEvents = java.util.Collections.synchronizedList(new ArrayList<>());
    final Map<String, JSONObject> remoteLinks = new LinkedHashMap<>();

    private final Path sessionsFile;
    private final Map<String, String> sessions = new HashMap<>();

    Store(Path seedFile, Path dataDir) throws IOException, JSONException {
        JSONObject seed = (JSONObject) resolveDates(
                new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)), Instant.now());
        config = seed.getJSONObject("config");
        commonSettings = seed.getJSONObject("commonSettings");
        options = seed.getJSONObject("options");
        index(seed.getJSONArray("companies"), companies);
        index(seed.getJSONArray("users"), users);
        index(seed.getJSONArray("buildings"), buildings);
        index(seed.getJSONArray("providers"), providers);
        index(seed.getJSONArray("tasks"), tasks);
        index(seed.getJSONArray("devices"), devices);
        for (JSONObject p : list(seed.getJSONArray("professions"))) {
            professions.add(p);
        }
        for (JSONObject f : list(seed.getJSONArray("files"))) {
            String data = f.has("text")
                    ? "data:text/plain;base64," + Base64.getEncoder().encodeToString(f.getString("text").getBytes(StandardCharsets.UTF_8))
                    : f.getString("data");
            FileRec rec = addFile(f.getString("_id"), f.getString("kind"), f.getString("name"), data);
            rec.buildingId = f.optString("buildingId", null);
        }
        for (JSONObject b : buildings.values()) {
            seedPayments(b);
        }
        Files.createDirectories(dataDir);
        sessionsFile = dataDir.resolve("sessions.json");
        if (Files.exists(sessionsFile)) {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(sessionsFile), StandardCharsets.UTF_8));
            for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
                String token = it.next();
                sessions.put(token, stored.getJSONObject(token).getString("userId"));
            }
        }
    }

    // ----- sessions

    synchronized String createSession(String userId) throws IOException, JSONException {
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        sessions.put(token, userId);
        // read-merge-write, so servers sharing the directory (tests) keep each other's tokens
        JSONObject stored = Files.exists(sessionsFile)
                ? new JSONObject(new String(Files.readAllBytes(sessionsFile), StandardCharsets.UTF_8)) : new JSONObject();
        stored.put(token, new JSONObject().put("userId", userId).put("createdAt", iso(Instant.now())));
        Path tmp = sessionsFile.resolveSibling("sessions.json.tmp");
        Files.write(tmp, stored.toString(1).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, sessionsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return token;
    }

    /** The user of a token, or null. */
    JSONObject sessionUser(String token) {
        String userId = token == null ? null : sessions.get(token);
        return userId == null ? null : users.get(userId);
    }

    /** The logout section's switch of the config (§2 force logout). */
    public synchronized void setForceLogout(boolean on) {
        try {
            config.getJSONObject("mobileAppConfig").getJSONObject("logout").put("forceLogout", on);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device events the app reported (9.6), oldest first. */
    public List<JSONObject> deviceEvents() {
        synchronized (deviceEvents) {
            return new ArrayList<>(deviceEvents);
        }
    }

    // ----- lookups within the user's company (unknown or foreign ids -> 404)

    JSONObject company(JSONObject user, String companyId) {
        if (!user.optString("companyId").equals(companyId) || !companies.containsKey(companyId)) {
            throw new ApiException(404, "Company not found");
        }
        return companies.get(companyId);
    }

    JSONObject building(JSONObject user, String buildingId) {
        JSONObject b = buildings.get(buildingId);
        if (b == null || !b.optString("companyId").equals(user.optString("companyId"))) {
            throw new ApiException(404, "Building not found");
        }
        return b;
    }

    List<JSONObject> companyBuildings(String companyId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : buildings.values()) {
            if (b.optString("companyId").equals(companyId)) {
                out.add(b);
            }
        }
        return out;
    }

    String address(JSONObject b) {
        String addr = b.optString("street") + (b.optInt("number") != 0 ? " " + b.optInt("number") : "");
        return addr + (b.optString("enterance").isEmpty() ? "" : " (" + b.optString("enterance") + ")") + ", " + b.optString("city");
    }

    /** {_id, name, phone, email} of a user. */
    JSONObject userRef(JSONObject u) throws JSONException {
        return new JSONObject().put("_id", u.getString("_id"))
                .put("name", (u.optString("firstName") + " " + u.optString("lastName")).trim())
                .put("phone", u.optString("phone")).put("email", u.optString("email"));
    }

    // ----- files

    /** Stores the file of a data URL ("data:<mime>;base64,<base64 with line breaks>"). */
    FileRec addFile(String id, String kind, String name, String dataUrl) {
        int comma = dataUrl.indexOf(',');
        String head = comma < 0 ? "" : dataUrl.substring(0, comma);
        FileRec rec = new FileRec();
        try {
            rec.bytes = Base64.getDecoder().decode(dataUrl.substring(comma + 1).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, "Bad base64 data");
        }
        String mime = head.startsWith("data:") ? head.substring(5).split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
        int dot = name.lastIndexOf('.');
        rec.ext = dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : extOf(mime);
        rec.mime = mimeOf(rec.ext);
        rec.id = id != null ? id : newId();
        rec.kind = kind;
        rec.name = name;
        files.put(rec.id, rec);
        return rec;
    }

    private static final String[][] TYPES = {
        {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
        {"pdf", "application/pdf"}, {"txt", "text/plain; charset=utf-8"}, {"doc", "application/msword"},
        {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
        {"xls", "application/vnd.ms-excel"}, {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}};

    static String mimeOf(String ext) {
        for (String[] t : TYPES) {
            if (t[0].equals(ext)) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    static String extOf(String mime) {
        for (String[] t : TYPES) {
            if (t[1].startsWith(mime) && !mime.isEmpty()) {
                return t[0];
            }
        }
        return "bin";
    }

    // ----- apartments and payments (§5.1)

    /** Turns the seed's monthlyFee / unpaidMonthsAgo / specialPayments into stored payments of last year and this year. */
    private void seedPayments(JSONObject b) throws JSONException {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        int thisMonth = now.getYear() * 12 + now.getMonthValue() - 1;
        int fee = b.optInt("monthlyFee");
        for (JSONObject apt : list(b.getJSONArray("apartments"))) {
            JSONObject years = new JSONObject();
            JSONArray unpaid = apt.optJSONArray("unpaidMonthsAgo");
            String payerName = apt.getJSONArray("payingEntities").getJSONObject(0).getJSONObject("payer").optString("firstName");
            for (int year = now.getYear() - 1; year <= now.getYear(); year++) {
                JSONArray regular = new JSONArray();
                for (int m = 1; m <= 12; m++) {
                    int ago = thisMonth - (year * 12 + m - 1);
                    boolean due = ago >= 0, paid = due && !contains(unpaid, ago);
                    String date = String.format("%04d-%02d-01T00:00:00.000Z", year, m);
                    JSONObject row = paymentRow(b, apt, year, m, fee).put("debt", due && !paid ? fee : 0).put("wasPaid", paid);
                    if (paid) {
                        row.put("isKeva", true).put("paidOnDate", date).put("paymentDetails", new JSONObject()
                                .put("datesRange", String.format("%02d/%04d", m, year)).put("paymentType", "הוראת קבע")
                                .put("paymentDate", date).put("paidBy", payerName));
                    }
                    regular.put(row);
                }
                years.put(String.valueOf(year), new JSONObject().put("regularPayments", regular).put("specialPayments", new JSONArray()));
            }
            for (JSONObject sp : list(apt.optJSONArray("specialPayments"))) {
                String year = sp.getString("dateCreated").substring(0, 4);
                int amount = sp.getInt("amount");
                boolean paid = sp.optBoolean("wasPaid");
                years.getJSONObject(year).getJSONArray("specialPayments").put(new JSONObject()
                        .put("amount", amount).put("debt", paid ? 0 : amount).put("wasPaid", paid)
                        .put("description", sp.getString("description")).put("apartmentNumber", Integer.parseInt(apt.getString("number")))
                        .put("buildingId", b.getString("_id")).put("apartmentId", apt.getString("_id"))
                        .put("companyId", b.getString("companyId")).put("dateCreated", sp.getString("dateCreated")).put("immediate", false));
            }
            apt.remove("specialPayments");
            apt.remove("unpaidMonthsAgo");
            apt.put("years", years);
        }
    }

    private static JSONObject paymentRow(JSONObject b, JSONObject apt, int year, int month, int amount) throws JSONException {
        return new JSONObject().put("amount", amount).put("debt", 0).put("wasPaid", false).put("isKeva", false)
                .put("isLimitedKeva", false).put("immediate", false).put("buildingId", b.getString("_id"))
                .put("apartmentId", apt.getString("_id")).put("companyId", b.getString("companyId"))
                .put("paymentDate", String.format("%04d-%02d-01T00:00:00.000Z", year, month));
    }

    /** data of GET /buildings/{b}/apartments/{year}: apartments with that year's payments, and the building's totals. */
    JSONObject apartmentsOfYear(JSONObject b, int year) throws JSONException {
        JSONArray out = new JSONArray();
        int paidSum = 0, debtSum = 0, inDebt = 0, destination = 0;
        List<String> labels = new ArrayList<>();
        for (JSONObject apt : list(b.getJSONArray("apartments"))) {
            JSONObject y = apt.getJSONObject("years").optJSONObject(String.valueOf(year));
            JSONArray regular = y != null ? y.getJSONArray("regularPayments") : new JSONArray();
            JSONArray special = y != null ? y.getJSONArray("specialPayments") : new JSONArray();
            if (y == null) {
                for (int m = 1; m <= 12; m++) {
                    regular.put(paymentRow(b, apt, year, m, 0));
                }
            }
            int paid = 0, regularDebt = 0, specialDebt = 0, open = 0;
            for (JSONObject p : list(regular)) {
                paid += p.optBoolean("wasPaid") ? p.optInt("amount") : 0;
                open += p.optBoolean("wasPaid") ? 0 : p.optInt("amount");
                regularDebt += p.optInt("debt");
                destination += p.optInt("amount");
            }
            for (JSONObject p : list(special)) {
                paid += p.optBoolean("wasPaid") ? p.optInt("amount") : 0;
                open += p.optBoolean("wasPaid") ? 0 : p.optInt("amount");
                specialDebt += p.optInt("debt");
                destination += p.optInt("amount");
                if (!labels.contains(p.optString("description"))) {
                    labels.add(p.optString("description"));
                }
            }
            paidSum += paid;
            debtSum += regularDebt + specialDebt;
            inDebt += regularDebt + specialDebt > 0 ? 1 : 0;
            out.put(new JSONObject().put("_id", apt.getString("_id")).put("number", apt.getString("number"))
                    .put("orderIndex", apt.optInt("orderIndex")).put("type", apt.optInt("type"))
                    .put("payingEntities", apt.getJSONArray("payingEntities"))
                    .put("paid", paid).put("debt", regularDebt + specialDebt).put("regularDebt", String.valueOf(regularDebt))
                    .put("specialDebt", specialDebt).put("leftToPay", open)
                    .put("regularPayments", regular).put("specialPayments", special));
        }
        int paidPercent = paidSum + debtSum == 0 ? 0 : Math.round(100f * paidSum / (paidSum + debtSum));
        return new JSONObject().put("apartments", out).put("totalApartments", out.length()).put("paid", paidSum)
                .put("debt", debtSum).put("inDebt", inDebt).put("paidPrecent", paidPercent)
                .put("debtPrecent", paidSum + debtSum == 0 ? 0 : 100 - paidPercent)
                .put("destination", destination).put("specialPaymentsLabels", new JSONArray(labels));
    }

    /** The apartment with that id in one of the company's buildings, with its building. */
    JSONObject[] apartment(JSONObject user, String apartmentId) throws JSONException {
        for (JSONObject b : companyBuildings(user.optString("companyId"))) {
            for (JSONObject apt : list(b.getJSONArray("apartments"))) {
                if (apt.getString("_id").equals(apartmentId)) {
                    return new JSONObject[] {b, apt};
                }
            }
        }
        throw new ApiException(404, "Apartment not found");
    }

    // ----- helpers

    static String newId() {
        byte[] raw = new byte[12];
        RANDOM.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte x : raw) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String iso(Instant t) {
        return ISO_OUT.format(t);
    }

    /** ISO-8601 (any offset, or none = UTC), Date.toString() text or yyyy-MM-dd; null if none fits. */
    static Instant parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(s, ISO_IN).toInstant();
        } catch (DateTimeParseException e) {
            // next form
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            f.setLenient(false);
            return f.parse(s).toInstant();
        } catch (ParseException e) {
            // next form
        }
        try {
            return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The objects of an array (none for null). */
    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                out.add(a.optJSONObject(i));
            }
        }
        return out;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static boolean contains(JSONArray a, int value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optInt(i, Integer.MIN_VALUE) == value) {
                return true;
            }
        }
        return false;
    }

    private static void index(JSONArray a, Map<String, JSONObject> into) throws JSONException {
        for (JSONObject o : list(a)) {
            into.put(o.getString("_id"), o);
        }
    }

    /** Replaces the seed's date tokens (see _about in the seed) with ISO dates. */
    private static Object resolveDates(Object v, Instant now) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            for (String k : keys) {
                o.put(k, resolveDates(o.get(k), now));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, resolveDates(a.get(i), now));
            }
        } else if (v instanceof String) {
            Matcher m = DATE_TOKEN.matcher((String) v);
            if (m.matches()) {
                ZonedDateTime t = now.atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
                ZonedDateTime month = t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
                t = m.group(1).equals("today") ? t.truncatedTo(ChronoUnit.DAYS)
                        : m.group(1).equals("monthStart") ? month : m.group(1).equals("monthEnd") ? month.plusMonths(1) : t;
                if (m.group(2) != null) {
                    long n = Long.parseLong(m.group(2));
                    t = t.plus(n, m.group(3).equals("d") ? ChronoUnit.DAYS : m.group(3).equals("h") ? ChronoUnit.HOURS : ChronoUnit.MINUTES);
                }
                return iso(t.toInstant());
            }
        }
        return v;
    }
}
