/*
 * These tests drive the cash register screens: the device approval check, the article grid by
 * group, sale positions with quantity and discount, cash and card payment, special functions,
 * reprints, refused payments, and receipt signing with chain values and an encrypted turnover
 * counter. Most tests follow the same path: openRegister signs in and waits for the grid,
 * addArticle taps the first article, pay opens the pay screen, waitForNumber waits for its receipt
 * number, and finish presses done, checks one receipt was printed, hands the result back and waits
 * for the sync. Receipts are numbered today()-001-NNNN; 0001 is the register's start receipt, so
 * the first sale is 0002. Results are read from PrintManager.PRINTED and from server rows.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.CashRegisterArticles;
import at.selteria.icm5.activities.CashRegisterSalePay;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.classes.CashRegisterSignature;
import at.selteria.icm5.classes.ChainVoucher;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.CashRegisterSalePositionData;

import com.google.gson.JsonObject;
import com.wizarpos.drivertest.dao.printer.PrintManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class CashRegisterTest extends AppTest {
    /** The marker the app puts into the signature of a receipt it signed while the signing service failed. */
    private static final String FAILED = "U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg";


    @Test
    public void approvedRegisterShowsItsNumberAndArticlesByGroup() {
        // The register's device number label and the first group, Getränke, with its single
        // article Kaffee at 3.08, which every sum below multiplies.
        CashRegisterArticles register = openRegister();
        assertEquals("Kassa Nr. 1", text(register, R.id.text_device_nr));
        TextView group = articles(register).findViewById(R.id.text_group);
        assertEquals("Getränke", group.getText().toString());
        assertEquals(1, grid(register).getChildCount());
        assertEquals("Kaffee", text(grid(register).getChildAt(0), R.id.text_title2));
        assertTrue(text(grid(register).getChildAt(0), R.id.text_price2).contains("3.08"));

        group.performClick();
        // The group label opens a chooser; item 1 switches to Speisen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The grid reloads later, so the test polls until both the count and the title match
        // Kuchen.
        waitFor("the second group", () -> grid(register).getChildCount() == 1 && text(grid(register).getChildAt(0), R.id.text_title2).equals("Kuchen"));
        assertEquals("Speisen", group.getText().toString());
    }

    @Test
    public void unknownDeviceIsNotApprovedAndSellsNothing() {
        // A phone the device check knows by its IMEI, whose id the register does not know.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000000000001");
        // The register does not know this ANDROID_ID, so the check shows layout_notok and never
        // adds the articles fragment.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "fremdes-geraet-99");
        CashRegisterArticles register = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "cashregister");
        waitFor("the device check", () -> register.findViewById(R.id.layout_notok).getVisibility() == View.VISIBLE);
        assertEquals("Die Kassa ist nicht freigegeben.", text(register, R.id.text_status));
        assertEquals(View.GONE, register.findViewById(R.id.layout_ok).getVisibility());
        assertNull(register.getSupportFragmentManager().findFragmentByTag("articles"));
        // The check is expected to leave a row for this device on the server with WF 0.
        assertTrue(serverRows("CashRegisterDevices").stream().anyMatch(d -> d.get("DEVICE_IDENT").getAsString().equals("fremdes-geraet-99") && d.get("WF").getAsInt() == 0));
    }

    @Test
    public void positionQuantityAndDiscountChangeTheSale() {
        CashRegisterArticles register = openRegister();
        addArticle(register);
        // Two taps on the same article merge into one position of amount 2, so gross is 2 x 3.08 =
        // 6.16.
        addArticle(register);
        CashRegisterSaleData sale = CashRegisterSaleData.getOpenedSale(app);
        assertEquals(1, positions(sale).size());
        assertEquals(2.0, positions(sale).get(0).getAmount(), 0);
        assertEquals(6.16, sale.getSumGross(), 1e-9);
        assertEquals(View.VISIBLE, fab(register).getVisibility());

        View panel = register.getSupportFragmentManager().findFragmentByTag("sale").getView();
        ((RecyclerView) panel.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // The position screen's intent is started by hand and its result handed back through
        // receiveResult, since the test routes results between the two activities itself.
        Intent positionIntent = nextStarted(register);
        Activity position = start(positionIntent);
        position.findViewById(R.id.button_plus).performClick();
        assertEquals("3", text(position, R.id.text_amount));
        chooseDiscount(position);
        // Plus raises the amount to 3, and the first catalog discount takes 10 %: 3 x 3.08 = 9.24,
        // x 0.9 = 8.316.
        assertEquals("8.316", text(position, R.id.text_sum));
        position.findViewById(R.id.btn_done).performClick();
        shadowOf(register).receiveResult(positionIntent, shadowOf(position).getResultCode(), shadowOf(position).getResultIntent());

        // The sale panel rounds 8.316 to 8.32.
        assertTrue(text(panel, R.id.text_sum_gross).endsWith("8.32"));
        sale = CashRegisterSaleData.getOpenedSale(app);
        assertEquals(3.0, positions(sale).get(0).getAmount(), 0);
        assertEquals(9.24 * 0.9, sale.getSumGross(), 1e-9);
        // Net is gross divided by 1.1: 8.316 / 1.1 = 7.56.
        assertEquals(9.24 * 0.9 / 1.1, sale.getSumNet(), 1e-9);
    }

    @Test
    public void saleIsPaidInCashSignedPrintedAndSent() {
        CashRegisterArticles register = openRegister();
        addArticle(register);
        addArticle(register);
        Intent payIntent = pay(register);
        CashRegisterSalePay pay = start(payIntent);
        waitForNumber(pay);
        assertEquals("6.16", text(pay, R.id.text_sum));
        // Keys 1 then 0 enter 10, so change is 10 - 6.16 = 3.84.
        pay.findViewById(R.id.button1).performClick();
        pay.findViewById(R.id.button0).performClick();
        assertEquals("3.84", text(pay, R.id.text_retour));
        String receipt = finish(register, payIntent, pay);

        String nr = today() + "-001-0002";
        assertTrue(receipt, receipt.contains("Beleg: " + nr) && receipt.contains("2 x Kaffee") && receipt.contains("Zahlungsart: Bar")
                && receipt.matches("(?s).*Retour +3\\.84\n.*") && receipt.contains("Sportverein Leonding"));
        JsonObject sent = serverSale(nr);
        assertEquals(1, sent.get("WF").getAsInt());
        assertEquals("cash", sent.get("PAYMENT_METHOD").getAsString());
        assertEquals(10.0, sent.get("GIVEN").getAsDouble(), 0);
        // The signature must have three dot-separated parts and must not carry the failure marker.
        assertTrue(sent.get("SIGNATURE").getAsString().split("\\.").length == 3 && !sent.get("SIGNATURE").getAsString().contains(FAILED));
        // The register's first receipt starts the chain: a signed start receipt over zero.
        JsonObject start = serverSale(today() + "-001-0001");
        assertEquals(0.0, start.get("SUM_GROSS").getAsDouble(), 0);
        // The start receipt chains to the value computed from the register id KASSE-01 instead of
        // a previous signature.
        assertEquals(ChainVoucher.calculateChainValue("KASSE-01"), start.get("LAST_SALE_SIGNATURE").getAsString());
        // Both taps show up on the server as a single position row.
        assertEquals(1, serverRows("CashRegisterSalePositions").stream().filter(p -> p.get("SALE_ID").getAsLong() == sent.get("ID").getAsLong()).count());
    }

    /** Robolectric presses views of no size: the pay screen, laid out in the default window (320x470 dp), shows its values and its done button. */
    @Test
    public void payScreenShowsItsValuesInTheWindow() {
        CashRegisterArticles register = openRegister();
        addArticle(register);
        addArticle(register);
        CashRegisterSalePay pay = start(pay(register));
        waitForNumber(pay);
        View window = pay.getWindow().getDecorView();
        float dp = pay.getResources().getDisplayMetrics().density;
        // Both dimensions are converted from dp to pixels with the screen density and measured
        // EXACTLY, then laid out from the window's origin.
        window.measure(View.MeasureSpec.makeMeasureSpec(Math.round(320 * dp), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Math.round(470 * dp), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        for (int id : new int[] {R.id.text_receiptnr, R.id.text_sum, R.id.text_given, R.id.text_retour, R.id.button_done}) {
            View v = pay.findViewById(id);
            Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
            ((ViewGroup) window).offsetDescendantRectToMyCoords(v, r);
            boolean scrolls = false;
            // Walks every ancestor; a view inside a ScrollView passes even if it extends beyond
            // the window, since it can be scrolled into sight.
            for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) scrolls |= p instanceof ScrollView;
            String where = pay.getResources().getResourceEntryName(id) + " at " + r;
            assertTrue(where, v.getWidth() > 0 && v.getHeight() > 0);
            assertTrue(where, scrolls || new Rect(0, 0, window.getWidth(), window.getHeight()).contains(r));
        }
    }

    @Test
    public void saleIsPaidByCard() {
        CashRegisterArticles register = openRegister();
        addArticle(register);
        Intent payIntent = pay(register);
        CashRegisterSalePay pay = start(payIntent);
        waitForNumber(pay);
        ((Spinner) pay.findViewById(R.id.spinner_payment)).setSelection(1);
        waitFor("the card payment", () -> pay.findViewById(R.id.table_layout).getVisibility() == View.GONE);
        assertEquals("3.08", text(pay, R.id.text_given));
        String receipt = finish(register, payIntent, pay);

        assertTrue(receipt, receipt.contains("Zahlungsart: Karte") && !receipt.contains("Retour"));
        JsonObject sent = serverSale(today() + "-001-0002");
        assertEquals("card", sent.get("PAYMENT_METHOD").getAsString());
        assertEquals(3.08, sent.get("GIVEN").getAsDouble(), 1e-9);
    }

    @Test
    public void specialFunctionsSetCustomerAndSaleDiscount() {
        CashRegisterArticles register = openRegister();
        addArticle(register);
        addArticle(register);
        Intent payIntent = pay(register);
        CashRegisterSalePay pay = start(payIntent);
        waitForNumber(pay);
        pay.findViewById(R.id.button_extra).performClick();
        Intent extraIntent = nextStarted(pay);
        Activity extra = start(extraIntent);
        ((EditText) extra.findViewById(R.id.text_customer)).setText("Gasthaus Linde");
        // The special-functions screen takes a customer name and the same 10 % discount, so the
        // sum becomes 6.16 x 0.9 = 5.544, shown as 5.54.
        chooseDiscount(extra);
        extra.findViewById(R.id.btn_done).performClick();
        shadowOf(pay).receiveResult(extraIntent, shadowOf(extra).getResultCode(), shadowOf(extra).getResultIntent());
        assertEquals("5.54", text(pay, R.id.text_sum));
        pay.findViewById(R.id.button_plus10).performClick();
        String receipt = finish(register, payIntent, pay);

        // The receipt shows the discount as minus 0.616, rounded to -0.62.
        assertTrue(receipt, receipt.contains("Kunde: Gasthaus Linde") && receipt.matches("(?s).*Mitgliederrabatt 10 % +-0\\.62\n.*"));
        JsonObject sent = serverSale(today() + "-001-0002");
        assertEquals("Gasthaus Linde", sent.get("CUSTOMER").getAsString());
        assertEquals(6.16 * 0.9, sent.get("SUM_GROSS").getAsDouble(), 1e-9);
    }

    @Test
    public void todaysSaleIsReprintedAsCopy() {
        CashRegisterArticles register = openRegister();
        addArticle(register);
        Intent payIntent = pay(register);
        CashRegisterSalePay pay = start(payIntent);
        waitForNumber(pay);
        pay.findViewById(R.id.button_plus10).performClick();
        finish(register, payIntent, pay);

        // The print menu item opens a chooser whose first item is a receipt number from today;
        // choosing it prints a copy marked KOPIE with that number.
        register.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cashregister_print));
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        String chosen = shadowOf(choose).getItems()[0].toString();
        shadowOf(choose).clickOnItem(0);
        String copy = PrintManager.PRINTED.get(PrintManager.PRINTED.size() - 1);
        assertTrue(copy, copy.startsWith("Sportverein") && copy.contains("*** KOPIE ***") && copy.contains("Beleg: " + chosen));
    }

    @Test
    public void cashBelowTheSumIsRefused() {
        CashRegisterArticles register = openRegister();
        addArticle(register);
        CashRegisterSalePay pay = start(pay(register));
        waitForNumber(pay);
        int printed = PrintManager.PRINTED.size();
        // Key 3 enters a given amount of 3, so change is 3 - 3.08 = -0.08; done is then refused
        // with a toast, the sale stays open and nothing is printed.
        pay.findViewById(R.id.button3).performClick();
        assertEquals("-0.08", text(pay, R.id.text_retour));
        pay.findViewById(R.id.button_done).performClick();
        assertEquals("Der gegebene Betrag ist zu niedrig.", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertFalse(CashRegisterSaleData.getOpenedSale(app).isDone());
        assertEquals(printed, PrintManager.PRINTED.size());
    }

    /** Each receipt chains to the one before, and its turnover counter (AES-CTR) holds the device's revenue in cents. */
    @Test
    public void nextReceiptChainsToTheLastAndCountsTheTurnover() throws Exception {
        CashRegisterArticles register = openRegister();
        for (int i = 0; i < 2; i++) {
            addArticle(register);
            Intent payIntent = pay(register);
            CashRegisterSalePay pay = start(payIntent);
            waitForNumber(pay);
            pay.findViewById(R.id.button_plus10).performClick();
            finish(register, payIntent, pay);
        }
        JsonObject first = serverSale(today() + "-001-0002"), second = serverSale(today() + "-001-0003");
        // The second receipt's LAST_SALE_SIGNATURE is the chain value computed from the first
        // receipt's full signature.
        assertEquals(ChainVoucher.calculateChainValue(first.get("SIGNATURE").getAsString()), second.get("LAST_SALE_SIGNATURE").getAsString());
        // The server knew 10.01 of earlier sales; each sale adds 3.08.
        assertEquals(13.09, first.get("DEVICE_REVENUE").getAsDouble(), 1e-9);
        assertEquals(16.17, second.get("DEVICE_REVENUE").getAsDouble(), 1e-9);
        String[] line = second.get("BOOKING_LINE").getAsString().split("_");
        // Splitting the booking line on underscores puts this sale's 3.08, written with a comma,
        // at index 7, and the encrypted counter at index 10.
        assertEquals("3,08", line[7]);
        // The CTR initialisation vector is the first 16 bytes of the SHA-256 of the register id
        // followed by the receipt number; decrypting with the device's FINANCE_AES_KEY must give
        // 1617 cents, the 16.17 total above.
        byte[] iv = java.security.MessageDigest.getInstance("SHA-256").digest(("KASSE-01" + second.get("NR").getAsString()).getBytes());
        CashRegisterSignature signature = new CashRegisterSignature(app, null);
        assertEquals(1617L, signature.decryptCTR(line[10], java.util.Arrays.copyOf(iv, 16), device().get("FINANCE_AES_KEY").getAsString()));
        assertTrue(second.get("QR_BOOKING_LINE").getAsString().startsWith(second.get("BOOKING_LINE").getAsString() + "_"));
    }

    /** When the signing service refuses, the receipt carries the failure marker, and the next sale adds a collective receipt. */
    @Test
    public void failedSigningMarksTheReceiptAndTheNextSaleAddsACollectiveReceipt() {
        CashRegisterArticles register = openRegister();
        String password = device().get("FINANCE_PW").getAsString();
        // Changing FINANCE_PW in the device row makes signing of the next sale fail; the stored
        // password is put back afterwards.
        device().addProperty("FINANCE_PW", "falsch");
        addArticle(register);
        Intent payIntent = pay(register);
        CashRegisterSalePay pay = start(payIntent);
        waitForNumber(pay);
        pay.findViewById(R.id.button_plus10).performClick();
        finish(register, payIntent, pay);
        assertTrue(serverSale(today() + "-001-0002").get("SIGNATURE").getAsString().endsWith(FAILED));

        device().addProperty("FINANCE_PW", password);
        addArticle(register);
        payIntent = pay(register);
        CashRegisterSalePay next = start(payIntent);
        waitForNumber(next);
        next.findViewById(R.id.button_plus10).performClick();
        String receipt = finish(register, payIntent, next);
        // After the failed sale 0002, the next sale is numbered 0004, because 0003 goes to a
        // collective receipt that has no positions and a valid signature.
        assertTrue(receipt, receipt.contains("Beleg: " + today() + "-001-0004"));
        JsonObject collective = serverSale(today() + "-001-0003");
        assertEquals(0, serverRows("CashRegisterSalePositions").stream().filter(p -> p.get("SALE_ID").getAsLong() == collective.get("ID").getAsLong()).count());
        assertFalse(collective.get("SIGNATURE").getAsString().endsWith(FAILED));
        assertFalse(serverSale(today() + "-001-0004").get("SIGNATURE").getAsString().endsWith(FAILED));
    }

    /** A register whose AES key has the wrong length cannot encrypt the turnover counter: the sale is still done, and its receipt carries the failure marker. */
    @Test
    public void unusableAesKeyMarksTheReceiptAndTheSaleIsDone() {
        // The key is changed before the register is opened.
        device().addProperty("FINANCE_AES_KEY", "PD8K3l1ujMsINyJM");
        CashRegisterArticles register = openRegister();
        addArticle(register);
        Intent payIntent = pay(register);
        CashRegisterSalePay pay = start(payIntent);
        waitForNumber(pay);
        pay.findViewById(R.id.button_plus10).performClick();
        finish(register, payIntent, pay);
        assertTrue(serverSale(today() + "-001-0002").get("SIGNATURE").getAsString().endsWith(FAILED));
    }

    // ---- paths through the screens

    private CashRegisterArticles openRegister() {
        // Signs in, opens the cashregister entry from the drawer and waits until the grid exists
        // and has children; grid returns null while the fragment or its view is missing, so early
        // polls are harmless.
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        CashRegisterArticles register = openFromDrawer(first, "cashregister");
        waitFor("the articles", () -> grid(register) != null && grid(register).getChildCount() > 0);
        return register;
    }

    /** Taps the first article of the grid; the sale panel then offers the pay button. */
    private void addArticle(CashRegisterArticles register) {
        // Always the first child: in the default group that is Kaffee at 3.08, the price the
        // expected sums assume.
        grid(register).getChildAt(0).performClick();
        waitFor("the pay button", () -> fab(register).getVisibility() == View.VISIBLE);
    }

    private static Intent pay(CashRegisterArticles register) {
        // Calls the register's onClick with its own pay button and returns the pay intent it
        // started; the caller starts that screen and later hands its result back with the same
        // intent.
        register.onClick(fab(register));
        return nextStarted(register);
    }

    private static void waitForNumber(CashRegisterSalePay pay) {
        // The pay screen fills in its receipt number later; keys are pressed only after it is
        // shown.
        waitFor("the receipt number", () -> !text(pay, R.id.text_receiptnr).isEmpty());
    }

    /** Presses Fertig, waits until the receipt is printed, hands the result back and waits until the sync is done. */
    private String finish(CashRegisterArticles register, Intent payIntent, CashRegisterSalePay pay) {
        // The count before done is used both to check that exactly one receipt is added and to
        // read that receipt by index.
        int printed = PrintManager.PRINTED.size();
        pay.findViewById(R.id.button_done).performClick();
        waitFor("the payment", pay::isFinishing);
        assertEquals(printed + 1, PrintManager.PRINTED.size());
        // The register always gets RESULT_OK with an empty intent, whatever result the pay screen
        // set.
        shadowOf(register).receiveResult(payIntent, Activity.RESULT_OK, new Intent());
        // The register refreshes its grid at once and again when the sync that sends the sale is done.
        Object refreshed = grid(register).getAdapter();
        waitFor("the sync", () -> grid(register).getAdapter() != refreshed);
        // No sale of today may still be marked local once the sync is done.
        assertTrue(CashRegisterSaleData.getTodaySales(app).stream().noneMatch(CashRegisterSaleData::isLocal));
        return PrintManager.PRINTED.get(printed);
    }

    /** The discount button opens the catalog of discount articles; the first is chosen and handed back. */
    private static void chooseDiscount(Activity screen) {
        screen.findViewById(R.id.btn_new_discount).performClick();
        Intent catalogIntent = nextStarted(screen);
        Catalog catalog = start(catalogIntent);
        // Picks catalog position 0 directly, with no list or item view.
        catalog.onItemClick(null, null, 0, 0);
        shadowOf(screen).receiveResult(catalogIntent, shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
    }

    private static Fragment articlesFragment(CashRegisterArticles register) {
        // null when the register shows the not-approved layout, as the unknown-device test checks.
        return register.getSupportFragmentManager().findFragmentByTag("articles");
    }

    private static View articles(CashRegisterArticles register) {
        return articlesFragment(register).getView();
    }

    private static RecyclerView grid(CashRegisterArticles register) {
        Fragment f = articlesFragment(register);
        // Returns null until both the fragment and its view exist, so waitFor can call it before
        // the grid is built.
        return f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.recycler_view);
    }

    /** The register's own pay button (the articles fragment holds another view with the id fab). */
    private static View fab(CashRegisterArticles register) {
        // Climbs two parents up from layout_ok and takes child 1; this depends on the activity's
        // layout nesting and breaks if it changes.
        return ((ViewGroup) register.findViewById(R.id.layout_ok).getParent().getParent()).getChildAt(1);
    }

    private List<CashRegisterSalePositionData> positions(CashRegisterSaleData sale) {
        return CashRegisterSalePositionData.getSalePositions(app, sale.getId(), 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String today() {
        // Gives the yyMMdd prefix of receipt numbers for the current date.
        return new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date());
    }

    // ---- what the stand-in server holds

    private static JsonObject serverSale(String nr) {
        // Rows without NR are skipped; when no row matches, the AssertionError lists every server
        // sale so the failing number can be compared with what was sent.
        return serverRows("CashRegisterSales").stream().filter(s -> s.has("NR") && s.get("NR").getAsString().equals(nr)).findFirst()
                .orElseThrow(() -> new AssertionError("no sale " + nr + " on the server: " + serverRows("CashRegisterSales")));
    }

    private static JsonObject device() {
        // Always the first device row; tests read FINANCE_PW and FINANCE_AES_KEY from it and
        // change them through addProperty.
        return serverRows("CashRegisterDevices").get(0);
    }

}
