/*
 * Wraps one JSON row of the cash register article store for the catalog, with the title as
 * heading, the price text as the extra line and ID as the returned id.
 */
package at.selteria.icm5.data;

import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A cash register article from DataStore "CashRegisterArticles" (keys ID, TITLE, PRICE, ...), as
 * listed in the catalog.
 */
public class DataStoreArticle implements ICatalogDisplay {
    private JSONObject jobj;

    public DataStoreArticle(JSONObject jobj) {
        this.jobj = jobj;
    }

    public static Vector<DataStoreArticle> parse(JSONArray items) {
        Vector<DataStoreArticle> result = new Vector<>();
        // Keeps the array order; an element that is not an object becomes a wrapper around null.
        for (int i = 0; i < items.length(); i++) result.add(new DataStoreArticle(items.optJSONObject(i)));
        return result;
    }

    @Override
    public String getTitleForCatalog() {
        return Functions.optString(jobj, "TITLE", "");
    }

    @Override
    public String getAdditionalForCatalog() {
        return Functions.optString(jobj, "PRICE", "");
    }

    @Override
    public long getIdForReturn() {
        // optLong gives 0 when ID is missing or not numeric.
        return jobj.optLong("ID");
    }

    @Override
    public Object getAdditionalObject() {
        return null;
    }
}
