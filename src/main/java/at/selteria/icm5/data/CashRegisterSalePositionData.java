package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import org.json.JSONObject;

import java.util.List;
import java.util.Vector;

/**
 * A position of a cash register sale, kept in table "cashregister_sale_pos" and synced under module
 * "CashRegisterSalePositions". An article position costs amount times gross price, less its own
 * discounts (CashRegisterSalePositionDiscountData). A discount position (IS_DISCOUNT) takes its
 * amount off the sale: as a percentage of the article positions' gross sum when IS_PERCENTAGE is
 * set, otherwise as money. Flags use -1 for true and 0 for false.
 */
public class CashRegisterSalePositionData extends BaseData {
    public static final Parcelable.Creator<CashRegisterSalePositionData> CREATOR = new Parcelable.Creator<CashRegisterSalePositionData>() {
        public CashRegisterSalePositionData createFromParcel(Parcel parcel) { return new CashRegisterSalePositionData(parcel); }
        public CashRegisterSalePositionData[] newArray(int size) { return new CashRegisterSalePositionData[size]; }
    };
    private static final String MODULE_NAME = "CashRegisterSalePositions";
    private static final String TABLE_NAME = "cashregister_sale_pos";
    public static final String SALE_ID = "sale_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String ARTICLE_TITLE = "article_title";
    public static final String ARTICLE_PRICE_GROSS = "article_price_gross";
    public static final String AMOUNT = "amount";
    public static final String TAX_PERCENT = "tax_percent";
    public static final String IS_DISCOUNT = "is_discount";
    public static final String IS_PERCENTAGE = "is_percentage";

    /**
     * Which positions getSalePositions returns: all of them or only the discount positions.
     */
    public enum PositionTypes {
        ALL(0), DISCOUNTS(1);

        private final int numVal;
        PositionTypes(int numVal) { this.numVal = numVal; }
        public int getNumVal() { return numVal; }
    }

    public CashRegisterSalePositionData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public CashRegisterSalePositionData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(SALE_ID, Long.class);
        addField(ARTICLE_ID, Long.class);
        addField(ARTICLE_TITLE, String.class);
        addField(ARTICLE_PRICE_GROSS, Double.class);
        addField(AMOUNT, Double.class);
        addField(TAX_PERCENT, Double.class);
        addField(IS_DISCOUNT, Integer.class);
        addField(IS_PERCENTAGE, Integer.class);
    }

    private static Double nvl(Double value) { return value != null ? value : Double.valueOf(0.0); }

    public Long getSaleId() { return (Long) getValue(SALE_ID); }
    public long getArticleId() { Long id = getValue(ARTICLE_ID); return id != null ? id : 0L; }
    public String getArticleTitle() { return (String) getValue(ARTICLE_TITLE); }
    public Double getAmount() { return nvl((Double) getValue(AMOUNT)); }
    public Double getArticlePriceGross() { return nvl((Double) getValue(ARTICLE_PRICE_GROSS)); }
    public Double getTaxPercent() { return nvl((Double) getValue(TAX_PERCENT)); }
    /**
     * The net unit price: the gross price without the position's tax.
     */
    public Double getArticlePrice() { return getArticlePriceGross() / (1 + getTaxPercent() / 100); }
    public boolean isDiscount() { Integer v = getValue(IS_DISCOUNT); return v != null && v != 0; }
    public boolean isPercentage() { Integer v = getValue(IS_PERCENTAGE); return v != null && v != 0; }

    public void setSaleId(Long saleId) { setValue(SALE_ID, saleId); }
    public void setArticleTitle(String title) { setValue(ARTICLE_TITLE, title); }
    public void setAmount(Double amount) { setValue(AMOUNT, amount); }
    public void setArticlePriceGross(Double price) { setValue(ARTICLE_PRICE_GROSS, price); }
    public void setTaxPercent(double taxPercent) { setValue(TAX_PERCENT, taxPercent); }
    public void setIsDiscount(boolean isDiscount) { setValue(IS_DISCOUNT, isDiscount ? -1 : 0); }

    /**
     * Takes id, title, tax (TAX) and the discount flags from a row of the "CashRegisterArticles"
     * store; PRICE is net there (the article grid adds TAX), so the gross price adds the tax.
     */
    public void setArticle(JSONObject article) {
        setValue(ARTICLE_ID, article.optLong("ID"));
        setValue(ARTICLE_TITLE, article.optString("TITLE"));
        setValue(ARTICLE_PRICE_GROSS, article.optDouble("PRICE", 0.0) * (1 + Math.max(article.optDouble("TAX", 0.0), 0.0) / 100));
        setValue(TAX_PERCENT, article.optDouble("TAX", 0.0));
        setIsDiscount(article.optInt("IS_DISCOUNT") != 0);
        setValue(IS_PERCENTAGE, article.optInt("IS_PERCENTAGE") != 0 ? -1 : 0);
    }

    /**
     * The position's gross value. positions is the sale's position list, needed by percentage
     * discount positions for the sum they reduce; null loads it. Discount positions give a
     * negative value.
     */
    public Double getCalculatedPriceGross(Context context, Vector<CashRegisterSalePositionData> positions) {
        if (!isDiscount()) {
            double base = getAmount() * getArticlePriceGross();
            double gross = base;
            for (CashRegisterSalePositionDiscountData discount : CashRegisterSalePositionDiscountData.getSalePositionDiscounts(context, getId())) {
                gross -= discount.getDiscount(base);
            }
            return gross;
        }
        if (!isPercentage()) {
            return -getAmount();
        }
        if (positions == null) {
            positions = getSalePositions(context, getSaleId(), PositionTypes.ALL.getNumVal());
        }
        double sum = 0.0;
        for (CashRegisterSalePositionData position : positions) {
            if (!position.isDiscount()) sum += position.getCalculatedPriceGross(context, positions);
        }
        return -sum * getAmount() / 100;
    }

    public Double getCalculatedPriceNet(Context context, Vector<CashRegisterSalePositionData> positions) {
        return getCalculatedPriceGross(context, positions) / (1 + getTaxPercent() / 100);
    }

    /**
     * The positions of a sale, article positions first, each group in the order they were added.
     * A type of PositionTypes.DISCOUNTS returns only the discount positions.
     */
    public static Vector<CashRegisterSalePositionData> getSalePositions(Context context, Long saleId, long type) {
        List<String> args = new Vector<>();
        String where = SALE_ID + " = ?";
        args.add(String.valueOf(saleId));
        if (type == PositionTypes.DISCOUNTS.getNumVal()) {
            where += " AND IFNULL(" + IS_DISCOUNT + ",0) != 0";
        }
        return getList(CashRegisterSalePositionData.class, context, where, args.toArray(new String[0]), "IFNULL(" + IS_DISCOUNT + ",0) != 0, " + TIME_CREATED_FIELDNAME + ", " + ID_DBNAME);
    }
}
