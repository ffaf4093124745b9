/*
 * Holds one vehicle trip as a row of the "trip2" table. init registers the typed columns, the
 * getters cast getValue results to those types, and the chainable setters write through setValue.
 * Times are stored as longs converted by DF, and the private, done and manual flags are stored as
 * Integer -1 for true and 0 for false. createNew fills and saves a trip at once, while
 * getMaxTripKm, getList and getOpenedTrip build SQL where clauses whose ? placeholders must stay
 * in the same order as their argument lists. Parcel support runs through the second constructor
 * and CREATOR.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.global.Globals;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class Trip2Data extends BaseData {

    /**
     * Unlike the Parcel constructor, passes a third string argument to the base class along with
     * the table and module names.
     */
    public Trip2Data() {
        super(TABLE_NAME, MODULE_NAME, "ICM5/Attachments/PurchaseFotos");
    }

    public Trip2Data(Parcel p) {
        super(TABLE_NAME, MODULE_NAME);
        // Runs after the base constructor, so the fields are filled from the parcel only once the
        // base object exists.
        fromParcel(p);
    }

    @Override
    protected void init() {
        // Each column is registered with the Java type that its getter later casts to, so changing
        // a type here without changing the matching cast gives a ClassCastException at read time.
        addField(EMPLOYEE_ID, Long.class, true);
        addField(VEHICLE_ID, Long.class, true);
        addField(START_TIME, Long.class, true);
        addField(STOP_TIME, Long.class, true);
        addField(START_KM, Long.class, true);
        addField(STOP_KM, Long.class, true);
        addField(PRIVATE, Integer.class, true);
        addField(DONE, Integer.class, true);
        addField(GPS_DISTANCE_METER, Long.class, true);
        addField(START_ADDRESS, String.class, true);
        addField(STOP_ADDRESS, String.class, true);
        addField(START_LATITUDE, Double.class, true);
        addField(START_LONGITUDE, Double.class, true);
        addField(STOP_LATITUDE, Double.class, true);
        addField(STOP_LONGITUDE, Double.class, true);
        addField(PURPOSE, String.class, true);
        addField(LITERS, Double.class, true);
        addField(COSTS, Double.class, true);
        addField(PASSENGER_COUNT, Integer.class, true);
        addField(PASSENGER_NAMES, String.class, true);
        addField(UNPAVED_KM, Double.class, true);
        addField(MANUAL, Integer.class, true);
    }

    /** Felder **/
    public Long getEmployeeId() {
        return ((Long) getValue(EMPLOYEE_ID));
    }

    public Long getVehicleId() {
        return ((Long) getValue(VEHICLE_ID));
    }

    public Calendar getStartTime() {
        return DF.FromLong((Long) getValue(START_TIME));
    }

    public Calendar getStopTime() {
        return DF.FromLong((Long) getValue(STOP_TIME));
    }

    public Long getStartKM() {
        return (Long) getValue(START_KM);
    }

    public Long getStopKM() {
        return ((Long) getValue(STOP_KM));
    }

    public Boolean isPrivate() {
        // True only when the stored value is exactly -1, so null, 0 or any other number such as 1
        // reads as false; isDone and isManual use the same rule.
        return getValue(PRIVATE) != null && ((Integer) getValue(PRIVATE)) == -1;
    }

    public Boolean isDone() {
        return getValue(DONE) != null && ((Integer) getValue(DONE)) == -1;
    }

    public Long getGpsDistanceMeter() {
        return (Long) getValue(GPS_DISTANCE_METER);
    }

    public String getStartAddress() {
        return (String) getValue(START_ADDRESS);
    }

    public String getStopAddress() {
        return (String) getValue(STOP_ADDRESS);
    }

    public Double getStartLatitude() {
        return (Double) getValue(START_LATITUDE);
    }

    public Double getStartLongitude() {
        return (Double) getValue(START_LONGITUDE);
    }

    public Double getStopLatitude() {
        return (Double) getValue(STOP_LATITUDE);
    }

    public Double getStopLongitude() {
        return (Double) getValue(STOP_LONGITUDE);
    }

    public String getPurpose() {
        return (String) getValue(PURPOSE);
    }

    public Double getLiters() {
        return (Double) getValue(LITERS);
    }

    public Double getCosts() {
        return (Double) getValue(COSTS);
    }

    public Integer getPassengerCount() {
        return (Integer) getValue(PASSENGER_COUNT);
    }

    public String getPassengerNames() {
        return (String) getValue(PASSENGER_NAMES);
    }

    public Double getUnpavedKM() {
        return (Double) getValue(UNPAVED_KM);
    }

    public Boolean isManual() {
        return getValue(MANUAL) != null && ((Integer) getValue(MANUAL)) == -1;
    }

    /** Setzen **/
    public Trip2Data setEmployeeId(Long employeeId) {
        setValue(EMPLOYEE_ID, employeeId);
        return this;
    }

    public Trip2Data setVehicleId(Long vehicleId) {
        setValue(VEHICLE_ID, vehicleId);
        return this;
    }

    public Trip2Data setStartTime(Calendar startTime) {
        // The value goes to DF.ToLong without a null check, whereas setStopTime maps null to null,
        // so the stop time can be cleared to mark a trip as still running.
        setValue(START_TIME, DF.ToLong(startTime));
        return this;
    }

    public Trip2Data setStopTime(Calendar stopTime) {
        setValue(STOP_TIME, stopTime == null ? null : DF.ToLong(stopTime));
        return this;
    }

    public Trip2Data setStartKM(Long kmStart) {
        setValue(START_KM, kmStart);
        return this;
    }

    public Trip2Data setStopKM(Long kmStop) {
        setValue(STOP_KM, kmStop);
        return this;
    }

    public Trip2Data setPrivate(Boolean privat) {
        // The Boolean is unboxed for the conditional, so passing null throws a
        // NullPointerException; true stores -1 and false stores 0.
        setValue(PRIVATE, privat ? -1 : 0);
        return this;
    }

    public Trip2Data setDone(Boolean done) {
        setValue(DONE, done ? -1 : 0);
        return this;
    }

    public Trip2Data setGpsDistanceMeter(Long meter) {
        setValue(GPS_DISTANCE_METER, meter);
        return this;
    }

    public Trip2Data setStartAddress(String startAddress) {
        setValue(START_ADDRESS, startAddress);
        return this;
    }

    public Trip2Data setStopAddress(String stopAddress) {
        setValue(STOP_ADDRESS, stopAddress);
        return this;
    }

    public Trip2Data setStartLatitude(Double startLatitude) {
        setValue(START_LATITUDE, startLatitude);
        return this;
    }

    public Trip2Data setStartLongitude(Double startLongitude) {
        setValue(START_LONGITUDE, startLongitude);
        return this;
    }

    public Trip2Data setStopLatitude(Double stopLatitude) {
        setValue(STOP_LATITUDE, stopLatitude);
        return this;
    }

    public Trip2Data setStopLongitude(Double stopLongitude) {
        setValue(STOP_LONGITUDE, stopLongitude);
        return this;
    }

    public Trip2Data setPurpose(String purpose) {
        setValue(PURPOSE, purpose);
        return this;
    }

    public Trip2Data setLiters(Double liters) {
        setValue(LITERS, liters);
        return this;
    }

    public Trip2Data setCosts(Double costs) {
        setValue(COSTS, costs);
        return this;
    }

    public Trip2Data setPassengerCount(Integer passengerCount) {
        setValue(PASSENGER_COUNT, passengerCount);
        return this;
    }

    public Trip2Data setPassengerNames(String passengerNames) {
        setValue(PASSENGER_NAMES, passengerNames);
        return this;
    }

    public Trip2Data setUnpavedKM(Double unpavedKM) {
        setValue(UNPAVED_KM, unpavedKM);
        return this;
    }

    public Trip2Data setManual(Boolean manual) {
        setValue(MANUAL, manual ? -1 : 0);
        return this;
    }

    /**
     * Picks one of three outputs: start 08:15 with no stop gives "08:15 - " followed by the
     * running string resource, start 08:15 with stop 09:40 gives "08:15 - 09:40", and no start
     * time gives "".
     */
    public String getFromToFormatted(Context context) {
        if (getStartTime() != null && getStopTime() == null) {
            return (DF.CalendarToString(getStartTime(), "HH:mm") + " - " + context.getString(R.string.running));
        } else if (getStartTime() != null && getStopTime() != null) {
            return (DF.CalendarToString(getStartTime(), "HH:mm") + " - " + DF.CalendarToString(getStopTime(), "HH:mm"));
        }
        return ("");
    }

    public String getDistanceFormatted() {
        if (getStartKM() != null && getStopKM() != null) {
            // Subtracts the start from the stop odometer, so 12500 and 12580 give "80 km". A stop
            // below the start gives a negative number, and a missing reading gives "".
            return (String.valueOf(getStopKM() - getStartKM()) + " km");
        }
        return ("");
    }

    public Boolean isRunning() {
        // Uses the same test as the first branch of getFromToFormatted and the where clause of
        // getOpenedTrip: a start time set and no stop time.
        return getStartTime() != null && getStopTime() == null;
    }

    /**
     * Builds and immediately saves a new trip for the vehicle and the current user. The "manual"
     * type is never private, and any other type is private only when it equals "private". A null
     * type throws at equals.
     */
    public static Trip2Data createNew(Context context, VehicleData vehicle, String type, Calendar calendarCreate) {
        Trip2Data data = newForDb(Trip2Data.class);
        if (type.equals("manual")) {
            data.setManual(true).setPrivate(false);
            // When DF.CompareCalendarDate reports 0 for the creation calendar against now, a
            // manual trip starts now, otherwise it starts at DF.Trunc of the chosen calendar.
            if (DF.CompareCalendarDate(calendarCreate, DF.Now()) == 0)
                data.setStartTime(DF.Now());
            else
                data.setStartTime(DF.Trunc(calendarCreate));
        } else {
            data.setManual(false).setPrivate(type.equals("private"));
            data.setStartTime(DF.Now());
        }
        data.setVehicleId(vehicle.getId());
        data.setEmployeeId(Globals.getUserId(context));
        data.save(context);
        return data;
    }

    public static Long getMaxTripKm(Context context, Trip2Data trip) {
        // Starts at 0, so 0 is returned when no other trip of the vehicle has a kilometer reading
        // or the list is null.
        Long km = 0l;

        List<String> args = new Vector<>();
        String sQuery = " 1=1 ";

        // Collects every other trip of the same vehicle. The current trip is excluded both by _id
        // and by _negativeId, each compared with its id (trips loaded from the server have none).
        sQuery = sQuery + " and " + VEHICLE_ID + " = ? ";
        sQuery += " and _id != ?";
        sQuery += " and IFNULL(_negativeId,0) != ?";

        // The values must follow the placeholder order above: the vehicle id, then the trip id
        // twice, once for _id and once for _negativeId.
        args.add(String.valueOf(trip.getVehicleId()));
        args.add(String.valueOf(trip.getId()));
        args.add(String.valueOf(trip.getId()));

        Vector<Trip2Data> list = getList(Trip2Data.class, context, sQuery, args.toArray(new String[0]), "");
        if (list != null) {
            for (Trip2Data data : list) {
                // Both readings of every trip are compared, so trips (100, 150) and (150, none)
                // give 150.
                if (data.getStartKM() != null && data.getStartKM() > km) {
                    km = data.getStartKM();
                }

                if (data.getStopKM() != null && data.getStopKM() > km) {
                    km = data.getStopKM();
                }
            }
        }

        return km;
    }

    public static Vector<Trip2Data> getList(Context context, Calendar dateSelect, long vehicleId) {
        // An employee id of 0 turns off the employee filter in the overload below.
        return getList(context, dateSelect, vehicleId, 0);
    }

    /**
     * A null date and a vehicle or employee id of 0 each skip their filter, so getList(context,
     * null, 0, 0) returns every trip. Results are sorted newest start first.
     */
    public static Vector<Trip2Data> getList(Context context, Calendar dateSelect, long vehicleId, long employeeId) {
        List<String> args = new Vector<>();
        String sql = " 1=1 ";

        if (dateSelect != null) {
            // Keeps trips that start on or before the selected day and also either are open and
            // started that day, or start and end on one day not before it, or span several days
            // and end after the dateSelect instant. A trip from one evening into the next morning
            // therefore shows on both days while its end lies after dateSelect.
            sql += "  and date(start_time,'unixepoch','localtime') <= date(?,'unixepoch','localtime')          and (                (end_time is null and date(start_time,'unixepoch','localtime') = date(?,'unixepoch','localtime'))                or                date(start_time,'unixepoch','localtime') = date(end_time,'unixepoch','localtime') and date(end_time,'unixepoch','localtime') >= date(?,'unixepoch','localtime')                or                date(start_time,'unixepoch','localtime') != date(end_time,'unixepoch','localtime') and datetime(end_time,'unixepoch','localtime') > datetime(?,'unixepoch','localtime')                           )";
            // SQLite's 'unixepoch' modifier expects seconds, so milliseconds are divided by 1000,
            // for example 1700000000000 becomes 1700000000. The same value fills all four
            // placeholders.
            args.add(String.valueOf(dateSelect.getTimeInMillis() / 1000l));
            args.add(String.valueOf(dateSelect.getTimeInMillis() / 1000l));
            args.add(String.valueOf(dateSelect.getTimeInMillis() / 1000l));
            args.add(String.valueOf(dateSelect.getTimeInMillis() / 1000l));
        }

        if (vehicleId != 0l) {
            sql += " AND  vehicle_id=?";
            args.add(String.valueOf(vehicleId));
        }

        if (employeeId != 0l) {
            sql += " AND  employee_id=?";
            args.add(String.valueOf(employeeId));
        }

        return getList(Trip2Data.class, context, sql, args.toArray(new String[0]), START_TIME + " DESC");
    }

    public static Trip2Data getOpenedTrip(Context context) {
        // Sorted by start time ascending, so when several trips are open the earliest started one
        // is returned; null means no trip is running.
        Vector<Trip2Data> list = getList(Trip2Data.class, context, START_TIME + " IS NOT NULL AND " + STOP_TIME + " IS NULL", (new Vector<>()).toArray(new String[0]), START_TIME);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The column names are also typed literally as start_time, end_time, vehicle_id and
     * employee_id in the SQL of getList, so renaming one here requires changing that string too.
     */
    private static final String TABLE_NAME = "trip2";
    private static final String MODULE_NAME = "Trip2";

    private static final String EMPLOYEE_ID = "employee_id";
    private static final String VEHICLE_ID = "vehicle_id";
    private static final String START_TIME = "start_time";
    private static final String STOP_TIME = "end_time";
    private static final String START_KM = "start_kilometers";
    private static final String STOP_KM = "end_kilometers";
    private static final String PRIVATE = "private";
    private static final String DONE = "done";
    private static final String GPS_DISTANCE_METER = "gps_distance_meter";
    private static final String START_ADDRESS = "start_address";
    private static final String STOP_ADDRESS = "stop_address";
    private static final String START_LATITUDE = "start_latitude";
    private static final String START_LONGITUDE = "start_longitude";
    private static final String STOP_LATITUDE = "stop_latitude";
    private static final String STOP_LONGITUDE = "stop_longitude";
    private static final String PURPOSE = "purpose";
    private static final String LITERS = "liters";
    private static final String COSTS = "costs";
    private static final String PASSENGER_COUNT = "passenger_count";
    private static final String PASSENGER_NAMES = "passenger_names";
    private static final String UNPAVED_KM = "unpaved_kilometers";
    private static final String MANUAL = "manual";

    /**
     * Android finds this field by the name CREATOR to rebuild Trip2Data objects from a Parcel
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Trip2Data createFromParcel(Parcel p) {
            return new Trip2Data(p);
        }

        @Override
        public Trip2Data[] newArray(int size) {
            return new Trip2Data[size];
        }
    };
}
