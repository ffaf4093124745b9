/*
 * Declares the columns of one recipient's notification answer and offers Save, which fills all of
 * them in one call and stores the row so it is sent. An instance can be reused: Save overwrites
 * every column and both flags before writing.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Calendar;

/**
 * The answer of a recipient to a notification, kept in table "notification_users" and synced
 * (both ways) under module "NotificationUsers".
 */
public class NotificationUserData extends BaseData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NotificationUserData createFromParcel(Parcel parcel) {
            return new NotificationUserData(parcel);
        }
        @Override
        public NotificationUserData[] newArray(int i) {
            return new NotificationUserData[i];
        }
    };
    private static final String MODULE_NAME = "NotificationUsers";
    private static final String TABLE_NAME = "notification_users";
    public static final String WF = "wf";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String RECIPIENT_USER_ID = "recipient_user_id";
    public static final String ANSWER_ID = "answer_id";
    public static final String ANSWER_DATE = "answer_date";
    public static final String STATUS_ID = "status_id";

    public NotificationUserData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public NotificationUserData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);
    }

    protected void init() {
        // WF is an Integer column whose value Save takes as given; nothing here interprets it.
        addField(WF, Integer.class);
        addField(NOTIFICATION_ID, Long.class);
        addField(RECIPIENT_USER_ID, Long.class);
        addField(ANSWER_ID, Long.class);
        // ANSWER_DATE is a Calendar column, unlike the Long timestamps of other rows.
        addField(ANSWER_DATE, Calendar.class);
        addField(STATUS_ID, Integer.class);
    }

    /**
     * Stores the answer and marks the row to be sent.
     */
    public void Save(Context context, int wf, long notificationId, long userId, long answerId, Calendar answerDate, int statusId) {
        setValue(WF, wf);
        setValue(NOTIFICATION_ID, notificationId);
        setValue(RECIPIENT_USER_ID, userId);
        setValue(ANSWER_ID, answerId);
        setValue(ANSWER_DATE, answerDate);
        setValue(STATUS_ID, statusId);
        // Remove is set to 0 on every save, whatever it held before.
        setRemove(0);
        setLocal(true);
        // The modification time is set just before save so the stored row carries the time of this
        // save, not an older one.
        setTimeModified();
        save(context);
    }
}
