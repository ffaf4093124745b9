package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * A notification sent to the user, kept in table "notifications" and synced under module
 * "Notifications". A push names it by id; its possible answers are NotificationAnswerData rows.
 */
public class NotificationData extends BaseData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NotificationData createFromParcel(Parcel parcel) {
            return new NotificationData(parcel);
        }
        @Override
        public NotificationData[] newArray(int i) {
            return new NotificationData[i];
        }
    };
    private static final String MODULE_NAME = "Notifications";
    private static final String TABLE_NAME = "notifications";
    public static final String TEXT = "text";

    public NotificationData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public NotificationData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);
    }

    protected void init() {
        addField(TEXT, String.class);
    }

    public String getText() {
        return (String)getValue(TEXT);
    }
}
