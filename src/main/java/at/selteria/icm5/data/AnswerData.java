package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * An answer offered on notifications (title shown on the button, type handed to the answer
 * intent), kept in table "answers" and synced under module "Answers".
 */
public class AnswerData extends BaseData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AnswerData createFromParcel(Parcel parcel) {
            return new AnswerData(parcel);
        }
        @Override
        public AnswerData[] newArray(int i) {
            return new AnswerData[i];
        }
    };
    private static final String MODULE_NAME = "Answers";
    private static final String TABLE_NAME = "answers";
    public static final String TITLE = "title";
    public static final String TYPE = "type";

    public AnswerData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public AnswerData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);
    }

    protected void init() {
        addField(TITLE, String.class);
        addField(TYPE, Integer.class);
    }

    public String getTitle() {
        return (String)getValue(TITLE);
    }

    public int getType() {
        Integer type = getValue(TYPE);
        return type == null ? 0 : type;
    }
}
