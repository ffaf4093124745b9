package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.List;
import java.util.Vector;

/**
 * An article (material, grit, disposal or machine), kept in table "article" and loaded under
 * module "Articles". Flags use -1 for true and 0 for false. ARTICLE_TYPE holds the movement types
 * of ArticleMovementData ("article", "grit", "disposal") or "machine"; an empty type counts as
 * "article".
 */
public class ArticleData extends BaseData implements ICatalogDisplay {
    public static final Parcelable.Creator<ArticleData> CREATOR = new Parcelable.Creator<ArticleData>() {
        public ArticleData createFromParcel(Parcel parcel) { return new ArticleData(parcel); }
        public ArticleData[] newArray(int size) { return new ArticleData[size]; }
    };
    private static final String MODULE_NAME = "Articles";
    private static final String TABLE_NAME = "article";
    public static final String TITLE = "title";
    public static final String NR = "nr";
    public static final String UNIT = "unit";
    public static final String PRICE = "price";
    public static final String ARTICLE_TYPE = "article_type";
    public static final String IS_OWN = "is_own";
    public static final String IS_SERVICE = "is_service";
    public static final String FOR_ONLINEMANAGER = "for_onlinemanager";
    public static final String FOR_SERVICEASSIGNMENTS = "for_serviceassignments";
    public static final String IS_BOOKABLE = "is_bookable";
    public static final String ALLOW_FROM_TO_MILEAGE = "allow_from_to_mileage";
    public static final String LAST_TO = "last_to";
    public static final String RESET_FROM_TO = "reset_from_to";
    public static final String TYPE_MACHINE = "machine";

    public ArticleData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public ArticleData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TITLE, String.class);
        addField(NR, String.class);
        addField(UNIT, String.class);
        addField(PRICE, Double.class);
        addField(ARTICLE_TYPE, String.class);
        addField(IS_OWN, Integer.class);
        addField(IS_SERVICE, Integer.class);
        addField(FOR_ONLINEMANAGER, Integer.class);
        addField(FOR_SERVICEASSIGNMENTS, Integer.class);
        addField(IS_BOOKABLE, Integer.class);
        addField(ALLOW_FROM_TO_MILEAGE, Integer.class);
        addField(LAST_TO, Double.class);
        addField(RESET_FROM_TO, Long.class);
    }

    private boolean isSet(String field) {
        Integer value = getValue(field);
        return value != null && value != 0;
    }

    public String getTitle() { return (String) getValue(TITLE); }
    public String getNr() { return (String) getValue(NR); }
    public String getUnit() { return (String) getValue(UNIT); }
    public Double getPrice() { return (Double) getValue(PRICE); }
    /**
     * Mileage reading the article ended on outside the movements, null when unknown.
     */
    public Double getLastTo() { return (Double) getValue(LAST_TO); }
    /**
     * Time stamp of the last mileage reset, 0 when there is none.
     */
    public long getResetFromTo() {
        Long value = getValue(RESET_FROM_TO);
        return value != null ? value : 0L;
    }
    public boolean allowFromToMileage() { return isSet(ALLOW_FROM_TO_MILEAGE); }
    public boolean isBookable() { return isSet(IS_BOOKABLE); }

    /**
     * Articles for the catalog, by title. The type "all" lets every type through, "machines" and
     * "machineimparting" pick machines, any other type picks that article type. Each flag that is
     * true narrows the list: own articles, service articles, articles kept in a store, articles for
     * the online manager, articles for service assignments. The search matches title or number.
     */
    public static Vector<ArticleData> getListForCatalog(Context context, String search, String articleType, Boolean onlyOwn, Boolean onlyService, Boolean mustHaveStore, Boolean fromOnlineManager, Boolean fromServiceAssignments) {
        List<String> args = new Vector<>();
        String where = " 1=1 ";

        if (articleType != null && !articleType.equals("all")) {
            where += " AND IFNULL(NULLIF(" + ARTICLE_TYPE + ",''),?) = ? ";
            args.add(ArticleMovementData.ARTICLE_TYPE_ARTICLE);
            args.add(articleType.equals("machines") || articleType.equals("machineimparting") ? TYPE_MACHINE : articleType);
        }
        if (onlyOwn) where += " AND IFNULL(" + IS_OWN + ",0) != 0 ";
        if (onlyService) where += " AND IFNULL(" + IS_SERVICE + ",0) != 0 ";
        if (fromOnlineManager) where += " AND IFNULL(" + FOR_ONLINEMANAGER + ",0) != 0 ";
        if (fromServiceAssignments) where += " AND IFNULL(" + FOR_SERVICEASSIGNMENTS + ",0) != 0 ";
        if (mustHaveStore) {
            where += " AND EXISTS (SELECT 1 FROM " + new StoreArticleData().getTableName() + " sa WHERE sa." + StoreArticleData.ARTICLE_ID + " = " + TABLE_NAME + "." + ID_DBNAME + " AND IFNULL(sa." + REMOVE_FIELDNAME + ",0) = 0) ";
        }
        if (search != null && !search.isEmpty()) {
            where += " AND (LOWER(" + TITLE + ") LIKE LOWER('%'||?||'%') OR LOWER(" + NR + ") LIKE LOWER('%'||?||'%')) ";
            args.add(search);
            args.add(search);
        }

        return getList(ArticleData.class, context, where, args.toArray(new String[0]), TITLE);
    }

    @Override
    public String getTitleForCatalog() { return getTitle(); }

    @Override
    public String getAdditionalForCatalog() { return getNr(); }

    @Override
    public long getIdForReturn() { return getId(); }

    @Override
    public Object getAdditionalObject() { return null; }
}
