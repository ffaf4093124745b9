/*
 * Links stores to articles for the generic BaseData layer. init registers the two ids, getStoreId
 * reads the store side, and getList finds every link row for one article, so callers can list the
 * stores that keep it. The constructors and CREATOR fix table and module and rebuild a row from a
 * Parcel.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * Says that a store keeps an article, kept in table "storearticle" and loaded under module
 * "StoreArticles".
 */
public class StoreArticleData extends BaseData {
    public static final Parcelable.Creator<StoreArticleData> CREATOR = new Parcelable.Creator<StoreArticleData>() {
        public StoreArticleData createFromParcel(Parcel parcel) { return new StoreArticleData(parcel); }
        public StoreArticleData[] newArray(int size) { return new StoreArticleData[size]; }
    };
    private static final String MODULE_NAME = "StoreArticles";
    private static final String TABLE_NAME = "storearticle";
    public static final String STORE_ID = "store_id";
    public static final String ARTICLE_ID = "article_id";

    public StoreArticleData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public StoreArticleData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(STORE_ID, Long.class);
        addField(ARTICLE_ID, Long.class);
    }

    public Long getStoreId() { return (Long) getValue(STORE_ID); }

    /**
     * The stores' links to the article, in the order they were stored.
     */
    public static Vector<StoreArticleData> getList(Context context, long articleId) {
        // The article id is a primitive long here, so the argument is never null; rows come back
        // in id order.
        return getList(StoreArticleData.class, context, ARTICLE_ID + " = ?", new String[]{String.valueOf(articleId)}, ID_DBNAME);
    }
}
