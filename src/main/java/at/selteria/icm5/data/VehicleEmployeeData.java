/*
 * Links a vehicle id to an employee id as two Long fields. getUserVehicles loads every link whose
 * EMPLOYEE_ID equals the given id, sorted by vehicle id.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * Assigns a vehicle to an employee, kept in table "vehicleemployee" and synced under module
 * "VehicleEmployees".
 */
public class VehicleEmployeeData extends BaseData {
    public static final Parcelable.Creator<VehicleEmployeeData> CREATOR = new Parcelable.Creator<VehicleEmployeeData>() {
        public VehicleEmployeeData createFromParcel(Parcel parcel) { return new VehicleEmployeeData(parcel); }
        public VehicleEmployeeData[] newArray(int size) { return new VehicleEmployeeData[size]; }
    };
    private static final String MODULE_NAME = "VehicleEmployees";
    private static final String TABLE_NAME = "vehicleemployee";
    public static final String VEHICLE_ID = "vehicle_id";
    public static final String EMPLOYEE_ID = "employee_id";

    public VehicleEmployeeData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public VehicleEmployeeData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(VEHICLE_ID, Long.class);
        addField(EMPLOYEE_ID, Long.class);
    }

    /**
     * Expects VEHICLE_ID to be set, because the stored Long is unboxed to a primitive long.
     */
    public long getVehicleId() { return (Long) getValue(VEHICLE_ID); }

    /**
     * The vehicle assignments of an employee.
     */
    public static Vector<VehicleEmployeeData> getUserVehicles(Context context, Long userId) {
        // The id is bound as a text parameter, and rows come back in ascending VEHICLE_ID order.
        return getList(VehicleEmployeeData.class, context, EMPLOYEE_ID + " = ?", new String[]{String.valueOf(userId)}, VEHICLE_ID);
    }
}
