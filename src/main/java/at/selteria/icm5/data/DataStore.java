package at.selteria.icm5.data;

import android.content.Context;
import android.util.Log;

import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named cache of the JSON array a server Query or Function answers, kept in the shared
 * preferences under "DataStore_<name>". load() reads the cache; load(callback, force) first asks
 * the server (when forced or the sync interval has passed) and keeps its answer. With the user
 * filter on, get() gives only rows without USER_ID or with the signed-in user's USER_ID.
 */
public class DataStore {

    public interface IFilterGet {
        boolean filterOk(JSONObject item);
    }

    private Context context;
    private String name;
    private String syncQuery = "";
    private String syncFunction = "";
    private SyncParameter syncParameter = null;
    private boolean enableUserFilter = false;
    private JSONArray data = new JSONArray();

    public DataStore(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void setSyncQuery(String syncQuery) { this.syncQuery = syncQuery; }
    public void setSyncFunction(String syncFunction) { this.syncFunction = syncFunction; }
    public void setSyncParameter(SyncParameter syncParameter) { this.syncParameter = syncParameter; }
    public void setEnableUserFilter(boolean enableUserFilter) { this.enableUserFilter = enableUserFilter; }

    private String getKey() {
        return "DataStore_" + name;
    }

    /**
     * Reads the cached rows; an empty or unreadable cache gives no rows.
     */
    public void load() {
        try {
            data = new JSONArray(Functions.getSharedString(context, getKey(), "[]"));
        } catch (Exception ex) {
            Log.e("ICM5", "DataStore/load " + name, ex);
            data = new JSONArray();
        }
    }

    /**
     * Asks the server and keeps a JSON array answer. Without a query or function, or when the
     * interval has not passed and force is false, only the cache is read. The callback gets the
     * server's result (or an OK result for the cache) after the rows are loaded.
     */
    public void load(final Syncer.OnCallback callback, boolean force) {
        if ((syncQuery.isEmpty() && syncFunction.isEmpty()) || !Functions.ShouldAddLoadData(context, "SYNC_CALLED_" + getKey(), force, false)) {
            load();
            callback.onCallback(new F5Return(false, data.toString()));
            return;
        }
        Syncer.QueryOrFunction(context, syncQuery, syncFunction, syncParameter != null ? syncParameter : new SyncParameter(), new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                if (!ret.isError()) {
                    try {
                        Functions.setSharedString(context, getKey(), new JSONArray(ret.getResponse()).toString());
                    } catch (Exception ex) {
                        Log.e("ICM5", "DataStore/load " + name, ex);
                        ret = new F5Return(true, ret.getResponse());
                        Functions.IgnoreShouldAddLoadData(context, "SYNC_CALLED_" + getKey());
                    }
                } else {
                    // a failed load must not count as loaded
                    Functions.IgnoreShouldAddLoadData(context, "SYNC_CALLED_" + getKey());
                }
                load();
                callback.onCallback(ret);
            }
        });
    }

    public JSONArray get() {
        return get(null);
    }

    /**
     * The loaded rows the user filter and filter (if given) let through, in stored order.
     */
    public JSONArray get(IFilterGet filter) {
        JSONArray result = new JSONArray();
        String userId = String.valueOf(Globals.getUserId(context));
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) continue;
            if (enableUserFilter && !item.isNull("USER_ID") && !item.optString("USER_ID").equals(userId)) continue;
            if (filter == null || filter.filterOk(item)) result.put(item);
        }
        return result;
    }

    /**
     * The first cached row of store name whose key holds value, or null.
     */
    public static JSONObject get(Context context, String name, String key, String value, boolean enableUserFilter) {
        DataStore store = new DataStore(context, name);
        store.setEnableUserFilter(enableUserFilter);
        store.load();
        return Functions.findInArray(store.get(), key, value);
    }
}
