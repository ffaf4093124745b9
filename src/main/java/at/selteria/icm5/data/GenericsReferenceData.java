/*
 * Declares the columns of one generics reference row and lets it travel in a Parcel; loading,
 * saving and syncing come from BaseData under the table and module names passed to the
 * constructor.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * Makes a generic (action) available for a record, e.g. an assignment, for a user. Kept in table
 * "genericsreference" and loaded under module "GenericsReferences".
 */
public class GenericsReferenceData extends BaseData {
    /**
     * Android calls this to rebuild rows passed in a Parcel, such as Intent extras or saved state.
     */
    public static final Parcelable.Creator<GenericsReferenceData> CREATOR = new Parcelable.Creator<GenericsReferenceData>() {
        public GenericsReferenceData createFromParcel(Parcel parcel) { return new GenericsReferenceData(parcel); }
        public GenericsReferenceData[] newArray(int size) { return new GenericsReferenceData[size]; }
    };
    private static final String MODULE_NAME = "GenericsReferences";
    private static final String TABLE_NAME = "genericsreference";
    public static final String GENERICS_ID = "generics_id";
    public static final String REF_TABLE = "ref_table";
    public static final String REF_ID = "ref_id";
    public static final String USERID = "userid";

    public GenericsReferenceData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public GenericsReferenceData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(GENERICS_ID, Long.class);
        // REF_TABLE and REF_ID together point at the record in another table, by table name and
        // id, that the generic is offered for.
        addField(REF_TABLE, String.class);
        addField(REF_ID, Long.class);
        addField(USERID, Long.class);
    }
}
