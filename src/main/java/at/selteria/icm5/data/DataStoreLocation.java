/*
 * Wraps one JSON row of the nearest-locations store and reads its fields only when asked, with
 * empty-string defaults for text and 0 for a missing ID. The JSON object itself stays reachable
 * through getJobj so the row can be stored again.
 */
package at.selteria.icm5.data;

import android.util.Log;

import at.selteria.icm5.functions.Functions;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A location near the device from DataStore "nearestLocations" (function GetLocationsNearBy; keys
 * ID, TITLE, ASSIGNMENT_TITLE, ADDRESS, DISTANCE), kept with its JSON so it can be stored.
 */
public class DataStoreLocation {
    private JSONObject jobj;

    public DataStoreLocation(JSONObject jobj) {
        this.jobj = jobj;
    }

    public static DataStoreLocation parse(JSONObject jobj) {
        return new DataStoreLocation(jobj);
    }

    public static Vector<DataStoreLocation> parse(JSONArray array) {
        Vector<DataStoreLocation> result = new Vector<>();
        try {
            // getJSONObject throws on a non-object element and the catch ends the loop, so a bad
            // third element leaves a list of the first two locations.
            for (int i = 0; i < array.length(); i++) result.add(parse(array.getJSONObject(i)));
        } catch (Exception ex) {
            Log.e("ICM5", "DataStoreLocation/parse", ex);
        }
        return result;
    }

    public JSONObject getJobj() {
        return jobj;
    }

    public Long getId() {
        // optLong never yields null, so a missing ID comes back boxed as 0.
        return jobj.optLong("ID");
    }

    public String getTitle() {
        return Functions.optString(jobj, "TITLE", "");
    }

    public String getAssignmentTitle() {
        return Functions.optString(jobj, "ASSIGNMENT_TITLE", "");
    }

    public String getAddress() {
        return Functions.optString(jobj, "ADDRESS", "");
    }
}
