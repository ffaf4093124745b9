/*
 * Holds store records with six text columns and shows them in a catalog list. getList first
 * narrows the store table with an optional case-insensitive text search. It then keeps only the
 * stores that StoreArticleData links to the given article. The catalog methods turn a record into
 * a title line, an address line and an id.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.Vector;

public class StoreData extends BaseData implements ICatalogDisplay {
    /**
     * Rebuilds a StoreData from a Parcel through the Parcel constructor, which sets the table and
     * module names before it reads the fields.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public StoreData createFromParcel(Parcel parcel) {
            return new StoreData(parcel);
        }
        @Override
        public StoreData[] newArray(int i) {
            return new StoreData[i];
        }
    };
    private static final String MODULE_NAME = "Stores";
    private static final String TABLE_NAME = "store";
    public static final String TITLE = "title";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String STREET = "street";
    public static final String NR = "nr";
    public static final String INFO = "info";


    public StoreData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public StoreData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);

    }

    /**
     * Registers every column as a String, which is why each getter below casts getValue to String.
     */
    protected void init() {
        addField(TITLE, String.class);
        addField(CITY, String.class);
        addField(ZIP, String.class);
        addField(STREET, String.class);
        addField(NR, String.class);
        addField(INFO, String.class);
    }

    public String getTitle() {
        return (String)getValue(TITLE);
    }

    public String getZip() {
         return (String)getValue(ZIP);
     }

    public String getCity() {
         return (String)getValue(CITY);
     }

     public String getStreet() {
         return (String)getValue(STREET);
     }

    public String getNr() {
        return (String)getValue(NR);
    }

     public String getInfo() {
         return (String)getValue(INFO);
     }

     public String getAddress(){
         return  Functions.getAddress(getStreet(),getZip(),getCity());
     }

    /**
     * An empty selection skips the text filter. articleId is passed unchanged to
     * StoreArticleData.getList.
     */
    public static Vector<StoreData> getList(Context ctx, String selection, long articleId){
        Vector<String> arguments = new Vector<>();
        // Starting with 1=1 lets the search clause be appended with AND whether or not it is used.
        String sel = " 1=1 ";
        if(!selection.equals("")){
            sel += " AND ";
            sel += " ( ".toString();
            // Each placeholder is wrapped in % wildcards and both sides are lowered, so the search
            // "wien" matches a city "Wien Mitte". The same text is bound to all six placeholders.
            sel += " LOWER("  + TITLE + ") LIKE LOWER('%'||?||'%') OR";
            sel += " LOWER("  + ZIP + ") LIKE LOWER('%'||?||'%') OR";
            sel += " LOWER("  + CITY + ") LIKE LOWER('%'||?||'%') OR";
            sel += " LOWER("  + STREET + ") LIKE LOWER('%'||?||'%') OR";
            sel += " LOWER("  + NR + ") LIKE LOWER('%'||?||'%') OR";
            sel += " LOWER("  + INFO + ") LIKE LOWER('%'||?||'%') ";
            sel += " ) ".toString();

            // one argument for each LIKE placeholder above
            for(int i = 0; i < 6; i++){
                arguments.add(selection);
            }
        }

        Vector<StoreData> stores = (Vector<StoreData>)getList(StoreData.class, ctx, sel, arguments.toArray(new String[0]), TITLE);
        Vector<StoreArticleData> storeArticles = StoreArticleData.getList(ctx, articleId);
        Vector<StoreData> result = new Vector<>();

        // The outer loop runs over the link rows, so the result follows their order rather than
        // the TITLE order of the query. A store appears once for every link row that carries its
        // id.
        for(StoreArticleData storeArticle : storeArticles){
            for(StoreData store : stores){
                if(store.getId().equals(storeArticle.getStoreId())){
                    result.add(store);
                }
            }
        }

        return result;
    }

    @Override
    public String getTitleForCatalog() {
        // With nr "12", title "Main" and info "Mall" this yields "12 Main, Mall". An empty nr
        // drops the leading space and an empty info drops the comma.
        String result = getNr();

        if(!result.isEmpty()) result += " ";

        result += getTitle();

        if(!getInfo().isEmpty()) result += ", ";

        result += getInfo();

        return result;
    }

    @Override
    public String getAdditionalForCatalog() {
        return getAddress();
    }

    @Override
    public long getIdForReturn() {
        return getId();
    }

    @Override
    public Object getAdditionalObject() {
        return null;
    }

}
