/*
 * Maps a purchase row onto the generic BaseData record. The constructors pass table, sync module
 * and photo folder to the superclass, init registers the three typed columns, and getList reads
 * the purchases of one dispo position. The Parcel constructor and CREATOR let a purchase pass
 * between Android components.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.global.Globals;

import java.util.Vector;

/**
 * A purchase made for a dispo position, kept in table "purchase" and synced under module
 * "Purchases"; photos lie in Globals.ATTACHMENTS_PURCHASEFOTOS_DIR.
 */
public class PurchaseData extends BaseData {
    public static final Parcelable.Creator<PurchaseData> CREATOR = new Parcelable.Creator<PurchaseData>() {
        public PurchaseData createFromParcel(Parcel parcel) { return new PurchaseData(parcel); }
        public PurchaseData[] newArray(int size) { return new PurchaseData[size]; }
    };
    private static final String MODULE_NAME = "Purchases";
    private static final String TABLE_NAME = "purchase";
    public static final String USERID = "userid";
    public static final String DISPO_POSITION_ID = "dispo_position_id";
    public static final String TITLE = "title";

    public PurchaseData() {
        // Both constructors pass the same three arguments, so a purchase rebuilt from a Parcel
        // uses the same table, module and photo folder as a new one.
        super(TABLE_NAME, MODULE_NAME, Globals.ATTACHMENTS_PURCHASEFOTOS_DIR);
    }

    public PurchaseData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME, Globals.ATTACHMENTS_PURCHASEFOTOS_DIR);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(DISPO_POSITION_ID, Long.class);
        addField(TITLE, String.class);
    }

    public String getTitle() { return (String) getValue(TITLE); }

    /**
     * The purchases of a dispo position in the order they were added.
     */
    public static Vector<PurchaseData> getList(Context context, Long dispoPositionId) {
        // Rows sort by creation time, and rows created in the same instant fall back to id order,
        // so the list keeps the same order between calls.
        return getList(PurchaseData.class, context, DISPO_POSITION_ID + " = ?", new String[]{String.valueOf(dispoPositionId)}, TIME_CREATED_FIELDNAME + ", " + ID_DBNAME);
    }
}
