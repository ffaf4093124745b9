/*
 * Declares the three columns of one notification answer row and exposes its answer id; storage and
 * sync come from BaseData.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * Links a notification to an answer the user may give (status_id 1 = offered), kept in table
 * "notification_answers" and synced under module "NotificationAnswers".
 */
public class NotificationAnswerData extends BaseData {
    /**
     * Raw Parcelable.Creator, used by Android to rebuild rows sent through a Parcel; the methods
     * still return NotificationAnswerData.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NotificationAnswerData createFromParcel(Parcel parcel) {
            return new NotificationAnswerData(parcel);
        }
        @Override
        public NotificationAnswerData[] newArray(int i) {
            return new NotificationAnswerData[i];
        }
    };
    private static final String MODULE_NAME = "NotificationAnswers";
    private static final String TABLE_NAME = "notification_answers";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String ANSWER_ID = "answer_id";
    public static final String STATUS_ID = "status_id";

    public NotificationAnswerData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public NotificationAnswerData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);
    }

    protected void init() {
        addField(NOTIFICATION_ID, Long.class);
        addField(ANSWER_ID, Long.class);
        // STATUS_ID is an Integer column while both ids are Long.
        addField(STATUS_ID, Integer.class);
    }

    public Long getAnswerId() {
        // The value is cast straight to Long with no default, unlike getters elsewhere that turn a
        // missing id into 0.
        return (Long)getValue(ANSWER_ID);
    }
}
