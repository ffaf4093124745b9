/*
 * Holds one discount on a sale position and works out the money it removes. setArticle fills it
 * from a catalogue row, and getSalePositionDiscounts loads the discounts of a position.
 * CashRegisterSalePositionData.getCalculatedPriceGross subtracts getDiscount(base) of each one
 * from the position's undiscounted gross, so several percentages all apply to the same base: two
 * 10% discounts on 20.00 take 2.00 + 2.00, not 2.00 + 1.80.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import org.json.JSONObject;

import java.util.Vector;

/**
 * A discount on one sale position, kept in table "cashregister_sale_pos_discount" and synced under
 * module "CashRegisterSalePositionDiscounts". A percentage discount takes AMOUNT percent of the
 * position; any other takes AMOUNT times ARTICLE_PRICE.
 */
public class CashRegisterSalePositionDiscountData extends BaseData {
    public static final Parcelable.Creator<CashRegisterSalePositionDiscountData> CREATOR = new Parcelable.Creator<CashRegisterSalePositionDiscountData>() {
        public CashRegisterSalePositionDiscountData createFromParcel(Parcel parcel) { return new CashRegisterSalePositionDiscountData(parcel); }
        public CashRegisterSalePositionDiscountData[] newArray(int size) { return new CashRegisterSalePositionDiscountData[size]; }
    };
    private static final String MODULE_NAME = "CashRegisterSalePositionDiscounts";
    private static final String TABLE_NAME = "cashregister_sale_pos_discount";
    public static final String SALE_POS_ID = "sale_pos_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String ARTICLE_TITLE = "article_title";
    public static final String ARTICLE_PRICE = "article_price";
    public static final String AMOUNT = "amount";
    /**
     * Stored as -1 for set and 0 for clear; isPercentage reads any non-zero value as set.
     */
    public static final String IS_PERCENTAGE = "is_percentage";

    public CashRegisterSalePositionDiscountData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public CashRegisterSalePositionDiscountData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(SALE_POS_ID, Long.class);
        addField(ARTICLE_ID, Long.class);
        addField(ARTICLE_TITLE, String.class);
        addField(ARTICLE_PRICE, Double.class);
        addField(AMOUNT, Double.class);
        addField(IS_PERCENTAGE, Integer.class);
    }

    /**
     * An unset AMOUNT or ARTICLE_PRICE reads as 0, so a discount with neither set removes nothing.
     */
    public Double getAmount() { Double v = getValue(AMOUNT); return v != null ? v : Double.valueOf(0.0); }
    public Double getArticlePrice() { Double v = getValue(ARTICLE_PRICE); return v != null ? v : Double.valueOf(0.0); }
    public String getArticleTitle() { return (String) getValue(ARTICLE_TITLE); }
    public boolean isPercentage() { Integer v = getValue(IS_PERCENTAGE); return v != null && v != 0; }

    public void setSalePosId(Long salePosId) { setValue(SALE_POS_ID, salePosId); }
    public void setAmount(double amount) { setValue(AMOUNT, amount); }
    public void setArticlePrice(double price) { setValue(ARTICLE_PRICE, price); }
    public void setArticleTitle(String title) { setValue(ARTICLE_TITLE, title); }

    /**
     * Takes id, title and price from a row of the "CashRegisterArticles" store. A percentage
     * discount starts at PRICE percent, any other at one times PRICE.
     */
    public void setArticle(JSONObject article) {
        boolean percentage = article.optInt("IS_PERCENTAGE") != 0;
        setValue(ARTICLE_ID, article.optLong("ID"));
        setValue(ARTICLE_TITLE, article.optString("TITLE"));
        setValue(ARTICLE_PRICE, article.optDouble("PRICE", 0.0));
        setValue(IS_PERCENTAGE, percentage ? -1 : 0);
        // For a percentage discount the rate comes from PRICE, so PRICE 15 gives AMOUNT 15 and
        // thus 15% of the base, and ARTICLE_PRICE then goes unused by getDiscount. Otherwise
        // AMOUNT 1 makes the discount equal PRICE.
        setValue(AMOUNT, percentage ? article.optDouble("PRICE", 0.0) : 1.0);
    }

    /**
     * The money this discount takes off a position worth base.
     */
    public double getDiscount(double base) {
        // Example: a base of 40.00 with a 25% discount gives 40 * 25 / 100 = 10.00, while a money
        // discount with AMOUNT 2 and ARTICLE_PRICE 1.50 gives 3.00 whatever the base.
        return isPercentage() ? base * getAmount() / 100 : getAmount() * getArticlePrice();
    }

    public static Vector<CashRegisterSalePositionDiscountData> getSalePositionDiscounts(Context context, Long salePosId) {
        // Ordered by creation time, with the id breaking ties, so discounts come back in the order
        // they were added.
        return getList(CashRegisterSalePositionDiscountData.class, context, SALE_POS_ID + " = ?", new String[]{String.valueOf(salePosId)}, TIME_CREATED_FIELDNAME + ", " + ID_DBNAME);
    }
}
