// Stand-in of the app's server (for local runs and tests): the data it holds - users, profiles,
// approved devices, rows per module with LAST_SYNC stamps, deletions, uploaded images and logs.
// The pictures in the data file's folder images/<attachment id>.png are served like uploaded ones.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {
    final Map<String, JsonObject> usersByHash = new HashMap<>();
    final Map<Long, JsonObject> profiles = new HashMap<>();
    final Set<String> devices = new HashSet<>();
    final Map<String, String> pendingDevices = new HashMap<>();
    final Map<Long, byte[]> images = new HashMap<>();
    final List<String> logs = new ArrayList<>();
    private final Map<String, Map<Long, JsonObject>> rows = new HashMap<>();
    private final Map<String, Map<Long, Long>> deleted = new HashMap<>();
    /** Per module: the server id a new row got, by the local (negative) id the app sent it under. */
    private final Map<String, Map<Long, Long>> localIds = new HashMap<>();
    private long nextId = 1000, clock;

    Store(String file) throws Exception {
        JsonObject d = JsonParser.parseString(Files.readString(Path.of(file), StandardCharsets.UTF_8)).getAsJsonObject();
        d.getAsJsonArray("profiles").forEach(e -> profiles.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject()));
        d.getAsJsonArray("devices").forEach(e -> devices.add(e.getAsString()));
        long stamp = tick();
        JsonObject modules = d.getAsJsonObject("modules");
        for (String m : modules.keySet()) {
            for (JsonElement e : modules.getAsJsonArray(m)) {
                JsonObject r = e.getAsJsonObject();
                for (String k : r.keySet()) {
                    String v = r.get(k).isJsonPrimitive() ? r.get(k).getAsString() : "";
                    // "@<days>T<HH:mm>": a time relative to today, stored as Unix seconds like the app's dates
                    if (v.matches("@-?\\d+T\\d\\d:\\d\\d")) {
                        LocalDate day = LocalDate.now().plusDays(Long.parseLong(v.substring(1, v.indexOf('T'))));
                        r.addProperty(k, day.atTime(LocalTime.parse(v.substring(v.indexOf('T') + 1))).atZone(ZoneId.systemDefault()).toEpochSecond());
                    }
                }
                put(m, r, stamp);
            }
        }
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String hash = md5(u.get("username").getAsString() + md5(u.get("password").getAsString()).toUpperCase()).toUpperCase();
            u.addProperty("hash", hash);
            usersByHash.put(hash, u);
            JsonObject row = new JsonObject();
            row.addProperty("ID", u.get("id").getAsLong());
            row.addProperty("USERNAME", u.get("username").getAsString());
            row.addProperty("NAME", u.get("name").getAsString());
            row.addProperty("HASH", hash);
            row.add("PROFILE_IDS", u.get("profiles"));
            put("Users", row, stamp);
        }
        Path pictures = Path.of(file).resolveSibling("images");
        if (Files.isDirectory(pictures)) try (var list = Files.list(pictures)) {
            for (Path p : (Iterable<Path>) list::iterator)
                if (p.getFileName().toString().matches("\\d+\\.png")) images.put(Long.parseLong(p.getFileName().toString().replace(".png", "")), Files.readAllBytes(p));
        }
    }

    /** The login hash the app computes in Functions.GenerateUserHash. */
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject user(String hash) {
        return hash == null ? null : usersByHash.get(hash.trim());
    }

    /** Server time in Unix seconds; strictly increasing so no write shares a stamp with an earlier answer. */
    long tick() {
        return clock = Math.max(System.currentTimeMillis() / 1000, clock + 1);
    }

    long newId() {
        return nextId++;
    }

    /** The app sends some modules in singular ("Booking") and loads them in plural ("Bookings"). */
    String canonical(String m) {
        return rows.containsKey(m) || !rows.containsKey(m + "s") ? m : m + "s";
    }

    Collection<JsonObject> list(String module) {
        if (module.equals("Inventories") && !rows.containsKey(module)) return inventories();
        return rows.getOrDefault(module, Map.of()).values();
    }

    /** The app loads the inventory as "Inventories": each item with its title, article title and its location's position. */
    private Collection<JsonObject> inventories() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : list("Inventory")) {
            JsonObject o = r.deepCopy(), art = get("Articles", num(r, "ARTICLE_ID")), loc = get("Facilities", num(r, "LOCATION_ID"));
            o.addProperty("TITLE", str(r, "INFO"));
            o.addProperty("ARTICLE_TITLE", str(art, "TITLE"));
            if (loc != null) {
                o.addProperty("LOCATION_LATITUDE", dbl(loc, "LATITUDE"));
                o.addProperty("LOCATION_LONGITUDE", dbl(loc, "LONGITUDE"));
            }
            out.add(o);
        }
        return out;
    }

    JsonObject get(String module, long id) {
        return rows.getOrDefault(module, Map.of()).get(id);
    }

    void put(String module, JsonObject row, long stamp) {
        long id = row.get("ID").getAsLong();
        row.addProperty("LAST_SYNC", stamp);
        rows.computeIfAbsent(module, k -> new LinkedHashMap<>()).put(id, row);
        deleted.getOrDefault(module, new HashMap<>()).remove(id);
        nextId = Math.max(nextId, id + 1);
    }

    void remove(String module, long id, long stamp) {
        if (rows.getOrDefault(module, new HashMap<>()).remove(id) != null)
            deleted.computeIfAbsent(module, k -> new LinkedHashMap<>()).put(id, stamp);
    }

    Map<Long, Long> deletions(String module) {
        return deleted.getOrDefault(module, Map.of());
    }

    /** Rows of a module written after lastSync that match the reference filters of the request. */
    JsonObject load(String module, JsonObject p, boolean withDelete) {
        String m = canonical(module);
        long since = num(p, "last_sync");
        JsonArray save = new JsonArray(), del = new JsonArray();
        for (JsonObject r : list(m)) if (num(r, "LAST_SYNC") > since && matches(r, p)) save.add(derived(m, r));
        if (withDelete) deletions(m).forEach((id, t) -> {
            if (t > since) del.add(obj("ID", id));
        });
        JsonObject o = new JsonObject();
        o.addProperty("module", module);
        o.add("save", save);
        o.add("delete", del);
        return o;
    }

    /**
     * Columns the server computes for the rows it sends: an employee names the title of its current
     * generics (GENERICS_TITLE, "" without one), which the app reads from every row; a dispo position
     * carries whether its assignment is done (ASSIGNMENT_DONE -1/0), as the app lists only open ones.
     */
    private JsonObject derived(String module, JsonObject r) {
        JsonObject o = r.deepCopy();
        if (module.equals("Employees")) o.addProperty("GENERICS_TITLE", str(get("Generics", num(r, "GENERICS_ID")), "TITLE"));
        else if (module.equals("DispoPositions")) {
            JsonObject a = get("Assignments", num(r, "ASSIGNMENT_ID"));
            o.addProperty("ASSIGNMENT_DONE", a != null && num(a, "DONE") != 0 ? -1 : 0);
        } else return r;
        return o;
    }

    /** Reference parameters such as facilityId or userid filter rows holding that column (FACILITY_ID, USERID). */
    private boolean matches(JsonObject r, JsonObject p) {
        for (String k : p.keySet()) {
            if (Set.of("module", "last_sync", "withdelete", "hash", "method", "device").contains(k) || !isNumber(p.get(k)) || p.get(k).getAsDouble() <= 0) continue;
            String col = k.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
            if (!r.has(col)) continue;
            long v = p.get(k).getAsLong();
            if (col.equals("FACILITY_ID") ? !under(num(r, col), v) : num(r, col) != v) return false;
        }
        return true;
    }

    /** True when a facility is the given one or lies below it (MASTER_ID chain). */
    boolean under(long facility, long top) {
        for (int i = 0; i < 20 && facility > 0; i++) {
            if (facility == top) return true;
            JsonObject f = get("Facilities", facility);
            facility = f == null ? 0 : num(f, "MASTER_ID");
        }
        return false;
    }

    /** Stores sent rows: REMOVE deletes, a new (negative or 0) id gets a server id, others are merged. */
    JsonArray set(String module, JsonArray data, long stamp) {
        String m = canonical(module);
        JsonArray res = new JsonArray();
        for (JsonElement e : data) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            long old = num(r, "ID");
            JsonObject o = obj("status", "OK");
            o.addProperty("oldId", old);
            if (num(r, "REMOVE") != 0 || bool(r, "REMOVE")) {
                remove(m, old, stamp);
                o.addProperty("newId", old);
                o.addProperty("delete", true);
            } else {
                // a new row sent again (a second sync before the first answer) keeps the id it got
                JsonObject cur = old > 0 ? get(m, old) : sentBefore(m, num(r, "NEGATIVEID"));
                JsonObject row = cur == null ? new JsonObject() : cur.deepCopy();
                r.keySet().forEach(k -> row.add(k, r.get(k)));
                row.remove("LOCAL");
                row.remove("REMOVE");
                row.addProperty("ID", cur != null ? num(cur, "ID") : old > 0 ? old : newId());
                put(m, row, stamp);
                if (old < 0) mapLocalId(m, old, num(row, "ID"), stamp);
                o.addProperty("newId", num(row, "ID"));
            }
            res.add(o);
        }
        return res;
    }

    /** Keeps the local id of a new row; images uploaded under it before the row came move to the row. */
    private void mapLocalId(String module, long localId, long id, long stamp) {
        localIds.computeIfAbsent(module, k -> new HashMap<>()).put(localId, id);
        for (JsonObject a : new ArrayList<>(list("Attachments")))
            if (num(a, "REF_ID") == localId && uploadTable(str(a, "MODULE")).equals(module)) {
                a.addProperty("REF_ID", id);
                put("Attachments", a, stamp);
            }
    }

    /** The row id an image uploaded under refId belongs to: a local id becomes the id of the row stored from it. */
    long refId(String module, long refId) {
        return refId >= 0 ? refId : localIds.getOrDefault(uploadTable(module), Map.of()).getOrDefault(refId, refId);
    }

    /** The table an upload's module names, without case ("checkpoints_control"); "Booking_Signature" names its owner's table. */
    private String uploadTable(String module) {
        String m = module.replaceAll("(?i)_signature$", "");
        for (String t : rows.keySet()) if (t.equalsIgnoreCase(m)) return t;
        return canonical(m);
    }

    /** The row stored earlier from the same new local row (the app sends its negative id as NEGATIVEID). */
    private JsonObject sentBefore(String module, long negativeId) {
        if (negativeId >= 0) return null;
        return list(module).stream().filter(x -> num(x, "NEGATIVEID") == negativeId).findFirst().orElse(null);
    }

    static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number) o.addProperty(k, (Number) v);
        else o.addProperty(k, String.valueOf(v));
        return o;
    }

    static boolean isNumber(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return false;
        try {
            e.getAsDouble();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static long num(JsonObject o, String k) {
        return isNumber(o.get(k)) ? o.get(k).getAsLong() : 0;
    }

    static double dbl(JsonObject o, String k) {
        return isNumber(o.get(k)) ? o.get(k).getAsDouble() : 0;
    }

    static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsString().equalsIgnoreCase("true");
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}
