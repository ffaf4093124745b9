/*
 * Holds one correction on top of BaseData: the article movement and dispo position it belongs to,
 * the correcting user, the amount and a text. Both constructors give BaseData the same table and
 * module. The Parcel one then restores the fields through fromParcel, and CREATOR calls it when a
 * correction is unpacked.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * A correction of an article movement of a dispo position (the corrected amount and why), kept in
 * table "articlemovementcorrection" and synced under module "ArticleMovementCorrections".
 */
public class ArticleMovementCorrectionData extends BaseData {
    public static final Parcelable.Creator<ArticleMovementCorrectionData> CREATOR = new Parcelable.Creator<ArticleMovementCorrectionData>() {
        public ArticleMovementCorrectionData createFromParcel(Parcel parcel) { return new ArticleMovementCorrectionData(parcel); }
        public ArticleMovementCorrectionData[] newArray(int size) { return new ArticleMovementCorrectionData[size]; }
    };
    private static final String MODULE_NAME = "ArticleMovementCorrections";
    private static final String TABLE_NAME = "articlemovementcorrection";
    public static final String ARTICLE_MOVEMENT_ID = "article_movement_id";
    public static final String DISPO_POSITION_ID = "dispo_position_id";
    public static final String USERID = "userid";
    public static final String AMOUNT = "amount";
    public static final String TEXT = "text";

    public ArticleMovementCorrectionData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public ArticleMovementCorrectionData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    /**
     * Ids and the user are registered as Long and the amount as Double, so a fractional amount
     * such as 2.5 fits; the text is a free String.
     */
    @Override
    protected void init() {
        addField(ARTICLE_MOVEMENT_ID, Long.class);
        addField(DISPO_POSITION_ID, Long.class);
        addField(USERID, Long.class);
        addField(AMOUNT, Double.class);
        addField(TEXT, String.class);
    }
}
