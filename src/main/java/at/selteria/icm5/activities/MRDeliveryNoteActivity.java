/*
 * Shows a service assignment's details and article movements, captures a customer signature,
 * stores it on the service record, and can print a delivery note on a Bluetooth receipt printer.
 * onCreate reads the ServiceData from the intent, fills the view through loadUI, and starts the
 * printer search in loadPrinters, which also starts the CheckPrinters timer that onDestroy
 * cancels. Clicks go through onClick either to save or to PrintBill. save writes the signature
 * image, updates and saves the record, and uploads the image before finishing with RESULT_OK.
 * PrintBill builds one byte list of printer commands and text and hands it to Print.sendCommand.
 * printerName is shared state: the startup search and the timer task both overwrite it, and
 * PrintBill reads it.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.Print;
import at.selteria.icm5.classes.stario.StarBitmap;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.PrinterData;
import at.selteria.icm5.data.ServiceCommentData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.Syncer;
import at.selteria.icm5.views.SignatureView;

import com.hypertrack.hyperlog.HyperLog;
import com.starmicronics.stario.StarIOPortException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MRDeliveryNoteActivity extends F5BaseActivity implements View.OnClickListener {

    private static final String TAG = "MRDeliveryNoteActivity";
    /**
     * Replaced by the first whitelisted printer name once one is found; until then PrintBill sends
     * to this default.
     */
    protected String printerName = "BT:Star Micronics";
    /**
     * Passed unchanged to Print.sendCommand together with printerName.
     */
    protected String printerType = "mini";
    /**
     * Record passed in through the intent. Every method below assumes it is non-null, which
     * onCreate ensures by finishing otherwise.
     */
    ServiceData serviceData;
    TextView textCustomer;
    TextView textTitle;
    TextView textAssignmentNr;
    TextView textFromTo;
    TextView textArticles;
    EditText textSignatureBelongsTo;
    SignatureView signatureView;
    ImageButton imageButtonClear;
    FloatingActionButton fab;
    Button buttonPrint;
    Button buttonWithoutSignature;
    LinearLayout layoutArticles;
    /**
     * Periodic printer check created in loadPrinters; kept so onDestroy can cancel it.
     */
    Timer checker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "MRDeliveryNoteActivity/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliverynote);
        loadToolBar();

        textCustomer = (TextView) findViewById(R.id.textCustomer);
        textTitle = (TextView) findViewById(R.id.textTitle);
        textAssignmentNr = (TextView) findViewById(R.id.textAssignmentNr);
        textFromTo = (TextView) findViewById(R.id.textFromTo);
        textArticles = (TextView) findViewById(R.id.textArticles);
        textSignatureBelongsTo = (EditText) findViewById(R.id.textSignatureBelongsTo);
        signatureView = (SignatureView) findViewById(R.id.signature);
        imageButtonClear = (ImageButton) findViewById(R.id.imageButtonClear);
        buttonPrint = (Button) findViewById(R.id.buttonPrint);
        buttonWithoutSignature = (Button) findViewById(R.id.buttonWithoutSignature);
        layoutArticles = (LinearLayout) findViewById(R.id.layoutArticles);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // All four controls share this activity as listener, and onClick tells them apart by
        // reference.
        Interface.setOnClickListener(this, imageButtonClear,buttonPrint, buttonWithoutSignature, fab);

        try {
            // A null result, or any exception while reading the parameter, closes the activity
            // before loadUI or loadPrinters run, so no later code sees a null serviceData.
            serviceData = (ServiceData) Parameter.GetParameter(getIntent());
            if (serviceData == null)
                finish();
            else {
                loadUI();
                loadPrinters();
            }
        }
        catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // checker stays null if onCreate finished early. Cancelling stops the timer thread, so
        // CheckPrinters no longer touches this activity's views after it is gone.
        if (checker != null)
            checker.cancel();
        super.onDestroy();
    }

    /**
     * Decides whether the print button is shown. When PrinterData reports no printers, the button
     * is hidden at once. Otherwise a modal progress dialog is shown while a background thread
     * checks Bluetooth and looks up the first whitelisted printer, posting view changes back with
     * runOnUiThread. In both branches the CheckPrinters timer is started afterwards.
     */
    private void loadPrinters() {
        if (!PrinterData.printersAvailable(getContext())) {
            buttonPrint.setVisibility(View.GONE);
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.search_printers), true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Without an adapter, or with Bluetooth off, the button only gets the text
                    // "..." and keeps its current visibility; the click handler reports the
                    // Bluetooth state later.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        runOnUiThread(new Runnable() {  // this action have to be in UI thread
                            public void run() {
                                buttonPrint.setText("...");
                            }
                        });
                    } else {
                        final String firstPrinterName = Print.getFirstWhiteListedPrinter(getContext());
                        runOnUiThread(new Runnable() {  // this action have to be in UI thread
                            public void run() {
                                // A null or empty name counts as no printer found and hides the
                                // button.
                                if (firstPrinterName != null && !firstPrinterName.equals("")) {
                                    printerName = firstPrinterName;
                                    buttonPrint.setVisibility(View.VISIBLE);
                                } else {
                                    buttonPrint.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    // Dismissed from the worker thread; any exception from dismiss is ignored, so
                    // the thread still ends normally.
                    if (progressDialog != null)
                        try {
                            progressDialog.dismiss();
                        }
                        catch (Exception ex) {}
                }
            }).start();
        }
        checker = new Timer();
        // First run is immediate (delay 0), then every 15000 ms until onDestroy cancels it.
        checker.scheduleAtFixedRate(new CheckPrinters(), 0, 15 * 1000);
    }

    /**
     * Fills the header views from serviceData and lists one inflated row per article movement of
     * this service.
     */
    private void loadUI() {
        textCustomer.setText(serviceData.getCustomer());
        textAssignmentNr.setText(serviceData.getAssignmentNr());
        textTitle.setText(serviceData.getTitle());
        Calendar from = DF.FromLong(serviceData.getServiceFrom());
        Calendar to = DF.FromLong(serviceData.getServiceTo());
        String t;
        // On the same calendar day the date is shown once, as "dd.MM. HH:mm - HH:mm"; on different
        // days both ends carry their date.
        if (DF.CompareCalendarDate(from, to) == 0) {
            t = DF.CalendarToString(from, "dd.MM. HH:mm") + " - " + DF.CalendarToString(to, "HH:mm");
        } else {
            t = DF.CalendarToString(from, "dd.MM. HH:mm") + " - " + DF.CalendarToString(to, "dd.MM. HH:mm");
        }
        textFromTo.setText(t);
        int nr = 0;
        layoutArticles.setVisibility(View.VISIBLE);
        // Clearing first keeps rows from doubling if loadUI runs again.
        layoutArticles.removeAllViews();
        List<ArticleMovementData> list = ArticleMovementData.getList(getContext(), serviceData.getId());
        for (ArticleMovementData a : list) {
            View v = getLayoutInflater().inflate(R.layout.listitem_article, null);
            TextView textView = (TextView) v.findViewById(R.id.textTitle);
            textView.setText(a.getSingleLineText());
            layoutArticles.addView(v);
            nr++;
        }
        // With no movements, both the articles label and the empty list are hidden, even though
        // the list was made visible above.
        if (nr == 0) {
            textArticles.setVisibility(View.GONE);
            layoutArticles.setVisibility(View.GONE);
        }
    }

    /**
     * With withSignature true, a drawn signature is required; it is written as unterschrift.jpg in
     * the service's attachment folder and uploaded before closing. With false, the signature is
     * recorded as declined and no image is written. In both cases the name field is stored and the
     * record is flagged signed, timestamped and local.
     */
    private void save(boolean withSignature) {
        // Returns with a toast and no changes when the signature pad is empty.
        if (withSignature && !signatureView.isDrawed()) {
            Interface.toast(getContext(), R.string.msg_not_signed);
        } else {
            boolean singatureSaved = true;

            if (withSignature) {
                String filePath = CameraHelper.createGlobalFilePath(getContext(), "ICM5/Attachments/ServiceFotos", String.valueOf(serviceData.getId()), "unterschrift.jpg");

                HyperLog.i(TAG, new LH.Builder(MRDeliveryNoteActivity.this, "save").build(serviceData.getId() + ", signature path: " + filePath));
                try {
                    signatureView.saveToImageWithException(filePath);
                    HyperLog.i(TAG, new LH.Builder(MRDeliveryNoteActivity.this, "save").build("signature saved"));
                    singatureSaved = true;
                }
                catch (Exception e) {
                    HyperLog.e(TAG, new LH.Builder(MRDeliveryNoteActivity.this, "save").build("error on saving signature"), e);
                    singatureSaved = false;
                    Toast.makeText(getContext(), getResources().getString(R.string.Signature_Error), Toast.LENGTH_LONG).show();
                }
            }

            if (singatureSaved) {
                // A declined signature still sets isSigned; isSignatureDeclined is what tells the
                // two cases apart.
                serviceData.setIsSignatureDeclined(!withSignature);
                serviceData.setSignatureName(textSignatureBelongsTo.getText().toString());
                serviceData.setIsSigned(true);
                serviceData.setSignatureTimestamp();
                serviceData.setLocal(true);
                serviceData.save(getContext());

                if (withSignature) {
                    showLoading();
                    // The upload is given the whole ServiceFotos directory, not only the file path
                    // built above for this signature.
                    String fromPath = CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Attachments/ServiceFotos");
                    // The activity finishes in the callback whatever F5Return reports, so a failed
                    // upload still returns RESULT_OK; the record itself was already saved before
                    // the upload.
                    Syncer.UploadImage(getContext(), fromPath, "Services", true, new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return f5Return) {
                            ((Activity) getContext()).setResult(Activity.RESULT_OK);
                            ((Activity) getContext()).finish();
                        }
                    });
                } else {
                    ((Activity) getContext()).setResult(Activity.RESULT_OK);
                    ((Activity) getContext()).finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imageButtonClear) {
            signatureView.clearSignature();
        } else if (v == fab) {
            save(true);
        } else if (v == buttonWithoutSignature) {
            save(false);
        } else if (v == buttonPrint) {
            // Printing needs an adapter that exists and is enabled. Each missing condition gets
            // its own short toast, and nothing is sent.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, getString(R.string.Message_NoBluetoothAvailable), Toast.LENGTH_SHORT).show();
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    Toast.makeText(this, getString(R.string.Message_BluetoothDisabled), Toast.LENGTH_SHORT).show();
                } else {
                    // The signature image is printed only if something was drawn; printing neither
                    // saves the signature nor changes the record.
                    if (signatureView.isDrawed()) {
                        PrintBill(true);
                    } else {
                        PrintBill(false);
                    }
                }
            }
        }
    }

    /**
     * Builds the whole receipt as a list of boxed bytes in print order, then sends it once. The
     * order is: setup commands, logo, centred address, order and provider blocks, date and time,
     * article list, comments, signature area and closing rule. Text is encoded as ISO-8859-1, so
     * characters outside that set are replaced by Java's default replacement byte.
     */
    private void PrintBill(boolean sign) {
        ArrayList<Byte> commands = new ArrayList<Byte>();
        Calendar now = DF.Now();
        String date = "";
        String time = "";
        // The date comes from serviceFrom when it is set (greater than 0), otherwise from the
        // current day.
        if (serviceData.getServiceFrom() > 0) {
            date = DF.CalendarToString(serviceData.getServiceFrom(), "dd.MM.yyyy");
        } else {
            date = DF.CalendarToString(now, "dd.MM.yyyy");
        }
        // The time falls back to the current time both when serviceFrom is unset and when its time
        // of day is exactly 00:00.
        if (serviceData.getServiceFrom() > 0 && !DF.CalendarToString(serviceData.getServiceFrom(), "HH:mm").equals("00:00")) {
            time = DF.CalendarToString(serviceData.getServiceFrom(), "HH:mm");
        } else {
            time = DF.CalendarToString(now, "HH:mm");
        }

        // GS W nL nH - set print area width
        commands.addAll(Arrays.asList(new Byte[]{(byte) 29, (byte) 87, (byte) 64, (byte) 50}));
        // ESC t 0x11 charset
        commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 116, (byte) 17}));

        BitmapFactory.Options option = new BitmapFactory.Options();
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mr_logo, option);
        StarBitmap starBitmap = new StarBitmap(logoBitmap, false, 560);
        // If the logo conversion throws, the exception is only printed and the receipt continues
        // without a logo.
        try {
            byte[] logoBytes = starBitmap.getImageEscPosDataForPrinting(true, true);
            // The list holds Byte objects, so each byte[] is copied into a Byte[] of equal length
            // before Arrays.asList; the same pattern repeats for every text block below.
            Byte[] logoBytesB = new Byte[logoBytes.length];
            Print.CopyArray(logoBytes, logoBytesB);
            commands.addAll(Arrays.asList(logoBytesB));
        } catch (StarIOPortException e) {
            e.printStackTrace();
        }

        // The width and charset commands are sent again after the logo data, so the text that
        // follows starts with them in effect.
        commands.addAll(Arrays.asList(new Byte[]{(byte) 29, (byte) 87, (byte) 64, (byte) 50}));
        commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 116, (byte) 17}));
        // ESC a 0x01 - center print
        commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 1}));

        byte[] address = ("\n" + serviceData.getCustomer() + "\n" + serviceData.getCustomerStreet() + "\n" + serviceData.getCustomerZip() + " " + serviceData.getCustomerCity() + "\n\n").getBytes(Charset.forName("ISO-8859-1"));
        Byte[] addressBytes = new Byte[address.length];
        Print.CopyArray(address, addressBytes);
        commands.addAll(Arrays.asList(addressBytes));

        byte[] heading = ("Auftrag\n" + serviceData.getTitle() + "\n\n").getBytes(Charset.forName("ISO-8859-1"));
        Byte[] headingBytes = new Byte[heading.length];
        Print.CopyArray(heading, headingBytes);
        commands.addAll(Arrays.asList(headingBytes));

        byte[] heading2 = ("Dienstleister\n" + Globals.getUsername(getContext()) + "\n\n").getBytes(Charset.forName("ISO-8859-1"));
        Byte[] heading2Bytes = new Byte[heading2.length];
        Print.CopyArray(heading2, heading2Bytes);
        commands.addAll(Arrays.asList(heading2Bytes));

        // ESC a 0x00 - left print
        commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 0}));

        // ESC D n1 n2 n3 NUL - set horizontal tab positions
        commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 68, (byte) 2, (byte) 27, (byte) 52, (byte) 0,}));

        byte[] date1 = ("Datum: " + date).getBytes(Charset.forName("ISO-8859-1"));
        Byte[] date1Bytes = new Byte[date1.length];
        Print.CopyArray(date1, date1Bytes);
        commands.addAll(Arrays.asList(date1Bytes));

        // HT - horizontal tab
        commands.addAll(Arrays.asList(new Byte[]{(byte) 9}));

        // ESC a 0x02 - right print
        commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 2}));

        byte[] time1 = ("Zeit: " + time + "\n------------------------------------------------\n").getBytes(Charset.forName("ISO-8859-1"));
        Byte[] time1Bytes = new Byte[time1.length];
        Print.CopyArray(time1, time1Bytes);
        commands.addAll(Arrays.asList(time1Bytes));

        List<ArticleMovementData> movement_list = ArticleMovementData.getList(getContext(), serviceData.getId());
        // An empty list prints the single line "keine Artikel" instead of the bold header and the
        // rows.
        if (movement_list.size() > 0) {
            // ESC a 0x00 - left print
            commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 0}));

            // ESC E n, n={1,0}
            commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 69, (byte) 1}));

            byte[] header = ("\nArtikelliste\n").getBytes(Charset.forName("ISO-8859-1"));
            Byte[] headerBytes = new Byte[header.length];
            Print.CopyArray(header, headerBytes);
            commands.addAll(Arrays.asList(headerBytes));

            // ESC E n, n={1,0}
            commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 69, (byte) 0}));

            // The longest unit text, capped at 5, sets the padding width. For example, units "kg"
            // and "Stk" give 3, so "kg" becomes "kg " and the right-aligned amounts line up. Units
            // longer than 5 are printed in full, not cut.
            int maxLength = 0;
            for (ArticleMovementData md : movement_list) {
                if (md.getArticleUnit().length() > maxLength) {
                    maxLength = md.getArticleUnit().length();
                }
            }
            if (maxLength > 5)
                maxLength = 5; // pad units to at most 5 characters

            for (ArticleMovementData md : movement_list) {
                // Titles are cut to 35 characters: a 50-character title prints its first 35, and
                // shorter titles print whole.
                int maxTitleLength = 35;
                int titleLenght = md.getArticleTitle().toString().length();
                if (titleLenght > maxTitleLength)
                    titleLenght = maxTitleLength;

                // ESC a 0x00 - left print
                commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 0}));

                byte[] title = (md.getArticleTitle().substring(0, titleLenght)).getBytes(Charset.forName("ISO-8859-1"));
                Byte[] titleBytes = new Byte[title.length];
                Print.CopyArray(title, titleBytes);
                commands.addAll(Arrays.asList(titleBytes));

                // ESC a 0x02 - right print
                commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 2}));

                // The amount is passed through Float, so a value whose text is "2" prints as
                // "2.0".
                String amount = String.valueOf(Float.valueOf(md.getAmount().toString()));
                String unit = md.getArticleUnit().toString();
                for (int n2 = unit.length(); n2 < maxLength; n2++)
                    unit += " ";
                byte[] amountAndUnit = (amount + " " + unit + "\n").getBytes(Charset.forName("ISO-8859-1"));
                Byte[] amountAndUnitBytes = new Byte[amountAndUnit.length];
                Print.CopyArray(amountAndUnit, amountAndUnitBytes);
                commands.addAll(Arrays.asList(amountAndUnitBytes));
            }
        } else {
            // ESC a 0x00 - left print
            commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 0}));

            byte[] amountAndUnit = ("keine Artikel").getBytes(Charset.forName("ISO-8859-1"));
            Byte[] amountAndUnitBytes = new Byte[amountAndUnit.length];
            Print.CopyArray(amountAndUnit, amountAndUnitBytes);
            commands.addAll(Arrays.asList(amountAndUnitBytes));
        }

        // Comments are joined with newlines. The separator is added only once text is non-empty,
        // so empty comments at the start add no blank lines. If every comment text is empty, the
        // Information block is skipped.
        List<ServiceCommentData> comment_list = ServiceCommentData.getList(getContext(), serviceData.getId());
        if (comment_list.size() > 0) {
            String text = "";
            for (ServiceCommentData md : comment_list) {
                if (!text.equals("")) {
                    text += "\n";
                }
                text += md.getText();
            }
            if (!text.equals("")) {
                // ESC a 0x00 - left print
                commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 0}));

                byte[] t = ("\nInformation: \n" + text).getBytes(Charset.forName("ISO-8859-1"));
                Byte[] tBytes = new Byte[t.length];
                Print.CopyArray(t, tBytes);
                commands.addAll(Arrays.asList(tBytes));
            }
        }

        byte[] signature = (  "\n----------------- Unterschrift -----------------\n").getBytes(Charset.forName("ISO-8859-1"));
        Byte[] signatureBytes = new Byte[signature.length];
        Print.CopyArray(signature, signatureBytes);
        commands.addAll(Arrays.asList(signatureBytes));

        // sign chooses between the drawn signature as a bitmap (skipped silently if conversion
        // throws) and a centred "keine Unterschrift" notice.
        if (sign) {
            Bitmap signatureBitmap = signatureView.getBitmap();

            StarBitmap starSignatureBitmap = new StarBitmap(signatureBitmap, false, 440);
            try {
                byte[] signatureBitmapBytes = starSignatureBitmap.getImageEscPosDataForPrinting(true, true);
                Byte[] logoBytesB = new Byte[signatureBitmapBytes.length];
                Print.CopyArray(signatureBitmapBytes, logoBytesB);
                commands.addAll(Arrays.asList(logoBytesB));
            } catch (StarIOPortException e) {
                e.printStackTrace();
            }
        }
        else {
            // ESC a 0x01 - center print
            commands.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 1}));

            byte[] nosignature = ("\n ! keine Unterschrift ! \n").getBytes(Charset.forName("ISO-8859-1"));
            Byte[] nosignatureBytes = new Byte[nosignature.length];
            Print.CopyArray(nosignature, nosignatureBytes);
            commands.addAll(Arrays.asList(nosignatureBytes));
        }


        byte[] endofpaper = ("\n------------------------------------------------\n\n\n").getBytes(Charset.forName("ISO-8859-1"));
        Byte[] endofpaperBytes = new Byte[endofpaper.length];
        Print.CopyArray(endofpaper, endofpaperBytes);
        commands.addAll(Arrays.asList(endofpaperBytes));

        // Everything is sent in one call to the printer chosen in loadPrinters or CheckPrinters,
        // or to the default name if none was found.
        Print.sendCommand(getContext(), printerName, printerType, commands);
    }

    /**
     * Timer task run on the timer's own thread every 15 seconds. It searches only when
     * PrinterData.printersAvailable reports false and the print button is not visible. It then
     * looks up the first whitelisted printer, stores its name, and posts a visibility change to
     * the UI thread.
     */
    public class CheckPrinters extends TimerTask {

        /**
         * Wraps the given string in a new Message as its obj.
         */
        private Message genMsg(String str) {
            Message msg = new Message();
            msg.obj = str;
            return msg;
        }

        @Override
        public void run() {
            if (PrinterData.printersAvailable(getContext()))
                return;
            if (buttonPrint.getVisibility() == View.VISIBLE)
                return;
            try {
                // Any exception from the lookup is swallowed, so a failure leaves the button and
                // printerName as they were until the next run.
                final String firstPrinterName = Print.getFirstWhiteListedPrinter(getApplicationContext());
                if (firstPrinterName != null && !firstPrinterName.equals("")) {
                    printerName = firstPrinterName;
                    runOnUiThread(new Runnable() {  // this action have to be in UI thread
                        public void run() {
                            buttonPrint.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {  // this action have to be in UI thread
                        public void run() {
                            buttonPrint.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

}
