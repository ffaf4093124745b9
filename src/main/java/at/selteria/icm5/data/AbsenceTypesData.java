/*
 * Describes an absence type with a single title field on top of BaseData. Both constructors give
 * BaseData the same table and module, and the Parcel one then restores the title through
 * fromParcel.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * An absence type (generics refer to it by absencetype_id), kept in table "absencetype" and loaded
 * under module "AbsenceTypes".
 */
public class AbsenceTypesData extends BaseData {
    /**
     * CREATOR hands parcel unpacking to the Parcel constructor, so a type passed between
     * components comes back as an AbsenceTypesData.
     */
    public static final Parcelable.Creator<AbsenceTypesData> CREATOR = new Parcelable.Creator<AbsenceTypesData>() {
        public AbsenceTypesData createFromParcel(Parcel parcel) { return new AbsenceTypesData(parcel); }
        public AbsenceTypesData[] newArray(int size) { return new AbsenceTypesData[size]; }
    };
    private static final String MODULE_NAME = "AbsenceTypes";
    private static final String TABLE_NAME = "absencetype";
    public static final String TITLE = "title";

    public AbsenceTypesData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public AbsenceTypesData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TITLE, String.class);
    }
}
