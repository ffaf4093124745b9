package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.Syncer;

import java.util.Vector;

/**
 * An absence of a user, kept in table "absence" and synced under module "Absences". Its photos lie
 * in Globals.ATTACHMENTS_ABSENCES_DIR, one folder per absence id; ATTACHMENT_IDS holds the
 * uploaded attachment ids.
 */
public class AbsenceData extends BaseData {
    public static final Parcelable.Creator<AbsenceData> CREATOR = new Parcelable.Creator<AbsenceData>() {
        public AbsenceData createFromParcel(Parcel parcel) { return new AbsenceData(parcel); }
        public AbsenceData[] newArray(int size) { return new AbsenceData[size]; }
    };
    private static final String MODULE_NAME = "Absences";
    private static final String TABLE_NAME = "absence";
    public static final String USERID = "userid";
    public static final String ABSENCETYPE_ID = "absencetype_id";
    public static final String DATE_FROM = "date_from";
    public static final String DATE_TO = "date_to";
    public static final String COMMENT = "comment";
    public static final String ATTACHMENT_IDS = "attachment_ids";

    public AbsenceData() {
        super(TABLE_NAME, MODULE_NAME, Globals.ATTACHMENTS_ABSENCES_DIR);
    }

    public AbsenceData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME, Globals.ATTACHMENTS_ABSENCES_DIR);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(ABSENCETYPE_ID, Long.class);
        addField(DATE_FROM, Long.class);
        addField(DATE_TO, Long.class);
        addField(COMMENT, String.class);
        addField(ATTACHMENT_IDS, String.class);
    }

    public String getAttachmentIds() { return (String) getValue(ATTACHMENT_IDS); }
    public void setAttachmentIds(String ids) { setValue(ATTACHMENT_IDS, ids); }

    /**
     * Absences whose attachment id list is not empty, so the upload can swap local ids for new ones.
     */
    public static Vector<AbsenceData> getListWithAttachments(Context context) {
        return getList(AbsenceData.class, context, "IFNULL(" + ATTACHMENT_IDS + ",'') != ''", null, "");
    }

    /**
     * Uploads the absence photos under the image module "Absences", the name Syncer matches to
     * rewrite ATTACHMENT_IDS.
     */
    public static void UploadImage(Context context, Syncer.OnCallback callback) {
        String path = CameraHelper.getDirectory(BaseApplication.getAppContext(), Globals.ATTACHMENTS_ABSENCES_DIR);
        Syncer.UploadImage(context, path, "Absences", true, callback);
    }
}
