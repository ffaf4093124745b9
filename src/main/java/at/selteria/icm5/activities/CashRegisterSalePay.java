/*
 * Runs the payment step for a single stored cash register sale: the sale is loaded by the id
 * passed in the intent, the user picks a payment method and enters the amount handed over on a
 * keypad, and the change is shown and coloured as the amount changes. The sale object and the
 * three amount text views are shared state, and the amounts are parsed back out of those views
 * with the same number format used to display them. Pressing done runs a chain of asynchronous
 * steps, each passing control on through a callback: an optional extra receipt, then the chain
 * value and running device revenue, then the signature. Only after the sale is signed and marked
 * done is the receipt printed and RESULT_OK returned. Any failure in a step shows a dialog that
 * closes the screen.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.CashRegisterSalePrint;
import at.selteria.icm5.classes.CashRegisterSignature;
import at.selteria.icm5.classes.ChainVoucher;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.wizarpos.drivertest.dao.printer.PrintManager;

import org.json.JSONArray;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

/**
 * Acts as the click listener for every keypad button and as the selection listener for the payment
 * spinner, so both input paths end in onClick or onItemSelected.
 */
public class CashRegisterSalePay extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Context context;
    private LinearLayout layout;
    private TableLayout tableLayout;
    private TextView text_sum;
    private TextView text_given;
    private TextView text_retour;
    private TextView text_receiptnr;

    private Vector<Button> buttonVector = new Vector<>();
    private Handler handler = new Handler();

    //Flag for unsaved changes
    private boolean changes = false;

    //Variables
    private Spinner spinner;
    /**
     * Parallel to the display array loaded into the spinner: the spinner position indexes this
     * array to get the stored method ident, so both arrays must keep the same order and length.
     */
    private String[] paymentIdents;

    /**
     * The one sale being paid. It is loaded in onCreate and then changed and saved by every step
     * of the payment chain.
     */
    private CashRegisterSaleData cashRegisterSaleData = new CashRegisterSaleData();

    private Button button_done2, button_extra2;

    /**
     * Used both to format amounts into the text views and to parse them back. The literal "0,00"
     * and "," checks in this class match its output only where the locale uses a comma as the
     * decimal separator.
     */
    private NumberFormat formatter = NumberFormat.getNumberInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cashregistersalepay);

        // Fixing both limits to 2 means every displayed amount has exactly two decimals, for
        // example 12.5 is shown as 12,50 with a comma separator.
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        context = this;
        layout = findViewById(R.id.layout);
        tableLayout = findViewById(R.id.table_layout);
        text_sum = findViewById(R.id.text_sum);
        text_given = findViewById(R.id.text_given);
        text_retour = findViewById(R.id.text_retour);
        text_receiptnr = findViewById(R.id.text_receiptnr);

        // Each button's tag, not its position in the list, selects the action in onClick; the list
        // only serves to attach the listener to all of them.
        buttonVector.add((Button) findViewById(R.id.button0));
        buttonVector.add((Button) findViewById(R.id.button1));
        buttonVector.add((Button) findViewById(R.id.button2));
        buttonVector.add((Button) findViewById(R.id.button3));
        buttonVector.add((Button) findViewById(R.id.button4));
        buttonVector.add((Button) findViewById(R.id.button5));
        buttonVector.add((Button) findViewById(R.id.button6));
        buttonVector.add((Button) findViewById(R.id.button7));
        buttonVector.add((Button) findViewById(R.id.button8));
        buttonVector.add((Button) findViewById(R.id.button9));
        buttonVector.add((Button) findViewById(R.id.button_dot));
        buttonVector.add((Button) findViewById(R.id.button_back));
        buttonVector.add((Button) findViewById(R.id.button_clear));
        buttonVector.add((Button) findViewById(R.id.button_plus10));
        buttonVector.add((Button) findViewById(R.id.button_plus20));
        buttonVector.add((Button) findViewById(R.id.button_plus50));
        buttonVector.add((Button) findViewById(R.id.button_done));
        buttonVector.add((Button) findViewById(R.id.button_extra));

        //Get paymentIdents for conversion
        paymentIdents = getResources().getStringArray(R.array.cashregister_payment_method_ident);

        //Payment methods
        spinner = findViewById(R.id.spinner_payment);
        // Display names for the spinner. The index of each entry matches the same index in
        // paymentIdents.
        String[] items = getResources().getStringArray(R.array.cashregister_payment_method);
        ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.simple_spinner, items);
        spinner.setAdapter(adapter);
        // A Spinner also reports its initial selection after layout, so onItemSelected runs once
        // on start and writes the ident at position 0 to the sale.
        spinner.setOnItemSelectedListener(this);

        for(Button button : buttonVector) {
            button.setOnClickListener(this);
        }

        //Get parameter
        Bundle extras = getIntent().getExtras();
        // The intent must carry a Long sale id. A missing parameter, any other type, or an
        // exception while loading all end in error(), which closes the screen.
        try {
            Object parameter = Parameter.GetParameter(extras);
            if(parameter!=null) {
                if(parameter instanceof Long) {
                    final long id = (long) parameter;
                    cashRegisterSaleData.loadFromDb(context, id);
                    // The views are filled only inside this callback, after the receipt number is
                    // known. Until it returns, they keep their layout defaults.
                    cashRegisterSaleData.calculateNr(context, new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return r) {
                            if(r.isError()) {
                                error();
                            } else {
                                load();
                            }
                        }
                    });
                } else {
                    error();
                }
            } else {
                error();
            }
        } catch (Exception e) {
            error();
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    private void error() {
        Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Resets the given and change fields for the current method and shows the matching panel. An
     * empty method falls back to cash in memory only; it is not saved here.
     */
    private void switchPaymentMethod() {
        String paymentMethod = cashRegisterSaleData.getPaymentMethod();

        if(paymentMethod.equals(""))  {
            cashRegisterSaleData.setPaymentMethod("cash");
            paymentMethod = "cash";
        }

        // For cash, the given amount restarts at zero, so the change is the negated sum. For
        // example, a sum of 12,50 gives a change of -12,50, shown in the alert colour.
        if(paymentMethod.equals("cash")) {
            text_given.setText("0,00");
            double sum;
            try {
                // If the sum text cannot be parsed, the change falls back to zero.
                sum = formatter.parse(text_sum.getText().toString()).doubleValue() * -1;
            } catch (ParseException e) {
                sum = 0d;
            }

            text_retour.setText("" + formatter.format(sum));
        } else {
            // For other methods, the given amount is the full sum, so the change is zero and no
            // keypad input is needed.
            text_given.setText(text_sum.getText());
            text_retour.setText("0,00");
        }

        colorRetour();

        // Only LinearLayout children with a non-empty tag are switched. The child tagged with the
        // method becomes visible, other tagged children are hidden, and untagged children keep
        // their visibility.
        for(int i=0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if(view instanceof LinearLayout) {
                LinearLayout child = (LinearLayout) view;
                if (child.getTag() != null && child.getTag().toString().equals(paymentMethod)) {
                    child.setVisibility(View.VISIBLE);
                } else if (child.getTag() != null && !child.getTag().toString().isEmpty()) {
                    child.setVisibility(View.GONE);
                }
            }
        }

        // The keypad table is only needed for cash, where the given amount is typed in.
        if(paymentMethod.equals("cash")) {
            tableLayout.setVisibility(View.VISIBLE);
        } else {
            tableLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the screen from the stored gross sum and receipt number. switchPaymentMethod then
     * overwrites the given and change values according to the method.
     */
    private void load() {
        double sum = cashRegisterSaleData.getSumGross();
        text_sum.setText(formatter.format(sum));
        text_given.setText(formatter.format(0));
        text_retour.setText(formatter.format(0-sum));
        text_receiptnr.setText(cashRegisterSaleData.getNr());
        colorRetour();

        switchPaymentMethod();
    }

    private Double guessGiven() {
        Double sum = cashRegisterSaleData.getSumGross();

        double floor = Math.ceil(sum);

        if(floor==sum) {
            floor++;
        }

        return floor;
    }

    /**
     * Parses the given amount and replaces it with the value returned by
     * Functions.roundUpToNextNote. If parsing fails, the text stays unchanged. It is reached only
     * through the "up" tag.
     */
    private void roundUpToNextNote() {
        try {
            Double given = formatter.parse(text_given.getText().toString()).doubleValue();
            Double upto = Functions.roundUpToNextNote(given, true);

            text_given.setText(formatter.format(upto));
        } catch (Exception e) {
            //
        }
    }

    /**
     * Applies one keypad tag to the given text, then recomputes the change. Tags starting with "+"
     * add whole units, "dot", "clear", "back" and "up" edit the text, and any other tag is
     * appended as typed digits.
     */
    private void modifyToGiven(String add) {
        try {
            if(add.startsWith("+")) {
                //in 10er/20er Schritten
                double was = formatter.parse(text_given.getText().toString()).doubleValue();
                add = add.replace("+", "");
                // A tag of "+20" adds 20 to the parsed amount, so 5,00 becomes 25,00. A tag that
                // is not an integer throws, the exception is swallowed, and the given amount stays
                // unchanged.
                int i = Integer.parseInt(add);
                double given = was + i;
                text_given.setText(formatter.format(given));
            } else {
                if(add.equals("dot")) {
                    String currently = text_given.getText().toString();
                    // Turns the untouched "0,00" into "0," so the next digit starts the decimals.
                    // Text that already contains a comma is left alone, so at most one separator
                    // is entered.
                    if (currently.equals("0,00")) {
                        currently = "0,";
                    } else if (!text_given.getText().toString().contains(",")) {
                        currently = text_given.getText().toString() + ",";
                    }

                    text_given.setText(currently);
                } else if(add.equals("clear")) {
                    text_given.setText("0,00");
                } else if(add.equals("back")) {
                    String currently = text_given.getText().toString();
                    // Drops the last character, so "12,5" becomes "12,". On "0,00" this gives
                    // "0,0". Empty text makes substring throw, and the catch swallows it.
                    currently = currently.substring(0, currently.length() - 1);

                    if(currently.length() > 0) {
                        text_given.setText(currently);
                    } else {
                        text_given.setText("0,00");
                    }
                } else if(add.equals("up")) {
                    roundUpToNextNote();
                } else {
                    String currently = text_given.getText().toString();

                    // The first digit replaces the "0,00" placeholder, and later digits append.
                    // For example, "0,00" then 5 then 0 gives "50", while "0," then 5 gives "0,5".
                    if (!currently.equals("0,00")) {
                        currently += add;
                    } else {
                        currently = add;
                    }

                    text_given.setText(currently);
                }
            }
        } catch (Exception e) {
            //
        }

        //Retour ausrechnen
        try {
            // The change is computed from the stored gross sum, not from the sum text. For
            // example, a given of 20 and a sum of 12,50 give 7,50 in the ok colour. An unparseable
            // given amount blanks the change field.
            double sum = cashRegisterSaleData.getSumGross();
            double given = formatter.parse(text_given.getText().toString()).doubleValue();

            double retour = given - sum;
            text_retour.setText(formatter.format(retour));

            colorRetour();
        } catch(Exception e) {
            text_retour.setText("");
        }
    }

    /**
     * Positive change is shown in the ok colour, negative in the alert colour and zero in black. A
     * blank or unparseable change keeps its previous colour.
     */
    private void colorRetour() {
        try {
            double retour = formatter.parse(text_retour.getText().toString()).doubleValue();
            if(retour > 0) {
                text_retour.setTextColor(ContextCompat.getColor(context, R.color.text_ok));
            } else if(retour < 0) {
                text_retour.setTextColor(ContextCompat.getColor(context, R.color.text_alert));
            } else {
                text_retour.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }
        }catch(Exception e) {
            //
        }
    }

    /**
     * Holds at most one dialog reference. showLoading replaces it, and hideLoading dismisses it
     * and clears it, so calling hideLoading twice does nothing.
     */
    private ProgressDialog progressDialog;
    private void showLoading() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.cashregister_signing)); // Setting Message
        progressDialog.show(); // Display Progress Dialog
    }

    private void hideLoading() {
        if(progressDialog!=null) {
            progressDialog.dismiss();
        }
        progressDialog=null;
    }

    /**
     * Stores the chain value and running device revenue on the current sale, then hands control to
     * cb. The chain input is the last signed sale's signature or, when there is none, the sale's
     * finance device id.
     */
    private void checkDeviceRevenueAndSignature(final Syncer.OnCallback cb) {
        showLoading();

        //1. Berechnung der neuen Signatur
        CashRegisterSaleData lastDoneSale = CashRegisterSaleData.getLastDoneSale(context);

        String lastSaleChainValue = cashRegisterSaleData.getFinanceDeviceId();
        if(lastDoneSale != null && !lastDoneSale.getSignature().isEmpty()) {
            lastSaleChainValue = lastDoneSale.getSignature();
        }

        String sig = ChainVoucher.calculateChainValue(lastSaleChainValue);
        cashRegisterSaleData.setLastSaleSignature(sig);
        // Saving here also persists any receipt number that doFirstBeleg or doSammelBeleg assigned
        // in memory.
        cashRegisterSaleData.save(context);

        //2. Sonderfall, gleiche Kasse, werden einfach addiert
        if(lastDoneSale!=null && lastDoneSale.getDeviceRevenue()>0 && lastDoneSale.getFinanceDeviceId().equals(cashRegisterSaleData.getFinanceDeviceId())) {
            // When the last signed sale has revenue and the same finance device id, the total is
            // summed locally. For example, a previous 100,00 plus this sale's 12,50 gives 112,50.
            double deviceRevenue = cashRegisterSaleData.getSumGross() + lastDoneSale.getDeviceRevenue();
            cashRegisterSaleData.setDeviceRevenue(deviceRevenue);
            cashRegisterSaleData.save(context);

            //Signiere
            hideLoading();
            cb.onCallback(null);
        } else {
            //3. Sonderfall anderes Gerät oder noch nie Kasse o.ä. benutzt
            //Hole Kumulieren
            //4. Kumulieren
            String deviceId = Globals.getDeviceId();
            // Otherwise the current revenue is fetched by sync for this device id. The screen
            // stays blocked by the loading dialog until the reply arrives.
            SyncParameter parameter = new SyncParameter();
            parameter.add("deviceId", deviceId);

            final DataStore checkDeviceRevenue = new DataStore(context, "CashRegisterDeviceRevenue");
            checkDeviceRevenue.setSyncFunction("CashRegister_GetDeviceRevenue");
            checkDeviceRevenue.setSyncParameter(parameter);
            checkDeviceRevenue.load(new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return f5Return) {
                    hideLoading();

                    try {
                        JSONArray data = checkDeviceRevenue.get();
                        // Reads the first returned row. optDouble yields -1 if the field is
                        // missing or not numeric, and that value is added as it is. An empty
                        // result throws, and the error dialog closes the screen without calling
                        // cb.
                        double result = data.getJSONObject(0).optDouble("DEVICE_REVENUE", -1);

                        //4. Signiere
                        double deviceRevenue = result + cashRegisterSaleData.getSumGross();
                        cashRegisterSaleData.setDeviceRevenue(deviceRevenue);
                        cashRegisterSaleData.save(context);

                        cb.onCallback(null);
                    } catch (Exception e) {
                        showError(context.getResources().getString(R.string.cashregister_signing_error_devicerevenue));
                    }
                }
            }, true);
        }
    }

    /**
     * Signs the prepared sale. On success, it marks the sale done and local, saves it and passes a
     * non-error result, which onClick needs before it prints. On error, the dialog closes the
     * screen and cb is never called.
     */
    private void checkSignature(final Syncer.OnCallback cb) {
        showLoading();

        new CashRegisterSignature(context, cashRegisterSaleData).sign(new CashRegisterSignature.IOnSignatureCallback() {
            @Override
            public void onError(String error) {
                hideLoading();
                showError(error);
            }

            @Override
            public void onSuccess() {
                cashRegisterSaleData.setDone();
                cashRegisterSaleData.setLocal(true);
                cashRegisterSaleData.save(context);

                hideLoading();
                cb.onCallback(new F5Return(false, ""));
            }
        });
    }

    /**
     * Creates and signs an extra receipt with zero revenue ahead of the current sale. save calls
     * this only when no signed sale exists yet, so the first branch below is the one taken from
     * there.
     */
    private void doFirstBeleg(final Syncer.OnCallback cb) {
        showLoading();

        CashRegisterSaleData lastDoneSale = CashRegisterSaleData.getLastDoneSale(context);

        //Neues fake Beleg
        final CashRegisterSaleData firstSale = CashRegisterSaleData.newForDb(CashRegisterSaleData.class);

        String financeDeviceId;
        if(lastDoneSale==null || lastDoneSale.getSignature().isEmpty()) {
            //Sonderfall im Fall 1.1 erster Beleg
            String[] parts = cashRegisterSaleData.getNr().split("-");
            // The number needs at least three dash-separated parts, with a numeric third part, or
            // this throws. For an example number X-7-0041, the current sale becomes today's yyMMdd
            // date followed by -7-0042, and the extra receipt keeps X-7-0041.
            long numberint = Long.parseLong(parts[2]) + 1; //Die neue Belegnummer
            String newBelegPart = DF.CalendarToString(DF.Now(), "yyMMdd");
            newBelegPart += "-" + parts[1];
            String beleg = newBelegPart + "-" + String.format("%04d", numberint);

            //Um Folgezahlungen nicht zu gefährden Old Nr + 1 setzen
            firstSale.setNr(cashRegisterSaleData.getNr());
            cashRegisterSaleData.setNr(beleg);

            //Other
            firstSale.setSaleDateLong(cashRegisterSaleData.getSaleDateLong());
            // The extra receipt takes over the original sale date, and the current sale gets fresh
            // sale and creation times, so the extra receipt comes first in both number and time.
            cashRegisterSaleData.setSaleDate();
            cashRegisterSaleData.setTimeCreated();
            firstSale.setFinanceDeviceId(cashRegisterSaleData.getFinanceDeviceId());
            financeDeviceId = cashRegisterSaleData.getFinanceDeviceId();
        } else {
            //Rest
            cb.onCallback(null);
            financeDeviceId = "";
        }

        String sig = ChainVoucher.calculateChainValue(financeDeviceId);

        //Signiere und setze Summe auf 0
        firstSale.setDeviceRevenue(0.0);
        firstSale.setPaymentMethod("cash");
        firstSale.setLastSaleSignature(sig);
        // The extra receipt is saved before it is signed, so it exists in storage even when
        // signing fails. In that case the error dialog closes the screen.
        firstSale.recalculate(context, null);
        firstSale.save(context);

        new CashRegisterSignature(context, firstSale).sign(new CashRegisterSignature.IOnSignatureCallback() {
            @Override
            public void onError(String error) {
                hideLoading();
                showError(error);
            }

            @Override
            public void onSuccess() {
                firstSale.setDone();
                firstSale.setLocal(true);
                firstSale.save(context);

                hideLoading();
                cb.onCallback(new F5Return(false, ""));
            }
        });
    }

    /**
     * Creates and signs an extra collection receipt before the current sale, chained to the last
     * signed sale and carrying its revenue unchanged. save calls this only when a last signed sale
     * exists, so lastDoneSale is not null here.
     */
    private void doSammelBeleg(final Syncer.OnCallback cb) {
        showLoading();

        //1. Signiere die "Fake Sale mit gleicher Signatur"!
        CashRegisterSaleData lastDoneSale = CashRegisterSaleData.getLastDoneSale(context);

        //Neues fake Beleg
        final CashRegisterSaleData firstSale = CashRegisterSaleData.newForDb(CashRegisterSaleData.class);

        //Kopien Alter Werte
        String[] parts = cashRegisterSaleData.getNr().split("-");
        // This uses the same numbering as doFirstBeleg: the extra receipt keeps the old number,
        // and the current sale gets today's date, the second part and the third part plus one,
        // padded to four digits.
        long numberint = Long.parseLong(parts[2]) + 1; //Die neue Belegnummer
        String newBelegPart = DF.CalendarToString(DF.Now(), "yyMMdd");
        newBelegPart += "-" + parts[1];
        String beleg = newBelegPart + "-" + String.format("%04d", numberint);

        //Um Folgezahlungen nicht zu gefährden Old Nr + 1 setzen
        firstSale.setNr(cashRegisterSaleData.getNr());

        //Update current
        cashRegisterSaleData.setNr(beleg);
        firstSale.setSaleDate();

        firstSale.setFinanceDeviceId(cashRegisterSaleData.getFinanceDeviceId());

        //Signiere
        firstSale.setLastSaleSignature(ChainVoucher.calculateChainValue(lastDoneSale.getSignature()));
        firstSale.setDeviceRevenue(lastDoneSale.getDeviceRevenue());
        firstSale.setPaymentMethod("cash");
        firstSale.is_sammelbeleg = true;
        firstSale.recalculate(context, null);
        firstSale.save(context);

        new CashRegisterSignature(context, firstSale).sign(new CashRegisterSignature.IOnSignatureCallback() {
            @Override
            public void onError(String error) {
                hideLoading();
                // On a signing failure, the current sale gets its old number back and the extra
                // receipt is deleted. The callback still reports no error, so payment continues
                // with the normal steps.
                cashRegisterSaleData.setNr(firstSale.getNr());
                firstSale.delete(context);
                cb.onCallback(new F5Return(false, ""));
            }

            @Override
            public void onSuccess() {
                firstSale.setDone();
                firstSale.setLocal(true);
                firstSale.save(context);

                hideLoading();
                cb.onCallback(new F5Return(false, ""));
            }
        });
    }

    /**
     * Validates the given amount, saves the sale and picks one of three step chains, each ending
     * in checkSignature(cb). A cash payment whose given amount is below the sum shows a toast and
     * stops without calling cb.
     */
    private void save(final Syncer.OnCallback cb)
    {
        try {
            boolean ok = true;

            if(cashRegisterSaleData.getPaymentMethod().equals("cash"))
            {
                //Check der given sum
                Double given = formatter.parse(text_given.getText().toString()).doubleValue();
                Double sum = formatter.parse(text_sum.getText().toString()).doubleValue();

                if(given >= sum) {
                    cashRegisterSaleData.setGiven(given);
                } else {
                    ok = false;
                }
            } else {
                // For methods other than cash, the given amount is set to the stored gross sum,
                // whatever the text shows.
                cashRegisterSaleData.setGiven(cashRegisterSaleData.getSumGross());
            }

            if(ok) {
                cashRegisterSaleData.save(context);
                changes = true;

                //OK, weiter gehts also!
                //Wenn noch nichts gibt, mach mal ersten Beleg
                final CashRegisterSaleData lastDoneSale = CashRegisterSaleData.getLastDoneSale(context);
                // With no signed sale yet, the extra receipt is signed and saved as done before
                // the chain value and revenue of the current sale are computed.
                if(lastDoneSale==null || lastDoneSale.getSignature().isEmpty()) {
                    doFirstBeleg(new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return f5Return) {
                            checkDeviceRevenueAndSignature(new Syncer.OnCallback() {
                                @Override
                                public void onCallback(F5Return f5Return) {
                                    checkSignature(cb);
                                }
                            });
                        }
                    });
                } else if(lastDoneSale.getSignature().contains("U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg")) {
                    //2. Sammel Beleg
                    doSammelBeleg(new Syncer.OnCallback() {
                        // Reached when the last signed sale's signature contains the fixed marker
                        // text. A collection receipt is inserted before the usual revenue and
                        // signature steps.
                        @Override
                        public void onCallback(F5Return f5Return) {
                            checkDeviceRevenueAndSignature(new Syncer.OnCallback() {
                                @Override
                                public void onCallback(F5Return f5Return) {
                                    checkSignature(cb);
                                }
                            });
                        }
                    });
                } else {
                    //Check gleiche hintereinander
                    checkDeviceRevenueAndSignature(new Syncer.OnCallback() {
                        // This is the normal path, where the chain value and revenue come directly
                        // from the last signed sale.
                        @Override
                        public void onCallback(F5Return f5Return) {
                            checkSignature(cb);
                        }
                    });
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.cashregister_error_given_too_low), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // A parse or storage exception goes to cb as an error result, and onClick then neither
            // prints nor closes.
            cb.onCallback(new F5Return(true, e.getMessage()));
        }
    }

    /**
     * Shows signing failures. Confirming with OK finishes the activity, so a failed step ends the
     * payment screen.
     */
    private void showError(String message) {
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(R.string.cashregister_signing_baserror);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View button) {
        if(button instanceof Button) {
            String tag = "";
            if(button.getTag()!=null) {
                tag = button.getTag().toString();
            }

            // Any error result or any sale that is not done skips printing and leaves the screen
            // open.
            if(tag.equals("done") || button == button_done2) {
                save(new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return f5Return) {
                        if(!f5Return.isError() && cashRegisterSaleData.isDone()) {
                            PrintManager printManager;
                            try {
                                // A print failure is only logged, and the screen still returns
                                // RESULT_OK. Clearing the static printManager field after printing
                                // means the next sale's getInstance call starts from null.
                                printManager = PrintManager.getInstance(new CashRegisterSalePrint(context, cashRegisterSaleData));
                                printManager.print();
                                PrintManager.printManager = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent();
                            CashRegisterSalePay.this.setResult(RESULT_OK, intent);
                            ((Activity)context).finish();
                        }
                    }
                });
            } else if(tag.equals("extra") || button == button_extra2) {
                // Opens the special functions with this sale's id. When they return,
                // onActivityResult reloads the sale.
                Intent intent = new Intent(context, CashRegisterSpecialFunctions.class);

                Long id = cashRegisterSaleData.getId();
                intent.putExtra("parameterId", Parameter.SetParameter(id));

                startActivityForResult(intent, Codes.CASHREGISTER_SPECIALFUNCTIONS);
            } else {
                modifyToGiven(tag);
            }
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps the spinner position to the stored ident and saves it right away. Switching methods
        // then resets the given and change fields, so any amount already entered is discarded.
        String paymentMethod = paymentIdents[position];
        cashRegisterSaleData.setPaymentMethod(paymentMethod);
        cashRegisterSaleData.save(context);

        switchPaymentMethod();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //
    }

    /**
     * After special functions return OK, the sale is reloaded from the database and shown again so
     * later steps and the sum on screen see their changes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result, including a cancelled return, leaves the loaded sale and the entered
        // amounts unchanged.
        if(resultCode==RESULT_OK) {
            cashRegisterSaleData.loadFromDb(context, cashRegisterSaleData.getId());
            load();
        }
    }

    static {
        // 加载so库
        System.loadLibrary("wizarpos_printer");
    }

    private Runnable close = new Runnable() {
        @Override
        public void run() {
            ((Activity)context).finish();
        }
    };
}
