package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.FormatHelper;
import at.selteria.icm5.global.Globals;

import java.util.List;
import java.util.Vector;

/**
 * A machine used on a dispo position, either an own one (IS_OWN -1) or one of others (0), with the
 * hours it ran and a text. Kept in table "machineimparting" and synced under module
 * "MachineImpartings"; photos lie in Globals.ATTACHMENTS_MACHINEIMPARTING_DIR.
 */
public class MachineImpartingData extends BaseData {
    public static final Parcelable.Creator<MachineImpartingData> CREATOR = new Parcelable.Creator<MachineImpartingData>() {
        public MachineImpartingData createFromParcel(Parcel parcel) { return new MachineImpartingData(parcel); }
        public MachineImpartingData[] newArray(int size) { return new MachineImpartingData[size]; }
    };
    private static final String MODULE_NAME = "MachineImpartings";
    private static final String TABLE_NAME = "machineimparting";
    public static final String USERID = "userid";
    public static final String DISPO_POSITION_ID = "dispo_position_id";
    public static final String IS_OWN = "is_own";
    public static final String ARTICLE_ID = "article_id";
    public static final String ARTICLE_TITLE = "article_title";
    public static final String HOURS = "hours";
    public static final String TEXT = "text";

    public enum MachineImpartingMode { OWN, OTHER }

    public MachineImpartingData() {
        super(TABLE_NAME, MODULE_NAME, Globals.ATTACHMENTS_MACHINEIMPARTING_DIR);
    }

    public MachineImpartingData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME, Globals.ATTACHMENTS_MACHINEIMPARTING_DIR);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(DISPO_POSITION_ID, Long.class);
        addField(IS_OWN, Integer.class);
        addField(ARTICLE_ID, Long.class);
        addField(ARTICLE_TITLE, String.class);
        addField(HOURS, Double.class);
        addField(TEXT, String.class);
    }

    public void setUserId(Long userId) { setValue(USERID, userId); }
    public void setDispoPositionId(Long dispoPositionId) { setValue(DISPO_POSITION_ID, dispoPositionId); }
    public void setIsOwn(boolean isOwn) { setValue(IS_OWN, isOwn ? -1 : 0); }

    /**
     * Hours and machine on the first line, the text in grey below it when there is one.
     */
    public Spanned getMultiLineText() {
        Double hours = getValue(HOURS);
        String title = getValue(ARTICLE_TITLE);
        String text = (hours != null ? FormatHelper.toStringRemoveZero(hours) + " Std\t\t" : "") + TextUtils.htmlEncode(String.valueOf(title));
        String comment = getValue(TEXT);
        if (comment != null && !comment.isEmpty()) {
            text += "<br/><span style='color:#909090'>" + TextUtils.htmlEncode(comment) + "</span>";
        }
        return Html.fromHtml(text);
    }

    public static Vector<MachineImpartingData> getList(Context context, Long dispoPositionId) {
        return getList(context, dispoPositionId, null);
    }

    /**
     * The machines of a dispo position in the order they were added; a mode keeps only own or only
     * other machines, null keeps both.
     */
    public static Vector<MachineImpartingData> getList(Context context, Long dispoPositionId, MachineImpartingMode mode) {
        List<String> args = new Vector<>();
        String where = DISPO_POSITION_ID + " = ?";
        args.add(String.valueOf(dispoPositionId));
        if (mode != null) {
            where += " AND IFNULL(" + IS_OWN + ",0) " + (mode == MachineImpartingMode.OWN ? "!=" : "=") + " 0";
        }
        return getList(MachineImpartingData.class, context, where, args.toArray(new String[0]), TIME_CREATED_FIELDNAME + ", " + ID_DBNAME);
    }
}
