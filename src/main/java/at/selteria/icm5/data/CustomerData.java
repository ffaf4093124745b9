/*
 * Persists customers through the BaseData machinery: init registers four text columns, both
 * constructors bind the table and module names, and getList builds an optional case-insensitive
 * search sorted by name. The ICatalogDisplay methods turn one record into a catalog row, with the
 * name as title and the formatted address as the extra line.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.List;
import java.util.Vector;

/**
 * A customer shown in the catalog, kept in table "customer" and loaded under module "Customers".
 */
public class CustomerData extends BaseData implements ICatalogDisplay {
    /**
     * Lets Android rebuild a CustomerData from a Parcel by routing to the Parcel constructor.
     */
    public static final Parcelable.Creator<CustomerData> CREATOR = new Parcelable.Creator<CustomerData>() {
        public CustomerData createFromParcel(Parcel parcel) { return new CustomerData(parcel); }
        public CustomerData[] newArray(int size) { return new CustomerData[size]; }
    };
    private static final String MODULE_NAME = "Customers";
    private static final String TABLE_NAME = "customer";
    public static final String NAME = "name";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String STREET = "street";

    public CustomerData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public CustomerData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(NAME, String.class);
        addField(ZIP, String.class);
        addField(CITY, String.class);
        addField(STREET, String.class);
    }

    /**
     * Customers by name; the search matches name or address parts, ignoring case.
     */
    public static Vector<CustomerData> getList(Context context, String search) {
        List<String> args = new Vector<>();
        // The always-true start lets the search clause be appended with a plain AND; without a
        // search every customer matches.
        String where = " 1=1 ";
        if (search != null && !search.isEmpty()) {
            where += " AND (LOWER(" + NAME + ") LIKE LOWER('%'||?||'%') OR LOWER(" + ZIP + ") LIKE LOWER('%'||?||'%')"
                    + " OR LOWER(" + CITY + ") LIKE LOWER('%'||?||'%') OR LOWER(" + STREET + ") LIKE LOWER('%'||?||'%')) ";
            // One bound copy of the search per placeholder, so it is never spliced into the SQL;
            // "wien" matches city "Wien" because both sides are lowered and wrapped in %
            // wildcards.
            for (int i = 0; i < 4; i++) args.add(search);
        }
        // Rows come back ordered by the name column.
        return getList(CustomerData.class, context, where, args.toArray(new String[0]), NAME);
    }

    @Override
    public String getTitleForCatalog() { return (String) getValue(NAME); }

    @Override
    public String getAdditionalForCatalog() {
        return Functions.getAddress((String) getValue(STREET), (String) getValue(ZIP), (String) getValue(CITY));
    }

    @Override
    public long getIdForReturn() { return getId(); }

    @Override
    public Object getAdditionalObject() { return null; }
}
