/*
 * Describes one inventory hand-over row (item, receiving user or location, date) for BaseData to
 * store and sync, and uploads the signature images taken for hand-overs. UploadImage is static and
 * works on the whole signature folder, not on one movement.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.Syncer;

/**
 * A hand-over of an inventory item to a user or location, kept in table "inventorymovement" and
 * sent under module "InventoryMovements". Its signatures lie in Globals.IMAGE_INVENTORYSIGNATURE_DIR.
 */
public class InventoryMovementData extends BaseData {
    public static final Parcelable.Creator<InventoryMovementData> CREATOR = new Parcelable.Creator<InventoryMovementData>() {
        public InventoryMovementData createFromParcel(Parcel parcel) { return new InventoryMovementData(parcel); }
        public InventoryMovementData[] newArray(int size) { return new InventoryMovementData[size]; }
    };
    private static final String MODULE_NAME = "InventoryMovements";
    private static final String TABLE_NAME = "inventorymovement";
    public static final String INVENTORY_ID = "inventory_id";
    public static final String USERID = "userid";
    public static final String LOCATION_ID = "location_id";
    public static final String MOVEMENT_DATE = "movement_date";

    public InventoryMovementData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public InventoryMovementData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(INVENTORY_ID, Long.class);
        addField(USERID, Long.class);
        addField(LOCATION_ID, Long.class);
        // MOVEMENT_DATE is a Long column, not a Calendar field, so callers store the date as a
        // number.
        addField(MOVEMENT_DATE, Long.class);
    }

    /**
     * Uploads the hand-over signatures under the image module "Inventory_Signature".
     */
    public static void UploadImage(Context context, Syncer.OnCallback callback) {
        // The folder path uses the application context's files directory rather than the caller's
        // context, joined with "/" to the signature folder name; the caller's context is only
        // handed on to Syncer.
        String path = BaseApplication.getAppContext().getFilesDir().toString() + "/" + Globals.IMAGE_INVENTORYSIGNATURE_DIR;
        // Syncer does the upload and reports the outcome through callback.
        Syncer.UploadImage(context, path, "Inventory_Signature", true, callback);
    }
}
