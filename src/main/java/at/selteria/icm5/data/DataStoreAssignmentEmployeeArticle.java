package at.selteria.icm5.data;

import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An article of an assignment per employee from DataStore "AssignmentEmployeeArticle" (keys
 * ASSIGNMENT_ID, ARTICLE_ID, ARTICLE_TITLE, ARTICLE_NR, USERNAME, ...). The catalog lists it like
 * an article: choosing it returns the ArticleData of ARTICLE_ID.
 */
public class DataStoreAssignmentEmployeeArticle implements ICatalogDisplay {
    private JSONObject jobj;
    private boolean showUser = true;

    public DataStoreAssignmentEmployeeArticle(JSONObject jobj) {
        this.jobj = jobj;
    }

    public static Vector<DataStoreAssignmentEmployeeArticle> parse(JSONArray items) {
        Vector<DataStoreAssignmentEmployeeArticle> result = new Vector<>();
        for (int i = 0; i < items.length(); i++) result.add(new DataStoreAssignmentEmployeeArticle(items.optJSONObject(i)));
        return result;
    }

    public void setShowUser(boolean showUser) {
        this.showUser = showUser;
    }

    @Override
    public String getTitleForCatalog() {
        return Functions.optString(jobj, "ARTICLE_TITLE", "");
    }

    /**
     * The article number, followed by the user in brackets while the user is shown.
     */
    @Override
    public String getAdditionalForCatalog() {
        String result = Functions.optString(jobj, "ARTICLE_NR", "");
        String user = Functions.optString(jobj, "USERNAME", "");
        if (showUser && !user.isEmpty()) result += (result.isEmpty() ? "" : " ") + "(" + user + ")";
        return result;
    }

    @Override
    public long getIdForReturn() {
        return jobj.optLong("ARTICLE_ID");
    }

    @Override
    public Object getAdditionalObject() {
        return null;
    }
}
