package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.Vector;

/**
 * A text that can be put into a form, grouped by the form it is for (TYPE). Kept in table
 * "texttemplate" and loaded under module "TextTemplates".
 */
public class TextTemplateData extends BaseData implements ICatalogDisplay {
    public static final Parcelable.Creator<TextTemplateData> CREATOR = new Parcelable.Creator<TextTemplateData>() {
        public TextTemplateData createFromParcel(Parcel parcel) { return new TextTemplateData(parcel); }
        public TextTemplateData[] newArray(int size) { return new TextTemplateData[size]; }
    };
    private static final String MODULE_NAME = "TextTemplates";
    private static final String TABLE_NAME = "texttemplate";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    /**
     * Day comment of the tracking control.
     */
    public static final int TYPE_TRACKING = 1;
    /**
     * Reason for declining a dispo position.
     */
    public static final int TYPE_DISPO_DECLINE = 2;

    public TextTemplateData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public TextTemplateData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TITLE, String.class);
        addField(TYPE, Integer.class);
    }

    public String getTitle() { return (String) getValue(TITLE); }

    /**
     * The templates of one type by title.
     */
    public static Vector<TextTemplateData> getForType(Context context, int type) {
        return getList(TextTemplateData.class, context, TYPE + " = ?", new String[]{String.valueOf(type)}, TITLE);
    }

    @Override
    public String getTitleForCatalog() { return getTitle(); }

    @Override
    public String getAdditionalForCatalog() { return ""; }

    @Override
    public long getIdForReturn() { return getId(); }

    @Override
    public Object getAdditionalObject() { return null; }
}
