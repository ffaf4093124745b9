/*
 * Drives the app's facility management, checkpoint control, NFC tag and defect report screens
 * under Robolectric, signed in as Max. It checks both what the screens show and the rows that
 * reach the server rows kept by ServerRowsTest. A screen started by another is opened from the
 * intent that one started, and results are handed back by calling onActivityResult or
 * receiveResult, so each test drives every hand-over itself. Helpers do the shared steps: listed
 * reads titles off a screen's list, camera and takePhoto stand in for the camera app, scan feeds a
 * tag id to NFCRedirect, and scanForBinding feeds a mock tag to the binding screen. Tests that
 * take a photo call camera() first, and server effects are awaited with waitFor.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.AsylumWeb;
import at.selteria.icm5.activities.Bookings;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.activities.Checkpoint;
import at.selteria.icm5.activities.Defect;
import at.selteria.icm5.activities.DefectReporter;
import at.selteria.icm5.activities.FacilityChooser;
import at.selteria.icm5.activities.FacilityManagement;
import at.selteria.icm5.activities.FacilityManagement_ControlInspectionActivity;
import at.selteria.icm5.activities.InventoryItem;
import at.selteria.icm5.activities.NFCNewTag;
import at.selteria.icm5.activities.NFCObjectControl;
import at.selteria.icm5.activities.NFCRedirect;
import at.selteria.icm5.activities.NFCTagToObject;
import at.selteria.icm5.activities.NFCVehicle;
import at.selteria.icm5.activities.Person;
import at.selteria.icm5.classes.FacilityManagementTree;
import at.selteria.icm5.data.CheckpointOptionData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.ReportData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.ICatalogDisplay;
import at.selteria.icm5.receivers.UploadReceiver;

import com.google.gson.JsonObject;
import com.melnykov.fab.FloatingActionButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Facility management, checkpoint control, NFC tags and defect reports (Max's profile has them all). */
public class FacilityTest extends ServerRowsTest {

    /** Signs in as Max and opens the facility management through the drawer's "objects" submenu. */
    private FacilityManagement openFacilityManagement(long lastFacility) {
        // The facility id is stored before signing in so the screen opens on it; the tests pass 0,
        // 101 or 102.
        Functions.setSharedLong(app, "FM_Last_Facility", lastFacility);
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        first.onNavigationItemSelected(drawerItem(first, "objects"));
        FacilityManagement fm = openFromDrawer(first, "facilitymanagement");
        // The list fills asynchronously after the sync, so this waits until it has any row.
        waitFor("the checkpoint list", () -> listed(fm).size() > 0);
        // The sync's options fetch their images from the image service.
        waitFor("the options' images", () -> CheckpointOptionData.Get(app, CheckpointOptionData.TYPE_QUALITY).stream().allMatch(o -> Functions.LoadImageAttachment(o.getAttachmentId()) != null));
        return fm;
    }

    /** Titles of the rows the screen's list shows. */
    private static List<String> listed(Activity screen) {
        List<String> titles = new ArrayList<>();
        // A screen whose list has no adapter yet yields an empty list.
        ListAdapter a = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Tree rows give the facility's or the checkpoint's title according to their type,
            // reports without a title give their comment, and other rows give their catalog title
            // or their string form.
            Object o = a.getItem(i);
            if (o instanceof FacilityManagementTree.Item) {
                FacilityManagementTree.Item item = (FacilityManagementTree.Item) o;
                titles.add(item.getType() == FacilityManagementTree.ItemType.FACILITY ? item.getFacilityData().getTitle() : item.getCheckpointData().getTitle());
            } else if (o instanceof ReportData) titles.add(((ReportData) o).getTitle().isEmpty() ? ((ReportData) o).getComment() : ((ReportData) o).getTitle());
            else titles.add(o instanceof ICatalogDisplay ? ((ICatalogDisplay) o).getTitleForCatalog() : String.valueOf(o));
        }
        return titles;
    }

    /** Writes a small picture as the camera or the image service would. */
    private static void picture(File file, String format) {
        try {
            file.getParentFile().mkdirs();
            // An 8 by 8 black image suffices for steps that only decode or upload the file; format
            // is an ImageIO format name such as "jpg".
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, file);
        } catch (IOException e) {
            // A failed write fails the test at once instead of leaving a missing file for a later
            // step.
            throw new AssertionError(e);
        }
    }

    /** The device's camera app with its permissions. */
    private void camera() throws ReflectiveOperationException {
        // The file provider caches its folders across tests, each of which has folders of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is opened by reflection and read with a null
        // instance before it is cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Granting both permissions up front spares the screens their permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The resolve info makes ACTION_IMAGE_CAPTURE resolve to an activity, so the screens find
        // a camera app to start.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /** The camera answers the capture the screen asked for by writing the photo where it was told. */
    private static void takePhoto(Activity screen) {
        // The capture the screen started for result; its result is delivered back with this same
        // intent.
        ShadowActivity.IntentForResult capture = startedForResult(screen, MediaStore.ACTION_IMAGE_CAPTURE);
        // The screen stores where the photo should go under CAMERAHELPER_CURRENT_PHOTOPATH, and
        // the picture is written there before the result arrives, as a camera would do.
        picture(new File(PreferenceManager.getDefaultSharedPreferences(screen).getString("CAMERAHELPER_CURRENT_PHOTOPATH", "")), "jpg");
        // RESULT_OK with no data matches a camera that wrote straight to the file it was given.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** The system hands a scanned tag to the app's NFC entry, which starts the screen the tag belongs to. */
    private Intent scan(String tagId) {
        // NFCRedirect is started with the tag id in TAGID, and whatever it starts next is returned
        // for the test to check or start.
        return nextStarted(start(new Intent(app, NFCRedirect.class).putExtra("TAGID", tagId)));
    }

    /** Today's server event of Max at "Zimmer 1" of the given type. */
    private static JsonObject todaysEvent(String type) {
        // Event timestamps are epoch seconds, so today's midnight in the device's zone is taken in
        // seconds too.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // Only events of user 1 at location 102 from today count; null means none has arrived yet.
        return serverRows("LocationsEvents").stream().filter(r -> r.get("EVENT_TYPE").getAsString().equals(type) && r.get("LOCATION_ID").getAsLong() == 102
                && r.get("USERID").getAsLong() == 1 && r.get("EVENT_TIMESTAMP").getAsLong() >= midnight).findFirst().orElse(null);
    }

    private static String hhmm(JsonObject event) {
        // Seconds are multiplied by 1000 for Date and formatted as HH:mm in the default locale,
        // the form the screen's text is expected to show.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(event.get("EVENT_TIMESTAMP").getAsLong() * 1000));
    }

    /** Opens the tag binding from the drawer and holds a new tag to the phone. */
    private NFCTagToObject scanForBinding(int... id) {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        first.onNavigationItemSelected(drawerItem(first, "objects"));
        first.onNavigationItemSelected(drawerItem(first, "nfctagtoobject"));
        // Building the activity through a controller from the drawer's intent keeps a handle for
        // delivering the scanned tag as a new intent later.
        ActivityController<NFCTagToObject> controller = Robolectric.buildActivity(NFCTagToObject.class, nextStarted(first)).setup();
        NFCTagToObject binding = controller.get();
        // The tag is held to the phone only once the screen shows that it is waiting for one.
        waitFor("the waiting screen", () -> binding.findViewById(R.id.layout_waiting).getVisibility() == View.VISIBLE);
        Intent scanned = tag(id);
        // The mock Tag reuses the id bytes of the scan intent, so the bytes 7a 11 22 33 44 become
        // the tag id "7a11223344" that later reaches the server.
        Tag tag = Tag.createMockTag(scanned.getByteArrayExtra(NfcAdapter.EXTRA_ID), new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        // newIntent delivers the tag the way a scan reaches an activity that is already in front.
        controller.newIntent(scanned.putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals(View.VISIBLE, binding.findViewById(R.id.layout_tag).getVisibility());
        return binding;
    }

    @Test
    public void facilityChosenInTheTreeShowsItsCheckpoints() {
        FacilityManagement fm = openFacilityManagement(0);
        assertEquals("Wohnheim Sonnenhof", ((TextView) fm.findViewById(R.id.txtFacility)).getText().toString().trim());
        // Clicking the header opens the chooser at the top level.
        fm.findViewById(R.id.txtFacility).performClick();
        FacilityChooser chooser = start(nextStarted(fm));
        assertEquals(List.of("Volksschule Leonding", "Wohnheim Sonnenhof"), listed(chooser));
        // Row 1 opens Wohnheim Sonnenhof, listed with ".." to go up, itself and its child; row 2
        // then opens Erdgeschoss, and the next row 2 picks Zimmer 1 and closes the chooser.
        click(chooser, 1);
        assertEquals(List.of("..", "Wohnheim Sonnenhof", "Erdgeschoss"), listed(chooser));
        click(chooser, 2);
        assertEquals(List.of("..", "Erdgeschoss", "Zimmer 1", "Zimmer 2"), listed(chooser));
        click(chooser, 2);
        assertTrue(chooser.isFinishing());
        assertEquals(Codes.CATALOG_CHOOSEN, shadowOf(chooser).getResultCode());

        // The chooser's result is handed to facility management by hand, which keeps the choice as
        // the last facility: Zimmer 1 has id 102.
        fm.onActivityResult(0, Codes.CATALOG_CHOOSEN, shadowOf(chooser).getResultIntent());
        assertEquals(102, (long) Functions.getSharedLong(app, "FM_Last_Facility"));
        // Once the tree reloads, only the chosen room's checkpoint is listed.
        waitFor("the room's checkpoints", () -> listed(fm).equals(List.of("Notausgang Zimmer 1")));
    }

    @Test
    public void checkpointControlledWithQualityCommentPhotoAndDefectIsSent() throws Exception {
        camera();
        FacilityManagement fm = openFacilityManagement(0);
        assertEquals(List.of("Erdgeschoss", "Feuerlöscher Erdgeschoss", "Zimmer 1", "Notausgang Zimmer 1", "Zimmer 2"), listed(fm));
        // Row 3 is "Notausgang Zimmer 1", which opens the checkpoint screen for result with
        // request code 300.
        click(fm, 3);
        ShadowActivity.IntentForResult open = startedForResult(fm, Checkpoint.class.getName());
        assertEquals(300, open.requestCode);
        Checkpoint checkpoint = start(open.intent);
        assertEquals("Notausgang Zimmer 1", ((TextView) checkpoint.findViewById(R.id.lblCheckpoint)).getText().toString());

        // The two quality levels (TYPE 0) with an image; "Mangelhaft" lies below the target "In Ordnung".
        LinearLayout images = checkpoint.findViewById(R.id.layoutImages);
        assertEquals(2, images.getChildCount());
        assertEquals(View.INVISIBLE, checkpoint.findViewById(R.id.layoutDefect).getVisibility());
        // Picking image 0 shows the defect option, and clicking that option marks the control as a
        // defect, which reaches the server as IS_DEFECT -1.
        images.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, checkpoint.findViewById(R.id.layoutDefect).getVisibility());
        checkpoint.findViewById(R.id.layoutDefect).performClick();
        EditText comment = checkpoint.findViewById(R.id.txtComment);
        // The comment is typed while the field has focus, then focus moves to txtTodo before the
        // photo, as when a user leaves the field.
        comment.requestFocus();
        comment.setText("Tür klemmt");
        checkpoint.findViewById(R.id.txtTodo).requestFocus();
        checkpoint.findViewById(R.id.layoutPhoto).performClick();
        takePhoto(checkpoint);

        // The back key ends the control with result 301, which facility management receives under
        // request 300.
        checkpoint.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(301, shadowOf(checkpoint).getResultCode());
        fm.onActivityResult(300, 301, shadowOf(checkpoint).getResultIntent());
        // Syncing from the menu sends the control; checkpoint 201 is the one just controlled, with
        // quality 1 from image 0.
        shadowOf(fm).clickMenuItem(R.id.menu_sync);
        waitFor("the control on the server", () -> serverRow("Checkpoints_Control", "CHECKPOINT_ID", 201) != null);
        JsonObject control = serverRow("Checkpoints_Control", "CHECKPOINT_ID", 201);
        assertEquals(1, control.get("QUALITY_ID").getAsLong());
        assertEquals("Tür klemmt", control.get("COMMENT").getAsString());
        assertEquals(-1, control.get("IS_DEFECT").getAsLong());
        // The photo, uploaded under the control's local id, belongs to the control the server saved.
        assertEquals(control.get("ID").getAsLong(), serverRow("Attachments", "MODULE", "checkpoints_control").get("REF_ID").getAsLong());
    }

    @Test
    public void checkpointRecreatedWhileTheCameraRunsStillTakesThePhoto() throws Exception {
        camera();
        FacilityManagement fm = openFacilityManagement(0);
        click(fm, 3);
        // The controller keeps one handle on the checkpoint screen across its recreation.
        ActivityController<Checkpoint> controller = Robolectric.buildActivity(Checkpoint.class, startedForResult(fm, Checkpoint.class.getName()).intent).setup();
        controller.get().findViewById(R.id.layoutPhoto).performClick();
        ShadowActivity.IntentForResult capture = startedForResult(controller.get(), MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is read from the default preferences, where it outlives the activity instance.
        File photo = new File(PreferenceManager.getDefaultSharedPreferences(app).getString("CAMERAHELPER_CURRENT_PHOTOPATH", ""));
        // A 3200 by 2400 photo is written where the camera was told to write it, wider than the
        // screen keeps.
        ImageIO.write(new BufferedImage(3200, 2400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Recreating while the camera runs discards the instance that started the capture; the new
        // instance receives the result under the same request code and still finds the photo
        // through the stored path.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // the helper scales the camera's photo down to at most 1600 pixels
        assertEquals(1600, ImageIO.read(photo).getWidth());
    }

    @Test
    public void randomSelectionDrawsTheAskedNumberOfRoomsWithTheirCheckpoints() {
        FacilityManagement fm = openFacilityManagement(101);
        assertEquals(List.of("Zimmer 1", "Notausgang Zimmer 1", "Zimmer 2", "Feuerlöscher Erdgeschoss"), listed(fm));
        // The random button asks in a dialog with three choices how many rooms to draw; item 0 is
        // taken.
        fm.findViewById(R.id.buttonRandom).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, ask.getListView().getCount());
        shadowOf(ask).clickOnItem(0);
        // Ten rooms asked, two there: both, each with its checkpoints.
        waitFor("the random list", () -> listed(fm).equals(List.of("Zimmer 1", "Notausgang Zimmer 1", "Zimmer 2")));
    }

    @Test
    public void controlInspectionListsTheControlledCheckpointsOfTheChosenFacilityAndSendsThem() {
        FacilityManagement fm = openFacilityManagement(101);
        // Row 1 is "Notausgang Zimmer 1"; image 1 controls it with quality 2, the value checked on
        // the server at the end.
        click(fm, 1);
        Checkpoint checkpoint = start(startedForResult(fm, Checkpoint.class.getName()).intent);
        ((LinearLayout) checkpoint.findViewById(R.id.layoutImages)).getChildAt(1).performClick();

        FacilityManagement_ControlInspectionActivity inspection = openFromDrawer(fm, "controlinspection");
        assertEquals(List.of("Zimmer 1", "Notausgang Zimmer 1", "Feuerlöscher Erdgeschoss"), listed(inspection));
        // Tapping the hint opens a chooser inside the current facility; row 1 picks Wohnheim
        // Sonnenhof, and its result, handed back by hand, makes the list show the tree under it.
        inspection.findViewById(R.id.textHint).performClick();
        FacilityChooser chooser = start(nextStarted(inspection));
        assertEquals(List.of("..", "Wohnheim Sonnenhof", "Erdgeschoss"), listed(chooser));
        click(chooser, 1);
        inspection.onActivityResult(0, Codes.CATALOG_CHOOSEN, shadowOf(chooser).getResultIntent());
        assertEquals(List.of("Erdgeschoss", "Feuerlöscher Erdgeschoss", "Zimmer 1", "Notausgang Zimmer 1"), listed(inspection));

        // Syncing from the inspection screen sends the control made above.
        shadowOf(inspection).clickMenuItem(R.id.menu_sync);
        waitFor("the control on the server", () -> serverRows("Checkpoints_Control").stream()
                .anyMatch(r -> r.get("CHECKPOINT_ID").getAsLong() == 201 && r.get("QUALITY_ID").getAsLong() == 2));
    }

    @Test
    public void objectTagScannedRecordsArrivalThenDeparture() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // Scanning the tag of Zimmer 1 opens object control, which records an arrival and shows
        // its time.
        NFCObjectControl control = start(scan("04c3d4e5f6"));
        assertEquals("Zimmer 1", ((TextView) control.findViewById(R.id.textTitle)).getText().toString());
        waitFor("the arrival on the server", () -> todaysEvent("checkin") != null);
        // The time shown is the server event's own, formatted by hhmm.
        assertEquals("Ankunft erfasst: " + hhmm(todaysEvent("checkin")), ((TextView) control.findViewById(R.id.textEvent)).getText().toString());

        // A second scan of the same tag on the same day records a departure instead.
        NFCObjectControl again = start(scan("04c3d4e5f6"));
        waitFor("the departure on the server", () -> todaysEvent("checkout") != null);
        assertEquals("Abfahrt erfasst: " + hhmm(todaysEvent("checkout")), ((TextView) again.findViewById(R.id.textEvent)).getText().toString());
        assertEquals(3, ((ListView) again.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void newTagBoundToAListedObjectIsSent() {
        NFCTagToObject binding = scanForBinding(0x7a, 0x11, 0x22, 0x33, 0x44);
        assertEquals(List.of("Erdgeschoss", "Volksschule Leonding", "Wohnheim Sonnenhof", "Zimmer 2"), listed(binding));
        FloatingActionButton fab = binding.findViewById(R.id.fabbutton);
        // The button stays hidden until an object is chosen; choosing row 3, Zimmer 2, shows it.
        assertFalse(fab.isVisible());
        click(binding, 3);
        assertTrue(fab.isVisible());
        // The button finishes the binding and starts a screen, which is started here so that it
        // sends the tag; Zimmer 2 is location 103 in ICM_LOCATIONS.
        fab.performClick();
        start(nextStarted(binding));
        waitFor("the tag on the server", () -> serverRow("Tags", "TAG_ID", "7a11223344") != null);
        assertEquals("ICM_LOCATIONS", serverRow("Tags", "TAG_ID", "7a11223344").get("REF_TABLE").getAsString());
        assertEquals(103, serverRow("Tags", "TAG_ID", "7a11223344").get("REF_ID").getAsLong());
    }

    @Test
    public void unknownTagRegisteredForAnEmployeeIsSent() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // An unknown tag opens the new-tag screen, which shows the tag's id.
        NFCNewTag newTag = start(scan("7a99aabbcc"));
        assertEquals("7a99aabbcc", ((TextView) newTag.findViewById(R.id.textTagId)).getText().toString());
        RecyclerView choices = newTag.findViewById(R.id.recyclerView);
        // The choices appear asynchronously; position 2 is the employee choice.
        waitFor("the choices", () -> choices.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Mitarbeiter", ((TextView) choices.findViewHolderForAdapterPosition(2).itemView).getText().toString());
        choices.findViewHolderForAdapterPosition(2).itemView.performClick();

        // The catalog of the employees without a tag answers with the chosen one.
        Intent catalog = nextStarted(newTag);
        assertEquals(Catalog.class.getName(), catalog.getComponent().getClassName());
        // The catalog's parameter names the list of employees without a tag.
        assertEquals("employees_tags", Parameter.GetParameter(catalog));
        // Employee 3 is returned as the chosen row through Parameter, which finishes the screen
        // and sends the tag with REF_TABLE USERS and REF_ID 3.
        shadowOf(newTag).receiveResult(catalog, Codes.CATALOG_CHOOSEN, new Intent().putExtra("parameterId", Parameter.SetParameter(EmployeeData.Get(app, 3))));
        assertTrue(newTag.isFinishing());
        waitFor("the tag on the server", () -> serverRow("Tags", "TAG_ID", "7a99aabbcc") != null);
        assertEquals("USERS", serverRow("Tags", "TAG_ID", "7a99aabbcc").get("REF_TABLE").getAsString());
        assertEquals(3, serverRow("Tags", "TAG_ID", "7a99aabbcc").get("REF_ID").getAsLong());
    }

    @Test
    public void scannedTagOpensWhatItBelongsTo() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // Each tag id leads to its own screen; a checkpoint tag opens facility management with the
        // tag id as its parameter.
        Intent checkpoint = scan("04d4e5f607");
        assertEquals(FacilityManagement.class.getName(), checkpoint.getComponent().getClassName());
        assertEquals("04d4e5f607", Parameter.GetParameter(checkpoint));
        assertEquals(InventoryItem.class.getName(), scan("04f6071829").getComponent().getClassName());
        assertEquals(NFCVehicle.class.getName(), scan("0407182930").getComponent().getClassName());
        assertEquals(Bookings.class.getName(), scan("0418293041").getComponent().getClassName());
        // A person's tag passes the person as the parameter, whose text holds the person's name.
        Intent person = scan("04e5f60718");
        assertEquals(Person.class.getName(), person.getComponent().getClassName());
        assertTrue(String.valueOf(Parameter.GetParameter(person)).contains("Haddad"));

        // Without object control by NFC an object tag opens the object's residents.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_NFC_OBJECTCONTROL", false).commit();
        assertEquals(AsylumWeb.class.getName(), scan("04c3d4e5f6").getComponent().getClassName());

        // An employee's tag belongs to the terminal, which this profile lacks: nothing opens.
        NFCRedirect redirect = start(new Intent(app, NFCRedirect.class).putExtra("TAGID", "04a1b2c3d4"));
        // Only after the redirect has closed by itself can the test tell that it started nothing.
        waitFor("the redirect to close", redirect::isFinishing);
        assertNull(shadowOf(redirect).getNextStartedActivity());
    }

    @Test
    @Config(shadows = LinzGeocoder.class)
    public void defectReportWithPhotoAndPositionIsListedAndSent() throws Exception {
        camera();
        LocationManager lm = gps();
        // The reporter opens on page 1, the list of reports, which fills from the server.
        DefectReporter reporter = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "defectreporter");
        ViewPager pager = reporter.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        waitFor("the reports", () -> listed(reporter).contains("Defekte Straßenlaterne"));

        // Page 0 holds the form for a new report; the fixed position is resolved through the
        // geocoder shadow named in Config.
        pager.setCurrentItem(0);
        fix(lm, 48.3069, 14.2858);
        // The place turns from pale to full once the position is resolved (its text may still show the search's dots).
        waitFor("the address", () -> ((ImageView) reporter.findViewById(R.id.image_place)).getImageAlpha() == 255);
        ((EditText) reporter.findViewById(R.id.text_comment)).setText("Gehsteig beschädigt");
        // Taking a picture first asks in a dialog, whose positive button goes on to the camera.
        reporter.findViewById(R.id.layout_take_picture).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        takePhoto(reporter);
        // Done sends the report and returns to the list page.
        shadowOf(reporter).clickMenuItem(R.id.menu_done);
        assertEquals(1, pager.getCurrentItem());
        waitFor("the report on the server", () -> serverRow("Reports", "REPORT_COMMENT", "Gehsteig beschädigt") != null);
        JsonObject report = serverRow("Reports", "REPORT_COMMENT", "Gehsteig beschädigt");
        // The latitude is compared within 1e-6; street and zip are those of the address the
        // position resolved to.
        assertEquals(48.3069, report.get("LATITUDE").getAsDouble(), 1e-6);
        assertEquals("Hauptplatz 1", report.get("STREET").getAsString());
        assertEquals("4020", report.get("ZIP").getAsString());
        waitFor("the new report in the list", () -> listed(reporter).contains("Gehsteig beschädigt"));

        // The periodic upload sends the photo for the report the server now knows.
        app.sendBroadcast(new Intent(app, UploadReceiver.class));
        // The attachment's REF_ID equals the ID the server gave the report.
        waitFor("the photo on the server", () -> serverRow("Attachments", "MODULE", "Reports") != null);
        assertEquals(report.get("ID").getAsLong(), serverRow("Attachments", "MODULE", "Reports").get("REF_ID").getAsLong());

        // The floating button opens the defect screen with request code 704; done there ends it
        // with 703, handed back by hand, which sends the second report.
        reporter.findViewById(R.id.fabbutton).performClick();
        ShadowActivity.IntentForResult open = startedForResult(reporter, Defect.class.getName());
        assertEquals(704, open.requestCode);
        Defect defect = start(open.intent);
        ((EditText) defect.findViewById(R.id.text_comment)).setText("Bank locker");
        shadowOf(defect).clickMenuItem(R.id.menu_done);
        assertEquals(703, shadowOf(defect).getResultCode());
        reporter.onActivityResult(704, 703, null);
        waitFor("the second report on the server", () -> serverRow("Reports", "REPORT_COMMENT", "Bank locker") != null);
    }

    @Test
    public void randomListOfModeOneNeedsThirtyCheckpointsAndDrawsATenthButTwentyWithHalfTheImportant() {
        FacilityManagement fm = openFacilityManagement(102);
        assertEquals(List.of("Notausgang Zimmer 1"), listed(fm));
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        // Mode 1 is set directly in the profile keys; with the one checkpoint of facility 102 the
        // draw is refused with the too-few toast, and the tree keeps its single row.
        db.execSQL("UPDATE profilekey SET value = '1' WHERE key = 'FM_RANDOMIZER_MODE'");
        fm.findViewById(R.id.buttonRandom).performClick();
        waitFor("the tree", () -> listed(fm).size() == 1);
        assertEquals(app.getString(R.string.generate_random_list_tooless), ShadowToast.getTextOfLatestToast());

        // 200 normal checkpoints and 6 more important ones beside the important "Notausgang".
        for (int i = 0; i < 206; i++) {
            // Priority 3 marks the 200 normal checkpoints and priority 4 the 6 important ones,
            // with ids 5000 to 5205 and nr 10 to 215, all in facility 102.
            ContentValues cv = new ContentValues();
            cv.put("_id", 5000 + i);
            cv.put("title", (i < 200 ? "Kontrollpunkt " : "Wichtig ") + i);
            cv.put("nr", 10 + i);
            cv.put("facility_id", 102);
            cv.put("quality_id", 2);
            cv.put("priority_id", i < 200 ? 3 : 4);
            cv.put("status_id", 1);
            db.insert("checkpoint", null, cv);
        }
        // Choosing facility 102 again through the result path reloads the tree from the database,
        // so the raw inserts appear: 207 rows.
        fm.onActivityResult(0, Codes.CATALOG_CHOOSEN, new Intent().putExtra("parameterId", Parameter.SetParameter(FacilityData.Get(app, 102))));
        waitFor("all checkpoints", () -> listed(fm).size() == 207);
        // From the 207 checkpoints the draw yields 20 rows, 3 of them from the 7 important ones.
        fm.findViewById(R.id.buttonRandom).performClick();
        waitFor("the random list", () -> listed(fm).size() < 207);
        List<String> drawn = listed(fm);
        assertEquals(20, drawn.size());
        assertEquals(3, drawn.stream().filter(t -> t.startsWith("Wichtig") || t.startsWith("Notausgang")).count());
    }

    @Test
    public void newObjectForATagNeedsATitleAndIsSentWithTheTag() {
        NFCTagToObject binding = scanForBinding(0x7a, 0x55, 0x66, 0x77, 0x88);
        // Tapping "new object" shows the form for an object created together with the tag.
        binding.findViewById(R.id.text_newobject).performClick();
        assertEquals(View.VISIBLE, binding.findViewById(R.id.layout_newobject).getVisibility());
        // Without a title, the button only shows a toast and the screen stays open.
        binding.findViewById(R.id.fabbutton).performClick();
        assertEquals(app.getString(R.string.object_title_must), ShadowToast.getTextOfLatestToast());
        assertFalse(binding.isFinishing());

        ((EditText) binding.findViewById(R.id.tno_title)).setText("Kindergarten Sonnenschein");
        ((EditText) binding.findViewById(R.id.tno_city)).setText("Traun");
        // With a title the screen finishes; the screen it started sends the new object and the
        // tag, whose REF_ID is the object's server ID.
        binding.findViewById(R.id.fabbutton).performClick();
        assertTrue(binding.isFinishing());
        start(nextStarted(binding));
        waitFor("the tag on the server", () -> serverRow("Tags", "TAG_ID", "7a55667788") != null);
        JsonObject facility = serverRow("Facilities", "TITLE", "Kindergarten Sonnenschein");
        assertEquals("Traun", facility.get("CITY").getAsString());
        assertEquals(facility.get("ID").getAsLong(), serverRow("Tags", "TAG_ID", "7a55667788").get("REF_ID").getAsLong());
    }

    @Test
    public void failedPositionOfANewObjectStaysShown() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Both location providers are switched off so that determining the position fails.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NFCTagToObject binding = scanForBinding(0x7a, 0x55, 0x66, 0x77, 0x89);
        binding.findViewById(R.id.text_newobject).performClick();
        TextView gps = binding.findViewById(R.id.button_gpsdetermine);
        gps.performClick();
        // The test waits 1200 ms of real time and then runs the main looper's pending tasks before
        // reading the button's text.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.gps_determination_failed), gps.getText().toString());
    }

    @Test
    public void unknownTagWithoutTheNewTagModuleIsAssignedToAChosenObject() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // Removing the nfcnewtag module key from the profile makes an unknown tag ask a question
        // instead of opening the new-tag screen.
        DbHelper.getInstance(app).getWritableDatabase().execSQL("DELETE FROM profilekey WHERE key = 'MOBP_MODULE' AND value = 'nfcnewtag'");
        NFCRedirect redirect = start(new Intent(app, NFCRedirect.class).putExtra("TAGID", "7a12121212"));
        waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Agreeing opens the chooser, whose row 0 at the top level is Volksschule Leonding;
        // facility management then opens with the tag id, and the tag is sent bound to location
        // 110.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FacilityChooser chooser = start(nextStarted(redirect));
        click(chooser, 0);
        FacilityManagement fm = start(nextStarted(chooser));
        assertEquals("7a12121212", Parameter.GetParameter(fm.getIntent()));
        waitFor("the tag on the server", () -> serverRow("Tags", "TAG_ID", "7a12121212") != null);
        assertEquals("ICM_LOCATIONS", serverRow("Tags", "TAG_ID", "7a12121212").get("REF_TABLE").getAsString());
        assertEquals(110, serverRow("Tags", "TAG_ID", "7a12121212").get("REF_ID").getAsLong());
        waitFor("the object's tree", () -> ((TextView) fm.findViewById(R.id.txtFacility)).getText().toString().equals("Volksschule Leonding"));
    }
}
