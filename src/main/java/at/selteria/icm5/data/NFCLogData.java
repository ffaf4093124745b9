package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.global.Globals;

/**
 * A log line about a scanned NFC tag, kept in table "nfclog" and sent under module "NFCLogs".
 */
public class NFCLogData extends BaseData {
    public static final Parcelable.Creator<NFCLogData> CREATOR = new Parcelable.Creator<NFCLogData>() {
        public NFCLogData createFromParcel(Parcel parcel) { return new NFCLogData(parcel); }
        public NFCLogData[] newArray(int size) { return new NFCLogData[size]; }
    };
    private static final String MODULE_NAME = "NFCLogs";
    private static final String TABLE_NAME = "nfclog";
    public static final String USERID = "userid";
    public static final String TAG_ID = "tag_id";
    public static final String MESSAGE = "message";
    public static final String TIMESTAMP = "timestamp";

    public NFCLogData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public NFCLogData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(TAG_ID, String.class);
        addField(MESSAGE, String.class);
        addField(TIMESTAMP, Long.class);
    }

    /**
     * Stores the message for the tag as a new local row, so the next sync sends it.
     */
    public static void Insert(Context context, String message, String tagId) {
        NFCLogData log = newForDb(NFCLogData.class);
        log.setValue(USERID, Globals.getUserId(context));
        log.setValue(TAG_ID, tagId);
        log.setValue(MESSAGE, message);
        log.setValue(TIMESTAMP, DF.ToLong(DF.Now()));
        log.setLocal(true);
        log.save(context);
    }
}
