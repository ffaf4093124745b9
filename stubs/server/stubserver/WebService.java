// Stand-in of the app's server (for local runs and tests): the JSON web service (WSURL). Every
// call posts a JSON body with "method" and the user's login "hash"; answers are JSON or text.
package stubserver;

import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

class WebService {
    private final Store store;
    private final Queries queries;

    WebService(Store store, Queries queries) {
        this.store = store;
        this.queries = queries;
        // The users the app may sign in without connection carry their profiles as GetUser sends them.
        for (JsonObject u : store.list("Users")) u.addProperty("PROFILES", getUser(store.user(str(u, "HASH"))).get(0).getAsJsonObject().get("PROFILES").toString());
    }

    String call(JsonObject b) {
        String method = str(b, "method");
        JsonObject user = store.user(str(b, "hash"));
        if (user == null) return "ERROR authentification failed";
        switch (method) {
            case "GetUser": return getUser(user).toString();
            case "Sync": return store.load(str(b, "module"), b, false).get("save").toString();
            case "SyncWithDelete": return store.load(str(b, "module"), b, true).toString();
            case "SetData": return setData(b, store.tick()).get("result").toString();
            case "MultiSync": return multiSync(b.getAsJsonObject("multisync")).toString();
            case "Save": return save(b, user);
            case "UploadImage": return uploadImage(b, user);
            case "GetMyICM": return myIcm(user).toString();
            case "GetNFCCheckIn": return nfcCheckIn(b);
            case "Query": return queries.run(str(b, "query"), b, user, false);
            case "Function": return queries.run(str(b, "function"), b, user, false);
            case "GetCSV": return queries.run(str(b, "query"), b, user, true);
            default: return "ERROR unknown method " + method;
        }
    }

    /** The user with profiles; each profile's modules become MOBP_MODULE keys beside its plain keys. */
    private JsonArray getUser(JsonObject u) {
        JsonObject o = obj("USERNAME", str(u, "username"));
        o.addProperty("ID", num(u, "id"));
        if (u.has("lgcToken")) o.addProperty("LGC_TOKEN", str(u, "lgcToken"));
        JsonArray profiles = new JsonArray();
        for (JsonElement pid : u.getAsJsonArray("profiles")) {
            JsonObject p = store.profiles.get(pid.getAsLong());
            JsonObject po = obj("ID", num(p, "id"));
            po.addProperty("TITLE", str(p, "title"));
            JsonArray keys = new JsonArray();
            p.getAsJsonArray("modules").forEach(m -> keys.add(key(p, keys.size(), "MOBP_MODULE", m.getAsString())));
            for (Map.Entry<String, JsonElement> k : p.getAsJsonObject("keys").entrySet())
                keys.add(key(p, keys.size(), k.getKey(), k.getValue().getAsString()));
            po.add("KEYS", keys);
            profiles.add(po);
        }
        o.add("PROFILES", profiles);
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonObject key(JsonObject p, int i, String key, String value) {
        JsonObject k = obj("ID", num(p, "id") * 1000 + i + 1);
        k.addProperty("KEY", key);
        k.addProperty("VALUE", value);
        return k;
    }

    /** One setdata entry: rows in "data", or tracking points as CSV lines in "string". */
    private JsonObject setData(JsonObject e, long stamp) {
        String module = str(e, "module");
        JsonArray data = e.has("data") && e.get("data").isJsonArray() ? e.getAsJsonArray("data") : new JsonArray();
        if (e.has("string")) {
            String[] cols = {"USER_ID", "TIMESTAMP", "LATITUDE", "LONGITUDE", "SOURCE", "SAT_COUNT", "HDOP", "VDOP", "PDOP", "VEHICLE_ID", "ACCURACY", "SPEED"};
            for (String line : str(e, "string").split("\r?\n")) {
                if (line.isBlank()) continue;
                String[] f = line.split(";", -1);
                JsonObject r = obj("ID", -1 - data.size());
                for (int i = 0; i < cols.length && i < f.length; i++) r.addProperty(cols[i], f[i]);
                data.add(r);
            }
        }
        JsonObject o = obj("module", module);
        o.add("result", store.set(module, data, stamp));
        return o;
    }

    private JsonObject multiSync(JsonObject ms) {
        long stamp = store.tick();
        JsonObject out = new JsonObject();
        JsonArray sets = new JsonArray(), loads = new JsonArray(), requests = new JsonArray();
        Map<Long, Long> newIds = new HashMap<>();
        if (ms.has("setdata")) for (JsonElement e : ms.getAsJsonArray("setdata"))
            if (e.isJsonObject() && e.getAsJsonObject().has("module")) {
                JsonObject s = setData(withNewIds(e.getAsJsonObject(), newIds), stamp);
                for (JsonElement r : s.getAsJsonArray("result")) newIds.put(num(r.getAsJsonObject(), "oldId"), num(r.getAsJsonObject(), "newId"));
                sets.add(s);
            }
        if (ms.has("loaddata")) for (JsonElement e : ms.getAsJsonArray("loaddata")) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("module")) continue;
            JsonObject l = e.getAsJsonObject();
            loads.add(store.load(str(l, "module"), l, Store.bool(l, "withdelete")));
        }
        for (JsonObject r : store.list("Requests")) if (str(r, "RESPONSE_DATA").isEmpty()) requests.add(r);
        out.add("setdata", sets);
        out.add("loaddata", loads);
        if (requests.size() > 0) out.add("requests", requests);
        return out;
    }

    /** Rows sent after a new row refer to it by its old (negative) id, e.g. a sale's positions or a tag's REF_ID text: they get its new id. */
    private static JsonObject withNewIds(JsonObject e, Map<Long, Long> newIds) {
        if (e.has("data") && e.get("data").isJsonArray()) for (JsonElement d : e.getAsJsonArray("data")) {
            JsonObject r = d.getAsJsonObject();
            for (String k : new ArrayList<>(r.keySet()))
                if (!k.equals("ID") && Store.isNumber(r.get(k)) && r.get(k).getAsString().matches("-\\d+") && newIds.containsKey(r.get(k).getAsLong()))
                    r.addProperty(k, newIds.get(r.get(k).getAsLong()));
        }
        return e;
    }

    /** Single record save; the server's table names and German column names map onto its modules. */
    private String save(JsonObject b, JsonObject user) {
        String f5 = str(b, "f5Module");
        Map<String, String> cols = f5.equals("INVENTAR")
                ? Map.of("KOMMENTAR", "COMMENTTEXT", "INVENTARNUMMER", "INVENTORY_NR", "ARTIKEL_ID", "ARTICLE_ID")
                : f5.equals("ICM_LOCATIONS")
                ? Map.of("TITEL", "TITLE", "PLZ", "ZIP", "ORT", "CITY", "STRASSE", "STREET", "POS_X", "LATITUDE", "POS_Y", "LONGITUDE", "MASTER_LOCATION_ID", "MASTER_ID")
                : Map.of();
        String module = f5.equals("INVENTAR") ? "Inventory" : f5.equals("ICM_LOCATIONS") ? "Facilities" : f5;
        JsonObject fields = b.getAsJsonObject("fields"), row = new JsonObject();
        fields.keySet().forEach(k -> row.add(cols.getOrDefault(k, k), fields.get(k)));
        long stamp = store.tick();
        if (Store.bool(b, "addCoreFields")) {
            if (num(row, "ID") <= 0) row.addProperty("TIME_CREATED", stamp);
            row.addProperty("TIME_MODIFIED", stamp);
            row.addProperty("USERID", num(user, "id"));
        }
        JsonArray data = new JsonArray();
        data.add(row);
        return "OK;" + store.set(module, data, stamp).get(0).getAsJsonObject().get("newId").getAsLong();
    }

    /** Keeps the image under a new attachment id and records it as an Attachments row (of the row a local refid was saved as). */
    private String uploadImage(JsonObject b, JsonObject user) {
        byte[] img = Base64.getMimeDecoder().decode(str(b, "image"));
        long id = store.newId();
        store.images.put(id, img);
        JsonObject row = obj("ID", id);
        row.addProperty("TITLE", str(b, "filename"));
        row.addProperty("FILENAME", str(b, "filename"));
        row.addProperty("MODULE", str(b, "module"));
        row.addProperty("REF_TABLE", str(b, "module").toLowerCase()); // the owner's table, e.g. Notices -> notices
        row.addProperty("REF_ID", store.refId(str(b, "module"), num(b, "refid")));
        row.addProperty("COMMENT", str(b, "comment"));
        row.addProperty("USERID", num(user, "id"));
        row.addProperty("SIZE", img.length);
        store.put("Attachments", row, store.tick());
        return "OK;" + id;
    }

    /** The user's MyICM entries (appointments, calls, mails, tasks, subscriptions) and own notices. */
    private JsonArray myIcm(JsonObject user) {
        long uid = num(user, "id");
        JsonArray a = new JsonArray();
        for (JsonObject r : store.list("MyICM")) if (num(r, "USERID") == 0 || num(r, "USERID") == uid) a.add(r);
        for (JsonObject n : store.list("Notices")) {
            if (num(n, "USERID") != uid) continue;
            JsonObject o = obj("ID", num(n, "ID"));
            o.addProperty("TYPE", "Notice");
            o.addProperty("TITLE", str(n, "TEXT"));
            o.addProperty("TEXT", str(n, "TEXT"));
            o.addProperty("DATE", num(n, "NOTICE_DATE"));
            o.addProperty("USERID", uid);
            a.add(o);
        }
        return a;
    }

    /** Checks a person in or out by the NFC tag bound to them: opens a booking or closes the open one. */
    private String nfcCheckIn(JsonObject b) {
        String tag = !str(b, "tagId").isEmpty() ? str(b, "tagId") : str(b, "tag");
        JsonObject t = store.list("Tags").stream().filter(r -> str(r, "TAG_ID").equalsIgnoreCase(tag)
                && (str(r, "REF_TABLE").equals("USERS") || str(r, "REF_TABLE").equals("CHECKIN"))).findFirst().orElse(null);
        if (t == null) return "ERROR unknown tag " + tag;
        long uid = num(t, "REF_ID"), stamp = store.tick();
        JsonObject emp = store.get("Employees", uid);
        JsonObject open = store.list("Bookings").stream().filter(r -> num(r, "USERID") == uid && num(r, "BOOKING_END") == 0).findFirst().orElse(null);
        JsonObject row = open == null ? obj("ID", store.newId()) : open;
        if (open == null) {
            row.addProperty("USERID", uid);
            row.addProperty("TITLE", "Anwesenheit");
            row.addProperty("BOOKING_DATE", stamp);
            row.addProperty("BOOKING_BEGIN", stamp);
            row.addProperty("BOOKING_END", 0);
        } else {
            row.addProperty("BOOKING_END", stamp);
            row.addProperty("BOOKING_HOURS", Math.round((stamp - num(row, "BOOKING_BEGIN")) / 36.0) / 100.0);
        }
        store.put("Bookings", row, stamp);
        return "OK;" + str(emp, "NAME") + ";" + (open == null ? "IN" : "OUT");
    }
}
