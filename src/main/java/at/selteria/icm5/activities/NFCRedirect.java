/*
 * Routes a scanned NFC tag to the right screen of the app. onCreate first reads the NDEF text
 * records; if any names a server switch, it logs out, stores the new server setting and restarts
 * at Login. Otherwise it checks the profile's NFC permission and the user's NFC preferences,
 * optionally syncs, then loads the profile modules and the tag record. checkWhatToStart picks a
 * target by the tag's reference table and the enabled modules, and reports "close" or "nothing"
 * through a callback so that afterSync can finish the activity. A terminal wake lock and NFC
 * foreground-dispatch settings are held as fields shared by the lifecycle methods.
 */
package at.selteria.icm5.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.NFCLogData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NFCRedirect extends F5BaseActivity {

    /**
     * Only used to build the broadcast action below, so the action string changes if this value
     * does.
     */
    private static String PACKAGE_NAME = "at.selteria.icm5mrtest";
    /**
     * Sent through LocalBroadcastManager when a tracking tag is confirmed; receivers must register
     * for exactly this action.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".nfc_broadcast";

    /**
     * Stays null when the device has no NFC adapter; onResume then skips foreground dispatch.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    Context context;

    /**
     * Filled by loadModules; checkWhatToStart decides everything by plain name membership in this
     * list.
     */
    List<String> modulesFromProfile = new Vector<String>();

    /**
     * Taken from the launch extras when present, otherwise resolved from the NFC intent in
     * loadTag.
     */
    String tagId = null;
    /**
     * Null when no stored record matches tagId; that null is what sends checkWhatToStart into its
     * unknown-tag branches.
     */
    TagsData tagsData = null;

    /**
     * Acquired only for terminal profiles, so it can still be null when close or onDestroy try to
     * release it.
     */
    private PowerManager.WakeLock wakelock = null;
    /**
     * Gates both the acquire and the release; the release is wrapped in a catch so a null or
     * already released lock doesn't stop finishing.
     */
    private boolean activateWL = true;

    /**
     * These default to true and are overwritten from the shared preferences in onCreate before any
     * routing happens.
     */
    boolean nfc_checkin = true;
    boolean nfc_objectcontrol = true;
    boolean nfc_bookings = true;
    boolean nfc_isterminal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // No transition animation, so the redirect activity passes without a visible screen
        // change.
        overridePendingTransition(0, 0);
        // Only builds the adapter, intent and filters; dispatch itself is enabled later in
        // onResume.
        setUpForegroundDispatchSystem();

        Log.d("ICM5", "NFCRedirect/onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfcredirect);

        context = this;

        Bundle extras = getIntent().getExtras();

        try {

            // The generic parameter is only accepted when it is a String; any other type leaves
            // tagId null.
            Object o = Parameter.GetParameter(extras);
            if (o != null && o instanceof String) tagId = String.valueOf(o);

            try {
                // A non-empty TAGID extra wins over the generic parameter; a failure here is
                // swallowed so the other source still counts.
                String s = extras.getString("TAGID");
                if (s != null && !s.equals("")) tagId = s;
            } catch (Exception se) {
            }

            // A server-switch tag bypasses login, permission and routing; the activity then stays
            // open until switchServer's delayed task closes it.
            if (!isServerSwitchTag()) {

                String userHash = Functions.getSharedUserHash(context);
                // With an empty shared user hash the tag is not processed at all.
                if (userHash.equalsIgnoreCase("")) {
                    finish();
                } else {

                    // check permission NFC allowed for profile
                    boolean nfc_allowed = ProfileKeyData.IsKeySet(context, "MOBP_NFC");
                    Log.d("ICM5", "NFCRedirect/oncreate, nfc_allowed: " + String.valueOf(nfc_allowed));
                    if (nfc_allowed == false) {
                        nfcNotAllowed();
                    } else {

                        // check "Terminal" (PROFILE - MOBP_TERMINAL available)
                        nfc_isterminal = ProfileKeyData.IsKeySet(context, "MOBP_TERMINAL");
                        Log.d("ICM5", "NFCRedirect/oncreate, nfc_isterminal: " + String.valueOf(nfc_isterminal));

                        // configured options via pref
                        nfc_checkin = Functions.getSharedBoolean(context, "PREF_NFC_CHECKIN", true);
                        Log.d("ICM5", "NFCRedirect/oncreate, nfc_checkin: " + String.valueOf(nfc_checkin));
                        nfc_objectcontrol = Functions.getSharedBoolean(context, "PREF_NFC_OBJECTCONTROL", true);
                        Log.d("ICM5", "NFCRedirect/oncreate, nfc_objectcontrol: " + String.valueOf(nfc_objectcontrol));
                        nfc_bookings = Functions.getSharedBoolean(context, "PREF_NFC_BOOKINGS", true);
                        Log.d("ICM5", "NFCRedirect/oncreate, nfc_bookings: " + String.valueOf(nfc_bookings));

                        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when a tag
                        // is scanned on a terminal.
                        if (activateWL && nfc_isterminal == true) {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            wakelock = pm.newWakeLock(
                                    PowerManager.FULL_WAKE_LOCK |
                                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "icm5");
                            wakelock.acquire();
                        }

                        // Terminals with a positive MOBP_TERMINAL_SYNC_BGMIN skip the sync and
                        // route at once; for example 5 leads straight to afterSync, while 0 or a
                        // non-terminal syncs first.
                        boolean startsync = true;
                        if (nfc_isterminal == true) {
                            if (ProfileKeyData.GetIntValue(context, "MOBP_TERMINAL_SYNC_BGMIN", 0) > 0) {
                                startsync = false;
                            }
                        }

                        // With all three NFC options switched off there is nothing to route to, so
                        // the activity closes.
                        if (nfc_checkin == false && nfc_objectcontrol == false && nfc_bookings == false) {
                            nfcNotAllowed();
                        } else {
                            if (startsync) {
                                sync();
                            } else {
                                afterSync();
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            finish();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Suppressed again here so no animation shows when the window gains or loses focus.
        overridePendingTransition(0, 0);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns true when the first NDEF message holds one or more server-switch records, false when
     * there are none or when reading fails (for example no NDEF messages, so rawMsgs is null).
     */
    private boolean isServerSwitchTag() {

        Log.d("ICM5", "NFCRedirect/isServerSwitchTag");

        try {

            Vector<String> switchServerIdents = new Vector<String>();
            Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message is examined.
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            NdefRecord[] records = msg.getRecords();
            for (NdefRecord record : records) {

                byte[] payload = record.getPayload();
                String text;

                try {

                    // Decodes an NDEF Text record: bit 7 of the status byte selects UTF-16 over
                    // UTF-8, bits 0 to 5 give the language code length; e.g. status 0x02 means
                    // UTF-8 with a 2-byte code, so the text starts at index 3.
                    String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                    int languageCodeLength = payload[0] & 0x3f;
                    // language code is decoded but not used
                    new String(payload, 1, languageCodeLength, "US-ASCII");
                    text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

                } catch (Exception ueex) {

                    // Non-text or too short payloads fall back to the default charset, so their
                    // raw bytes are still searched; an empty payload becomes an empty string.
                    text = new String(payload);
                }

                // Matching is case-insensitive and each record adds at most one ident, checked in
                // the order d, p, t; two records with the same marker add it twice.
                if (text.toLowerCase().contains("icmssd")) {
                    switchServerIdents.add("d");
                } else if (text.toLowerCase().contains("icmssp")) {
                    switchServerIdents.add("p");
                } else if (text.toLowerCase().contains("icmsst")) {
                    switchServerIdents.add("t");
                }
            }

            Log.d("ICM5", "NFCRedirect/size " + String.valueOf(switchServerIdents.size()));

            // A single ident switches directly; several let the user choose.
            if (switchServerIdents.size() == 1) {

                switchServer(switchServerIdents.get(0));
                return true;

            } else if (switchServerIdents.size() > 1) {

                List<CharSequence> types = new Vector<CharSequence>();
                for (String str : switchServerIdents) {
                    // The display list is built in the same order as switchServerIdents, so the
                    // spinner's chosen index maps straight back to an ident.
                    types.add(Globals.getSSString(context, str));
                }

                CharSequence[] types_ar = (CharSequence[]) types.toArray
                        (new CharSequence[switchServerIdents.size()]);

                Interface.OpenSpinner(context,
                        context.getResources().getString(R.string.choose_server), types_ar, new IOnCallback() {
                            @Override
                            public void onCallback(Object... params) {
                                int pos = (Integer) params[0];
                                switchServer(switchServerIdents.get(pos));
                            }
                        });

                return true;
            }
        } catch (Exception iex) {
        }

        return false;
    }

    /**
     * The switch runs after a 2 second delay on the main looper; logout, storing the setting and
     * re-initialisation happen in that order so Globals.init reads the new setting.
     */
    private void switchServer(String serverSetting) {

        Log.d("ICM5", "NFCRedirect/switchServer " + serverSetting);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                try {

                    Log.d("ICM5", "NFCRedirect/delayed");

                    Globals.logout(context);

                    Log.d("ICM5", "NFCRedirect/logged out");

                    Functions.setSharedString(context, "Server_Setting", serverSetting);

                    Log.d("ICM5", "NFCRedirect/changed ss");

                    Globals.init(context);

                    Log.d("ICM5", "NFCRedirect/new init");

                    String s = String.format(context.getResources().getString(R.string.server_switch),
                            Globals.getSSString(context, serverSetting));
                    Toast.makeText(context, s, Toast.LENGTH_SHORT).show();

                } catch (Exception ex) {
                    Log.e("ICM5", "NFCRedirect/delayed", ex);
                } finally {
                    Log.d("ICM5", "NFCRedirect/finally");
                    Intent x = new Intent(getApplicationContext(), Login.class);
                    x.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    close();
                    Log.d("ICM5", "NFCRedirect/closed");
                    startActivity(x);
                }
            }

        }, 2000);
    }

    /**
     * afterSync runs on every sync callback; the response is not inspected, so routing continues
     * with local data after a failed sync.
     */
    private void sync() {

        MultiSyncer.SyncForNFC(context, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return response) {
                afterSync();
            }
        });
    }

    /**
     * Modules must be loaded before checkWhatToStart reads them; any result other than close or
     * nothing is ignored here.
     */
    private void afterSync() {

        loadModules();
        if (loadTag()) {

            checkWhatToStart(new IOnCallback() {
                @Override
                public void onCallback(Object... params) {

                    if (params[0].toString().equals("close")) {
                        close();
                    } else if (params[0].toString().equals("nothing")) {
                        nothingToStart();
                    }
                }
            });

        } else {
            // The route is abandoned when no tag id exists at all.
            tagNotResolved();
        }
    }

    private void nfcNotAllowed() {
        Log.d("ICM5", "NFCRedirect / NFC not allowed");
        close();
    }

    private void tagNotResolved() {
        Log.d("ICM5", "NFCRedirect / TagId could not be resolved");
        close();
    }

    private void nothingToStart() {
        Log.d("ICM5", "NFCRedirect / NothingToStart");
        close();
    }

    private void loadModules() {
        modulesFromProfile = ProfileKeyData.GetModules(this, Globals.getProfileId());
        Log.d("ICM5", "NFCRedirect/loadModules " + String.valueOf(modulesFromProfile.size()));
    }

    /**
     * Returns true whenever a tag id exists, even if no stored record matches it, so unknown tags
     * still reach checkWhatToStart.
     */
    private boolean loadTag() {

        if (tagId == null || tagId.equals("")) {
            tagId = Functions.ResolveNFCIntent(getIntent());
        }

        if (tagId == null || tagId.equals("")) {
            Log.d("ICM5", "NFCRedirect/loadTag NULL");
            return false;
        } else {
            Log.d("ICM5", "NFCRedirect/loadTag " + tagId);
            tagsData = TagsData.GetFromTagId(this, tagId);
            return true;
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins, so their order sets priority:
     * unknown tags go to nfcnewtag, then the facility prompt, then the invalid-tag screen.
     */
    private void checkWhatToStart(final IOnCallback resp) {

        // Encodes the tag id as the launch parameter for most targets; some later branches pass
        // the whole tagsData instead.
        String param = Parameter.SetParameter(tagId);

        Log.d("ICM5", "NFCRedirect/checkWhatToStart - tagsData == null: " + String.valueOf(tagsData == null));
        Log.d("ICM5", "NFCRedirect/checkWhatToStart - contains nfctagtoobject: " + String.valueOf(modulesFromProfile.contains("nfctagtoobject")));
        Log.d("ICM5", "NFCRedirect/checkWhatToStart - contains nfcterminal: " + String.valueOf(modulesFromProfile.contains("nfcterminal")));

        if (tagsData == null && modulesFromProfile.contains("nfcnewtag")) {
            // new tag
            writeLog("invalid tag | newnfc");
            Log.d("ICM5", "NFCRedirect/checkWhatToStart - no tag - open new tag activity");
            Interface.StartIntent("nfcnewtag", context, param);
            resp.onCallback("close");
        } else if (tagsData == null && modulesFromProfile.contains("facilitymanagement")) {

            String msg = String.format(getContext().getResources().getString(R.string.assign_tag_to_object), tagId);

            // Either answer closes the activity directly; resp is not called in this branch.
            Interface.OpenPrompt(getContext(), msg, true, new IOnPromptCallback() {
                @Override
                public void onPromptCallback(boolean yes) {
                    if (yes) {
                        Intent x = new Intent(context, FacilityChooser.class);
                        x.putExtra("tagId", tagId);
                        startActivity(x);
                        close();
                    } else {
                        close();
                    }
                }
            });

        } else if (tagsData == null) {
            // tag not found
            writeLog("invalid tag | checkin");
            Log.d("ICM5", "NFCRedirect/checkWhatToStart - nfcterminal invalid");
            Interface.StartIntent("nfcterminalinvalid", context, param);
            resp.onCallback("close");

        } else if (tagsData != null && tagsData.getRefTable().toUpperCase().equals("ICM_LOCATIONS")
                && ((modulesFromProfile.contains("objectcontrol") && nfc_objectcontrol == true)
                || (modulesFromProfile.contains("bookings") && nfc_bookings == true)
                || modulesFromProfile.contains("asylum")
                || modulesFromProfile.contains("facilitymanagement")
                || modulesFromProfile.contains("tracking"))) {

            if (modulesFromProfile.contains("objectcontrol") && nfc_objectcontrol == true) {
                writeLog("tag found | objectcontrol");
                Log.d("ICM5", "NFCRedirect/checkWhatToStart - nfcobjectcontrol");
                Interface.StartIntent("nfcobjectcontrol", context, param);
                resp.onCallback("close");
            } else if (modulesFromProfile.contains("asylum")) {
                writeLog("tag found | asylumobject");
                Log.d("ICM5", "NFCRedirect/checkWhatToStart - asylum");
                Interface.StartIntent("asylum", context, param);
                resp.onCallback("close");
            } else if (modulesFromProfile.contains("facilitymanagement")) {
                Log.d("ICM5", "NFCRedirect/checkWhatToStart - facilitymanagement");
                Interface.StartIntent("facilitymanagement", context, param);
                resp.onCallback("close");
            } else if (modulesFromProfile.contains("tracking")) {

                // Prefixes the prompt with the current time, e.g. "14:05: " followed by the found
                // text and tag info.
                SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String current = sdfT.format(new Date());
                String msg = current + ": " + getContext().getResources().getString(R.string.nfc_found) + " - " + tagsData.getInfo();
                Interface.OpenPrompt(getContext(), msg, false, new IOnPromptCallback() {
                    @Override
                    public void onPromptCallback(boolean yes) {
                        // Logging, broadcast and close happen only after the user confirms.
                        if (yes) {

                            writeLog(tagsData.getInfo());

                            //broadcast
                            Intent intent = new Intent(ACTION_BROADCAST);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            resp.onCallback("close");
                        }
                    }
                });


            } else {
                // Reached when only the bookings condition made the outer test true, since no
                // inner branch handles bookings for locations.
                resp.onCallback("nothing");
            }

        } else if (tagsData != null && tagsData.getRefTable().toUpperCase().equals("ICM_CHECKPOINTS") &&
                (modulesFromProfile.contains("facilitymanagement"))) {

            Log.d("ICM5", "NFCRedirect/checkWhatToStart - facilitymanagement");
            Interface.StartIntent("facilitymanagement", context, param);
            resp.onCallback("close");

        } else if (tagsData != null && tagsData.getRefTable().toUpperCase().equals("ICM5_ASYLUMSEEKER") &&
                (modulesFromProfile.contains("asylum"))) {

            // Looks up the asylum seeker referenced by the tag; only exactly one result opens the
            // person screen, while errors or other counts just close.
            SyncParameter p = new SyncParameter();
            p.add("asylumSeekerId", tagsData.getRefId());

            Syncer.Query(getContext(), "Asylum/GetAsylumSeekers", p, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return response) {

                    if (!response.isError()) {

                        try {
                            JSONArray jResult = new JSONArray(response.getResponse());
                            if (jResult.length() == 1) {
                                JSONObject jLocation = jResult.getJSONObject(0);
                                String param = Parameter.SetParameter(jLocation.toString());

                                Interface.StartIntent("person", getContext(), param);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    resp.onCallback("close");
                }
            });

        } else if (tagsData != null && tagsData.getRefTable().toUpperCase().equals("ICM_PROJEKTE")
                && modulesFromProfile.contains("bookings") && nfc_bookings == true) {

            writeLog("tag found | bookings");
            Log.d("ICM5", "NFCRedirect/checkWhatToStart - bookings");

            // The booking screen opens only when a stored assignment has the referenced id;
            // otherwise an error toast shows, and both cases close.
            long aId = Long.valueOf(tagsData.getRefId());
            AssignmentData ad = AssignmentData.Get(context, aId);
            if (ad != null && ad.getId() == aId) {
                Interface.StartIntent("bookings", context, true, param);
            } else {
                Toast.makeText(context, R.string.nfcbooking_error_3, Toast.LENGTH_SHORT).show();
            }
            resp.onCallback("close");

        } else if (tagsData != null && (tagsData.getRefTable().toUpperCase().equals("USERS")
                || tagsData.getRefTable().toUpperCase().equals("CHECKIN"))
                && modulesFromProfile.contains("nfcterminal") && nfc_checkin == true) {

            writeLog("tag found | user or checkin");
            Log.d("ICM5", "NFCRedirect/checkWhatToStart - nfcterminal 2");
            // Terminals go full screen before the 1 second delay that precedes opening the
            // employee screen.
            if (nfc_isterminal)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Passes the whole tag record rather than only its id to the employee screen.
            final String parameterId_Tag = Parameter.SetParameter(tagsData);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Interface.StartIntent("nfcemployee", context, parameterId_Tag);
                    resp.onCallback("close");
                }

            }, 1000);

        } else if (tagsData != null && tagsData.getRefTable().toUpperCase().equals("INVENTAR")) {

            String param_id_tag = Parameter.SetParameter(tagsData);
            Interface.StartIntent("inventoryitem", context, param_id_tag);
            resp.onCallback("close");

        } else if (tagsData != null && tagsData.getRefTable().toUpperCase().equals("ICM_FAHRZEUGE")) {

            String param_id_tag = Parameter.SetParameter(tagsData);
            Interface.StartIntent("vehicletakeover", context, param_id_tag);
            resp.onCallback("close");

        } else {
            // Tags whose table matches no branch, or whose module is missing, report nothing,
            // which afterSync turns into close.
            resp.onCallback("nothing");
        }
    }

    /**
     * Appends the record's id, table and reference when a tag was found, e.g. "tag found |
     * bookings, tagsData: id=3,refTable=ICM_PROJEKTE,refId=12", and stores it with tagId.
     */
    private void writeLog(String msg) {

        if (tagsData != null)
            msg += ", tagsData: id=" + tagsData.getId() +
                    ",refTable=" + tagsData.getRefTable() +
                    ",refId=" + tagsData.getRefId();

        NFCLogData.Insert(context, msg, tagId);
    }

    /**
     * Every exit path of the routing goes through here so the terminal wake lock is released
     * before finishing.
     */
    private void close() {
        if (activateWL) {
            try {
                wakelock.release();
            } catch (Exception ex) {
            }
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gives this activity priority for new tag scans while it is in front, provided the device
        // has an adapter.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
    }

    @Override
    public void onDestroy() {
        // Released again in case finish came from a path other than close; a second release throws
        // and is swallowed.
        if (activateWL) {
            try {
                wakelock.release();
            } catch (Exception ex) {
            }
        }
        super.onDestroy();
    }

    private void setUpForegroundDispatchSystem() {

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            // no nfc
        } else {

            // Reopens this same class as single-top, so scans during routing land in onNewIntent
            // instead of starting a new instance.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                            getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);

            // Matches NDEF tags of any MIME type or http URI; ACTION_TAG_DISCOVERED below catches
            // the rest.
            IntentFilter mif = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

            try {
                mif.addDataType("*/*");
                mif.addDataScheme("http");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            intentFiltersArray = new IntentFilter[]{
                    mif, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};

            // Each inner array is one accepted combination: Ultralight or Classic, each together
            // with Ndef and NfcA.
            techListsArray = new String[][]{
                    new String[]{MifareUltralight.class.getName(), Ndef.class.getName(), NfcA.class.getName()},
                    new String[]{MifareClassic.class.getName(), Ndef.class.getName(), NfcA.class.getName()}
            };
        }
    }

}
