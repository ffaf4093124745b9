package at.selteria.icm5.data;

import at.selteria.icm5.functions.Functions;

import org.json.JSONObject;

/**
 * One entry of the GetMyICM answer (notice, appointment, subscription, task, mail or call),
 * kept as its JSON. TYPE names the kind (e.g. "Notice"), PROJECT and COMPANY what it belongs to.
 */
public class MyICMData {

    public enum MyICMDataType {
        Appointment, Call, Mail, Notice, Subscription, Task
    }

    private JSONObject json = new JSONObject();
    private MyICMDataType type = null;
    private int row = 0;
    private String project = "";
    private String company = "";

    /**
     * An unknown TYPE leaves the type null; text that is no JSON object throws.
     */
    public void Load(String data) throws Exception {
        json = new JSONObject(data);
        project = Functions.optString(json, "PROJECT", "");
        company = Functions.optString(json, "COMPANY", "");
        type = null;
        for (MyICMDataType t : MyICMDataType.values()) {
            if (t.name().equalsIgnoreCase(Functions.optString(json, "TYPE", ""))) type = t;
        }
    }

    public JSONObject getJson() { return json; }
    public MyICMDataType getType() { return type; }
    public int getRow() { return row; }
    public String getProject() { return project; }
    public String getCompany() { return company; }

    public void setRow(int row) { this.row = row; }
    public void setProject(String project) { this.project = project; }
    public void setCompany(String company) { this.company = company; }
}
