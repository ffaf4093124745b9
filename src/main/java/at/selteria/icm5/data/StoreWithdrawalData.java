/*
 * Records an amount withdrawn from a store for an article, tied to an article movement, a user and
 * the store's title. Setters box primitives into the Long and Double types declared in init, and
 * getters unbox them again. A field must therefore be set or loaded before its getter is called.
 * getList reads the rows of one article movement, or all rows when the id is 0.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

public class StoreWithdrawalData extends BaseData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public StoreWithdrawalData createFromParcel(Parcel parcel) {
            return new StoreWithdrawalData(parcel);
        }
        @Override
        public StoreWithdrawalData[] newArray(int i) {
            return new StoreWithdrawalData[i];
        }
    };
    private static final String MODULE_NAME = "StoreWithdrawals";
    private static final String TABLE_NAME = "storewithdrawal";
    public static final String USERID = "userid";
    public static final String STORE_ID = "store_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String ARTICLE_MOVEMENT_ID = "article_movement_id";
    public static final String AMOUNT = "amount";
    public static final String STORE_TITLE = "store_title";


    public StoreWithdrawalData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public StoreWithdrawalData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);

    }

    /**
     * The declared classes must match what the setters store. The long setters box to Long and
     * setAmount boxes to Double, and the getters cast back to exactly these types.
     */
    protected void init() {
        addField(USERID, Long.class);
        addField(STORE_ID, Long.class);
        addField(ARTICLE_ID, Long.class);
        addField(ARTICLE_MOVEMENT_ID, Long.class);
        addField(AMOUNT, Double.class);
        addField(STORE_TITLE, String.class);
    }

    public void setStoreTitle(String title) { setValue(STORE_TITLE, title); }
    public String getStoreTitle() {
        return (String)getValue(STORE_TITLE);
    }

    public void setArticleId(long articleId) {
        setValue(ARTICLE_ID, articleId);
    }

    public long getArticleId() {
        // Casting to Long and then unboxing throws a NullPointerException when the field holds
        // null. The other numeric getters behave the same way.
        return (long)(Long)getValue(ARTICLE_ID);
    }
    public void setArticleMovementId(long articleMovementId) {
        setValue(ARTICLE_MOVEMENT_ID, articleMovementId);
    }

    public long getArticleMovementId() {
        return (long)(Long)getValue(ARTICLE_MOVEMENT_ID);
    }
    public void setStoreId(long storeId) {
        setValue(STORE_ID, storeId);
    }

    public long getStoreId() {
        return (long)(Long)getValue(STORE_ID);
    }
    public void setAmount(double amount) {
        setValue(AMOUNT, amount);
    }

    public double getAmount() {
        return (double)(Double)getValue(AMOUNT);
    }
    public void setUserId(long userId) {
        setValue(USERID, userId);
    }

    /**
     * An articleMovementId of 0 leaves only 1=1 and returns every row. Any other value adds one
     * bound ARTICLE_MOVEMENT_ID=? condition, for example article_movement_id=? with the argument
     * "42".
     */
    public static Vector<StoreWithdrawalData> getList(Context context, long articleMovementId){
        Vector<String> arguments = new Vector<>();
        String selection = " 1=1 ";

        if(articleMovementId != 0){
            selection += " AND ";
            selection +=  " " + ARTICLE_MOVEMENT_ID + "=?";

            arguments.add(String.valueOf(articleMovementId));
        }

        // The empty string is passed in the position where StoreData.getList passes TITLE.
        return (Vector<StoreWithdrawalData>)getList(StoreWithdrawalData.class, context, selection, arguments.toArray(new String[0]), "");
    }
}
