/*
 * Models tracking activity rows that hold a service id and a title. Records are rebuilt from a
 * Parcel through CREATOR and read as a list through BaseData.getList.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

public class TrackingActivityData extends BaseData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TrackingActivityData createFromParcel(Parcel parcel) {
            return new TrackingActivityData(parcel);
        }
        @Override
        public TrackingActivityData[] newArray(int i) {
            return new TrackingActivityData[i];
        }
    };
    private static final String MODULE_NAME = "TrackingActivities";
    private static final String TABLE_NAME = "trackingactivity";
    public static final String SERVICE_ID = "service_id";
    public static final String TITLE = "title";


    public TrackingActivityData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public TrackingActivityData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);

    }

    /**
     * SERVICE_ID is declared as Integer, so getServiceId casts to Integer before unboxing. It
     * throws when the value is null.
     */
    protected void init() {
        addField(SERVICE_ID, Integer.class);
        addField(TITLE, String.class);
    }

    public int getServiceId() { return (int)(Integer)getValue(SERVICE_ID); }
    public String getTitle() { return (String)getValue(TITLE); }

    /**
     * SERVICE_ID is the only column name passed here; no selection string or arguments are given,
     * unlike the getList calls in StoreData.
     */
    public static Vector<TrackingActivityData> getList(Context ctx) {
        return (Vector<TrackingActivityData>) BaseData.getList(TrackingActivityData.class, ctx, SERVICE_ID);
    }

}
