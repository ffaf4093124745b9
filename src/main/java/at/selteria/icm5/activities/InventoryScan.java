/*
 * Lets the user take over an inventory item by scanning its tag, and records that as a movement
 * that is sent to the server. showTag is the one place that sets inventoryId, title, the text and
 * the visibility of the hand-over button. It is called from onCreate with the start parameter,
 * from onNewIntent with each scanned tag, and with nulls after the sync to reset the screen.
 * onClick relies on a positive inventoryId, which holds because the button is visible only then.
 */
package at.selteria.icm5.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.InventoryData;
import at.selteria.icm5.data.InventoryMovementData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

/**
 * Modul "inventoryhandover": der Benutzer scannt den Tag eines Inventars (INVENTAR) und übernimmt
 * es; die Übergabe geht gleich an den Server. Ein Tag kann auch als Parameter kommen.
 */
public class InventoryScan extends F5DrawerActivity implements View.OnClickListener {

    private TextView textInventory;
    private View buttonHandover;
    /**
     * Positive only while the shown tag refers to an INVENTAR row with a numeric reference id,
     * otherwise -1.
     */
    private long inventoryId = -1;
    /**
     * Name shown on screen and in the hand-over toast; showTag does not clear it on reset, but it
     * is only shown again once a new item replaces it.
     */
    private String title = "";

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("inventoryhandover");
        // Stores this module as the last one opened in the shared settings.
        Functions.setSharedString(this, "LastModule", "inventoryhandover");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventoryscan);
        loadDrawerToggle("inventoryhandover");

        textInventory = (TextView) findViewById(R.id.textInventory);
        buttonHandover = findViewById(R.id.buttonHandover);
        buttonHandover.setOnClickListener(this);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }

        Object tag = Parameter.GetParameter(getIntent());
        // Any parameter that is not a TagsData is treated as no tag, so the scan prompt appears.
        showTag(tag instanceof TagsData ? (TagsData) tag : null, null);
    }

    /**
     * Zeigt das Inventar des Tags; ohne Inventar den Hinweis zum Scannen (bzw. dass der Tag keines hat).
     */
    private void showTag(TagsData tag, String scannedTagId) {
        // Reset first, so a tag for another table or with an unparseable id ends with the button
        // hidden.
        inventoryId = -1;
        // The table name is compared case-insensitively, so "inventar" also matches.
        if (tag != null && tag.getRefTable() != null && tag.getRefTable().toUpperCase().equals("INVENTAR")) {
            Long id = Functions.tryParseLong(tag.getRefId());
            if (id != null) {
                inventoryId = id;
                InventoryData inventory = new InventoryData();
                inventory.loadFromDb(this, id);
                // Falls back to the tag's info text when the item is not in the local database or
                // has an empty title.
                title = inventory.isLoadedFromDb() && inventory.getTitle() != null && !inventory.getTitle().isEmpty() ? inventory.getTitle() : tag.getInfo();
            }
        }

        // Without an item, a scanned id selects the unknown-tag text and no id selects the scan
        // prompt, so an unusable start parameter also shows the prompt.
        if (inventoryId > 0) textInventory.setText(title);
        else if (scannedTagId != null) textInventory.setText(R.string.inventory_tag_unknown);
        else textInventory.setText(R.string.inventory_scan_tag);
        buttonHandover.setVisibility(inventoryId > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String tagId = Functions.ResolveNFCIntent(intent);
        if (tagId != null && !tagId.isEmpty()) {
            // An unknown tag yields null here; passing the id as well makes showTag show the
            // unknown-tag text.
            showTag(TagsData.GetFromTagId(this, tagId), tagId);
        }
    }

    /**
     * Übergabe an den angemeldeten Benutzer: Bewegung speichern und senden.
     */
    @Override
    public void onClick(View v) {
        // The movement assigns the item to the logged-in user at the current time and is saved
        // locally before the sync sends it.
        InventoryMovementData movement = BaseData.newForDb(InventoryMovementData.class);
        movement.setValue(InventoryMovementData.INVENTORY_ID, inventoryId);
        movement.setValue(InventoryMovementData.USERID, Globals.getUserId(this));
        movement.setValue(InventoryMovementData.MOVEMENT_DATE, DF.ToLong(DF.Now()));
        movement.setLocal(true);
        movement.save(this);

        // Disabled during the sync so that a second tap cannot record another movement; the
        // callback enables it again.
        buttonHandover.setEnabled(false);
        MultiSyncer.SyncForNFC(this, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                // The toast appears whatever the F5Return result holds, and the screen then resets
                // to the scan prompt.
                Toast.makeText(getContext(), getString(R.string.inventory_taken_over, title), Toast.LENGTH_LONG).show();
                buttonHandover.setEnabled(true);
                showTag(null, null);
            }
        });
    }
}
