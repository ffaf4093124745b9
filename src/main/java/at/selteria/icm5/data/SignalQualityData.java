/*
 * Declares the signal measurement record for the generic BaseData layer. The constructors name
 * table and module, and init registers user, time, position, network type and strength with their
 * Java types. The class has no query of its own, and CREATOR rebuilds a record from a Parcel.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * One recorded measurement of the mobile signal at a position, kept in table "signalquality" and
 * sent under module "SignalQualityRecords".
 */
public class SignalQualityData extends BaseData {
    public static final Parcelable.Creator<SignalQualityData> CREATOR = new Parcelable.Creator<SignalQualityData>() {
        public SignalQualityData createFromParcel(Parcel parcel) { return new SignalQualityData(parcel); }
        public SignalQualityData[] newArray(int size) { return new SignalQualityData[size]; }
    };
    private static final String MODULE_NAME = "SignalQualityRecords";
    private static final String TABLE_NAME = "signalquality";
    public static final String USERID = "userid";
    public static final String TIMESTAMP = "timestamp";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String NETWORK_TYPE = "network_type";
    public static final String SIGNAL_STRENGTH = "signal_strength";

    public SignalQualityData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public SignalQualityData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(TIMESTAMP, Long.class);
        // Latitude and longitude are registered as Double, unlike the Long ids and timestamp, so a
        // position keeps its fractional degrees.
        addField(LATITUDE, Double.class);
        addField(LONGITUDE, Double.class);
        addField(NETWORK_TYPE, String.class);
        addField(SIGNAL_STRENGTH, Integer.class);
    }
}
