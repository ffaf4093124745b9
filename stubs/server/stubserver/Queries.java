// Stand-in of the app's server (for local runs and tests): the named queries, functions and CSV
// exports the app asks for, each computed from the rows the server holds.
package stubserver;

import static stubserver.Store.dbl;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class Queries {
    private final Store store;
    private final String financeUrl, certificate;

    Queries(Store store, String financeUrl, String certificate) {
        this.store = store;
        this.financeUrl = financeUrl;
        this.certificate = certificate;
    }

    String run(String name, JsonObject p, JsonObject user, boolean csv) {
        if (csv) {
            switch (name) {
                case "Checkpoints_Delete": return "id\r\n" + store.deletions("Checkpoints").keySet().stream().map(id -> id + "\r\n").collect(Collectors.joining());
                case "Checkpoints": return checkpointsCsv(num(p, "facilityId"), num(p, "last_sync"));
                default: return "ERROR unknown query " + name;
            }
        }
        JsonArray a;
        switch (name) {
            case "Asylum/GetFacilities": a = facilities(); break;
            case "Asylum/GetAsylumSeekers": a = asylumSeekers(num(p, "facilityId"), num(p, "asylumSeekerId")); break;
            case "Inventory/GetInventoryItem": a = inventoryItem(num(p, "id")); break;
            case "Service/AssignmentEmployeeArticle": a = assignmentEmployeeArticles(); break;
            case "CashRegister/Articles": a = filter("Articles", r -> num(r, "IS_CASHREGISTER") != 0); break;
            case "CashRegister/PrintHeader": a = printHeader(str(p, "DEVICEID")); break;
            case "CashRegister_CheckDevice": a = checkDevice(str(p, "deviceId")); break;
            case "CashRegister_GetDeviceRevenue": a = deviceRevenue(str(p, "deviceId")); break;
            case "GetLocationsNearBy": a = nearBy(dbl(p, "LAT"), dbl(p, "LNG")); break;
            case "RegisterFcmId": user.addProperty("fcmId", str(p, "fcm_id")); return "OK"; // the push token that reaches this user
            default: return "ERROR unknown query " + name;
        }
        return a.toString();
    }

    private JsonArray filter(String module, java.util.function.Predicate<JsonObject> p) {
        JsonArray a = new JsonArray();
        store.list(module).stream().filter(p).forEach(a::add);
        return a;
    }

    private String checkpointsCsv(long facilityId, long lastSync) {
        String[] cols = {"ID", "NR", "TITLE", "FACILITY_ID", "QUALITY_ID", "PRIORITY_ID", "LAST_SYNC", "CONTROL_COUNT_EXTERNAL", "STATUS_ID"};
        StringBuilder sb = new StringBuilder(String.join(",", cols).toLowerCase()).append("\r\n");
        for (JsonObject r : store.list("Checkpoints")) {
            if (num(r, "LAST_SYNC") <= lastSync || (facilityId > 0 && !store.under(num(r, "FACILITY_ID"), facilityId))) continue;
            List<String> cells = List.of(cols).stream().map(c -> {
                String v = str(r, c);
                return v.matches("[^,\"\r\n]*") ? v : "\"" + v.replace("\"", "\"\"") + "\"";
            }).collect(Collectors.toList());
            sb.append(String.join(",", cells)).append("\r\n");
        }
        return sb.toString();
    }

    /** Facilities with the title of the object (top facility) they belong to. */
    private JsonArray facilities() {
        JsonArray a = new JsonArray();
        for (JsonObject f : store.list("Facilities")) {
            JsonObject top = f;
            for (int i = 0; i < 20 && store.get("Facilities", num(top, "MASTER_ID")) != null; i++) top = store.get("Facilities", num(top, "MASTER_ID"));
            JsonObject o = obj("ID", num(f, "ID"));
            o.addProperty("TYPE_IDENT", str(f, "TYPE_IDENT"));
            o.addProperty("OBJECT", str(top, "TITLE"));
            o.addProperty("TITEL", str(f, "TITLE"));
            o.addProperty("MASTER_ID", num(f, "MASTER_ID"));
            a.add(o);
        }
        return a;
    }

    /** Residents of a facility (rooms below it included) or one resident; IS_HERE_TODAY from LAST_SEEN. */
    private JsonArray asylumSeekers(long facilityId, long seekerId) {
        LocalDate today = LocalDate.now();
        JsonArray a = new JsonArray();
        for (JsonObject r : store.list("AsylumSeekers")) {
            if (seekerId > 0 ? num(r, "ID") != seekerId : facilityId > 0 && !store.under(num(r, "FACILITY_ID"), facilityId)) continue;
            JsonObject o = r.deepCopy();
            boolean here = Instant.ofEpochSecond(num(r, "LAST_SEEN")).atZone(ZoneId.systemDefault()).toLocalDate().equals(today);
            o.addProperty("IS_HERE_TODAY", here ? -1 : 0);
            a.add(o);
        }
        return a;
    }

    private JsonArray inventoryItem(long id) {
        JsonArray a = new JsonArray();
        JsonObject r = store.get("Inventory", id);
        if (r == null) return a;
        JsonObject o = r.deepCopy();
        o.addProperty("ARTICLE_NAME", str(store.get("Articles", num(r, "ARTICLE_ID")), "TITLE"));
        o.addProperty("LOCATION_NAME", str(store.get("Facilities", num(r, "LOCATION_ID")), "TITLE"));
        o.addProperty("TAG_ID", store.list("Tags").stream().filter(t -> str(t, "REF_TABLE").equals("INVENTAR") && num(t, "REF_ID") == id)
                .map(t -> str(t, "TAG_ID")).collect(Collectors.joining(",")));
        a.add(o);
        return a;
    }

    /** Articles planned per assignment and employee, from the dispo positions. */
    private JsonArray assignmentEmployeeArticles() {
        JsonArray a = new JsonArray();
        for (JsonObject d : store.list("DispoPositions")) {
            JsonObject art = store.get("Articles", num(d, "ARTICLE_ID"));
            if (art == null) continue;
            JsonObject o = obj("ASSIGNMENT_ID", num(d, "ASSIGNMENT_ID"));
            o.addProperty("ARTICLE_ID", num(art, "ID"));
            o.addProperty("ARTICLE_IS_SERVICE", num(art, "IS_SERVICE"));
            o.addProperty("ARTICLE_IS_SERVICE_AVAILABLE", num(art, "IS_SERVICE_AVAILABLE"));
            o.addProperty("ARTICLE_TITLE", str(art, "TITLE"));
            o.addProperty("ARTICLE_NR", str(art, "NR"));
            o.addProperty("USERID", num(d, "USERID"));
            o.addProperty("USERNAME", str(store.get("Users", num(d, "USERID")), "USERNAME"));
            a.add(o);
        }
        return a;
    }

    private JsonObject device(String deviceIdent) {
        return store.list("CashRegisterDevices").stream().filter(d -> str(d, "DEVICE_IDENT").equals(deviceIdent)).findFirst().orElse(null);
    }

    private JsonArray printHeader(String deviceIdent) {
        JsonObject d = device(deviceIdent);
        JsonArray a = new JsonArray();
        if (d == null) return a;
        JsonObject o = new JsonObject();
        d.keySet().stream().filter(k -> !k.startsWith("FINANCE_")).forEach(k -> o.add(k, d.get(k)));
        a.add(o);
        return a;
    }

    /** Known devices get their approval state and signing setup; an unknown one is registered unapproved. */
    private JsonArray checkDevice(String deviceIdent) {
        JsonObject d = device(deviceIdent);
        if (d == null) {
            d = obj("ID", store.newId());
            d.addProperty("DEVICE_IDENT", deviceIdent);
            d.addProperty("TITLE", "Neues Gerät");
            d.addProperty("WF", 0);
            d.addProperty("NR", 0);
            store.put("CashRegisterDevices", d, store.tick());
        }
        JsonObject o = d.deepCopy();
        if (num(d, "WF") == 1) {
            o.addProperty("FINANCE_URL", financeUrl);
            o.addProperty("FINANCE_CERTIFICATE", certificate);
        }
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** Revenue of all sales the device has sent so far. */
    private JsonArray deviceRevenue(String deviceIdent) {
        JsonObject d = device(deviceIdent);
        JsonArray a = new JsonArray();
        if (d == null) return a;
        double sum = store.list("CashRegisterSales").stream().filter(s -> num(s, "DEVICE_ID") == num(d, "ID")).mapToDouble(s -> dbl(s, "SUM_GROSS")).sum();
        a.add(obj("DEVICE_REVENUE", Math.round(sum * 100) / 100.0));
        return a;
    }

    /** Facilities with coordinates within 5 km, nearest first. */
    private JsonArray nearBy(double lat, double lng) {
        JsonArray a = new JsonArray();
        store.list("Facilities").stream().filter(f -> dbl(f, "LATITUDE") != 0 && distance(lat, lng, f) <= 5000)
                .sorted(Comparator.comparingDouble(f -> distance(lat, lng, f))).limit(10).forEach(f -> {
                    JsonObject o = obj("ID", num(f, "ID"));
                    o.addProperty("TITLE", str(f, "TITLE"));
                    o.addProperty("ASSIGNMENT_ID", num(f, "ASSIGNMENT_ID"));
                    o.addProperty("ASSIGNMENT_TITLE", str(store.get("Assignments", num(f, "ASSIGNMENT_ID")), "TITLE"));
                    o.addProperty("ADDRESS", (str(f, "STREET") + ", " + str(f, "ZIP") + " " + str(f, "CITY")).trim());
                    o.addProperty("LATITUDE", dbl(f, "LATITUDE"));
                    o.addProperty("LONGITUDE", dbl(f, "LONGITUDE"));
                    o.addProperty("DISTANCE", Math.round(distance(lat, lng, f)));
                    a.add(o);
                });
        return a;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat, double lng, JsonObject f) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(dbl(f, "LATITUDE"));
        double dp = p2 - p1, dl = Math.toRadians(dbl(f, "LONGITUDE") - lng);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
