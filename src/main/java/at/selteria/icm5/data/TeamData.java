/*
 * Declares the team record for the generic BaseData layer with a single title field. The
 * constructors fix its table and sync module, and CREATOR rebuilds a team from a Parcel. The class
 * has no query of its own.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * A team of employees, kept in table "teams" (EmployeeData.GetWithTeams joins it) and loaded under
 * module "Teams".
 */
public class TeamData extends BaseData {
    public static final Parcelable.Creator<TeamData> CREATOR = new Parcelable.Creator<TeamData>() {
        public TeamData createFromParcel(Parcel parcel) { return new TeamData(parcel); }
        public TeamData[] newArray(int size) { return new TeamData[size]; }
    };
    private static final String MODULE_NAME = "Teams";
    private static final String TABLE_NAME = "teams";
    public static final String TITLE = "title";

    public TeamData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public TeamData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TITLE, String.class);
    }
}
