/*
 * Opens one inventory item in two tabs, details and movements, and feeds NFC scans and catalog
 * picks into the details fragment. onCreate reads the id from the start parameter. It then builds
 * the pages at once, or waits for the location permission result, which either builds them or
 * closes the activity. While the activity is in front, NFC foreground dispatch routes scanned tags
 * to onNewIntent. onNewIntent and onActivityResult find the details fragment through the fragment
 * manager, so they do nothing until the pages exist.
 */
package at.selteria.icm5.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.fragments.InventoryItemFragment;
import at.selteria.icm5.fragments.InventoryMovementsFragment;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

/**
 * Modul "inventoryitem": ein Inventar bearbeiten und seine Bewegungen ansehen. Der Parameter ist die
 * Id als Text (aus Liste oder Nähe, "-1" oder keiner = neues Inventar) oder der gescannte Tag des
 * Inventars (NFCRedirect). Ein hier gescannter, noch freier Tag kommt in das NFC-Feld.
 */
public class InventoryItem extends F5DrawerActivity {

    /**
     * Request code matched in onRequestPermissionsResult so that results of other permission
     * requests are ignored.
     */
    private static final int PERM_REQUEST = 1;

    /**
     * Id handed to both fragments; it stays -1 when the parameter holds no parseable number, and
     * the fragments receive that value unchanged.
     */
    private long inventoryId = -1;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("inventoryitem");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        loadDrawerToggle("inventoryitem");

        // A TagsData parameter carries the id in its reference id. Any other non-null value is
        // parsed from its trimmed text, so " 42 " gives 42, while "abc" or a missing parameter
        // leaves -1.
        Object param = Parameter.GetParameter(getIntent());
        Long id = null;
        if (param instanceof TagsData) {
            id = Functions.tryParseLong(((TagsData) param).getRefId());
        } else if (param != null) {
            id = Functions.tryParseLong(String.valueOf(param).trim());
        }
        inventoryId = id != null ? id : -1;

        // ein neues Inventar bestimmt gleich seine Position, dafür braucht es die Berechtigung
        if (inventoryId > 0 || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // An id of zero or less without the permission goes to the request instead, and the
            // pages are then built only from onRequestPermissionsResult.
            loadPages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERM_REQUEST);
        }

        // Without NFC hardware the adapter is null; every later NFC call checks for that, so
        // scanning is simply unavailable.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // SINGLE_TOP delivers a dispatched tag to this running instance through onNewIntent
            // instead of starting a new one.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }
    }

    /**
     * The details fragment comes first and movements second, with the tab titles in the same
     * order, and both get the same inventoryId.
     */
    private void loadPages() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new Inventory.Pages(getSupportFragmentManager(),
                new F5Fragment[]{InventoryItemFragment.newInstance(inventoryId), InventoryMovementsFragment.newInstance(inventoryId)},
                getString(R.string.inventory_page_details), getString(R.string.inventory_page_movements)));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    /**
     * Searches the fragments attached right now and returns null before loadPages has run or while
     * the details page is not attached.
     */
    private InventoryItemFragment itemFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InventoryItemFragment) return (InventoryItemFragment) fragment;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERM_REQUEST) return;
        // Only the first entry is checked, since a single permission is requested; an empty array,
        // as from a cancelled request, counts as denied and closes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPages();
        } else {
            Toast.makeText(this, R.string.permission_denied_explanation, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch is enabled only while resumed and disabled again in onPause, the pairing
        // NfcAdapter requires.
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Gescannter Tag: ein noch freier geht an die Details (NFC_VALID), ein vergebener wird abgewiesen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String tagId = Functions.ResolveNFCIntent(intent);
        InventoryItemFragment fragment = itemFragment();
        // Without the details fragment the scan is dropped, so tags scanned while waiting for the
        // permission are lost.
        if (tagId == null || tagId.isEmpty() || fragment == null) return;

        // A tag already in the local tag table is rejected. Only an unknown tag is wrapped in a
        // new TagsData that carries nothing but its id.
        if (TagsData.GetFromTagId(this, tagId) != null) {
            Toast.makeText(this, getString(R.string.tag_already_taken, ""), Toast.LENGTH_SHORT).show();
            return;
        }
        TagsData tag = new TagsData();
        tag.setTagId(tagId);
        fragment.SendAction(Codes.NFC_VALID, tag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Artikelwahl der Details (WebViewPopup, aus dem Fragment gestartet: die unteren 16 Bit sind 201)
        InventoryItemFragment fragment = itemFragment();
        // All four conditions must hold; the result's extras are passed on unchanged under the
        // same action code 201.
        if ((requestCode & 0xffff) == 201 && resultCode == RESULT_OK && data != null && fragment != null) {
            fragment.SendAction(201, data.getExtras());
        }
    }
}
