/*
 * Builds the receipt text of one sale, line by line, for the printer. Lines are 32 characters
 * wide: addLine writes free text and drops empty values, addAmountLine puts an amount at the right
 * edge, and addSeparator draws a dash line. getPrintText runs top to bottom through header,
 * positions, totals, tax rates, payment and footer, taking header and footer from the same stored
 * entry.
 */
package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.R;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.data.CashRegisterSalePositionDiscountData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.functions.DF;

import com.wizarpos.drivertest.dao.printer.PrintManager;

import java.text.NumberFormat;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kassenbeleg eines Verkaufs als Drucktext: Kopf aus dem DataStore "PrintHeader", Positionen mit
 * ihren Rabatten, Summe, Steuersätze, Zahlung, maschinenlesbarer Code und Fußzeile. Mit copy wird
 * der Beleg als Kopie gekennzeichnet (Nachdruck).
 */
public class CashRegisterSalePrint implements PrintManager.PrintContent {

    private static final int WIDTH = 32;

    private Context context;
    private CashRegisterSaleData sale;
    private boolean copy;
    /**
     * Used for all amounts and fixed to two decimals; quantities and tax rates use a fresh default
     * instance instead, so a quantity of 2 prints as 2, not 2.00.
     */
    private NumberFormat formatter = NumberFormat.getNumberInstance();

    public CashRegisterSalePrint(Context context, CashRegisterSaleData sale) {
        this(context, sale, false);
    }

    public CashRegisterSalePrint(Context context, CashRegisterSaleData sale, boolean copy) {
        this.context = context;
        this.sale = sale;
        this.copy = copy;

        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
    }

    @Override
    public String getPrintText() {
        StringBuilder text = new StringBuilder();

        // Kopf
        DataStore printHeader = new DataStore(context, "PrintHeader");
        printHeader.load();
        JSONArray header = printHeader.get();
        // Only the first stored header object is used; with no entry, an empty object makes every
        // header value empty and addLine drops those lines.
        JSONObject head = header.length() > 0 ? header.optJSONObject(0) : new JSONObject();
        addLine(text, head.optString("COMPANY", ""));
        addLine(text, head.optString("STREET", ""));
        // Trimming removes the stray space when ZIP or city is missing; with both missing the line
        // is empty and skipped.
        addLine(text, (head.optString("ZIP", "") + " " + head.optString("CITY", "")).trim());
        if (!head.optString("UID", "").isEmpty())
            addLine(text, "UID: " + head.optString("UID"));
        text.append("\n");

        if (copy)
            addLine(text, "*** KOPIE ***");
        addLine(text, "Beleg: " + sale.getNr());
        addLine(text, "Datum: " + DF.CalendarToString(sale.getSaleDate(), "dd.MM.yyyy HH:mm"));
        addLine(text, "Kassa: " + sale.getFinanceDeviceId());
        if (!sale.getCustomer().isEmpty())
            addLine(text, "Kunde: " + sale.getCustomer());
        addSeparator(text);

        // Positionen
        Vector<CashRegisterSalePositionData> positions = CashRegisterSalePositionData.getSalePositions(context, sale.getId(), CashRegisterSalePositionData.PositionTypes.ALL.getNumVal());
        for (CashRegisterSalePositionData position : positions) {
            // Discount positions print their title alone with their calculated gross; other
            // positions print quantity times gross price as a base, e.g. 2 at 3.50 gives 7.00,
            // then each attached discount as a negative line computed from that base.
            String title = position.isDiscount() ? position.getArticleTitle() : NumberFormat.getNumberInstance().format(position.getAmount()) + " x " + position.getArticleTitle();
            if (position.isDiscount()) {
                addAmountLine(text, title, position.getCalculatedPriceGross(context, positions));
                continue;
            }
            double base = position.getAmount() * position.getArticlePriceGross();
            addAmountLine(text, title, base);
            for (CashRegisterSalePositionDiscountData discount : CashRegisterSalePositionDiscountData.getSalePositionDiscounts(context, position.getId())) {
                addAmountLine(text, "  " + discount.getArticleTitle(), -discount.getDiscount(base));
            }
        }
        addSeparator(text);
        addAmountLine(text, "SUMME EUR", sale.getSumGross());

        // Steuersätze
        for (Double taxPercent : sale.getDifferentTaxPercents(positions)) {
            double gross = 0.0;
            double net = 0.0;
            // For each distinct rate the gross and net of its positions are summed and the tax is
            // their difference, e.g. gross 12.00 and net 10.00 at 20 percent print as tax 2.00 on
            // 10.00.
            for (CashRegisterSalePositionData position : sale.filterForTaxPercent(positions, taxPercent)) {
                gross += position.getCalculatedPriceGross(context, positions);
                net += position.getCalculatedPriceNet(context, positions);
            }
            addAmountLine(text, "MwSt " + NumberFormat.getNumberInstance().format(taxPercent) + "% von " + formatter.format(net), gross - net);
        }
        addAmountLine(text, "Netto", sale.getSumNet());
        addSeparator(text);

        // Zahlung
        addLine(text, "Zahlungsart: " + getPaymentTitle(sale.getPaymentMethod()));
        Double given = sale.getValue(CashRegisterSaleData.GIVEN);
        // Given and change lines appear only for the cash method and only when an amount given was
        // stored; change is given minus the gross sum, e.g. 20.00 given on 13.40 returns 6.60.
        if (given != null && sale.getPaymentMethod().equals("cash")) {
            addAmountLine(text, "Gegeben", given);
            addAmountLine(text, "Retour", given - sale.getSumGross());
        }
        addSeparator(text);

        // Maschinenlesbarer Code und Fußzeile
        if (!sale.getQRCode(context).isEmpty())
            addLine(text, sale.getQRCode(context));
        addLine(text, head.optString("FOOTER", ""));

        return text.toString();
    }

    private String getPaymentTitle(String ident) {
        String[] idents = context.getResources().getStringArray(R.array.cashregister_payment_method_ident);
        String[] titles = context.getResources().getStringArray(R.array.cashregister_payment_method);
        // idents and titles are parallel arrays; the loop stops at the shorter one, and an unknown
        // ident is printed as it is.
        for (int i = 0; i < idents.length && i < titles.length; i++) {
            if (idents[i].equals(ident))
                return titles[i];
        }
        return ident;
    }

    private static void addLine(StringBuilder text, String line) {
        if (line != null && !line.isEmpty())
            text.append(line).append("\n");
    }

    private static void addSeparator(StringBuilder text) {
        // A fresh char array holds only NUL characters, so replacing them yields a line of exactly
        // WIDTH dashes.
        text.append(new String(new char[WIDTH]).replace('\0', '-')).append("\n");
    }

    // Bezeichnung links, Betrag rechtsbündig in der Zeilenbreite
    private void addAmountLine(StringBuilder text, String title, double amount) {
        String value = formatter.format(amount);
        // One column is kept free between title and amount, e.g. a five-character value leaves 26
        // characters for the title.
        int space = WIDTH - value.length() - 1;
        // A title too long to fit goes on its own line, and the amount follows alone,
        // right-aligned on the next.
        if (title.length() > space) {
            text.append(title).append("\n");
            title = "";
        }
        StringBuilder line = new StringBuilder(title);
        while (line.length() < WIDTH - value.length())
            line.append(' ');
        text.append(line).append(value).append("\n");
    }
}
