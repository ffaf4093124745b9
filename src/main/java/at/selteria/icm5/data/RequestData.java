package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * A request the server sends within a MultiSync answer ("requests"), kept in table "request_data"
 * until it is answered. An SQL request (REQUEST_TYPE "SQL") holds its statement in REQUEST_DATA;
 * MultiSyncer runs it and sends the rows back in RESPONSE_DATA under module "Requests".
 */
public class RequestData extends BaseData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public RequestData createFromParcel(Parcel parcel) {
            return new RequestData(parcel);
        }
        @Override
        public RequestData[] newArray(int i) {
            return new RequestData[i];
        }
    };
    private static final String MODULE_NAME = "Requests";
    private static final String TABLE_NAME = "request_data";
    public static final String REQUEST_TYPE = "request_type";
    public static final String REQUEST_DATA = "request_data";
    public static final String RESPONSE_DATA = "response_data";

    public RequestData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public RequestData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);
    }

    protected void init() {
        addField(REQUEST_TYPE, String.class);
        addField(REQUEST_DATA, String.class);
        addField(RESPONSE_DATA, String.class);
    }

    public String getRequestData() {
        return (String)getValue(REQUEST_DATA);
    }

    public void setResponseData(String responseData) {
        setValue(RESPONSE_DATA, responseData);
    }

    public boolean isSQLRequest() {
        return "SQL".equalsIgnoreCase((String)getValue(REQUEST_TYPE));
    }

    /**
     * Requests not answered yet, oldest first.
     */
    public static Vector<RequestData> getOpened(Context context) {
        return getList(RequestData.class, context, "IFNULL(" + RESPONSE_DATA + ",'') = ''", null, ID_DBNAME);
    }
}
