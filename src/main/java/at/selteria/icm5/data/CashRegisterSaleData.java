/*
 * Represents a cash-register sale as a field map on BaseData: init registers each column with its
 * type, and the getters and setters read and write that map by key. recalculate adds up the gross
 * and net prices of the sale's positions and saves the totals. calculateNr counts today's other
 * sales and fetches the device number from the server, then assembles and saves the receipt
 * number. The static helpers query sales by their wf value, 0 for the open sale and 1 for done
 * ones, and getDeviceRevenueForSammelBeleg adds up the most recent done sales whose signature
 * carries a fixed marker.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

public class CashRegisterSaleData extends BaseData {


    public static final String MODULE_NAME = "CashRegisterSales";
    public static final String TABLE_NAME = "cashregister_sales";

    public static final String CUSTOMER_ID = "customer_id";
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String SUM_NET = "sum_net";
    public static final String SUM_GROSS = "sum_gross";
    public static final String GIVEN = "given";
    public static final String WF = "wf";
    public static final String NR = "nr";
    public static final String USERID = "userid";
    public static final String DEVICE_ID = "device_id";
    public static final String FINANCE_DEVICE_ID = "finance_device_id";
    public static final String CUSTOMER = "customer";
    public static final String BOOKING_LINE = "booking_line";
    public static final String SALE_DATE = "sale_date";
    public static final String DEVICE_REVENUE = "device_revenue";
    public static final String LAST_SALE_SIGNATURE = "last_sale_signature";
    public static final String SIGNATURE = "signature";
    public static final String QR_BOOKING_LINE = "qr_booking_line";
    public boolean is_sammelbeleg = false;

    /**
     * Each getter below casts getValue to the type registered here, for example WF to int and
     * SUM_NET to double, so a type changed here must match those casts.
     */
    protected void init() {
        addField(CUSTOMER_ID, Long.class);
        addField(PAYMENT_METHOD, String.class);
        addField(GIVEN, Double.class);
        addField(SUM_NET, Double.class);
        addField(SUM_GROSS, Double.class);
        addField(WF, Integer.class);
        addField(NR, String.class);
        addField(USERID, Long.class);
        addField(DEVICE_ID, Long.class);
        addField(FINANCE_DEVICE_ID, String.class);
        addField(CUSTOMER, String.class);
        addField(BOOKING_LINE, String.class);
        addField(SALE_DATE, Long.class);
        addField(DEVICE_REVENUE, Double.class);
        addField(LAST_SALE_SIGNATURE, String.class);
        addField(SIGNATURE, String.class);
        addField(QR_BOOKING_LINE, String.class);
    }

    public CashRegisterSaleData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    /**
     * Sets the table and module names first, then restores the field values from the parcel;
     * CREATOR uses this constructor.
     */
    public CashRegisterSaleData(Parcel in){
        super(TABLE_NAME, MODULE_NAME);
        super.fromParcel(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CashRegisterSaleData createFromParcel(Parcel in) {
            return new CashRegisterSaleData(in);
        }
        public CashRegisterSaleData[] newArray(int size) {
            return new CashRegisterSaleData[size];
        }
    };

    /**
     * Passing null loads all position types for this sale's id from the database; otherwise the
     * given list is used as it is. Each position is priced with the context and the full list, and
     * the totals are saved at once. For example, positions of 12.0 and 6.0 gross give SUM_GROSS
     * 18.0.
     */
    public void recalculate(Context context, Vector<CashRegisterSalePositionData> positions)
    {
        if (positions == null)
            positions = CashRegisterSalePositionData.getSalePositions(context, this.getId(), CashRegisterSalePositionData.PositionTypes.ALL.getNumVal());
        double mySumNet = 0.0;
        double mySumGross = 0.0;
        for(CashRegisterSalePositionData p : positions)
        {
            mySumGross += p.getCalculatedPriceGross(context, positions);
            mySumNet += p.getCalculatedPriceNet(context, positions);
        }

        setValue(SUM_NET, mySumNet);
        setValue(SUM_GROSS, mySumGross);
        save(context);
    }

    public void setDeviceRevenue(Double deviceRevenue){
        this.setValue(DEVICE_REVENUE, deviceRevenue);
    }

    public void setLastSaleSignature(String signature){
        this.setValue(LAST_SALE_SIGNATURE, signature);
    }

    /**
     * Returns each distinct tax percent once, in ascending order; e.g. positions at 20.0, 10.0 and
     * 20.0 give [10.0, 20.0]. Duplicates are found with Double.equals, and a null percent would
     * make the sort throw.
     */
    public Vector<Double> getDifferentTaxPercents(Vector<CashRegisterSalePositionData> positions) {
        Vector<Double> res = new Vector<>();
        for (CashRegisterSalePositionData p : positions) {
            if (!res.contains(p.getTaxPercent())) {
                res.add(p.getTaxPercent());
            }
        }
        Double[] array = res.toArray(new Double[0]);
        Arrays.sort(array);
        return new Vector<Double>(Arrays.asList(array));
    }

    /**
     * Needs an exact Double.equals match, so 20.0 and 19.999 fall into different groups; a
     * position whose percent is null throws here.
     */
    public Vector<CashRegisterSalePositionData> filterForTaxPercent(Vector<CashRegisterSalePositionData> positions, Double taxPercent) {
        Vector<CashRegisterSalePositionData> res = new Vector<>();
        for(CashRegisterSalePositionData p: positions)
        {
            if (p.getTaxPercent().equals(taxPercent))
                res.add(p);
        }
        return res;
    }


    public void setCustomer(String customer){
        this.setValue(CUSTOMER, customer);
    }

    public String getCustomer(){
        return (String) this.getValue(CUSTOMER);
    }

    public void setPaymentMethod(String value){ this.setValue(PAYMENT_METHOD, value);}

    public String getPaymentMethod(){
        return (String) this.getValue(PAYMENT_METHOD);
    }

    public void setNr(String nr) {this.setValue(NR, nr);}

    public String getNr() {return (String) this.getValue(NR);}

    public String getFinanceDeviceId() {return (String) this.getValue(FINANCE_DEVICE_ID);}

    public long getDeviceId() {
        return (long) this.getValue(DEVICE_ID);
    }

    public Double getDeviceRevenue() {
        return (Double) this.getValue(DEVICE_REVENUE);
    }

    public void setDone() {this.setValue(WF, 1);}

    public void setUnDone() {this.setValue(WF, 0);}

    /**
     * Only a WF of exactly 1 counts as done, and getOpenedSale looks for 0; a null WF makes this
     * unboxing cast throw, as it does for the other primitive getters.
     */
    public boolean isDone() {return ((int) this.getValue(WF)) == 1;}

    public void setGiven(double val) {this.setValue(GIVEN, val);}

    public double getGiven() {return (double) this.getValue(GIVEN);}

    public void setWf(int val) {this.setValue(WF, val);}

    public void setDeviceId(long val) {this.setValue(DEVICE_ID, val);}

    public void setFinanceDeviceId(String val) {this.setValue(FINANCE_DEVICE_ID, val);}

    public void setUserId(long val) {this.setValue(USERID, val);}

    public void setBookingLine(String val) {this.setValue(BOOKING_LINE, val);}

    public void setSignature(String qrCode) { this.setValue(SIGNATURE, qrCode);}

    public void setQrBookingLine(String qrBookingLine) { this.setValue(QR_BOOKING_LINE, qrBookingLine);}

    /**
     * The running number is the count of other non-removed sales on today's local date plus one.
     * That count is taken synchronously before the device lookup starts.
     */
    public void calculateNr(Context context, final Syncer.OnCallback onSyncCallback) {
        this.getNr();
        int counter = 0;
        SQLiteDatabase Db = DbHelper.getInstance(context).getReadableDatabase();
        try {
            // Uses sale_date, or time_created when sale_date is NULL, and compares calendar days
            // in local time; this sale is left out by _id, so calling again does not count it
            // twice.
            Cursor cursor = Db.rawQuery("SELECT COUNT(*) c FROM cashregister_sales WHERE ifnull(remove,0) = 0 AND _id != ? AND date(IFNULL(sale_date,time_created),'unixepoch','localtime') = date(?,'unixepoch','localtime')", new String[]{String.valueOf(this.getId()), String.valueOf(DF.Now().getTimeInMillis() / 1000)});
            if (cursor.moveToFirst()) {
                counter = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

        } finally {
            DbHelper.Close(Db);
        }
        // If the query failed, the counter is still 0 here and becomes 1.
        counter += 1;

        final String deviceIdStr = Globals.getDeviceId();

        SyncParameter syncParameter = new SyncParameter();
        syncParameter.add("deviceId", deviceIdStr);

        // Asks the server, through a DataStore bound to CashRegister_CheckDevice with this
        // device's id, for the device's registration record.
        final DataStore registeredDevice = new DataStore(context, "CashRegisterDevice");

        registeredDevice.setSyncFunction("CashRegister_CheckDevice");
        registeredDevice.setSyncParameter(syncParameter);
        final int finalCounter = counter;
        // Runs asynchronously. NR, SALE_DATE and FINANCE_DEVICE_ID are saved before onSyncCallback
        // fires. If the device has no NR or no finance device id, nothing is saved and
        // onSyncCallback receives an error.
        registeredDevice.load(new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return fr) {
                // please call this callback after storing all relevant information into operation CashRegisterSaleData
                try {
                    // Reads the first record of the response; a missing WF or NR falls back to 0
                    // and a missing finance id to an empty string.
                    int wf = registeredDevice.get().getJSONObject(0).optInt("WF", 0);
                    int deviceNrInt = registeredDevice.get().getJSONObject(0).optInt("NR", 0);
                    final String financeDeviceIdStr = registeredDevice.get().getJSONObject(0).optString("FINANCE_DEVICE_ID", "");

                    if(deviceNrInt == 0 || financeDeviceIdStr == null || financeDeviceIdStr.isEmpty()){
                        onSyncCallback.onCallback(new F5Return(true, "Device has no NR or finance device id"));
                        return;
                    }

                    // Example: device NR 7 with counter 12 gives yyMMdd-007-0012 with today's
                    // digits in front; values above 999 or 9999 simply print wider.
                    String deviceNrStr = String.format("%03d", deviceNrInt);

                    String nrPrefix = DF.CalendarToString(DF.Now(), "yyMMdd") + "-" + deviceNrStr;
                    String nrStr = nrPrefix + "-" + String.format("%04d", finalCounter);

                    setValue(NR, nrStr);
                    // Both the prefix and SALE_DATE read DF.Now() inside the callback, not at the
                    // moment the counter was queried.
                    setValue(SALE_DATE, DF.ToLong(DF.Now()));
                    setValue(FINANCE_DEVICE_ID, financeDeviceIdStr);
                    save(context);

                    onSyncCallback.onCallback(new F5Return(false, ""));
                } catch (Exception e) {
                    // Any exception, such as an empty response array, reaches the caller as an
                    // error carrying its message, and nothing is saved.
                    onSyncCallback.onCallback(new F5Return(true, e.getMessage()));
                }

            }
        }, false);
    }

    public double getSumNet(){ return (double) this.getValue(CashRegisterSaleData.SUM_NET); }

    public double getSumGross(){
        return (double) this.getValue(CashRegisterSaleData.SUM_GROSS);
    }

    public Calendar getCreatedTimestamp(){
        return DF.FromLong((long)this.getValue("time_created"));
    }

    public Calendar getSaleDate() {
        return DF.FromLong((long)this.getValue(SALE_DATE));
    }

    public long getSaleDateLong() {
        return (long)this.getValue(SALE_DATE);
    }

    public void setSaleDateLong(long saleDate){
        this.setValue(SALE_DATE, saleDate);
    }

    public void setSaleDate(){
        this.setValue(SALE_DATE, DF.ToLong(DF.Now()));
    }

    public String getBookingLine(){
        return (String) this.getValue(BOOKING_LINE);
    }

    public String getLastSaleSignature(){
        return (String) this.getValue(LAST_SALE_SIGNATURE);
    }

    public String getSignature() { return (String) this.getValue(SIGNATURE);}

    public String getQRCodeBookingLine() { return (String) this.getValue(QR_BOOKING_LINE);}

    public String getQRCode(Context context){
        return getQRCodeBookingLine();
    }

    /**
     * Returns the newest sale with wf 0, or null when there is none; any older open sales are
     * ignored.
     */
    public static CashRegisterSaleData getOpenedSale(Context context){
        String[] args = new String[] {
                "0",
        };
        Vector<CashRegisterSaleData> openedSales = BaseData.getList(CashRegisterSaleData.class, context,  "wf = ?", args, "time_created DESC");
        if(openedSales.size() > 0) {
            return openedSales.get(0);
        }
        return null;
    }

    public static Vector<CashRegisterSaleData> getTodaySales(Context context){
        String[] args = new String[] {
                "1",
                String.valueOf(DF.Now().getTimeInMillis() / 1000)
        };
        // Filters done sales on time_created alone, not on sale_date as calculateNr does, and
        // lists them newest first.
        return BaseData.getList(CashRegisterSaleData.class, context,  "wf = ? AND date(time_created,'unixepoch','localtime') = date(?,'unixepoch','localtime') ", args, "time_created DESC");
    }

    public static CashRegisterSaleData getLastDoneSale(Context context){
        String[] args = new String[] {
                "1",
        };
        // LIMIT 1 is appended through the order-by argument, so at most one row is read.
        Vector<CashRegisterSaleData> doneSales = BaseData.getList(CashRegisterSaleData.class, context,  "wf = ?", args, "time_created DESC LIMIT 1");
        if(doneSales.size() > 0) {
            return doneSales.get(0);
        }
        return null;
    }

    /**
     * Walks done sales from newest to oldest and adds up their gross totals while each signature
     * contains the fixed marker string. It stops at the first signature without the marker. For
     * example, newest-first signatures marked, marked, unmarked, marked with gross 5.0, 3.0, 9.0
     * and 4.0 give 8.0. A null signature throws.
     */
    public static double getDeviceRevenueForSammelBeleg(Context context){
        String[] args = new String[] {
                "1"
        };
        double totalSum = 0.0;
        for (CashRegisterSaleData sale : BaseData.getList(CashRegisterSaleData.class, context, "wf = ? ", args,  "time_created DESC")){
            if(sale.getSignature().contains("U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg")) {
                totalSum += sale.getSumGross();
            }else {
                break;
            }
        }
        return totalSum;
    }

}
