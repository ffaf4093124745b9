/*
 * Android screen for inspecting one facility: it shows the facility's tree of sub-facilities and
 * checkpoints, lets the user pick a facility, open checkpoints for quality control and draw a
 * random subset of checkpoints. onCreate can preselect a facility or checkpoint from an NFC tag
 * id, then calls Sync. Sync calls Syncer.SyncFacilityManagement and then RefreshFacility.
 * RefreshFacility calls RefreshTree, whose MyAsyncTask loads the tree off the main thread;
 * TreeLoaded then binds the list and marks a checkpoint, and RefreshCheckpoint shows it in a
 * detail pane or in a separate activity. The methods share facilityData, items, randomized,
 * displayList and markedCheckpoint. The back key and the settings exit hook both run back(), which
 * offers to sync pending local rows before leaving.
 */
package at.selteria.icm5.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import at.selteria.icm5.adapters.FacilityManagementAdapter;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.CheckpointRandomizer;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.FacilityManagementTree;
import at.selteria.icm5.classes.SyncInfo;
import at.selteria.icm5.data.CheckpointData;
import at.selteria.icm5.data.CheckpointOptionData;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.fragments.SettingsFragment;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.sync.Syncer;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Serves as its own click listener for list rows and for the facility field and random button, so
 * onItemClick and onClick receive every click on these views.
 */
public class FacilityManagement extends F5DrawerActivity implements ListView.OnItemClickListener, View.OnClickListener{
    /**
     * Used as the base-class module name, as the drawer toggle key and as the "LastModule" shared
     * string in onCreate.
     */
    private static final String MODULE_NAME = "facilitymanagement";

    /**
     * True only when the inflated layout contains the checkpoint detail container; it decides
     * whether checkpoints open in an embedded fragment or in a separate Checkpoint activity.
     */
    private boolean mTwoPane = false;
    private Context context;
    private FacilityData facilityData;
    private EditText txtFacility;
    /**
     * Full tree from LoadTree; the rows come in the order FacilityManagementTree returns them.
     */
    private List<FacilityManagementTree.Item> items;
    /**
     * Random subset built by randomizeList or CheckpointRandomizer; when non-empty it replaces
     * items in TreeLoaded, and a facility change resets it to null.
     */
    private List<FacilityManagementTree.Item> randomized;
    FacilityManagementAdapter adapter;
    /**
     * Allows RefreshFacility to start one automatic Sync when no facility is known; onCreate
     * clears it when it starts the daily sync itself.
     */
    private boolean first = true;

    private CameraHelper cameraHelper;

    private Button buttonRandom;

    /**
     * Currently selected checkpoint; it may be set from an NFC tag before any tree exists, and
     * TreeLoaded keeps it only if it is still in the displayed list.
     */
    private CheckpointData markedCheckpoint = null;

    private boolean showOnlyImportant = false;

    private Menu menu;

    private TagsData tagsData = null;

    /**
     * List bound to the adapter, so a ListView position equals an index here; onItemClick,
     * hideListItem, setListItemQuality and nextItem all rely on that match.
     */
    private List<FacilityManagementTree.Item> displayList;

    private CheckpointRandomizer checkpointRandomizer;

    /**
     * Kept so onDestroy can tell whether the static SettingsFragment.onExit still points to this
     * instance's hook.
     */
    private SettingsFragment.IOnExit onExitHook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "FacilityManagement/onCreate");
        // The module name is handed to the base class before its onCreate runs.
        super.setModule(MODULE_NAME);
        Functions.setSharedString(FacilityManagement.this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facilitymanagement);
        loadDrawerToggle(MODULE_NAME);

        // Don`t rely on the lifecycle of the activity.
        // This sharedpreference have to be reloaded every for the new creation.
        showOnlyImportant = Functions.getSharedBoolean(this,"SHOW_ONLY_IMPORTANT",false);

        // Two-pane mode is chosen purely by whether the current layout variant has the detail
        // container.
        if (findViewById(R.id.checkpoint_detail_container) != null) {
            mTwoPane = true;
        }

        context = FacilityManagement.this;

        txtFacility = (EditText) findViewById(R.id.txtFacility);
        txtFacility.setOnClickListener(FacilityManagement.this);

        buttonRandom = (Button) findViewById(R.id.buttonRandom);
        buttonRandom.setOnClickListener(FacilityManagement.this);

        // A sync date equal to today's date in dd.MM.yyyy format means today's full sync has
        // already happened, which the branch below checks.
        String lastSync = Functions.getSharedString(context, "FM_Last_Sync");
        String today = DF.CalendarToString("dd.MM.yyyy");

        // Any failure while resolving the tag is swallowed, so a bad or unknown tag just opens the
        // screen in the normal way.
        try {
            tagsData = null;

            //Nfc tag readed
            String tagId = (String) Parameter.GetParameter(this.getIntent());
            // The tag id comes in through Parameter on the launching intent; a null or empty id
            // means the screen was not opened from a tag.
            if (tagId != null) {
                if (!tagId.isEmpty()) {
                    tagsData = TagsData.GetFromTagId(getContext(), tagId);

                    if (tagsData != null) {
                        if (tagsData.getId() != 0) {
                            //facility was tagged
                            FacilityData facilityToOpen = null;
                            CheckpointData checkpointToOpen = null;
                            // A tag on a location row names a facility directly; its reference id
                            // is parsed to a long before the lookup.
                            if (tagsData.getRefTable().equals("ICM_LOCATIONS")) {
                                facilityToOpen = FacilityData.Get(getContext(), Long.valueOf(tagsData.getRefId()));

                            }
                            //checkpoint was tagged
                            else if (tagsData.getRefTable().equals("ICM_CHECKPOINTS")) {
                                // A tag on a checkpoint opens that checkpoint's own facility and
                                // preselects the checkpoint itself.
                                checkpointToOpen = CheckpointData.Get(getContext(), Long.valueOf(tagsData.getRefId()));
                                if (checkpointToOpen != null) {
                                    facilityToOpen = FacilityData.Get(getContext(), checkpointToOpen.getFacilityId());
                                }
                            }

                            if (facilityToOpen != null) {
                                // Stored as the last chosen facility so that
                                // FacilityData.GetLastChoosen, used in both branches below and in
                                // the Sync callback, returns it.
                                Functions.setSharedLong(context, "FM_Last_Facility", facilityToOpen.getId());
                            }
                            if (checkpointToOpen != null) {
                                markedCheckpoint = checkpointToOpen;
                            }

                        }

                    }
                }
            }
        } catch (Exception ex) {
        }

        // Once a day, while online, Sync runs with facilityData still null, so its callback loads
        // the last chosen facility and syncs again for it; clearing first stops RefreshFacility
        // from adding a third sync. Otherwise the last facility is loaded up front and a single
        // Sync follows.
        if (!lastSync.equals(today) && isOnline()) {
            first = false;
            Sync(false, false, null);
        } else {
            facilityData = FacilityData.GetLastChoosen(context);
            Sync(false, false, null);
        }


        // Registered statically so SettingsFragment can run back(), including the pending-data
        // prompt, before it leaves.
        SettingsFragment.onExit = onExitHook = new SettingsFragment.IOnExit() {
            @Override
            public void onExit(Context context, Syncer.OnCallback callback) {
                back(context, callback);
            }
        };

    }

    @Override
    protected void onDestroy() {
        // Compared by identity so that a newer instance's hook, registered after this one, is not
        // cleared.
        if (SettingsFragment.onExit == onExitHook) {
            SettingsFragment.onExit = null;
        }
        super.onDestroy();
    }

    /**
     * True only with an active network that reports itself connected; Sync uses it to choose the
     * offline path.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Shows the loading animation, uploads locally stored checkpoint photos, and then calls
     * Sync(true, true, null) whatever the upload response was.
     */
    void SyncWithPhotosFirst() {
        final LinearLayout fmLayout = (LinearLayout)findViewById(R.id.fm_layout);
        ((ImageView) findViewById(R.id.imageView)).setVisibility(View.VISIBLE);

        final AnimationDrawable animation = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView)).getBackground();
        animation.start();
        fmLayout.setVisibility(View.GONE);


        // The same folder that onTakePhoto writes to through CameraHelper.
        String path = CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Images/Checkpoints");

        Syncer.UploadImage(context, path, "checkpoints_control", true, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return response) {
                //sync everything
                Sync(true, true, null);
            }
        });
    }

    /**
     * The callback, when given, is called once per completed run: directly on the offline path, or
     * from the Syncer callback, where a nested Sync passes it on. The message flag only controls
     * the offline toast, and justFacility is passed to Syncer as is.
     */
    void Sync(final boolean justFacility, final boolean message, final Syncer.OnCallback callback) {
        if (!isOnline()) {
            //facilities can`t be reloaded
            RefreshFacility();
            if (message) {
                Toast.makeText(context, context.getString(R.string.fm_msg_offline), Toast.LENGTH_LONG).show();
            }
            if (callback != null) {
                callback.onCallback(null);
            }
        } else {
            final LinearLayout fmLayout = (LinearLayout)findViewById(R.id.fm_layout);
            ((ImageView) findViewById(R.id.imageView)).setVisibility(View.VISIBLE);

            final AnimationDrawable animation = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView)).getBackground();
            animation.start();
            fmLayout.setVisibility(View.GONE);

            // -1 stands for "no chosen facility" whenever facilityData is missing or its id is not
            // positive.
            long facilityId = -1;
            if (facilityData != null) {
                if (facilityData.getId() > 0) {
                    facilityId = facilityData.getId();
                }
            }
            Syncer.SyncFacilityManagement(context, justFacility, facilityId, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return response) {
                        animation.stop();
                        ((ImageView) findViewById(R.id.imageView)).setVisibility(View.GONE);
                        fmLayout.setVisibility(View.VISIBLE);


                        //Check Facility Last Choosen
                        if (facilityData != null) {
                            if (facilityData.getId() > 0) {
                                // After a sync the chosen facility may no longer exist locally; a
                                // lookup with id 0 or below falls back to the last chosen one.
                                if (FacilityData.Get(context, facilityData.getId()).getId() <= 0) {
                                    facilityData = FacilityData.GetLastChoosen(context);
                                }

                                RefreshFacility();

                                if (callback != null) {
                                    callback.onCallback(null);
                                }

                            } else {
                                // No valid facility existed when the sync started, so the last
                                // chosen one is loaded and synced in a second pass, this time with
                                // justFacility false. Example: a daily sync with facility 42
                                // stored from a tag runs first with id -1, then again with 42, and
                                // that second callback reaches RefreshFacility in the first
                                // branch.
                                facilityData = FacilityData.GetLastChoosen(context);
                                if (facilityData != null) {
                                    if (facilityData.getId() > 0) {
                                        Sync(false, message, callback);
                                    } else {
                                        RefreshFacility();

                                        if (callback != null) {
                                            callback.onCallback(null);
                                        }

                                    }
                                } else {
                                    RefreshFacility();

                                    if (callback != null) {
                                        callback.onCallback(null);
                                    }

                                }
                            }
                        } else {
                            facilityData = FacilityData.GetLastChoosen(context);
                            if (facilityData != null) {
                                if (facilityData.getId() > 0) {
                                    Sync(false, message, callback);
                                } else {
                                    RefreshFacility();

                                    if (callback != null) {
                                        callback.onCallback(null);
                                    }

                                }
                            } else {
                                RefreshFacility();

                                if (callback != null) {
                                    callback.onCallback(null);
                                }

                            }
                        }
                    }
                }
            );
        }
    }

    /**
     * Shows the facility's title path with <br> between levels and reloads its tree; with no valid
     * facility it clears the field and, only while first is set, starts one Sync.
     */
    void RefreshFacility() {
        if (mTwoPane) {
            //clear checkpoint
            try {
                // An empty fragment replaces the previous checkpoint detail so it cannot keep
                // showing a checkpoint from another facility; commitAllowingStateLoss lets this
                // run even after state was saved, and any exception is ignored.
                Fragment fragment = new Fragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.checkpoint_detail_container, fragment)
                        .commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            } catch (Exception ex) {
                ex.getMessage();
            }
        }

        if (facilityData != null) {
            if (facilityData.getId() > 0) {
                txtFacility.setText(Html.fromHtml(facilityData.getTitleUntilMasterObjectHtml(context, "<br>")));

                RefreshTree();
            } else {
                txtFacility.setText(null);

                // Without this one-time guard, an offline Sync calls RefreshFacility, which would
                // call Sync again without end while no facility is chosen.
                if (first) {
                    first = false;
                    Sync(false, false, null);
                }
            }
        } else {
            txtFacility.setText(null);

            if (first) {
                first = false;
                Sync(false, false, null);
            }
        }
    }

    /**
     * Runs on the MyAsyncTask worker thread and replaces items for the current facility, applying
     * the only-important filter.
     */
    private void LoadTree() {
        items = FacilityManagementTree.LoadTree(context, facilityData, true, showOnlyImportant);
    }

    /**
     * Hides the list behind the animation and starts the background load; TreeLoaded reverses both
     * on the main thread.
     */
    void RefreshTree() {
        final LinearLayout fmLayout = (LinearLayout)findViewById(R.id.fm_layout);
        ((ImageView) findViewById(R.id.imageView)).setVisibility(View.VISIBLE);

        final AnimationDrawable animation = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView)).getBackground();
        animation.start();
        fmLayout.setVisibility(View.GONE);

        MyAsyncTask mtask = new MyAsyncTask();
        mtask.execute();
    }

    void TreeLoaded() {

        AnimationDrawable anim = (AnimationDrawable) ((ImageView)findViewById(R.id.imageView)).getBackground();
        anim.stop();

        ((ImageView)findViewById(R.id.imageView)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.fm_layout)).setVisibility(View.VISIBLE);

        // A randomized list is preferred only when it has entries; randomizeList leaves an empty
        // list when there are too few checkpoints, so the full tree shows then.
        displayList = items;

        if(randomized != null && randomized.size() > 0)
        {
            displayList = randomized;
        }

        ListView l = (ListView) findViewById(R.id.listView);
        l.setAdapter(adapter = new FacilityManagementAdapter(context, displayList));
        l.setOnItemClickListener(FacilityManagement.this);

        // With nothing preselected, the first checkpoint without a controlled quality is marked;
        // index counts facility rows too, so it matches the ListView position.
        if (markedCheckpoint == null) {

            int index = 0;
            for (FacilityManagementTree.Item item : displayList) {
                if (item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {
                    if (item.getCheckpointData().getControlledQuality(context) == null) {
                        markedCheckpoint = item.getCheckpointData();

                        setListViewItem(l, index);
                        break;
                    }
                }
                index++;
            }

            // Passing false shows the detail pane in two-pane mode but never opens a separate
            // activity on its own.
            RefreshCheckpoint(false);

        } else {

            // A preselected checkpoint, for example one from an NFC tag, is highlighted wherever
            // it appears; this loop does not stop at the first match.
            boolean checkpointFound = false;
            int index = 0;
            for (FacilityManagementTree.Item item : displayList) {
                if (item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT) && item.getCheckpointData().getId() == markedCheckpoint.getId()) {
                    setListViewItem(l, index);
                    checkpointFound = true;
                }
                index++;
            }

            // The preselected checkpoint may be missing after filtering or randomizing, so
            // selection falls back to the first uncontrolled checkpoint, the same rule as above.
            if(!checkpointFound) {

                markedCheckpoint = null;
                int index2 = 0;
                for (FacilityManagementTree.Item item : displayList) {
                    if (item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {
                        if (item.getCheckpointData().getControlledQuality(context) == null) {
                            markedCheckpoint = item.getCheckpointData();

                            setListViewItem(l, index2);
                            break;
                        }
                    }
                    index2++;
                }
            }

            RefreshCheckpoint(false);

        }

    }

    /**
     * In two-pane mode it builds a CheckpointFragment for the marked checkpoint and wires its
     * events back to nextItem, setListItemQuality, RefreshTree and the camera. In single-pane mode
     * it opens the Checkpoint activity only when startactivity is true, and the results come back
     * in onActivityResult under FM_CHECKPOINT.
     */
    void RefreshCheckpoint(boolean startactivity) {
        try {
            if (markedCheckpoint != null) {
                if (mTwoPane) {
                    Bundle arguments = new Bundle();
                    arguments.putLong("checkpoint_id", markedCheckpoint.getId());
                    CheckpointFragment fragment = new CheckpointFragment();
                    fragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.checkpoint_detail_container, fragment)
                            .commitAllowingStateLoss();
                    getFragmentManager().executePendingTransactions();

                    fragment.setCallbacks(new CheckpointFragment.Callbacks() {
                        @Override
                        public void onNextItem(long checkpointId) {
                            nextItem(checkpointId);
                        }

                        @Override
                        public void onQualitySelected(long checkpointId, long nominalQualityId, long actualQualityId) {
                            setListItemQuality(checkpointId, nominalQualityId, actualQualityId);
                        }

                        @Override
                        public void onCheckpointArchive(long ckeckpointId) {
                            RefreshTree();
                        }

                        // The helper is kept in the field so that onRequestPermissionsResult and
                        // onActivityResult can pass their results to it; the photo is named after
                        // the checkpoint id in the folder that SyncWithPhotosFirst uploads from.
                        @Override
                        public void onTakePhoto(long checkpointId) {
                            cameraHelper = new CameraHelper(context, "ICM5/Images/Checkpoints", String.valueOf(checkpointId));
                            cameraHelper.takePhoto();

                        }
                    });
                } else {
                    if (startactivity) {
                        Intent intent = new Intent(this, Checkpoint.class);
                        intent.putExtra("checkpoint_id", markedCheckpoint.getId());

                        startActivityForResult(intent, Codes.FM_CHECKPOINT.intValue());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("ICM5", "FacilityManagement/RefreshCheckpoint", ex);
        }
    }

    /**
     * ListView only holds views for visible rows, so the list position is converted to a child
     * index by subtracting the first visible position before the row is hidden.
     */
    public void hideListItem(long checkpointId) {


        int index = 0;
        for (FacilityManagementTree.Item item : displayList) {
            if (item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT) && item.getCheckpointData().getId() == checkpointId) {
                ListView l = (ListView) findViewById(R.id.listView);

                View v = l.getChildAt(index - l.getFirstVisiblePosition());
                v.setVisibility(View.GONE);
                l.invalidate();
                break;
            }
            index++;
        }
    }

    /**
     * Colors the checkpoint's title OK when the actual quality's Nr is at least the target's,
     * otherwise as a warning; for example target Nr 3 with actual Nr 2 gives the warning color. A
     * row that is not on screen has no child view and is left unchanged.
     */
    public void setListItemQuality(long checkpointId, long targetQualityId, long realQualityId) {

        int index = 0;
        for(FacilityManagementTree.Item item : displayList) {

            if(item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT) && item.getCheckpointData().getId() == checkpointId) {

                ListView l = (ListView) findViewById(R.id.listView);
                View v = l.getChildAt(index - l.getFirstVisiblePosition());
                if (v == null) {
                    break;
                }

                TextView lblCheckpointTitle = (TextView) v.findViewById(R.id.lblCheckpointTitle);

                CheckpointOptionData targetQuality = CheckpointOptionData.Get(context, targetQualityId);
                CheckpointOptionData issuesQuality = CheckpointOptionData.Get(context, realQualityId);

                // The comparison uses the options' Nr values, not their ids.
                if(issuesQuality.getNr() >= targetQuality.getNr()){

                    lblCheckpointTitle.setTextColor(context.getResources().getColor(R.color.text_ok));

                }else{

                    lblCheckpointTitle.setTextColor(context.getResources().getColor(R.color.text_warning));

                }

                break;
            }

            index++;
        }

    }

    /**
     * Finds the given checkpoint in displayList, then marks and opens the next checkpoint after it
     * that has no controlled quality and status id 1; if none follows, the selection stays
     * unchanged.
     */
    public void nextItem(long checkpointId) {


        ListView l = (ListView) findViewById(R.id.listView);

        boolean checkpointFound = false;
        int index = 0;
        for(FacilityManagementTree.Item item : displayList) {
            if (item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {
                if (checkpointFound) {
                    if (item.getCheckpointData().getControlledQuality(context) == null && item.getCheckpointData().getStatusId() == 1) {
                        markedCheckpoint = item.getCheckpointData();

                        setListViewItem(l, index);
                        RefreshCheckpoint(true);
                        break;
                    }
                } else if (item.getCheckpointData().getId() == checkpointId) {
                    checkpointFound = true;
                }
            }
            index++;
        }
    }

    /**
     * Checks the row and scrolls only when index lies outside the visible range. Before layout the
     * last visible position is -1, and then it scrolls only for index above 5. Example: rows 0 to
     * 7 visible and index 10 give a smooth scroll that puts row 10 200 pixels from the top.
     */
    public void setListViewItem(ListView listView, int index) {

        listView.setItemChecked(index, true);
        if (((listView.getFirstVisiblePosition() > index) || (listView.getLastVisiblePosition() <= index))
                && ((listView.getLastVisiblePosition() != -1) || ((listView.getLastVisiblePosition() == -1) && (index > 5)))) {
            listView.smoothScrollToPositionFromTop(index, 200);
        }
    }

    /**
     * When any facility-management SyncInfo entry still has rows to sync, the user is asked to
     * sync first; confirming runs a full Sync behind a progress dialog, while declining, or having
     * nothing pending, continues at once. The callback is always called and so must not be null.
     */
    private void back(Context context, Syncer.OnCallback callback) {


        boolean hasToSync = false;
        for(SyncInfo syncInfo : SyncInfo.Get(context, SyncInfo.SyncInfoType.FACILITYMANAGEMENT)) {
            if (syncInfo.getRowsToSync() > 0) {
                hasToSync = true;
            }
        }


        // The dialog uses the passed context, which may come from SettingsFragment, and its show
        // and dismiss calls are wrapped so that a window that is already gone does not stop the
        // exit.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(R.string.please_wait);

        if(hasToSync) {

            Interface.OpenPrompt(
                    context,

                    getString(R.string.fm_msg_localdata),
                    getString(R.string.fm_msg_datatosync),
                    true,
                    new IOnPromptCallback() {
                        @Override
                        public void onPromptCallback(boolean confirmed) {
                            if (confirmed) {
                                try {
                                    dialog.show();
                                } catch (Exception ex) {

                                }

                                Sync(true, true, new Syncer.OnCallback() {
                                    @Override
                                    public void onCallback(F5Return response) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception ex) {

                                        }
                                        callback.onCallback(null);
                                    }
                                });

                            } else {
                                callback.onCallback(null);
                            }
                        }
                    }

            );

        }else {

            callback.onCallback(null);

        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so onOptionsItemSelected can clear it and inflate the other menu resource when the
        // filter is toggled.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.facilitymanagement, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both priority entries store the filter in shared preferences, which onCreate reads
        // again, swap the menu to the resource for the new state, and reload the tree.
        switch (id) {
            case R.id.menu_prior_off:
                showOnlyImportant = false;
                Functions.setSharedBoolean(context,"SHOW_ONLY_IMPORTANT",false);
                menu.clear();
                getMenuInflater().inflate(R.menu.facilitymanagement, menu);
                RefreshTree();
                return true;
            case R.id.menu_prior_on:
                showOnlyImportant = true;
                Functions.setSharedBoolean(context,"SHOW_ONLY_IMPORTANT",true);
                menu.clear();
                getMenuInflater().inflate(R.menu.facilitymanagement2, menu);
                RefreshTree();
                return true;

            case R.id.menu_sync:
                // A manual sync uploads checkpoint photos before it syncs the data.
                SyncWithPhotosFirst();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes displayList because the adapter was built from it; facility rows
        // are ignored.
        FacilityManagementTree.Item item = displayList.get(position);

        if(item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)){
            markedCheckpoint = item.getCheckpointData();
            RefreshCheckpoint(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Permission results are passed on only when a photo was started from the detail fragment.
        if(cameraHelper != null) {
            cameraHelper.handleRequestPermissionResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // The camera helper handles its own results first, and a handled result ends processing
        // here.
        if(cameraHelper != null) {
            if(cameraHelper.handleActivityResult(requestCode,resultCode,returnIntent)) {
                return;
            }
        }

        //requestCodes from other modules and activities
        //CLOSE ALL
        if (resultCode == Codes.CLOSE_ALL.intValue())
        {
            //Close this activity
            finish();

            //Call method from base class to close parent activity
            closeAllActivities(true);
        }


        else if (requestCode == Codes.FM_CHECKPOINT.intValue())
        {
            if (resultCode == Codes.FM_QUALITY_CHANGED.intValue()) {
                // These extras come from the Checkpoint activity; a missing extra reads as 0.
                long checkpointId = returnIntent.getLongExtra("actualCheckpointId", 0);
                long nominalQualityId = returnIntent.getLongExtra("targetQualityId",0);
                long actualQualityId = returnIntent.getLongExtra("realQualityId",0);

                setListItemQuality(checkpointId, nominalQualityId, actualQualityId);
            }else if(resultCode == Codes.FM_NEXT.intValue()) {
                long actualCheckpointId = returnIntent.getLongExtra("actualCheckpointId",0);
                nextItem(actualCheckpointId);
            }

        } else if (resultCode == Codes.CATALOG_CHOOSEN) {
            // The facility chooser returns a parameter key; a FacilityData result replaces the
            // current facility, drops the old random subset, is stored as last chosen and synced.
            Object param = Parameter.GetParameter(returnIntent.getStringExtra("parameterId"));
            if (param instanceof FacilityData) {
                facilityData = ((FacilityData) param);
                resetRandomized();
                Functions.setSharedLong(context, "FM_Last_Facility", facilityData.getId());
                Sync(false, false, null);
            }
        }
    }



    @Override
    public void onClick(View view) {

        // The current facility is handed to the chooser through Parameter; the CATALOG_CHOOSEN
        // branch of onActivityResult reads the new choice back.
        if (view == txtFacility) {

            String param = Parameter.SetParameter(facilityData);

            Interface.StartIntent("facilitychooser",context,param);

        } else if (view == buttonRandom) {

            // Mode 1, the profile default, randomizes locally and at once; mode 2 delegates to
            // CheckpointRandomizer, which reports back through a callback.
            int randomizerMode = ProfileKeyData.GetIntValue(this.getContext(), "FM_RANDOMIZER_MODE", 1);

            if(randomizerMode == 1) {
                randomizeList();
                RefreshTree();
            }else if(randomizerMode == 2) {

                // Only a Vector in the first callback parameter is accepted as the new subset; any
                // other result leaves the current list in place.
                checkpointRandomizer = new CheckpointRandomizer(context, facilityData, items, new IOnCallback() {
                    @Override
                    public void onCallback(Object... params) {
                        if(params != null) {
                            if(params[0] instanceof Vector) {
                                randomized = (Vector<FacilityManagementTree.Item>) params[0];
                                RefreshTree();
                            }
                        }
                    }
                });
                checkpointRandomizer.execute();

            }else {
                Toast.makeText(this.getContext(), "Randomizer Mode not supported", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * A random subset belongs to one facility's tree, so it is dropped when the facility changes.
     */
    private void resetRandomized() {
        randomized = null;
    }

    /**
     * Builds a subset of at least 20 checkpoints, about a tenth of the normal ones when that is
     * more, with half of the important ones among them. Facility rows stay, and facilities left
     * with no children are removed afterwards.
     */
    private void randomizeList() {
        randomized = new Vector<FacilityManagementTree.Item>();

        // Cleared so that TreeLoaded marks the first uncontrolled checkpoint in the new order.
        markedCheckpoint = null;

        List<FacilityManagementTree.Item> list_tmp = new Vector<FacilityManagementTree.Item>();

        // Each facility followed by its own checkpoints in random order
        for(FacilityManagementTree.Item item : items) {

            if (item.getType().equals(FacilityManagementTree.ItemType.FACILITY)) {

                list_tmp.add(item);

                List<FacilityManagementTree.Item> checkpoint_tmp = new Vector<FacilityManagementTree.Item>();
                for(FacilityManagementTree.Item cp_item : items) {

                    if (cp_item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {
                        if(cp_item.getCheckpointData().getFacilityId() == item.getFacilityData().getId())
                        {
                            checkpoint_tmp.add(cp_item);
                        }
                    }

                }

                Collections.shuffle(checkpoint_tmp);
                for(FacilityManagementTree.Item c_cp : checkpoint_tmp){
                    list_tmp.add(c_cp);
                }

            } else {
                // Checkpoint rows are kept here in their original order only when they belong
                // directly to the chosen facility.
                if(facilityData != null) {
                    if(item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {
                        if(item.getCheckpointData().getFacilityId() == facilityData.getId())
                        {
                            list_tmp.add(item);
                        }
                    }
                }
            }

        }


        // A checkpoint whose priority equals this normal option id counts as normal; any other
        // priority counts as important.
        long normal = CheckpointOptionData.GetNormalId(context);

        List<Integer> importantList = new Vector<Integer>();
        List<Integer> normalList = new Vector<Integer>();
        // Split checkpoint indexes by priority
        for(int i = 0; i<list_tmp.size(); i++) {
            FacilityManagementTree.Item item = list_tmp.get(i);

            if(item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {

                if(item.getCheckpointData().getPriorityId() != normal) {
                    importantList.add(i);
                }else{
                    normalList.add(i);
                }

            }

        }

        // Counts checkpoints only, since facility rows were never added to either list.
        int maxNumber = importantList.size() + normalList.size();

        if(maxNumber >= 30) {

            // Example: 150 normal and 12 important give 15, raised to the minimum of 20, so 6
            // important and 14 normal picks are tried; 300 normal and 10 important give 30, split
            // 5 and 25.
            int r_normal = (int) (normalList.size() * 0.1);

            int r_numbers = r_normal < 20 ? 20 : r_normal;

            // limit for retries after duplicate picks
            int maxLoops = r_numbers;

            // The variable is reused here as the number of important picks.
            r_normal = (importantList.size() / 2);    //Abgerundet
            r_numbers -= r_normal;

            List<Integer> intended_indexes = new Vector<Integer>();

            int countLoop = 0;

            Random generator = new Random();
            int index;
            int v1;

            // A duplicate pick repeats the draw; countLoop is shared by both loops and capped at
            // maxLoops, so after that a duplicate just uses up a turn and fewer checkpoints are
            // chosen. Example: 25 important and 5 normal give 12 important picks and 8 normal
            // picks from only 5 distinct rows, so the normal part stays below 8.
            if(importantList.size() > 0) {
                for(int i = 0; i< r_normal; i++) {
                    index = generator.nextInt(importantList.size());

                    v1 = importantList.get(index);
                    if(!intended_indexes.contains(v1)) {
                        intended_indexes.add(v1);
                    }else{
                        if(countLoop < maxLoops) {
                            i--;
                            countLoop++;
                        }
                    }

                }
            }

            generator = new Random();

            if(normalList.size() > 0) {
                for(int i = 0; i< r_numbers; i++) {
                    index = generator.nextInt(normalList.size());

                    v1 = normalList.get(index);
                    if(!intended_indexes.contains(v1)) {
                        intended_indexes.add(v1);
                    }else{
                        if(countLoop < maxLoops) {
                            i--;
                            countLoop++;
                        }
                    }

                }
            }

            // Rebuilds the output in list_tmp order: every facility row, and only the checkpoint
            // rows whose index was picked.
            for(int i = 0; i<list_tmp.size(); i++) {

                FacilityManagementTree.Item item = list_tmp.get(i);
                if(item.getType().equals(FacilityManagementTree.ItemType.FACILITY)) {

                    randomized.add(item);

                } else {

                    if (intended_indexes.contains(i)) {
                        randomized.add(item);
                    }

                }
            }


            // Remove facilities that have neither sub facilities nor checkpoints left
            boolean changed = true;
            // Repeats until one pass removes nothing. A facility is removed when no remaining row
            // is a sub-facility of it (by master id) or one of its checkpoints. Setting i past the
            // end leaves the scan after each removal, because indexes shifted and the parent may
            // now be empty too. Example: A holds only B, and none of B's checkpoints was picked,
            // so B goes in one pass and A in the next.
            while (changed) {

                changed = false;
                for(int i = 0; i< randomized.size(); i++) {

                    FacilityManagementTree.Item item = randomized.get(i);

                    if(item.getType().equals(FacilityManagementTree.ItemType.FACILITY)) {

                        boolean found = false;
                        for(FacilityManagementTree.Item item2 : randomized ) {
                            if(!found) {
                                if (item2.getType().equals(FacilityManagementTree.ItemType.FACILITY)) {

                                    if (item2.getFacilityData().getMasterId() == item.getFacilityData().getId()) {
                                        found = true;
                                    }

                                } else if (item2.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {

                                    if (item2.getCheckpointData().getFacilityId() == item.getFacilityData().getId()) {
                                        found = true;
                                    }

                                }
                            }

                        }

                        if(!found) {
                            randomized.remove(i);
                            i = 999999999;
                            changed = true;
                        }

                    }

                }

            }


        }else{

            // With fewer than 30 checkpoints only a message appears; randomized stays an empty
            // list, so TreeLoaded shows the full tree.
            Toast.makeText(context, (context.getResources().getString(R.string.generate_random_list_tooless)), Toast.LENGTH_LONG).show();

        }

    }


    /**
     * The back key is consumed, and the activity only goes back from back()'s callback, after any
     * sync prompt has been answered and the sync has finished.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            back(context, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return response) {
                    FacilityManagement.super.onBackPressed();
                }
            });

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * doInBackground fills items on a worker thread, and onPostExecute runs on the main thread to
     * hide the loading state and bind the list through TreeLoaded.
     */
    protected class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            LoadTree();

            showLoading();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            hideLoading();

            TreeLoaded();

        }
    }
}
