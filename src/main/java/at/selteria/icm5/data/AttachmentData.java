package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * A file attached on the server to a dispo position, notice or booking; its id is the attachment
 * id the image service serves. Kept in table "attachment" and loaded under module "Attachments".
 */
public class AttachmentData extends BaseData {
    public static final Parcelable.Creator<AttachmentData> CREATOR = new Parcelable.Creator<AttachmentData>() {
        public AttachmentData createFromParcel(Parcel parcel) { return new AttachmentData(parcel); }
        public AttachmentData[] newArray(int size) { return new AttachmentData[size]; }
    };
    private static final String MODULE_NAME = "Attachments";
    private static final String TABLE_NAME = "attachment";
    public static final String REF_TABLE = "ref_table";
    public static final String REF_ID = "ref_id";
    public static final String FILENAME = "filename";

    /**
     * What an attachment belongs to; the value is the table of the owning record, stored in
     * REF_TABLE.
     */
    public enum REFS {
        DISPOPOSITION("dispoposition"), NOTICE("notices"), BOOKING("bookings");

        private final String table;
        REFS(String table) { this.table = table; }
        public String getTable() { return table; }
    }

    public AttachmentData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public AttachmentData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(REF_TABLE, String.class);
        addField(REF_ID, Long.class);
        addField(FILENAME, String.class);
    }

    public static Vector<AttachmentData> getAttachmentsById(Context context, Long refId, REFS ref) {
        return getList(AttachmentData.class, context, REF_TABLE + " = ? AND " + REF_ID + " = ?", new String[]{ref.getTable(), String.valueOf(refId)}, FILENAME);
    }
}
