/*
 * These Robolectric tests sign in as Max against the test server and drive the inventory screens:
 * the nearby list, editing and creating items, tag handover and article movements. Server rows,
 * the device store and the toasts shown are checked along the way. Activities are started by hand
 * from the intents their callers record. Results go back to callers by hand, so each step follows
 * the order a user would take. The work that runs in the background is polled with waitFor, and
 * the data kept on the device is loaded with explicit syncs.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.ArticleMovementActivity;
import at.selteria.icm5.activities.ArticleMovementCorrectionActivity;
import at.selteria.icm5.activities.ArticleMovementsActivity;
import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.activities.Inventory;
import at.selteria.icm5.activities.InventoryItem;
import at.selteria.icm5.activities.InventoryScan;
import at.selteria.icm5.activities.ServiceAssignmentControlActivity;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.InventoryData;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.sync.MultiSyncer;

import com.google.gson.JsonObject;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Inventory, its handover and article movements (Max's profile has the inventory modules). */
public class InventoryTest extends ServerRowsTest {

    /** Titles of the rows a recycler view shows. */
    private static List<String> shown(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        // Only views the recycler has laid out are counted, so the titles are the visible rows in
        // screen order. The row layout must contain a TextView with titleId.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        return titles;
    }

    private static String text(InventoryItem item, int id) {
        // Throws a ClassCastException if the id is not a TextView on the item screen.
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** The first line of a movement row. */
    private static String line(ListView list, int position) {
        // Asks the adapter for a fresh row view (null convertView), so this works even when the
        // ListView itself has not laid out its children.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /** The inventory item screen as the list, the nearby page or a scanned tag opens it. */
    private InventoryItem openItem(String id) {
        // Max must be signed in before the item screen can load, because openItem is the entry
        // point for every item test.
        signInToFirstModule(MAX, MAX_PASSWORD);
        // The id travels as the "parameterId" extra through Parameter.SetParameter, which is the
        // same channel Parameter.GetParameter reads back. The tests pass "-1" when they open a
        // new, unsaved item.
        return start(new Intent(app, InventoryItem.class).putExtra("parameterId", Parameter.SetParameter(id)));
    }

    @Test
    @Config(shadows = LinzGeocoder.class)
    public void inventoryNearbyIsListedByDistanceAndOpensAnItem() {
        LocationManager lm = gps();
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Inventory inventory = openFromDrawer(first, "inventory");
        ViewPager pager = inventory.findViewById(R.id.pager);
        // The inventory screen has two pages, and the second one is the nearby list.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // The fix comes after the nearby page is selected, so the page sees the new location. The
        // LinzGeocoder shadow is what turns it into the address asserted below.
        fix(lm, 48.3069, 14.2858);
        RecyclerView nearby = inventory.findViewById(R.id.recyclerView);
        // The list fills in asynchronously after the fix, so the test waits for both rows before
        // it compares their order.
        waitFor("the nearby inventory", () -> shown(nearby, R.id.textTitle).size() == 2);
        assertEquals(List.of("Akku-Bohrmaschine 18 V", "Laptop Büro"), shown(nearby, R.id.textTitle));
        assertEquals("Hauptplatz 1", ((TextView) inventory.findViewById(R.id.textAddress)).getText().toString());

        nearby.getChildAt(0).performClick();
        // Tapping the nearest row starts InventoryItem with id 400 in the same parameter extra
        // that openItem uses.
        Intent item = nextStarted(inventory);
        assertEquals(InventoryItem.class.getName(), item.getComponent().getClassName());
        assertEquals("400", Parameter.GetParameter(item));
    }

    @Test
    public void inventoryItemIsShownEditedAndSaved() {
        InventoryItem item = openItem("400");
        // The fields are filled after an asynchronous load, so the inventory number is the signal
        // that the item is ready.
        waitFor("the item", () -> text(item, R.id.inventoryNr).equals("INV-0001"));
        assertEquals("Akku-Bohrmaschine", text(item, R.id.textArticle));
        assertEquals("Wohnheim Sonnenhof", text(item, R.id.textPosition));
        assertEquals("04f6071829", text(item, R.id.textNfc));
        ((EditText) item.findViewById(R.id.textComment)).setText("Akku getauscht");
        item.findViewById(R.id.fabbutton).performClick();
        waitFor("the screen to close", item::isFinishing);
        // After a successful save the screen finishes with result code 900, which the caller
        // receives.
        assertEquals(900, shadowOf(item).getResultCode());
        JsonObject saved = serverRow("Inventory", "ID", 400);
        // The saved row keeps its article and gets user 1 along with the new comment.
        assertEquals("Akku getauscht", saved.get("COMMENTTEXT").getAsString());
        assertEquals(6, saved.get("ARTICLE_ID").getAsLong());
        assertEquals(1, saved.get("USERID").getAsLong());
    }

    @Test
    public void withoutTheServerAnItemIsNeitherClosedAsSavedNorSavableUnloaded() {
        InventoryItem item = openItem("400");
        waitFor("the item", () -> text(item, R.id.inventoryNr).equals("INV-0001"));
        // The server is stopped after the item loaded, so only the save fails.
        server.stop();
        ((EditText) item.findViewById(R.id.textComment)).setText("Akku getauscht");
        item.findViewById(R.id.fabbutton).performClick();
        // A failed save shows the error_sync toast and leaves the screen open with the typed
        // comment intact.
        waitFor("the failed save", () -> app.getString(R.string.error_sync).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(item.isFinishing());
        assertEquals("Akku getauscht", text(item, R.id.textComment));

        // Clears the earlier toast so that the next wait cannot be satisfied by the failed save's
        // message.
        ShadowToast.reset();
        InventoryItem unloaded = start(new Intent(app, InventoryItem.class).putExtra("parameterId", Parameter.SetParameter("400")));
        waitFor("the failed load", () -> app.getString(R.string.error_sync).equals(ShadowToast.getTextOfLatestToast()));
        // If the item could not load at all, the save button stays hidden, so an empty item cannot
        // be saved over the server row.
        assertFalse(((FloatingActionButton) unloaded.findViewById(R.id.fabbutton)).isVisible());
    }

    @Test
    @Config(shadows = LinzGeocoder.class)
    public void newInventoryGetsANewLocationAtItsPosition() {
        LocationManager lm = gps();
        // Id "-1" opens an empty item, and its position comes from the GPS fix rather than from an
        // existing location.
        InventoryItem item = openItem("-1");
        fix(lm, 48.3069, 14.2858);
        waitFor("the position", () -> text(item, R.id.textPosition).equals("Hauptplatz 1"));
        ((EditText) item.findViewById(R.id.textDescription)).setText("Leiter 3 m");
        item.findViewById(R.id.fabbutton).performClick();
        waitFor("the screen to close", item::isFinishing);
        JsonObject location = serverRow("Facilities", "STREET", "Hauptplatz 1");
        // Saving creates a Facilities row for the geocoded address, with master 100 and the fix's
        // latitude, before the inventory row that references it.
        assertEquals(100, location.get("MASTER_ID").getAsLong());
        assertEquals(48.3069, location.get("LATITUDE").getAsDouble(), 1e-5);
        assertEquals("Linz", location.get("CITY").getAsString());
        JsonObject inventory = serverRow("Inventory", "INFO", "Leiter 3 m");
        // The new inventory row points at the location that was just created, by its server id.
        assertEquals(location.get("ID").getAsLong(), inventory.get("LOCATION_ID").getAsLong());
    }

    @Test
    public void movementsPageShowsTheServersPageOfTheItem() {
        InventoryItem item = openItem("400");
        ((ViewPager) item.findViewById(R.id.pager)).setCurrentItem(1);
        WebView page = item.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The movements page is a server web page rather than native data: base URL, a mobilehash
        // query, and the module and inventory id at the end.
        assertTrue(url, url.startsWith(server.getBaseUrl()) && url.contains("Main.aspx?mobilehash=")
                && url.endsWith("&module=inventory_movements&inventoryId=400"));
    }

    @Test
    public void scannedInventoryIsHandedOverToTheUser() throws Exception {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Inventory inventory = openFromDrawer(first, "inventory");
        waitFor("the inventory", () -> InventoryData.getNavigationList(app).size() == 2);
        inventory.onNavigationItemSelected(drawerItem(inventory, "inventoryhandover"));
        // Builds the scan screen from the intent the drawer entry started, and setup runs it
        // through to resumed.
        ActivityController<InventoryScan> controller = Robolectric.buildActivity(InventoryScan.class, nextStarted(inventory)).setup();
        InventoryScan scan = controller.get();
        // The handover button stays hidden until a known tag has been scanned.
        assertEquals(View.GONE, scan.findViewById(R.id.buttonHandover).getVisibility());
        // A new intent carrying the tag stands in for NFC dispatch and selects the item with that
        // tag.
        controller.newIntent(tag(0x04, 0xf6, 0x07, 0x18, 0x29));
        assertEquals("Akku-Bohrmaschine 18 V", ((TextView) scan.findViewById(R.id.textInventory)).getText().toString());
        scan.findViewById(R.id.buttonHandover).performClick();
        // An ID above 1 keeps any existing row with ID 1 from matching, so only a new movement for
        // item 400 and user 1 passes.
        waitFor("the handover on the server", () -> serverRows("InventoryMovements").stream()
                .anyMatch(r -> r.get("INVENTORY_ID").getAsLong() == 400 && r.get("ID").getAsLong() > 1 && r.get("USERID").getAsLong() == 1));
        // the item's movements page tells the sent movement by its user, as the sample one
        InventoryItem item = start(new Intent(app, InventoryItem.class).putExtra("parameterId", Parameter.SetParameter("400")));
        ((ViewPager) item.findViewById(R.id.pager)).setCurrentItem(1);
        // The page text doubles as the assertion message, so a failure shows what was served.
        String page = ShadowPostingWebView.served(new String[] {shadowOf((WebView) item.findViewById(R.id.webview)).getLastLoadedUrl(), null});
        // Three pieces mean the row text appears twice, once for the sample movement and once for
        // the sent one.
        assertEquals(page, 3, page.split("<td>Übergabe an Max Mustermann</td><td>Max Mustermann</td>").length);
    }

    @Test
    public void newItemWithoutPositionIsSavedUnderItsNewIdWithAFreeScannedTagAndHandedOverByItsName() {
        // A GPS provider is set up but no fix is ever given, so the new item has no position.
        gps();
        Inventory inventory = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "inventory");
        waitFor("the inventory", () -> InventoryData.getNavigationList(app).size() == 2);
        inventory.findViewById(R.id.fabbutton).performClick();
        Intent toItem = nextStarted(inventory);
        ActivityController<InventoryItem> controller = Robolectric.buildActivity(InventoryItem.class, toItem).setup();
        InventoryItem item = controller.get();
        controller.newIntent(tag(0x04, 0xf6, 0x07, 0x18, 0x29));
        // The first tag is the one item 400 already carries, so it is refused with the
        // tag_already_taken toast and not assigned.
        assertEquals(app.getString(R.string.tag_already_taken, ""), ShadowToast.getTextOfLatestToast());
        controller.newIntent(tag(0x7a, 0x01, 0x02, 0x03, 0x04));
        // A free tag is accepted and shown in the NFC field in upper case.
        assertEquals("7A01020304", text(item, R.id.textNfc));
        ((EditText) item.findViewById(R.id.textDescription)).setText("Werkzeugkoffer");
        item.findViewById(R.id.fabbutton).performClick();
        waitFor("the screen to close", item::isFinishing);

        JsonObject saved = serverRow("Inventory", "INFO", "Werkzeugkoffer");
        // With no position, the saved row has no LOCATION_ID at all.
        assertFalse(saved.has("LOCATION_ID"));
        // The tag row is stored in lower case and refers to the new item's server id in the
        // INVENTAR table.
        JsonObject tag = serverRow("Tags", "TAG_ID", "7a01020304");
        assertEquals("INVENTAR", tag.get("REF_TABLE").getAsString());
        assertEquals(saved.get("ID").getAsLong(), tag.get("REF_ID").getAsLong());

        // Hands the item screen's result back to the inventory screen by hand, as Robolectric does
        // not deliver it itself. The inventory screen then has to fetch the new item.
        shadowOf(inventory).receiveResult(toItem, shadowOf(item).getResultCode(), null);
        // The handover below looks the tag up on the device, so the new item must be stored
        // locally first.
        waitFor("the new item on the device", () -> BaseData.load(InventoryData.class, app, saved.get("ID").getAsLong()) != null);
        inventory.onNavigationItemSelected(drawerItem(inventory, "inventoryhandover"));
        ActivityController<InventoryScan> handover = Robolectric.buildActivity(InventoryScan.class, nextStarted(inventory)).setup();
        handover.newIntent(tag(0x7a, 0x01, 0x02, 0x03, 0x04));
        // The scan finds the new item by the free tag and shows its description as its name.
        assertEquals("Werkzeugkoffer", ((TextView) handover.get().findViewById(R.id.textInventory)).getText().toString());
        handover.get().findViewById(R.id.buttonHandover).performClick();
        // Handing over shows inventory_taken_over formatted with the item's name.
        waitFor("the handover", () -> app.getString(R.string.inventory_taken_over, "Werkzeugkoffer").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gritUsedOnARouteIsRecordedAndSent() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // The route recording loads its data, then opens the material consumption for grit.
        sync(done -> MultiSyncer.SyncGIS(app, true, done, null));
        ArticleMovementsActivity movements = start(new Intent(app, ArticleMovementsActivity.class).putExtra("articleType", "grit"));
        ListView list = movements.findViewById(R.id.listView);
        // The list starts empty, so the one row that appears later is the movement saved here.
        assertEquals(0, list.getAdapter().getCount());
        movements.findViewById(R.id.fab).performClick();
        Intent open = nextStarted(movements);
        ArticleMovementActivity movement = start(open);

        movement.findViewById(R.id.buttonSave).performClick();
        // Saving without an article shows articlemovement_missing and does not finish the screen.
        assertEquals(app.getString(R.string.articlemovement_missing), ShadowToast.getTextOfLatestToast());
        movement.findViewById(R.id.textArticle).performClick();
        Intent choose = nextStarted(movement);
        Catalog catalog = start(choose);
        ListView articles = catalog.findViewById(R.id.listView);
        // The catalog offers exactly one article, and clicking it sets the result the movement
        // screen reads.
        assertEquals(1, articles.getAdapter().getCount());
        click(articles, 0);
        // Forwards the catalog's result and data intent by hand so the movement screen shows the
        // chosen article.
        shadowOf(movement).receiveResult(choose, shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
        assertEquals("Streusplitt", ((TextView) movement.findViewById(R.id.textArticle)).getText().toString());
        ((EditText) movement.findViewById(R.id.textAmount)).setText("12,5");
        movement.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(movement).getResultCode());

        // When the movement result arrives, the movements screen reloads its list and sets
        // RESULT_OK for its own caller.
        shadowOf(movements).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(movements).getResultCode());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(line(list, 0), line(list, 0).startsWith("12.5 kg") && line(list, 0).endsWith("Streusplitt"));

        // The sync with false is the one after which the movement is expected on the server,
        // tagged with the grit type.
        sync(done -> MultiSyncer.SyncGIS(app, false, done, null));
        JsonObject sent = serverRow("ArticleMovements", "ARTICLE_ID", 40);
        assertEquals(12.5, sent.get("AMOUNT").getAsDouble(), 0);
        assertEquals("grit", sent.get("ARTICLE_TYPE").getAsString());
    }

    @Test
    public void movementOfADeliveryNoteIsCorrectedAndSent() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        sync(done -> MultiSyncer.SyncServiceAssignments(app, true, done));
        // The service assignments open the control with the marked positions.
        List<Object> marked = new ArrayList<>(List.of(BaseData.load(DispoPositionData.class, app, 1L)));
        ServiceAssignmentControlActivity control = start(new Intent(app, ServiceAssignmentControlActivity.class).putExtra("parameterId", Parameter.SetParameter(marked)));
        RecyclerView positions = control.findViewById(R.id.listView);
        // The positions load asynchronously, and tapping the only one fills the movement list
        // below it.
        waitFor("the positions", () -> positions.getChildCount() == 1);
        positions.getChildAt(0).performClick();
        ListView movements = control.findViewById(R.id.listArticleMovements);
        assertEquals(1, movements.getAdapter().getCount());
        // The single movement reads "3 Stk" followed by the article name with its trailing
        // asterisk.
        assertTrue(line(movements, 0), line(movements, 0).startsWith("3 Stk") && line(movements, 0).endsWith("Dichtungsring *"));

        click(movements, 0);
        Intent open = nextStarted(control);
        ArticleMovementCorrectionActivity correction = start(open);
        assertEquals("3", ((TextView) correction.findViewById(R.id.textAmount)).getText().toString());
        ((EditText) correction.findViewById(R.id.textAmount)).setText("");
        correction.findViewById(R.id.buttonSave).performClick();
        assertFalse(correction.isFinishing());
        ((EditText) correction.findViewById(R.id.textAmount)).setText("2");
        ((EditText) correction.findViewById(R.id.textComment)).setText("Zwei Ringe zurück");
        correction.findViewById(R.id.buttonSave).performClick();
        // A valid amount and a comment finish the screen with RESULT_OK, but nothing is sent until
        // the next sync.
        assertEquals(Activity.RESULT_OK, shadowOf(correction).getResultCode());

        sync(done -> MultiSyncer.SyncServiceAssignments(app, false, done));
        // After the sending sync the correction is on the server as row 1, with the new amount and
        // the comment text.
        JsonObject sent = serverRow("ArticleMovementCorrections", "ID", 1);
        assertEquals(2, sent.get("AMOUNT").getAsDouble(), 0);
        assertEquals("Zwei Ringe zurück", sent.get("TEXT").getAsString());
    }
}
