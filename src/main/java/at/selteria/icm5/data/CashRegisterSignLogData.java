/*
 * Records each signing request of a cash register sale in two steps. Create writes the sale's id
 * and number, the target URL, the credentials and the posted body as soon as the request is built.
 * setResult later writes the answer's result and message into the same row. Both steps mark the
 * row local and save it at once.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;

/**
 * One signing request of a cash register sale and its outcome, kept in table
 * "cashregister_sign_log" and sent under module "CashRegisterSignLogs".
 */
public class CashRegisterSignLogData extends BaseData {
    public static final Parcelable.Creator<CashRegisterSignLogData> CREATOR = new Parcelable.Creator<CashRegisterSignLogData>() {
        public CashRegisterSignLogData createFromParcel(Parcel parcel) { return new CashRegisterSignLogData(parcel); }
        public CashRegisterSignLogData[] newArray(int size) { return new CashRegisterSignLogData[size]; }
    };
    private static final String MODULE_NAME = "CashRegisterSignLogs";
    private static final String TABLE_NAME = "cashregister_sign_log";
    public static final String SALE_ID = "sale_id";
    public static final String SALE_NR = "sale_nr";
    public static final String TIMESTAMP = "timestamp";
    public static final String URL = "url";
    public static final String FINANCE_USER = "finance_user";
    public static final String FINANCE_PW = "finance_pw";
    public static final String POST_DATA = "post_data";
    public static final String RESULT = "result";
    /**
     * RESULT and MESSAGE stay unset until setResult runs, so a row without a result is a request
     * whose answer was never stored.
     */
    public static final String MESSAGE = "message";

    public CashRegisterSignLogData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public CashRegisterSignLogData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(SALE_ID, Long.class);
        addField(SALE_NR, String.class);
        addField(TIMESTAMP, Long.class);
        addField(URL, String.class);
        addField(FINANCE_USER, String.class);
        addField(FINANCE_PW, String.class);
        addField(POST_DATA, String.class);
        addField(RESULT, String.class);
        addField(MESSAGE, String.class);
    }

    /**
     * Stores the request as it is about to be sent; setResult adds the answer later.
     */
    public static CashRegisterSignLogData Create(Context context, CashRegisterSaleData sale, String url, String user, String pw, String postData) {
        CashRegisterSignLogData log = newForDb(CashRegisterSignLogData.class);
        log.setValue(SALE_ID, sale.getId());
        log.setValue(SALE_NR, sale.getNr());
        // The timestamp is set only here, so it records when the request was built, not when the
        // answer came.
        log.setValue(TIMESTAMP, DF.ToLong(DF.Now()));
        log.setValue(URL, url);
        log.setValue(FINANCE_USER, user);
        log.setValue(FINANCE_PW, pw);
        log.setValue(POST_DATA, postData);
        log.setLocal(true);
        // Saved before it is returned, so the request is on record even when sending fails and
        // setResult is never called.
        log.save(context);
        return log;
    }

    public void setResult(Context context, String result, String message) {
        setValue(RESULT, result);
        setValue(MESSAGE, message);
        // Marked local before the save, the same way Create does, so the stored answer is handled
        // like the first write.
        setLocal(true);
        save(context);
    }
}
