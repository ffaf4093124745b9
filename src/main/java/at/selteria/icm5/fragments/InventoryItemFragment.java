/*
 * Edits one inventory item. Creating the view queries the server for the item and fills the
 * fields. For a new item, meaning an id not above zero, it also asks GPS for one fix and
 * reverse-geocodes it into the position field. The floating button runs save, which may first
 * store a location record; save2 then stores the item, creates local tag records for the entered
 * NFC ids and finishes the activity. The asynchronous callbacks share inventoryId, jsonObject,
 * mLocation, mAddress and locationId. SendAction takes in scanned NFC tags and the article chosen
 * under action 201, the request code the article popup is started with.
 */
package at.selteria.icm5.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.WebViewPopup;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryItemFragment extends F5Fragment implements View.OnClickListener {

    Context context;

    private EditText textDescription;
    private EditText textComment;

    private EditText textArticle;
    private EditText textPosition;
    private EditText textNfc;

    private TextView inventoryNr;

    FloatingActionButton fab;

    /**
     * Any value not above zero marks an item that is not yet on the server; loadFields, save and
     * onClick branch on that test.
     */
    private Long inventoryId = -1L;
    private String tagId;
    /**
     * Holds the loaded item row; SendAction adds ARTICLE_ID to it and save2 reads ARTICLE_ID back,
     * so a picked article reaches the save.
     */
    JSONObject jsonObject = new JSONObject();

    private Location mLocation;
    private Address mAddress;
    /**
     * Becomes positive only after a location record is saved; while it is -1, save2 leaves
     * LOCATION_ID out, and once it is set, save won't store a second location.
     */
    private Long locationId = -1L;

    public static InventoryItemFragment newInstance(long inventoryId) {
        InventoryItemFragment fragment = new InventoryItemFragment();

        Bundle args = new Bundle();
        args.putLong("inventoryId", inventoryId);
        fragment.setArguments(args);

        return fragment;
    }

    public InventoryItemFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inventoryId = getArguments().getLong("inventoryId");
        context = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("inventoryId", inventoryId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a positive saved id replaces the argument, so a restore never turns a stored item
        // back into a new one.
        if (savedInstanceState != null && savedInstanceState.getLong("inventoryId") > 0) {
            inventoryId = savedInstanceState.getLong("inventoryId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_inventoryitem, container, false);
        inventoryNr = (TextView) rootView.findViewById(R.id.inventoryNr);
        textDescription = (EditText)rootView.findViewById(R.id.textDescription);
        textComment = (EditText) rootView.findViewById(R.id.textComment);
        textArticle = (EditText) rootView.findViewById(R.id.textArticle);
        textNfc = (EditText) rootView.findViewById(R.id.textNfc);
        textPosition = (EditText) rootView.findViewById(R.id.textPosition);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fabbutton);

        // onClick tells these views apart by identity.
        Interface.setOnClickListener(this, fab, textArticle, textPosition, textNfc);

        loadData();

        return rootView;
    }

    public void loadData() {
        showLoading(fab);

        loadFields();
    }

    public void loadFields() {

        // For a new item the GPS request starts alongside the query; the query still runs, with
        // the id not above zero.
        if (inventoryId <= 0) {
            reloadPosition();
        }

        SyncParameter syncParameter = new SyncParameter();
        syncParameter.add("id", inventoryId);

        // Asynchronous; the callback fills the fields from the first element of the JSON array in
        // the response.
        Syncer.Query(context, "Inventory/GetInventoryItem", syncParameter, new Syncer.OnCallback() {

            @Override
            public void onCallback(F5Return result) {

                // A new item has nothing stored that a save could overwrite.
                boolean loaded = inventoryId <= 0;

                if (result.isError() == false) {

                    try {
                        JSONArray jsonArray = new JSONArray(result.getResponse());

                        jsonObject = jsonArray.getJSONObject(0);
                        // The id comes from the response, so later saves write to the row that is
                        // shown.
                        inventoryId = jsonObject.getLong("ID");

                        inventoryNr.setText(Functions.optString(jsonObject, "INVENTORY_NR"));
                        textDescription.setText(Functions.optString(jsonObject, "INFO"));
                        textComment.setText(Functions.optString(jsonObject, "COMMENTTEXT"));
                        textArticle.setText(Functions.optString(jsonObject, "ARTICLE_NAME"));
                        textPosition.setText(Functions.optString(jsonObject, "LOCATION_NAME"));

                        textNfc.setText(Functions.optString(jsonObject, "TAG_ID"));
                        // A parse error or an empty array jumps past this, so loaded stays at its
                        // first value: true for a new item, false for an existing one.
                        loaded = true;

                    } catch (Exception ex) {

                    }
                }

                // Runs whether or not the query failed, so the loading state always ends. The save
                // button comes back only with the item loaded, so empty fields can't overwrite it.
                if (loaded) {
                    hideLoading(fab);
                } else {
                    hideLoading();
                    Interface.toast(context, R.string.error_sync);
                }
            }
        });

    }

    /**
     * For a new item with a GPS fix, a location record is stored first, once, so its id can go
     * with the item. Every path, including failures, ends in save2.
     */
    private void save() {
        showLoading(fab);

        // Only a new item that has a GPS fix and no stored location yet gets a location record;
        // every other case goes straight to save2.
        if (inventoryId <= 0 && mLocation != null && locationId <= 0) {
            try {
                SyncParameter syncParameter = new SyncParameter();

                // If the profile key is missing or not numeric, the caught exception leaves -1 and
                // MASTER_LOCATION_ID is not sent.
                Long masterId = -1L;
                try {
                    Long profileId = Globals.getProfileId();
                    ProfileKeyData profile = ProfileKeyData.Get(context, profileId, "INV_LOCATIONGROUP");
                    masterId = Long.valueOf(profile.getValue());
                } catch (Exception ex) {
                }

                // If geocoding gave no address, mAddress is null; the exception lands in the outer
                // catch, which still calls save2 without a location.
                String street = mAddress.getAddressLine(0);
                String city = mAddress.getLocality();
                String plz = mAddress.getPostalCode();

                String title = Functions.getAddress(street, plz, city);

                JSONObject location = new JSONObject();
                location.put("ID", -1);
                location.put("TITEL", title);
                // Rounds to five decimals, e.g. 48.2081743 × 100000 = 4820817.43, rounded to
                // 4820817, divided back to 48.20817.
                location.put("POS_X", String.valueOf(Math.round(mLocation.getLatitude() * 100000) / 100000.0).replace(",", "."));
                location.put("POS_Y", String.valueOf(Math.round(mLocation.getLongitude() * 100000) / 100000.0).replace(",", "."));
                location.put("PLZ", plz);
                location.put("ORT", city);
                location.put("STRASSE", street);

                if (masterId > 0) {
                    location.put("MASTER_LOCATION_ID", masterId);
                }

                Syncer.Save(context, "ICM_LOCATIONS", location, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return result) {

                        if (!result.isError()) {
                            // The new id is the second ';'-separated field, trimmed; a field of "
                            // 57" gives locationId 57.
                            String[] arr = result.getResponse().split(";");
                            locationId = Long.valueOf(arr[1].trim());
                        }

                        // Runs after success or failure; after a failure locationId stays -1 and
                        // the item is saved without a location.
                        save2();

                    }
                });

            } catch (Exception ex) {
               save2();
            }
        } else {
            save2();
        }
    }

    /**
     * Stores the inventory record, then creates local tag records for NFC ids that don't exist
     * yet, and closes the activity with INVENTORY_HANDOVER. A failed save keeps the screen open.
     */
    private void save2() {
        SyncParameter syncParameter = new SyncParameter();

        try {
            JSONObject item = new JSONObject();

            item.put("ID", inventoryId);
            item.put("INFO", textDescription.getText().toString());
            item.put("KOMMENTAR", textComment.getText());
            item.put("INVENTARNUMMER", inventoryNr.getText());

            // The -1 default keeps the article out unless the loaded row or SendAction gave a
            // positive ARTICLE_ID.
            if (jsonObject.optLong("ARTICLE_ID", -1) > 0) {
                item.put("ARTIKEL_ID", jsonObject.optLong("ARTICLE_ID", -1));
            }

            if (locationId > 0) {
                item.put("LOCATION_ID", locationId);
            }

            Syncer.Save(context, "INVENTAR", item, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {

                    boolean saved = false;

                    if (!result.isError()) {

                        boolean insert = inventoryId < 0;

                        // The id is the second ';'-separated field of the response, so new tags
                        // point at the stored row, even when the row was just inserted.
                        inventoryId = Long.valueOf(result.getResponse().split(";")[1].trim());

                        if (!textNfc.getText().toString().equals("")) {

                            // The field is the comma-separated list that SendAction builds; each
                            // part is trimmed and lowercased and blanks are skipped, so "AB12,
                            // cd34," yields "ab12" and "cd34".
                            String[] tagIds = textNfc.getText().toString().split(",");

                            for (String tagId : tagIds) {
                                String tagIdAsLower = tagId.trim().toLowerCase();

                                if (!tagIdAsLower.equals("")) {

                                    // The lookup uses the lowercased id; a tag that already exists
                                    // is left unchanged and does not count toward saved.
                                    TagsData tag = TagsData.GetFromTagId(context, tagIdAsLower);

                                    if (tag == null) {
                                        tag = new TagsData();
                                        tag.generateCreatedTime();
                                        tag.setRefId(String.valueOf(inventoryId));
                                        tag.setRefTable("INVENTAR");
                                        tag.setTagId(tagIdAsLower);
                                        tag.setLocal(-1);

                                        tag.Save(context);
                                        saved = true;
                                    }

                                }
                            }

                        }

                    }

                    // The NFC sync runs only if a tag was created.
                    if (saved) {

                        // The callback closes the activity no matter what this sync returns.
                        MultiSyncer.SyncForNFC(context, false, new Syncer.OnCallback() {
                            @Override
                            public void onCallback(F5Return result) {

                                hideLoading(fab);
                                ((Activity) context).setResult(Codes.INVENTORY_HANDOVER);
                                ((Activity) context).finish();

                            }
                        });

                    } else if (result.isError()) {
                        // The edits stay on screen, so the user can save again.
                        hideLoading(fab);
                        Interface.toast(context, R.string.error_sync);
                    } else {
                        hideLoading(fab);
                        ((Activity) context).setResult(Codes.INVENTORY_HANDOVER);
                        ((Activity) context).finish();
                    }

                }
            });

        } catch (Exception ex) {

        }
    }

    private void reloadPosition() {

        // requestSingleUpdate delivers one fix from the GPS provider; the null Looper makes the
        // callback run on the calling thread's looper.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {

            public void onLocationChanged(Location location) {

                mLocation = location;

                Geocoder geocoder;
                geocoder = new Geocoder(context, Locale.getDefault());
                try {
                    // Asks for at most one address; an IOException leaves mAddress and the
                    // position field as they were.
                    List<Address> addresses = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1); // at most one result

                    // The field is shown and filled only when an address came back; otherwise
                    // mAddress keeps its earlier value.
                    if (addresses != null && addresses.size() > 0) {
                        mAddress = addresses.get(0);
                        textPosition.setVisibility(View.VISIBLE);
                        textPosition.setText(mAddress.getAddressLine(0));
                    }

                } catch (IOException ex) {

                }

            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {

            }
        }, null);
    }

    @Override
    public void SendAction(Integer action, Object... data) {
        // Appends the scanned id with ", " between ids, e.g. "ab12" then "cd34" gives "ab12,
        // cd34", the form save2 splits on commas.
        if (action == Codes.NFC_VALID) {

            TagsData tagsData = (TagsData) data[0];

            String oldValue = textNfc.getText().toString();

            String newValue = "";
            if (!oldValue.equals("")) {
                newValue += oldValue + ", ";
            }

            newValue += tagsData.getTagId();

            textNfc.setText(newValue);

        } else if (action == 201) {
            
            // The bundle's TITLE fills the article field; its ID is parsed into jsonObject, and a
            // non-numeric ID is swallowed, leaving any earlier ARTICLE_ID in place.
            Bundle bundle = (Bundle) data[0];

            textArticle.setText(bundle.getString("TITLE").toString());

            try {
                jsonObject.put("ARTICLE_ID", Long.valueOf(bundle.getString("ID")));
            } catch (Exception ex) {
                
            }
            
        }
    }

    @Override
    public void onClick(View v) {

        if (v == fab) {
            save();
        } else if (v == textArticle) {

            Intent intent = new Intent(context, WebViewPopup.class);
            intent.putExtra("type", "articles");
            intent.putExtra("title", getResources().getString(R.string.article));
            startActivityForResult(intent, 201);

        } else if (v == textPosition && inventoryId <= 0) {
            reloadPosition();
        }

    }
}
