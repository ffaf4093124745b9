package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * One article of an assignment's template: the article and the amount a new service starts with.
 * Kept in table "articletemplate" and loaded under module "ArticleTemplates".
 */
public class ArticleTemplateData extends BaseData {
    public static final Parcelable.Creator<ArticleTemplateData> CREATOR = new Parcelable.Creator<ArticleTemplateData>() {
        public ArticleTemplateData createFromParcel(Parcel parcel) { return new ArticleTemplateData(parcel); }
        public ArticleTemplateData[] newArray(int size) { return new ArticleTemplateData[size]; }
    };
    private static final String MODULE_NAME = "ArticleTemplates";
    private static final String TABLE_NAME = "articletemplate";
    public static final String ASSIGNMENT_ID = "assignment_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String AMOUNT = "amount";

    public ArticleTemplateData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public ArticleTemplateData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(ASSIGNMENT_ID, Long.class);
        addField(ARTICLE_ID, Long.class);
        addField(AMOUNT, Double.class);
    }

    public long getArticleId() { return (Long) getValue(ARTICLE_ID); }
    public Double getAmount() { return (Double) getValue(AMOUNT); }

    /**
     * The template entries of an assignment, in the order they were stored.
     */
    public static Vector<ArticleTemplateData> getList(Context context, long assignmentId) {
        return getList(ArticleTemplateData.class, context, ASSIGNMENT_ID + " = ?", new String[]{String.valueOf(assignmentId)}, ID_DBNAME);
    }
}
