/*
 * Declares the link row between a team and an employee for the generic BaseData layer. init
 * registers team_id and employee_id as Long, the constructors fix table and sync module, and
 * CREATOR rebuilds a row from a Parcel. Each row holds one team id, so an employee in several
 * teams has one row per team.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * Membership of an employee in a team, kept in table "teamusers" (EmployeeData.GetWithTeams joins
 * it) and loaded under module "TeamUsers".
 */
public class TeamUserData extends BaseData {
    public static final Parcelable.Creator<TeamUserData> CREATOR = new Parcelable.Creator<TeamUserData>() {
        public TeamUserData createFromParcel(Parcel parcel) { return new TeamUserData(parcel); }
        public TeamUserData[] newArray(int size) { return new TeamUserData[size]; }
    };
    private static final String MODULE_NAME = "TeamUsers";
    private static final String TABLE_NAME = "teamusers";
    public static final String TEAM_ID = "team_id";
    public static final String EMPLOYEE_ID = "employee_id";

    public TeamUserData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public TeamUserData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TEAM_ID, Long.class);
        addField(EMPLOYEE_ID, Long.class);
    }
}
