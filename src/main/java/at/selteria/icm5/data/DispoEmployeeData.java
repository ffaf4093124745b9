/*
 * Describes an employee row of the dispoemployee table with three string columns, username, teams
 * and squads, that are registered in init and read back through getValue. Instances can be rebuilt
 * from a Parcel through CREATOR. getList builds a filtered and ordered query and hands it to the
 * inherited loader. The catalog methods show the username as title and the squads, or the teams
 * when squads are empty, as extra text.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.List;
import java.util.Vector;

public class DispoEmployeeData extends BaseData implements ICatalogDisplay {
    public static final String TEAMS = "teams";
    public static final String SQUADS = "squads";
    public static final String USERNAME = "username";
    private static final String TABLE_NAME = "dispoemployee";
    private static final String MODULE_NAME = "DispoEmployee";

    /**
     * Lets Android rebuild parceled employees; each one goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<DispoEmployeeData> CREATOR
            =  new Parcelable.Creator<DispoEmployeeData>() {

        public DispoEmployeeData createFromParcel(Parcel parcel) {
            return new DispoEmployeeData(parcel);
        }

        public DispoEmployeeData[] newArray(int size) {
            return new DispoEmployeeData[size];
        }
    };

    /**
     * Selection state kept on the object only; it is not registered with addField.
     */
    private Boolean checked = false;

    public DispoEmployeeData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public DispoEmployeeData(Parcel parcel){
        super(TABLE_NAME, MODULE_NAME);
        // The table and module names are set first so that fromParcel runs on a fully constructed
        // base.
        super.fromParcel(parcel);
    }

    @Override
    protected void init() {
        // The getters and getList use these same keys, so renaming one means changing both places.
        addField(USERNAME, String.class);
        addField(TEAMS, String.class);
        addField(SQUADS, String.class);
    }

    public String getTeams() { return (String) getValue(TEAMS); }
    public String getSquads() { return (String) getValue(SQUADS); }
    public String getUsername() { return (String) getValue(USERNAME); }

    public Boolean isInOwnSquads() { return  !((String)getValue(SQUADS)).isEmpty(); }
    public Boolean isInOwnTeams() { return  !((String)getValue(TEAMS)).isEmpty(); }

    public Boolean getChecked() { return  checked; }

    public DispoEmployeeData setChecked(Boolean value) { checked = value; return this; }

    public static Vector<DispoEmployeeData> getList(Context context, boolean onlyEmployeesWithSquads, String filter) {
        List<String> params = new Vector<>();

        // The always-true start lets each optional condition be appended with AND.
        String where = " 1=1 ";
        if (onlyEmployeesWithSquads) {
            where += " AND " + SQUADS + " IS NOT NULL AND LENGTH(" + SQUADS + ") > 0 ";
        }

        if (filter != null && !filter.isEmpty()) {
            where += " AND lower(" + USERNAME + ") LIKE ? ";
            // The search is case-insensitive and matches anywhere in the name; for example, filter
            // "Ab" becomes "%ab%" and matches "gabi".
            params.add("%" + filter.toLowerCase() + "%");
        }

        // employees with squads first, then by username
        return getList(DispoEmployeeData.class, context, where, params.toArray(new String[0]),
                "CASE WHEN " + SQUADS + " IS NOT NULL AND LENGTH(" + SQUADS + ") > 0 THEN 0 ELSE 1 END, " + USERNAME);
    }

    @Override
    public String getTitleForCatalog() {
        return getUsername();
    }

    @Override
    public String getAdditionalForCatalog() {
        // If squads are empty, the teams string is shown instead.
        if(getSquads().isEmpty()){
            return getTeams();
        } else {
            return getSquads();
        }
    }

    @Override
    public long getIdForReturn() {
        return getId();
    }

    @Override
    public Object getAdditionalObject() { return null; }
}
