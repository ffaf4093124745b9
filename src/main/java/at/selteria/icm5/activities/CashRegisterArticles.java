/*
 * Runs the cash-register screen, which first asks the server whether this device may sell and only
 * then shows the article list and, where the layout has a sale container, the sale fragment beside
 * it. checkDevice loads CashRegister_CheckDevice through a DataStore; on approval it fills static
 * finance fields that the static getters expose and that isCashRegisterValid checks before sync,
 * payment or the floating button act. The fragments report back through handleResult callbacks:
 * the article list asks the sale fragment to refresh, and the sale fragment shows or hides the
 * floating button. onActivityResult refreshes both fragments and, after a payment, syncs the
 * register.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.CashRegisterSalePrint;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.fragments.CashRegisterArticlesFragment;
import at.selteria.icm5.fragments.CashRegisterSaleFragment;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.wizarpos.drivertest.dao.printer.PrintManager;

import java.util.Vector;

public class CashRegisterArticles extends F5DrawerActivity implements View.OnClickListener {
    static {
        // Runs once when the class is initialised, loading the native printer library before the
        // print menu can use PrintManager.
        System.loadLibrary("wizarpos_printer");
    }

    private LinearLayout layoutArticles;
    private LinearLayout layoutSale;
    private LinearLayout layout_ok;
    private LinearLayout layout_notok;
    private CashRegisterArticlesFragment articlesFragment;
    private CashRegisterSaleFragment saleFragment;
    private FloatingActionButton fab;
    /**
     * True only when the inflated layout has a layout_sale container; it decides whether
     * saleFragment exists and whether the floating button pays in place or opens a separate
     * screen.
     */
    private boolean sideBySide = false;
    private TextView text_status;
    private TextView text_device_nr;

    /**
     * These static fields outlive the activity instance; they keep their defaults until a check
     * returns an approved device with a finance ID, and a later failed check does not reset them.
     */
    private static long cashRegisterDeviceId = 0;
    private static String cashRegisterFinanceDeviceId = "";
    private static String aesKey = "";
    private static String financeUser = "";
    private static String financePw = "";
    private static String financeUrl = "";
    private static String financeCertificateJson = "";
    private static String financeZda = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "Asylum/onCreate");

        super.setModule("cashregister");
        Functions.setSharedString(this, "LastModule", "cashregister");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cashregister);

        loadDrawerToggle("cashregister");

        layoutArticles = (LinearLayout) findViewById(R.id.layout_articles);
        layoutSale = (LinearLayout)findViewById(R.id.layout_sale);
        layout_ok = (LinearLayout) findViewById(R.id.layout_ok);
        layout_notok = (LinearLayout) findViewById(R.id.layout_notok);
        text_device_nr = (TextView) findViewById(R.id.text_device_nr);
        text_status = (TextView) findViewById(R.id.text_status);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();
        if (fab != null){
            fab.setOnClickListener(this);
        }

        // The layout resource chosen for the screen decides the mode, so no separate setting is
        // needed.
        sideBySide = layoutSale != null;

        Functions.setSharedBoolean(getContext(), "sideBySide", sideBySide);

        // No fragment is created here; both are created only from the device check callback after
        // approval.
        checkDevice();
    }

    private void createArticlesFragment(){
        articlesFragment = CashRegisterArticlesFragment.newInstance(sideBySide);

        // Only REFRESHLIST is handled, and only side by side, where it is forwarded to the sale
        // fragment; other codes are ignored.
        articlesFragment.handleResult = new F5Fragment.IFragmentResult() {
            @Override
            public void sendResult(Integer integer, Object... objects) {
                if (integer == Codes.REFRESHLIST){
                    if (sideBySide){
                        saleFragment.SendAction(Codes.REFRESHLIST);
                    }
                }
            }
        };

        // commitAllowingStateLoss avoids the exception a plain commit throws when this runs from
        // the async callback after the state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_articles, articlesFragment, "articles").commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
    }

    private void createPayFragment(){
        // In the single-pane layout nothing is created and saleFragment stays null.
        if (layoutSale != null) {
            saleFragment = CashRegisterSaleFragment.newInstance(sideBySide);

            saleFragment.handleResult = new F5Fragment.IFragmentResult() {
                @Override
                public void sendResult(Integer integer, Object... objects) {
                    // The sale fragment alone decides when the floating button is visible;
                    // onCreate starts it hidden.
                    if (integer == Codes.HIDEFAB) {
                        if (fab != null){
                            fab.hide();
                        }
                    } else if (integer == Codes.SHOWFAB){
                        if (fab != null){
                            fab.show();
                        }
                    }
                }
            };

            getSupportFragmentManager().beginTransaction().replace(R.id.layout_sale, saleFragment, "sale").commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    // Check if the device is allowed to sell
    private void checkDevice() {
        if (text_status != null){
            text_status.setText(getResources().getString(R.string.cashregister_approval_check));
        }

        // The device ID is the only parameter sent with the check.
        final String deviceId = Globals.getDeviceId();

        final SyncParameter syncPar = new SyncParameter();
        syncPar.add("deviceId", deviceId);

        final DataStore registeredDevice = new DataStore(getContext(), "CashRegisterDevice");
        registeredDevice.setSyncFunction("CashRegister_CheckDevice");
        registeredDevice.setSyncParameter(syncPar);

        // Every field is read from the first row of the result. Any exception, including an empty
        // result, is logged and shows the not-approved status, and creates no fragments.
        registeredDevice.load(new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                try {
                    // optInt defaults to 0, so a missing WF counts as not approved; any WF other
                    // than 0 or 1 matches no branch and leaves the checking text on screen.
                    int WF = registeredDevice.get().getJSONObject(0).optInt("WF", 0);
                    int NR = registeredDevice.get().getJSONObject(0).optInt("NR", 0);
                    String DeviceID = registeredDevice.get().getJSONObject(0).optString("FINANCE_DEVICE_ID", "");

                    // Display the device nr always (if existing)
                    if (NR != 0) {
                        // The %s placeholder in the resource text is replaced by the number, so NR
                        // 7 fills in 7.
                        String NRTitle = getResources().getString(R.string.cashregister_device_nr).replace("%s", String.valueOf(NR));

                        if (text_status != null) {
                            text_device_nr.setText(NRTitle);
                        }
                    }

                    // If the Device is not approved
                    if (WF == 0){
                        if (text_status != null){
                            layout_ok.setVisibility(View.GONE);
                            layout_notok.setVisibility(View.VISIBLE);
                            text_status.setText(getResources().getString(R.string.cashregister_approval_failed));
                        }
                    // If the Device is approved
                    } else if (WF == 1){
                        // Approved but without a finance device ID: the error layout is shown and
                        // no fragments are created.
                        if (DeviceID == null || DeviceID.isEmpty()){
                            layout_ok.setVisibility(View.GONE);
                            layout_notok.setVisibility(View.VISIBLE);
                            text_status.setText(getResources().getString(R.string.cashregister_no_finance_id));
                        } else {
                            if (text_status != null){
                                layout_ok.setVisibility(View.VISIBLE);
                                layout_notok.setVisibility(View.GONE);

                                // Sets default infos
                                cashRegisterDeviceId = registeredDevice.get().getJSONObject(0).optLong("ID", 0);
                                cashRegisterFinanceDeviceId = DeviceID;
                                aesKey = registeredDevice.get().getJSONObject(0).optString("FINANCE_AES_KEY");
                                financeUrl = registeredDevice.get().getJSONObject(0).optString("FINANCE_URL");
                                financeUser = registeredDevice.get().getJSONObject(0).optString("FINANCE_USER");
                                financePw = registeredDevice.get().getJSONObject(0).optString("FINANCE_PW");
                                financeCertificateJson = registeredDevice.get().getJSONObject(0).optString("FINANCE_CERTIFICATE");
                                financeZda = registeredDevice.get().getJSONObject(0).optString("FINANCE_ZDA");
                            }

                            // Creates the Fragments (Articles & SaleFragment if Side by Side View is available)
                            createArticlesFragment();
                            createPayFragment();
                        }
                    }
                } catch (Exception e){
                    Log.e("ICM5", "CashRegister_CheckDevice failed", e);
                    if (text_status != null){
                        layout_ok.setVisibility(View.GONE);
                        layout_notok.setVisibility(View.VISIBLE);
                        text_status.setText(getResources().getString(R.string.cashregister_approval_failed));
                    }
                }
            }
        }, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cashregister, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Lets the user choose one of today's sales and prints it
            case R.id.menu_cashregister_print:
                // Today's sales are offered for reprint; with none, no dialog opens and the menu
                // event still counts as handled.
                final Vector<CashRegisterSaleData> saleDataVector = CashRegisterSaleData.getTodaySales(getContext());

                if (saleDataVector.size() > 0) {
                    final Vector<CharSequence> sales = new Vector<>();
                    final Vector<Object> ids = new Vector<>();

                    for (CashRegisterSaleData loop : saleDataVector) {
                        // Entries are added in the order of saleDataVector, so the chosen spinner
                        // position indexes that vector directly.
                        sales.add(loop.getNr());
                        ids.add(loop.getId());
                    }

                    CharSequence[] spinnerArray = sales.toArray(new CharSequence[sales.size()]);

                    Interface.OpenSpinner(getContext(), getResources().getString(R.string.cashregister_choose_sale), spinnerArray, new IOnCallback() {
                        @Override
                        public void onCallback(Object... objects) {
                            int position = (Integer) objects[0];
                            CashRegisterSaleData sale = saleDataVector.get(position);

                            try {
                                // The static printManager is cleared after each print; any failure
                                // in building the print or printing is only logged.
                                PrintManager manager = PrintManager.getInstance(new CashRegisterSalePrint(getContext(), sale, true));

                                manager.print();
                                PrintManager.printManager = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                return true;
            case R.id.menu_sync:
                // Sync needs a valid register; otherwise the device check runs again, which may
                // fill the finance fields and create the fragments.
                if (isCashRegisterValid()) {
                    if (articlesFragment != null) {
                        articlesFragment.SendAction(Codes.SYNC);
                    }
                } else {
                    checkDevice();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // CLOSE_ALL closes this and the other activities; REFRESHLIST is ignored; RESULT_OK
        // refreshes now and, after a CASHREGISTER_PAY request on a valid register, refreshes again
        // once the sync finishes.
        if (resultCode == Codes.CLOSE_ALL){
            finish();
            closeAllActivities(true);
        } else if (resultCode != Codes.REFRESHLIST){
            if (resultCode == RESULT_OK) {
                refreshAll();

                if (isCashRegisterValid()) {
                    if (requestCode == Codes.CASHREGISTER_PAY) {
                        MultiSyncer.SyncCashRegister(getContext(), false, false, new Syncer.OnCallback() {
                            @Override
                            public void onCallback(F5Return ret) {
                                refreshAll();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * When a fragment is still null, SendAction throws and the catch creates that fragment instead
     * of refreshing it.
     */
    private void refreshAll() {
        //  Refresh the Article List Fragement.
        try {
            articlesFragment.SendAction(Codes.REFRESHLIST);
        } catch (Exception e){
            createArticlesFragment();
        }

        // Refresh the sale fragement.
        if(sideBySide){
            try {
                saleFragment.SendAction(Codes.REFRESHLIST);
            } catch (Exception e){
                createPayFragment();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == fab){
            // The button does nothing until the device check has filled valid finance data.
            if (isCashRegisterValid()) {

                // Open the pay activity if the Cashregister is not a Tablet.
                if (sideBySide) {
                    // Side by side the sale fragment handles payment itself; otherwise the
                    // separate pay screen is started.
                    saleFragment.SendAction(Codes.CASHREGISTER_PAY);
                } else {
                    Interface.StartIntent("cashregister_pay", getContext());
                }
            }
        }
    }

    /**
     * True only for a positive device ID plus non-empty finance device ID, password, URL, user,
     * AES key and certificate; financeZda is not checked, so ID 0 or any empty field gives false.
     */
    public Boolean isCashRegisterValid(){
        if (cashRegisterDeviceId > 0){
            if (!TextUtils.isEmpty(cashRegisterFinanceDeviceId) && !TextUtils.isEmpty(financePw) && !TextUtils.isEmpty(financeUrl) && !TextUtils.isEmpty(financeUser) && !TextUtils.isEmpty(aesKey) && !TextUtils.isEmpty(financeCertificateJson)){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Static getters give other classes the values from the last successful check, or 0 and empty
     * strings before one.
     */
    public static long GetCashRegisterDeviceId(){
        return cashRegisterDeviceId;
    }
    public static String GetCashRegisterFinanceDeviceId(){
        return cashRegisterFinanceDeviceId;
    }
    public static String GetFinanceUser(){
        return financeUser;
    }
    public static String GetFinancePw(){
        return financePw;
    }
    public static String GetFinanceUrl(){
        return financeUrl;
    }
    public static String GetFinanceZDA(){
        return financeZda;
    }
    public static String GetAESKey(){ return aesKey; }
    public static String GetFinanceCertificateJson(){ return financeCertificateJson; }
}
