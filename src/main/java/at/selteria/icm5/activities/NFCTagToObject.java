/*
 * Binds a scanned NFC tag to a facility object: the user picks one from a synced list or creates a
 * new one in a form whose address can be filled from a GPS fix and the Geocoder. onCreate checks
 * the MOBP_NFC profile key, prepares foreground dispatch, syncs, then loads the list and an
 * optional tag id from the launch extras; later scans arrive through onNewIntent. switchLayout and
 * setFabMode decide which panel and whether the commit button show, and that button appears only
 * once a tag id and a target exist. save writes the new facility if needed, then the TagsData
 * link, then restarts the screen. tagId, markedFacilityId, locationDetermined and dotsThread are
 * shared between UI handlers, the location callback and a background thread.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.NFCTagToObjectAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.MyLocation;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import com.melnykov.fab.FloatingActionButton;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as its own click and item-click listener, so onClick tells views apart by comparing the
 * source against the stored view fields.
 */
public class NFCTagToObject extends F5DrawerActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context context;
    private TextView text_newobject;
    /**
     * Filter passed to the facility query in refreshList; nothing in this class reassigns it.
     */
    private String search = "";
    private LinearLayout layoutSyncing;
    private LinearLayout layoutWaiting;
    private LinearLayout layoutTag;
    private TextView textTagId;
    private TextView textAdditional;
    private ListView listView;
    private FloatingActionButton fab;
    private Vector<FacilityData> baseFacilityData;
    private MyLocation myLocation = new MyLocation();
    private Button button_gpsdetermine;
    /**
     * Set by the location callback once a fix is taken; the dots thread polls it from its own
     * thread to stop animating, and each GPS tap and resetNewObject clear it.
     */
    private boolean locationDetermined = false;
    // The running dots thread; null once a failed lookup has stopped it.
    private Thread dotsThread;

    private EditText tno_title;
    private EditText tno_group;
    private EditText tno_assignment;
    private EditText tno_zip;
    private EditText tno_street;
    private EditText tno_city;

    /**
     * The NFC dispatch fields are built once by setUpForegroundDispatchSystem and reused on each
     * resume; all stay null on a device without an NFC adapter, which onResume and onPause check.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;
    /**
     * Hex form of the current tag's id, from the launch extras or onNewIntent; null or empty means
     * no tag yet, which keeps the commit button hidden.
     */
    private String tagId;

    private FabMode fabMode = FabMode.HIDDEN;
    private LayoutType layoutType = LayoutType.SYNCING;
    /**
     * Id of the list row tapped as the target; 0 means none, and refreshList and opening the
     * new-object form reset it.
     */
    private long markedFacilityId = 0;

    /**
     * HIDDEN hides the floating button; COMMIT shows it as the save action that calls save.
     */
    private enum FabMode {
        HIDDEN,
        COMMIT
    }

    /**
     * One value per panel, of which switchLayout shows exactly one.
     */
    private enum LayoutType {
        SYNCING,
        WAITING,
        TAG
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "NFCTagToObject/onCreate");

        super.setModule("nfctagtoobject");
        Functions.setSharedString(this, "LastModule", "nfctagtoobject");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctagtoobject);

        context = this;
        final Context cont = context;

        loadDrawerToggle("nfctagtoobject");

        layoutSyncing = (LinearLayout) findViewById(R.id.layout_syncing);
        layoutWaiting = (LinearLayout) findViewById(R.id.layout_waiting);
        layoutTag = (LinearLayout) findViewById(R.id.layout_tag);
        textTagId = (TextView) findViewById(R.id.text_tagid);
        textAdditional = (TextView) findViewById(R.id.text_additional);
        fab = (FloatingActionButton) findViewById(R.id.fabbutton);
        listView = (ListView) findViewById(R.id.listView);
        button_gpsdetermine = (Button) findViewById(R.id.button_gpsdetermine);
        tno_title = (EditText) findViewById(R.id.tno_title);
        tno_group = (EditText) findViewById(R.id.tno_group);
        tno_assignment = (EditText) findViewById(R.id.tno_assignment);
        tno_zip = (EditText) findViewById(R.id.tno_zip);
        tno_street = (EditText) findViewById(R.id.tno_street);
        tno_city = (EditText) findViewById(R.id.tno_city);

        button_gpsdetermine.setOnClickListener(this);
        fab.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        text_newobject = (TextView) findViewById(R.id.text_newobject);
        text_newobject.setOnClickListener(this);

        tno_group.setOnClickListener(this);
        tno_assignment.setOnClickListener(this);

        ProfileKeyData pkToScan = ProfileKeyData.Get(context, Globals.getProfileId(), "MOBP_NFC");
        // Scanning is allowed only when MOBP_NFC holds exactly "-1"; a missing value or any other
        // string finishes the activity before NFC or sync is set up.
        boolean scanAllow = pkToScan.getValue() != null && pkToScan.getValue().equals("-1");

        if (!scanAllow) {
            Log.d("ICM5", "NFCTerminal / NFC-Scans are not allowed (MOBP_NFC is not set)");
            ((Activity) context).finish();
            return;
        }

        // Dispatch is prepared before the sync so onResume can enable it, and the syncing panel
        // keeps the list hidden until the sync callback fills it.
        setUpForegroundDispatchSystem();
        switchLayout(LayoutType.SYNCING);

        MultiSyncer.SyncForNFC(cont, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return ffr) {

                refreshList();

                // A tag id passed as a String parameter in the launch extras skips the waiting
                // panel; a parameter of any other type is ignored.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    Object param = Parameter.GetParameter(extras);
                    if (param != null && param instanceof String) {
                        tagId = (String) param;
                    }
                }

                if (tagId == null || tagId.equals("")) {
                    switchLayout(LayoutType.WAITING);
                } else {
                    switchLayout(LayoutType.TAG);
                    textTagId.setText(Functions.formatHex(tagId));
                    textAdditional.setText("");
                }
            }
        });
    }

    /**
     * Rebuilds the adapter from a fresh query, so any earlier row selection is dropped together
     * with the old adapter.
     */
    private void refreshList() {
        markedFacilityId = 0;
        baseFacilityData = FacilityData.GetForTagToObject(context, search);
        NFCTagToObjectAdapter adapter = new NFCTagToObjectAdapter(context, baseFacilityData);
        listView.setAdapter(adapter);
    }

    /**
     * Remembers the mode and animates the button in or out; in COMMIT it also sets the continue
     * colour and the relation icon.
     */
    private void setFabMode(FabMode fabMode) {
        this.fabMode = fabMode;
        if (fabMode == FabMode.HIDDEN) {
            fab.hide(true);

        } else if (fabMode == FabMode.COMMIT) {
            fab.show(true);
            fab.setColorNormal(getResources().getColor(R.color.button_continue_bg));
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_nfc_relation));

        }
    }

    /**
     * Only SYNCING runs the loading animation; the other two modes stop it and show the new-object
     * link as well.
     */
    private void switchLayout(LayoutType lt) {
        layoutType = lt;

        final LinearLayout layout_newobject = (LinearLayout) findViewById(R.id.layout_newobject);


        if (lt == LayoutType.SYNCING) {
            AnimationDrawable loadingdrawable = (AnimationDrawable) ((ImageView) findViewById(R.id.imageLoading)).getBackground();
            loadingdrawable.start();
            Interface.setVisibility(View.GONE, layoutTag, layoutWaiting, listView, text_newobject);
            layoutSyncing.setVisibility(LinearLayout.VISIBLE);
            setFabMode(FabMode.HIDDEN);

        } else if (lt == LayoutType.WAITING) {
            AnimationDrawable loadingdrawable = (AnimationDrawable) ((ImageView) findViewById(R.id.imageLoading)).getBackground();
            loadingdrawable.stop();
            Interface.setVisibility(View.GONE, layoutTag, layoutSyncing);
            Interface.setVisibility(View.VISIBLE, layoutWaiting, text_newobject);
            // The list shows only while the new-object form is closed, so the two never appear at
            // once.
            if (layout_newobject.getVisibility() == LinearLayout.GONE) listView.setVisibility(LinearLayout.VISIBLE);
            setFabMode(FabMode.HIDDEN);

        } else if (lt == LayoutType.TAG) {

            AnimationDrawable loadingdrawable = (AnimationDrawable) ((ImageView) findViewById(R.id.imageLoading)).getBackground();
            loadingdrawable.stop();
            Interface.setVisibility(View.GONE, layoutWaiting, layoutSyncing);
            Interface.setVisibility(View.VISIBLE, layoutTag, text_newobject);
            if (layout_newobject.getVisibility() == LinearLayout.GONE) listView.setVisibility(LinearLayout.VISIBLE);
            // In TAG mode the button comes up here only for a marked row; the open-form case is
            // handled by callers such as onNewIntent.
            if (markedFacilityId != 0) setFabMode(FabMode.COMMIT);
            else setFabMode(FabMode.HIDDEN);
        }
    }


    /**
     * Builds a short label for the tag shown beneath its id: a family name when a Mifare or IsoDep
     * tech is found, otherwise a comma list of short tech names, e.g. NfcA, MifareUltralight, Ndef
     * gives "Mifare UltraLight" while NfcA, Ndef gives "NfcA,Ndef".
     */
    private String getTagInfo(Intent intent) {

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String[] resultInfo = new String[2];
        resultInfo[0] = "";
        resultInfo[1] = "";

        String techList = "";
        byte[] tagId = tag.getId();
        String[] techListAr = tag.getTechList();
        techList += "Technologies: ";
        for (int i = 0; i < techListAr.length; i++) {
            // substring(17) strips the 17-character "android.nfc.tech." prefix, so
            // "android.nfc.tech.NfcA" becomes "NfcA"; every name gets a trailing comma.
            techList += techListAr[i].substring(17) + ",";
        }
        // Drops the last comma, e.g. "Technologies: NfcA,Ndef," becomes "Technologies: NfcA,Ndef".
        resultInfo[0] += techList.substring(0, techList.length() - 1) + "\n\n";
        resultInfo[0] += "Card Type: ";
        String cardType = "Unknown";
        // A later family match overwrites resultInfo[1], so the returned label comes from the last
        // Mifare or IsoDep entry in the tag's tech order.
        for (int i = 0; i < techListAr.length; i++) {
            if (techListAr[i].equals(MifareClassic.class.getName())) {
                resultInfo[1] = "Mifare Classic";
                MifareClassic mfc = MifareClassic.get(tag);

                switch (mfc.getType()) {
                    case MifareClassic.TYPE_CLASSIC:
                        cardType = "Classic";
                        break;
                    case MifareClassic.TYPE_PLUS:
                        cardType = "Plus";
                        break;
                    case MifareClassic.TYPE_PRO:
                        cardType = "Pro";
                        break;
                }

                resultInfo[0] += "Mifare " + cardType + "\n";
                resultInfo[0] += "Size: " + mfc.getSize() + " bytes \n" +
                        "Sector Count: " + mfc.getSectorCount() + "\n" +
                        "Block Count: " + mfc.getBlockCount() + "\n";

            } else if (techListAr[i].equals(MifareUltralight.class.getName())) {
                resultInfo[1] = "Mifare UltraLight";
                MifareUltralight mful = MifareUltralight.get(tag);
                switch (mful.getType()) {
                    case MifareUltralight.TYPE_ULTRALIGHT_C:
                        cardType = "Ultralight C";
                        break;
                    case MifareUltralight.TYPE_ULTRALIGHT:
                        cardType = "Ultralight";
                        break;
                }
                resultInfo[0] += "Mifare " + cardType + "\n";

            } else if (techListAr[i].equals(IsoDep.class.getName())) {
                IsoDep isodep = IsoDep.get(tag);
                resultInfo[1] = "IsoDep";
                resultInfo[0] += "IsoDep \n";

            } else if (techListAr[i].equals(Ndef.class.getName())) {
                Ndef ndef = Ndef.get(tag);
                resultInfo[0] += "Is Writable: " + ndef.isWritable() + "\n" +
                                 "Can Make ReadOnly: " + ndef.canMakeReadOnly() + "\n";

            } else if (techListAr[i].equals(NdefFormatable.class.getName())) {
                NdefFormatable nf = NdefFormatable.get(tag);
            }
        }

        if (resultInfo[1] != null && !resultInfo[1].equals("")) {
            techList = resultInfo[1];
        } else {
            // Without a family match the fallback cuts the trailing comma and the prefix, so
            // "Technologies: NfcA,Ndef," yields "NfcA,Ndef".
            techList = techList.substring(0, techList.length() - 1).replace("Technologies: ", "").trim();
        }

        return techList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch may only be active while this activity is in front, so it is paired
        // with the disable in onPause.
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the dots animation so it no longer posts label updates once the activity is gone.
        if (dotsThread != null) dotsThread.interrupt();
        super.onDestroy();
    }

    private void setUpForegroundDispatchSystem() {

        // getDefaultAdapter returns null without NFC hardware; then no dispatch is set up and a
        // tag can only come in through the launch extras.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {

            // SINGLE_TOP makes a scan deliver its intent to this running instance through
            // onNewIntent instead of starting a new one.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                // The NDEF filter matches any MIME type with the http scheme; addDataType throws
                // only for a malformed type, which is rethrown unchecked.
                ndef.addDataType("*/*");
                ndef.addDataScheme("http");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            intentFiltersArray = new IntentFilter[]{ndef, td};

            // For tech-based dispatch a tag must support every class in one inner array:
            // Ultralight or Classic, each together with Ndef and NfcA.
            techListsArray = new String[][]{
                    new String[]{MifareUltralight.class.getName(),
                            Ndef.class.getName(),
                            NfcA.class.getName()},
                    new String[]{MifareClassic.class.getName(),
                            Ndef.class.getName(),
                            NfcA.class.getName()}
            };
        }
    }

    /**
     * Takes the scanned tag's id, then either shows it for assignment right away or, when the id
     * already has a TagsData entry, asks by prompt whether to take it over.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        try {
            String action = intent.getAction();

            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                // TAG_DISCOVERED carries the id bytes in EXTRA_ID, the other two actions read them
                // from the Tag object; both are stored through Functions.ByteArrayToHexString.
                tagId = Functions.ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));

            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                tagId = Functions.ByteArrayToHexString(tag.getId());
            }

            final String tagInfo = getTagInfo(intent);
            // A null result means no entry uses this tag id yet, so it can be assigned directly.
            final TagsData tagsData = TagsData.GetFromTagId(context, tagId);
            if (tagsData == null) {
                switchLayout(LayoutType.TAG);
                textTagId.setText(Functions.formatHex(tagId));
                textAdditional.setText(tagInfo);

                LinearLayout layout_newobject = (LinearLayout) findViewById(R.id.layout_newobject);
                // The button comes up only when a target exists, either a marked list row or the
                // open new-object form.
                if (markedFacilityId != 0 || layout_newobject.getVisibility() == LinearLayout.VISIBLE) setFabMode(FabMode.COMMIT);

            } else {
                String owner = getResources().getString(R.string.tag_already_taken);
                String otablefriendly = "";

                // RefTable is compared upper-cased to pick a label and, through RefId, the current
                // owner's name; a failed lookup leaves just the label.
                if (tagsData.getRefTable().toUpperCase().equals("ICM_LOCATIONS")) {
                    otablefriendly = getResources().getString(R.string.object);
                    try {
                        FacilityData fdata = FacilityData.Get(context, Long.valueOf(tagsData.getRefId()));
                        otablefriendly += " " + fdata.getTitle();
                    } catch (Exception e) {

                    }
                } else if (tagsData.getRefTable().toUpperCase().equals("USERS")) {
                    otablefriendly = getResources().getString(R.string.employee);
                    try {
                        EmployeeData edata = EmployeeData.Get(context, Long.valueOf(tagsData.getRefId()));
                        otablefriendly += " " + edata.getName();
                    } catch (Exception e) {

                    }
                } else if (tagsData.getRefTable().toUpperCase().equals("ICM_PROJEKTE")) {
                    otablefriendly = getResources().getString(R.string.assignment);
                    try {
                        AssignmentData adata = AssignmentData.Get(context, Long.valueOf(tagsData.getRefId()));
                        otablefriendly += " " + adata.getTitle();
                    } catch (Exception e) {

                    }
                } else if (tagsData.getRefTable().toUpperCase().equals("CHECKIN")) {
                    otablefriendly = getResources().getString(R.string.nfcterminal);
                }

                // The label is wrapped as " (label name)" and inserted into the tag_already_taken
                // format string; an unmatched RefTable inserts an empty string instead.
                if (!otablefriendly.equals("")) otablefriendly = " (" + otablefriendly + ")";
                owner = String.format(owner, otablefriendly);

                // Confirming shows the tag as in the unowned case, so saveTag later overwrites the
                // existing entry; declining clears tagId, which the button checks treat as no tag.
                Interface.OpenPrompt(context, owner, true, new IOnPromptCallback() {
                    @Override
                    public void onPromptCallback(boolean result) {
                        if (result) {
                            switchLayout(LayoutType.TAG);
                            textTagId.setText(Functions.formatHex(tagId));
                            textAdditional.setText(tagInfo);

                            LinearLayout layout_newobject = (LinearLayout) ((Activity) context).findViewById(R.id.layout_newobject);
                            if (markedFacilityId != 0 || layout_newobject.getVisibility() == LinearLayout.VISIBLE) setFabMode(FabMode.COMMIT);

                        } else {
                            tagId = "";
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CLOSE_ALL from a started screen closes this one and, through the base class, the others.
        if (resultCode == Codes.CLOSE_ALL) {
            finish();
            closeAllActivities(true);

        } else if (resultCode == Codes.CATALOG_CHOOSEN) {
            // The chosen facility's id is kept as the group field's view tag, which save reads
            // back as the master id.
            Object param = Parameter.GetParameter(data.getStringExtra("parameterId"));
            if (param instanceof FacilityData) {
                FacilityData node = (FacilityData) param;

                tno_group.setText(node.getTitle());
                tno_group.setTag(node.getId());
            }

        } else if (resultCode == Codes.ASSIGNMENT_MARKED) {
            // The id falls back to 0 when the extra is missing; it is stored as the view tag that
            // save reads.
            long assignmentId = data.getLongExtra("assignmentId", 0);
            AssignmentData assignmentData = AssignmentData.Get(context, assignmentId);
            tno_assignment.setTag(assignmentId);
            tno_assignment.setText(assignmentData.getTitle());
        }
    }

    @Override
    public void onClick(View source) {
        if (source == fab) {
            this.save();

        } else if (source == text_newobject) {
            final LinearLayout layout_newobject = (LinearLayout) findViewById(R.id.layout_newobject);
            // The new-object link toggles the form; its text switches between cancel and
            // new-object to match.
            if (layout_newobject.getVisibility() == LinearLayout.GONE) {
                layout_newobject.setVisibility(LinearLayout.VISIBLE);
                text_newobject.setText(getResources().getString(R.string.cancel_label));
                text_newobject.setTextColor(getResources().getColor(R.color.text_light));
                listView.setVisibility(LinearLayout.GONE);
                // Opening the form drops any list selection, since the form is now the target.
                markedFacilityId = 0;

                if (tagId == null || tagId.equals("")) setFabMode(FabMode.HIDDEN);
                else setFabMode(FabMode.COMMIT);

            } else {
                resetNewObject();
                layout_newobject.setVisibility(LinearLayout.GONE);
                text_newobject.setText(getResources().getString(R.string.new_object));
                text_newobject.setTextColor(getResources().getColor(R.color.text_additional));
                listView.setVisibility(LinearLayout.VISIBLE);

                // Opening the form reset markedFacilityId and hid the list, so closing it ends
                // here with the button hidden.
                if (tagId == null || tagId.equals("") || markedFacilityId <= 0) setFabMode(FabMode.HIDDEN);
            }
        } else if (source == button_gpsdetermine) {
            // Clearing the flag first lets the dots loop run and lets the next fix be accepted.
            locationDetermined = false;
            StartLocationDotsThread();
            GetLocation();

        } else if (source == tno_group) {
            // The chooser's pick returns through onActivityResult as CATALOG_CHOOSEN.
            int itype = 1;
            String anyArray = Parameter.SetParameter(itype);
            Interface.StartIntent("facilitychooser", context, anyArray);

        } else if (source == tno_assignment) {
            // The chosen assignment returns through onActivityResult as ASSIGNMENT_MARKED.
            Interface.StartIntent("assignmentspopup", context);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row can be marked before any scan; the button then waits until a tag arrives through
        // onNewIntent.
        FacilityData fd = (FacilityData) parent.getItemAtPosition(position);
        markedFacilityId = fd.getId();

        if (tagId == null || tagId.equals("")) setFabMode(FabMode.HIDDEN);
        else setFabMode(FabMode.COMMIT);
    }

    /**
     * Back first closes an open new-object form through the same path as its link, and only leaves
     * the screen when the form is closed.
     */
    private void checkBack() {
        final LinearLayout layout_newobject = (LinearLayout) findViewById(R.id.layout_newobject);
        if (layout_newobject.getVisibility() == LinearLayout.VISIBLE) {
            onClick(text_newobject);
        } else finish();
    }

    @Override
    public void onBackPressed() {
        checkBack();
    }

    @Override
    public boolean onKeyDown(final int keycode, KeyEvent event) {
        // Back key presses go straight to checkBack without reaching the superclass handler.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            checkBack();
            return false;

        } else return super.onKeyDown(keycode, event);
    }

    /**
     * Clears the form and its view tags so save cannot pick up a stale group or assignment id, and
     * resets the GPS label.
     */
    private void resetNewObject() {
        locationDetermined = false;
        tno_title.setText("");
        tno_group.setText("");
        tno_group.setTag(null);
        tno_assignment.setText("");
        tno_assignment.setTag(null);
        tno_zip.setText("");
        tno_city.setText("");
        tno_street.setText("");
        button_gpsdetermine.setText(getResources().getString(R.string.gps_determine));
    }

    /**
     * Animates the GPS button label every 500 ms until the thread is interrupted or a fix is
     * taken, posting each change to the UI thread.
     */
    private void StartLocationDotsThread() {
        final Context cont = context;
        final String placeText = getResources().getString(R.string.gps_determination);
        // Interrupting an earlier thread keeps repeated taps from running two animations on the
        // same button.
        if (dotsThread != null) dotsThread.interrupt();

        Thread IconHider;
        IconHider = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted() && !locationDetermined) {
                        if (cont != null) {
                            ((Activity) cont).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An update queued before a failure set dotsThread to null is
                                    // dropped, so it cannot overwrite the failure text.
                                    if (dotsThread == null) return;
                                    String currentlabel = button_gpsdetermine.getText().toString();
                                    String cleared = currentlabel.replace(".", "");
                                    // E.g. a label ending " .." loses two characters without dots,
                                    // so numdots is 2 and the next label ends in three dots; after
                                    // three it returns to the bare text.
                                    int numdots = currentlabel.length() - cleared.length();

                                    if (numdots == 0) {
                                        button_gpsdetermine.setText(placeText + " .");

                                    } else if (numdots == 1) {
                                        button_gpsdetermine.setText(placeText + " ..");

                                    } else if (numdots == 2) {
                                        button_gpsdetermine.setText(placeText + " ...");

                                    } else {
                                        button_gpsdetermine.setText(placeText);
                                    }
                                }
                            });
                            Thread.sleep(500);
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        // Stored before start so the UI runnables and GetLocation see this thread.
        dotsThread = IconHider;
        IconHider.start();
    }

    /**
     * Returns whether MyLocation took the request; the fix itself arrives later in gotLocation.
     */
    private boolean GetLocation() {
        final Context cont = context;
        boolean result = myLocation.getLocation(context, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                if (cont == null) return;
                try {
                    // Only the first non-null location is used; setting the flag also ends the
                    // dots loop at its next check.
                    if (location != null && !locationDetermined) {
                        locationDetermined = true;
                        ((Activity) cont).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_gpsdetermine.setText(getResources().getString(R.string.gps_determine));
                                ResolveCoordinates(cont, location.getLatitude(), location.getLongitude());
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("ICM5", "Defect/GotLocation", e);
                }

                try {
                    // Reached with the flag still false when the callback brings no location, so
                    // the animation stops and the label shows failure.
                    if (!locationDetermined) {
                        dotsThread.interrupt();
                        dotsThread = null;
                        ((Activity) cont).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_gpsdetermine.setText(getResources().getString(R.string.gps_determination_failed));
                            }
                        });
                    }
                } catch (Exception ex) {
                }
            }
        });
        // When the request is refused no callback will stop the animation, so it is stopped here
        // at once.
        if (!result) {
            dotsThread.interrupt();
            dotsThread = null;
            button_gpsdetermine.setText(getResources().getString(R.string.gps_determination_failed));
        }
        return result;
    }

    /**
     * Fills zip, street and city from the first Geocoder result; an empty result list changes
     * nothing, and a Geocoder error is only logged.
     */
    private void ResolveCoordinates(Context context, double lat, double lng) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                if (address.getPostalCode() != null && !address.getPostalCode().isEmpty()) tno_zip.setText(address.getPostalCode());
                else tno_zip.setText("");

                String street = "";
                if (address.getThoroughfare() != null && !address.getThoroughfare().isEmpty()) street = address.getThoroughfare();
                // The street is the thoroughfare and feature name joined by a space, e.g. "Main
                // Street" and "12" give "Main Street 12".
                if (address.getFeatureName() != null && !address.getFeatureName().isEmpty()) {
                    if (!street.equals("")) street += " ";
                    street += address.getFeatureName();
                }
                tno_street.setText(street);

                if (address.getLocality() != null && !address.getLocality().isEmpty()) {
                    tno_city.setText(address.getLocality());
                    // With a locality the street becomes e.g. "Main Street 12, Linz", and the
                    // final setText below replaces the earlier one with it.
                    if (street != "") street += ", " + address.getLocality();

                } else tno_city.setText("");
                tno_street.setText(street);
            }
        } catch(Exception e) {
            Log.e("ICM5", "Defect/ResolveCoordinates", e);
        }
    }

    /**
     * With the form open a new facility is built and linked; with it closed only a marked row with
     * an id above 0 is linked, otherwise nothing happens.
     */
    private void save() {
        FacilityData fd;
        LinearLayout layout_newobject = (LinearLayout) findViewById(R.id.layout_newobject);

        if (layout_newobject.getVisibility() == LinearLayout.VISIBLE) {
            fd = new FacilityData();
            // New facilities get local -1 and tree type 0, the same -1 that saveTag sets on tag
            // entries.
            fd.setLocal(-1);
            fd.setTreeType(0);
            fd.generateCreatedTime();

            fd.setTitle(tno_title.getText().toString());
            fd.setStreet(tno_street.getText().toString());
            fd.setZip(tno_zip.getText().toString());
            fd.setCity(tno_city.getText().toString());

            Object tagmaster = tno_group.getTag();
            // The group and assignment ids come back from the view tags via toString and
            // Long.valueOf.
            if (tagmaster != null) fd.setMasterId(Long.valueOf(tagmaster.toString()));

            Object tagassignment = tno_assignment.getTag();
            if (tagassignment != null) fd.setAssignmentId(Long.valueOf(tagassignment.toString()));

            // An empty title blocks saving: only a toast is shown and the form stays open.
            if (fd.getTitle().equals("")) {
                Toast.makeText(context, getResources().getString(R.string.object_title_must), Toast.LENGTH_SHORT).show();

            } else {
                fd.Save(context);
                // The id read after Save is the one linked to the tag.
                saveTag(fd.getId());
            }
        } else if (markedFacilityId > 0) saveTag(markedFacilityId);
    }

    private void saveTag(long locationId) {
        // Reusing the entry for this tag id makes a confirmed takeover replace its owner rather
        // than add a second entry; only new entries get a creation time.
        TagsData td = TagsData.GetFromTagId(context, tagId);
        if (td == null) {
            td = new TagsData();
            td.generateCreatedTime();
        }

        td.setTagId(tagId);
        // ICM_LOCATIONS is the table name onNewIntent maps to the object label.
        td.setRefTable("ICM_LOCATIONS");
        td.setRefId(String.valueOf(locationId));
        td.setLocal(-1);
        td.Save(context);

        done();
    }

    /**
     * Starts this module again and finishes the current instance, so the next assignment begins
     * from a fresh sync and list.
     */
    private void done() {
        Interface.StartIntent("nfctagtoobject", context);
        finish();
    }
}
