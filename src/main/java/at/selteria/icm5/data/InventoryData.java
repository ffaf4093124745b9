package at.selteria.icm5.data;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * An inventory item with the position of its location, kept in table "inventory" and loaded under
 * module "Inventories".
 */
public class InventoryData extends BaseData {
    public static final Parcelable.Creator<InventoryData> CREATOR = new Parcelable.Creator<InventoryData>() {
        public InventoryData createFromParcel(Parcel parcel) { return new InventoryData(parcel); }
        public InventoryData[] newArray(int size) { return new InventoryData[size]; }
    };
    private static final String MODULE_NAME = "Inventories";
    private static final String TABLE_NAME = "inventory";
    public static final String TITLE = "title";
    public static final String ARTICLE_TITLE = "article_title";
    public static final String LOCATION_LATITUDE = "location_latitude";
    public static final String LOCATION_LONGITUDE = "location_longitude";

    /**
     * Distance from the last position given to calculateDistanceMeter; -1 while unknown. Not
     * stored.
     */
    private Double distanceMeter = -1.0;

    public InventoryData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public InventoryData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TITLE, String.class);
        addField(ARTICLE_TITLE, String.class);
        addField(LOCATION_LATITUDE, Double.class);
        addField(LOCATION_LONGITUDE, Double.class);
    }

    public String getTitle() { return (String) getValue(TITLE); }
    public String getArticleTitle() { return (String) getValue(ARTICLE_TITLE); }
    public double getLocationLatitude() { Double v = getValue(LOCATION_LATITUDE); return v != null ? v : 0.0; }
    public double getLocationLongitude() { Double v = getValue(LOCATION_LONGITUDE); return v != null ? v : 0.0; }
    public Double getDistanceMeter() { return distanceMeter; }

    /**
     * Sets the distance in meters from the given position; 0/0 stands for no position and, like an
     * item without a position, gives -1.
     */
    public void calculateDistanceMeter(double latitude, double longitude) {
        if ((latitude == 0 && longitude == 0) || (getLocationLatitude() == 0 && getLocationLongitude() == 0)) {
            distanceMeter = -1.0;
            return;
        }
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, getLocationLatitude(), getLocationLongitude(), results);
        distanceMeter = (double) results[0];
    }

    /**
     * The items that have a position to navigate to, by title.
     */
    public static Vector<InventoryData> getNavigationList(Context context) {
        return getList(InventoryData.class, context, "(IFNULL(" + LOCATION_LATITUDE + ",0) != 0 OR IFNULL(" + LOCATION_LONGITUDE + ",0) != 0)", null, TITLE);
    }
}
