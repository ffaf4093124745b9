/*
 * Describes a service comment to the generic BaseData layer. The constructors name its table and
 * sync module, init registers service id, user id and text as typed fields, and getList reads the
 * comments of one service. The Parcel constructor and CREATOR rebuild a comment passed between
 * Android components.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * A comment on a service, kept in table "servicecomment" and synced under module
 * "ServiceComments".
 */
public class ServiceCommentData extends BaseData {
    public static final Parcelable.Creator<ServiceCommentData> CREATOR = new Parcelable.Creator<ServiceCommentData>() {
        public ServiceCommentData createFromParcel(Parcel parcel) { return new ServiceCommentData(parcel); }
        public ServiceCommentData[] newArray(int size) { return new ServiceCommentData[size]; }
    };
    private static final String MODULE_NAME = "ServiceComments";
    private static final String TABLE_NAME = "servicecomment";
    public static final String SERVICE_ID = "service_id";
    public static final String USERID = "userid";
    public static final String TEXT = "text";

    public ServiceCommentData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public ServiceCommentData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(SERVICE_ID, Long.class);
        addField(USERID, Long.class);
        addField(TEXT, String.class);
    }

    public String getText() { return (String) getValue(TEXT); }

    /**
     * The comments of a service, oldest first.
     */
    public static Vector<ServiceCommentData> getList(Context context, Long serviceId) {
        // Selects by service_id and sorts by creation time, then by id when two comments share a
        // creation time.
        return getList(ServiceCommentData.class, context, SERVICE_ID + " = ?", new String[]{String.valueOf(serviceId)}, TIME_CREATED_FIELDNAME + ", " + ID_DBNAME);
    }
}
