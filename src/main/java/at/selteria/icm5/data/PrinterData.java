/*
 * Declares the printer rows and answers two yes/no questions about them by counting rows with
 * COUNT(*): whether any printer is stored, and whether a given MAC address is among them. Rows
 * with a remove flag other than 0 are left out of both counts.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * A Bluetooth printer the device may print on, known by its MAC address. Kept in table "printer"
 * and loaded under module "Printers".
 */
public class PrinterData extends BaseData {
    public static final Parcelable.Creator<PrinterData> CREATOR = new Parcelable.Creator<PrinterData>() {
        public PrinterData createFromParcel(Parcel parcel) { return new PrinterData(parcel); }
        public PrinterData[] newArray(int size) { return new PrinterData[size]; }
    };
    private static final String MODULE_NAME = "Printers";
    private static final String TABLE_NAME = "printer";
    public static final String TITLE = "title";
    public static final String MAC_ADDRESS = "mac_address";

    public PrinterData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public PrinterData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TITLE, String.class);
        addField(MAC_ADDRESS, String.class);
    }

    private static int count(Context context, String where, String[] args) {
        // A null count from getValue is read as 0, so both checks then give false.
        Integer count = getValue(PrinterData.class, Integer.class, context, "COUNT(*)", where, args);
        return count != null ? count : 0;
    }

    public static boolean printersAvailable(Context context) {
        return count(context, "IFNULL(" + REMOVE_FIELDNAME + ",0) = 0", null) > 0;
    }

    /**
     * True when the (lower-case) MAC address belongs to a known printer.
     */
    public static boolean isPrinterAllowed(Context context, String macAddress) {
        // Only the column is lowered, so macAddress must already be lower-case: "aa:bb" matches a
        // stored "AA:BB", but "AA:BB" passed in matches nothing.
        return count(context, "IFNULL(" + REMOVE_FIELDNAME + ",0) = 0 AND LOWER(" + MAC_ADDRESS + ") = ?", new String[]{macAddress}) > 0;
    }
}
