// Stand-in of the app's server (for local runs and tests): the web pages the app shows in its
// WebViews (responsive module pages, statistics charts, report) and the attachment images.
package stubserver;

import static stubserver.Store.dbl;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Turns Store rows into small German HTML pages. responsive picks a list or a table by module,
 * statistics draws one bar per row scaled to the largest value, report lists every field of one
 * row, and image returns stored bytes or a generated PNG. An unknown module or a missing row gives
 * null. Column specs are "KEY=Header" strings split at the first '=', and all page text passes
 * through esc.
 */
class Pages {
    private final Store store;

    Pages(Store store) {
        this.store = store;
    }

    /** Main.aspx?mobilehash=..&module=..: a list page built from the module's rows. */
    String responsive(Map<String, String> q) {
        switch (q.getOrDefault("module", "")) {
            case "contact_search":
                return table("Kontakte", store.list("Customers"), "NAME=Name", "PHONE=Telefon", "EMAIL=E-Mail", "STREET=Straße", "ZIP=PLZ", "CITY=Ort");
            case "inventory_nfc":
                return links("Inventar", store.list("Inventory"), "openinventoryitem", "INVENTORY_NR", "INFO");
            case "articles":
                return links("Artikel", store.list("Articles"), "openarticle", "NR", "TITLE");
            case "inventory_movements":
                long inv = Long.parseLong(q.getOrDefault("inventoryId", "0").trim());
                return table("Inventarbewegungen", store.list("InventoryMovements").stream().filter(r -> num(r, "INVENTORY_ID") == inv).map(this::movement).collect(Collectors.toList()),
                        "MOVEMENT_DATE=Datum", "MOVEMENT=Bewegung", "USER_NAME=Benutzer");
            case "projects":
                return table("Projekte", store.list("Projects").stream().map(this::project).collect(Collectors.toList()),
                        "NR=Nr.", "TITLE=Projekt", "CUSTOMER_NAME=Kunde", "STATUS=Status", "BUDGET_TEXT=Budget", "INVOICED_TEXT=Verrechnet");
            case "finance":
                return table("Finanzen", store.list("Finance").stream().map(this::invoice).collect(Collectors.toList()),
                        "INVOICE_DATE=Datum", "NR=Beleg", "PROJECT_TITLE=Projekt", "TEXT=Text", "AMOUNT_TEXT=Betrag", "STATE=Status");
            default:
                return null;
        }
    }

    /** A movement as the page shows it: to whom it went (its user, else its location) and the user's name, by their ids. */
    private JsonObject movement(JsonObject r) {
        JsonObject o = r.deepCopy();
        String user = str(store.get("Users", num(r, "USERID")), "NAME");
        o.addProperty("MOVEMENT", "Übergabe an " + (num(r, "USERID") > 0 ? user : str(store.get("Facilities", num(r, "LOCATION_ID")), "TITLE")));
        o.addProperty("USER_NAME", user);
        return o;
    }

    /** A project with its customer's name and the sum of its invoices (Finance rows). */
    private JsonObject project(JsonObject r) {
        JsonObject o = r.deepCopy();
        o.addProperty("CUSTOMER_NAME", str(store.get("Customers", num(r, "CUSTOMER_ID")), "NAME"));
        o.addProperty("BUDGET_TEXT", euro(dbl(r, "BUDGET")));
        o.addProperty("INVOICED_TEXT", euro(store.list("Finance").stream().filter(f -> num(f, "PROJECT_ID") == num(r, "ID")).mapToDouble(f -> dbl(f, "AMOUNT")).sum()));
        return o;
    }

    /** An invoice with its project's title, its amount and whether it is paid (PAID -1). */
    private JsonObject invoice(JsonObject r) {
        JsonObject o = r.deepCopy();
        o.addProperty("PROJECT_TITLE", str(store.get("Projects", num(r, "PROJECT_ID")), "TITLE"));
        o.addProperty("AMOUNT_TEXT", euro(dbl(r, "AMOUNT")));
        o.addProperty("STATE", num(r, "PAID") != 0 ? "bezahlt" : "offen");
        return o;
    }

    private static String euro(double v) {
        return String.format(java.util.Locale.GERMANY, "%,.2f €", v);
    }

    /** GenerateChart: one bar per Statistics row of the module and data type. */
    String statistics(JsonObject b) {
        List<JsonObject> rows = store.list("Statistics").stream().filter(r -> str(r, "MODULE").equalsIgnoreCase(str(b, "module"))
                && str(r, "DATA_TYPE").equalsIgnoreCase(str(b, "dataType"))).collect(Collectors.toList());
        // Each bar's width is its value as a percent of the largest value, so values 5 and 20 give
        // 25% and 100%. The 1e-9 floor keeps a largest value of zero from being a divisor.
        double max = rows.stream().mapToDouble(r -> dbl(r, "VALUE")).max().orElse(1);
        StringBuilder sb = new StringBuilder();
        for (JsonObject r : rows)
            sb.append("<div>").append(esc(str(r, "LABEL"))).append(" (").append(esc(str(r, "VALUE"))).append(")</div><div style=\"background:#2e7d32;height:14px;width:")
                    .append(Math.round(dbl(r, "VALUE") / Math.max(max, 1e-9) * 100)).append("%\"></div>");
        if (rows.isEmpty()) sb.append("<p>Keine Daten</p>");
        return html(esc(str(b, "module") + " / " + str(b, "dataType")), sb.toString());
    }

    /** ReportService.ashx?module=..&id=..: the fields of one row. */
    String report(Map<String, String> q) {
        JsonObject r = store.get(q.getOrDefault("module", ""), Long.parseLong(q.getOrDefault("id", "0").trim()));
        if (r == null) return null;
        return table("Bericht " + q.get("module") + " " + num(r, "ID"), List.of(r), r.keySet().stream().map(k -> k + "=" + k).toArray(String[]::new));
    }

    /** Uploaded bytes, or a plain one-colour PNG for an attachment the server only knows as a row. */
    byte[] image(long id) throws Exception {
        if (store.images.containsKey(id)) return store.images.get(id);
        JsonObject a = store.get("Attachments", id);
        if (a == null) return null;
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The hue comes from the low 8 bits of the title's hash, so the same title always gets the
        // same colour.
        g.setColor(Color.getHSBColor((str(a, "TITLE").hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String table(String title, Collection<JsonObject> rows, String... cols) {
        StringBuilder sb = new StringBuilder("<table><tr>");
        for (String c : cols) sb.append("<th>").append(esc(c.substring(c.indexOf('=') + 1))).append("</th>");
        sb.append("</tr>");
        for (JsonObject r : rows) {
            sb.append("<tr>");
            for (String c : cols) {
                String k = c.substring(0, c.indexOf('='));
                String v = k.endsWith("DATE") && num(r, k) > 0 ? DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                        .format(Instant.ofEpochSecond(num(r, k)).atZone(ZoneId.systemDefault())) : str(r, k);
                sb.append("<td>").append(esc(v)).append("</td>");
            }
            sb.append("</tr>");
        }
        return html(esc(title), sb.append("</table>").toString());
    }

    /** One link per row: in the app's list page it goes to "#<action><ID>", in a chooser popup it calls Android.choose(id, title). */
    private static String links(String title, Collection<JsonObject> rows, String action, String... cols) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JsonObject r : rows) {
            String text = esc(java.util.Arrays.stream(cols).map(c -> str(r, c)).filter(v -> !v.isEmpty()).collect(Collectors.joining(" ")));
            sb.append("<li><a href=\"#").append(action).append(num(r, "ID")).append("\" data-id=\"").append(num(r, "ID")).append("\" data-title=\"").append(text)
                    .append("\" onclick=\"if(window.Android){Android.choose(this.dataset.id,this.dataset.title);return false;}\">").append(text).append("</a></li>");
        }
        return html(esc(title), sb.append("</ul>").toString());
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
