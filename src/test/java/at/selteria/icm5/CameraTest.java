/*
 * These tests drive the camera preview, the picture screen, the attachments dialog, shared-image
 * intake, the text and number input screens, the upload receiver and the external NFC reader
 * service under Robolectric, then check both the screens and the server rows. Most tests sign in
 * first, start the screen under test, feed it results by hand through shadowOf(...).receiveResult,
 * and poll asynchronous work with waitFor. jpeg writes real JPEG files where the app looks for
 * them, and attachment finds the uploaded result on the server. share routes a file through the
 * Gallery provider into ReceivingShare.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.CameraPreview;
import at.selteria.icm5.activities.Login;
import at.selteria.icm5.activities.NFCRedirect;
import at.selteria.icm5.activities.NumberInput;
import at.selteria.icm5.activities.PictureActivity;
import at.selteria.icm5.activities.ReceivingShare;
import at.selteria.icm5.activities.SyncStatusActivity;
import at.selteria.icm5.activities.TextActivity;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.AttachmentData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TextTemplateData;
import at.selteria.icm5.data.Trip2Data;
import at.selteria.icm5.dialogs.AttachmentsDialog;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.receivers.UploadReceiver;
import at.selteria.icm5.services.ExternalNFCReaderService;
import at.selteria.icm5.sync.MultiSyncer;

import com.acs.bluetooth.BluetoothReader;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Camera, pictures and attachments, shared pictures, input screens, uploads, external NFC reader. */
public class CameraTest extends AppTest {

    /** The support FileProvider caches its roots statically; each test has directories of its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is static, so it is read with get(null); clearing it before each test stops roots
        // resolved against an earlier test's files directory from being reused for this test's
        // content URIs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Creates any missing parent directories, then writes a 64x48 RGB JPEG so the file holds real
     * image data and has a non-zero length; it returns the same File so calls can be nested.
     */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Returns the first server Attachments row whose MODULE and REF_ID both match, or null;
     * waitFor loops treat null as "not uploaded yet".
     */
    private static JsonObject attachment(String module, long refId) {
        return serverRows("Attachments").stream().filter(r -> str(r, "MODULE").equals(module)
                && r.get("REF_ID").getAsLong() == refId).findFirst().orElse(null);
    }

    // ---- one test per job -----------------------------------------------------------------------

    @Test
    public void cameraPreviewTakesAndSavesAPicture() {
        // CAMERA is granted before the screen starts; the test never answers a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File target = new File(app.getFilesDir(), "ICM5/Images/Checkpoints/5/1.jpg");
        // The target path reaches the screen through the value Parameter.SetParameter returns,
        // sent under parameterId rather than as the path string.
        CameraPreview preview = start(new Intent(app, CameraPreview.class).putExtra("parameterId", Parameter.SetParameter(target.getAbsolutePath())));
        // The button is looked up by its label under camPreview; the same button is clicked twice
        // and changes its label in between, first taking the picture, then saving it to target and
        // finishing the screen.
        Button take = findButton(preview.findViewById(R.id.camPreview), "Foto aufnehmen");
        take.performClick();
        assertEquals("Foto speichern", take.getText().toString());
        take.performClick();
        assertTrue(target.exists());
        assertTrue(preview.isFinishing());
    }

    /**
     * Depth-first search that checks v itself before its children, visiting children in index
     * order; returns the first Button whose text equals text exactly, or null when none does.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void requestedPhotoIsShownInThePictureScreenUploadedAndListedAsAttachment() throws Exception {
        // The photoRequest push for module Notices and reference 700 starts PictureActivity, which
        // at first shows its empty-list text.
        signInToFirstModule(MAX, MAX_PASSWORD);
        push("event", "photoRequest", "module", "Notices", "refId", "700");
        PictureActivity pictures = start(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.text_no_pictures).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A camera activity with an IMAGE_CAPTURE filter is registered so the capture intent
        // resolves; implicit activity starts only match filters that carry CATEGORY_DEFAULT.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        while (shadowOf(pictures).getNextStartedActivityForResult() != null) { } // the push's start of this screen
        // The fab opens a dialog, and its positive button leads to the capture request; idling the
        // main looper lets that request be recorded before it is read.
        pictures.findViewById(R.id.fab_picture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(pictures).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app keeps the path it expects the camera to write in the shared string
        // CAMERAHELPER_CURRENT_PHOTOPATH; writing a JPEG there plays the camera's part before
        // RESULT_OK is delivered.
        jpeg(new File(Functions.getSharedString(app, "CAMERAHELPER_CURRENT_PHOTOPATH")));
        shadowOf(pictures).receiveResult(capture, Activity.RESULT_OK, null);
        ViewGroup layout = pictures.findViewById(R.id.layout_pictures);
        // After the result the layout holds two children, and the new photo is the ImageView at
        // index 1.
        assertEquals(2, layout.getChildCount());
        assertTrue(layout.getChildAt(1) instanceof ImageView);
        assertEquals(View.GONE, pictures.findViewById(R.id.text_no_pictures).getVisibility());

        // the periodic upload sends it; the server files it under the notice
        UploadReceiver.Upload(app);
        waitFor("the uploaded photo", () -> attachment("Notices", 700) != null);
        assertEquals("notices", str(attachment("Notices", 700), "REF_TABLE"));
        // Once uploaded, the photo is expected to be removed from the local folder for notice 700.
        waitFor("the photo to leave the device", () -> new CameraHelper(app, "ICM5/Attachments/Notices", "700").getLocalPhotos().isEmpty());
        // A one-element array lets the callback lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] synced = {false};
        MultiSyncer.SyncAttachmentData(app, true, r -> synced[0] = true);
        waitFor("the attachment sync", () -> synced[0]);
        // Two attachments are expected after the sync: the photo just uploaded plus the notice's
        // existing server file, which the next test lists as Schlüsselkasten.jpg.
        assertEquals(2, AttachmentData.getAttachmentsById(app, 700L, AttachmentData.REFS.NOTICE).size());
    }

    @Test
    public void attachmentsDialogListsServerAndLocalFilesAndOpensThem() throws Exception {
        AssignmentsDrawer drawer = signInToFirstModule(MAX, MAX_PASSWORD);
        boolean[] synced = {false};
        MultiSyncer.SyncAttachmentData(app, true, r -> synced[0] = true);
        waitFor("the attachment sync", () -> synced[0]);
        // A local JPEG named 7.jpg is placed in the attachments folder for notice 700, so the
        // dialog has one server entry and one local entry.
        File local = jpeg(new File(CameraHelper.createGlobalFilePath(app, "ICM5/Attachments/Notices", "700", "7.jpg")));

        // The dialog reads the reference type, the reference id and the local folder from these
        // argument keys.
        Bundle args = new Bundle();
        args.putSerializable("ATTACHMENTS_REF", AttachmentData.REFS.NOTICE);
        args.putLong("REF_ID", 700);
        args.putString("LOCAL_DIRECTORY", "ICM5/Attachments/Notices");
        AttachmentsDialog dialog = new AttachmentsDialog();
        dialog.setArguments(args);
        dialog.show(drawer.getSupportFragmentManager(), "ATTACHMENTSDIALOG");
        // show commits a fragment transaction, which runs later, so the dialog is polled for
        // rather than read at once.
        waitFor("the dialog", () -> dialog.getDialog() != null);
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        assertEquals(2, items.getAdapter().getCount());
        // The server file comes first, at position 0, and the local file second.
        assertEquals("Schlüsselkasten.jpg", items.getAdapter().getItem(0).toString());

        // Clicking the server entry downloads it into ICM5/Downloads under a name prefixed with
        // 602_ and then starts an ACTION_VIEW intent for it.
        items.performItemClick(null, 0, 0);
        File downloaded = new File(app.getFilesDir(), "ICM5/Downloads/602_Schlüsselkasten.jpg");
        Intent[] view = {null};
        // The assignment inside the lambda keeps the first started activity for the assertions
        // that follow.
        waitFor("the downloaded attachment to open", () -> (view[0] = shadowOf(drawer).getNextStartedActivity()) != null);
        assertTrue(downloaded.length() > 0);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The view intent uses a FileProvider content URI, in which the umlaut appears as its
        // UTF-8 bytes, percent-encoded as %C3%BC.
        assertEquals("content://at.selteria.icm5/files/ICM5/Downloads/602_Schl%C3%BCsselkasten.jpg", view[0].getData().toString());
        assertEquals("image/jpeg", view[0].getType());

        // The dialog is shown again and the looper idled so its list exists before the local entry
        // at position 1 is clicked.
        dialog.show(drawer.getSupportFragmentManager(), "ATTACHMENTSDIALOG");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        Intent photo = shadowOf(drawer).getNextStartedActivity();
        // A local file opens through a URI whose path ends with the notice's attachment folder and
        // the file name.
        assertTrue(photo.getData().toString().endsWith("/ICM5/Attachments/Notices/700/" + local.getName()));
    }

    /** A gallery app's content provider answering the media DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; share sets it before
         * each use.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and sort order and always answers with one row whose
         * DATA column holds path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        /**
         * Every URI reports image/jpeg; the write operations below change nothing.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers Gallery under the authority gallery.example, then runs ReceivingShare through
     * setup with an ACTION_SEND of type image/jpeg whose EXTRA_STREAM points at that authority, so
     * the app resolves the stream to image's path through the DATA column.
     */
    private ReceivingShare share(File image) {
        Gallery.path = image.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create("gallery.example");
        return Robolectric.buildActivity(ReceivingShare.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery.example/images/1"))).setup().get();
    }

    @Test
    public void sharedPictureBecomesANoticeWithTheImageOnTheServer() throws Exception {
        signInToFirstModule(MAX, MAX_PASSWORD);
        int notices = serverRows("Notices").size();
        // The temp file lies outside the app's files directory, unlike the file in
        // pictureFromInsideTheAppIsNotShared, so it is accepted as shared content.
        ReceivingShare share = share(jpeg(File.createTempFile("geteilt", ".jpg")));
        waitFor("the share to finish", share::isFinishing);
        // Exactly one notice is added; it is found by its text prefix and must have an attachment
        // filed under its ID.
        assertEquals(notices + 1, serverRows("Notices").size());
        JsonObject notice = serverRows("Notices").stream().filter(n -> str(n, "TEXT").startsWith("Geteilter Inhalt / ")).findFirst().orElse(null);
        assertNotNull(notice);
        assertNotNull(attachment("Notices", notice.get("ID").getAsLong()));
    }

    /**
     * The de-rDE locale makes the number screen show a comma as decimal separator, as in 25,00.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void textAndNumberInputReturnTheirValues() {
        TextActivity text = start(new Intent(app, TextActivity.class).putExtra("text", "abc").putExtra("type", 1));
        // The template button opens a catalog for a result; a CATALOG_CHOOSEN result carrying a
        // template titled def appends it to the starting text abc, giving abcdef.
        text.findViewById(R.id.buttonTemplate).performClick();
        Intent catalog = shadowOf(text).getNextStartedActivityForResult().intent;
        TextTemplateData template = new TextTemplateData();
        template.setValue(TextTemplateData.TITLE, "def");
        shadowOf(text).receiveResult(catalog, Codes.CATALOG_CHOOSEN, new Intent().putExtra("parameterId", Parameter.SetParameter(template)));
        text.findViewById(R.id.fabOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        assertEquals("abcdef", shadowOf(text).getResultIntent().getStringExtra("text"));

        // Starting at 5.0, the +20 button gives 25, shown as 25,00, and done returns the code
        // Codes.NUMBERINPUT with the double 25.0.
        NumberInput number = start(new Intent(app, NumberInput.class).putExtra("parameterId", Parameter.SetParameter(5.0)));
        number.findViewById(R.id.button_plus20).performClick();
        assertEquals("25,00", ((TextView) number.findViewById(R.id.text_number)).getText().toString());
        number.findViewById(R.id.button_done).performClick();
        assertEquals(Codes.NUMBERINPUT.intValue(), shadowOf(number).getResultCode());
        assertEquals(25.0, shadowOf(number).getResultIntent().getDoubleExtra("number", 0), 0.001);
    }

    @Test
    public void syncStatusListsPendingRowsAndTheUploadSendsPendingImages() throws Exception {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // A trip saved with setLocal(true) counts as not yet transferred, which yields the single
        // Fahrten row reporting one entry.
        Trip2Data trip = BaseData.newForDb(Trip2Data.class);
        trip.setLocal(true);
        trip.save(app);
        SyncStatusActivity status = start(new Intent(app, SyncStatusActivity.class));
        ListView list = status.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        @SuppressWarnings("unchecked") Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(0);
        assertEquals("Fahrten", row.get("line1"));
        assertEquals("1 Einträge nicht übertragen", row.get("line2"));
        assertEquals(View.GONE, status.findViewById(R.id.textOk).getVisibility());

        // A JPEG placed in the Reports/77 attachments folder is picked up by the receiver and
        // filed on the server under module Reports, reference 77, after which the local file is
        // expected to be gone.
        File report = jpeg(new File(CameraHelper.getDirectory(app, "ICM5/Attachments/Reports/77"), "-1.jpg"));
        // onReceive is called directly with an intent for the receiver, rather than going through
        // UploadReceiver.Upload.
        new UploadReceiver().onReceive(app, new Intent(app, UploadReceiver.class));
        waitFor("the uploaded report photo", () -> attachment("Reports", 77) != null);
        waitFor("the uploaded file to go", () -> !report.exists());
    }

    @Test
    public void externalReaderStartedAtLoginTurnsACardIntoTheNfcFlow() {
        Login login = startLogin();
        signIn(login, MAX, MAX_PASSWORD);
        nextStarted(login);
        Intent started = shadowOf(app).getNextStartedService();
        // Services other than the reader that login starts are skipped; the loop ends with null
        // when the reader service never started, which the next assertion reports.
        while (started != null && !started.getComponent().getClassName().equals(ExternalNFCReaderService.class.getName()))
            started = shadowOf(app).getNextStartedService();
        assertNotNull("login starts the external reader service", started);

        String mac = "00:11:22:AA:BB:CC";
        // The reader's MAC is stored in the profile before the service is created; the service
        // then opens one GATT connection to the device at that address.
        ProfileKeyData.setKeyValue(app, Globals.getProfileId(), "NFC_READER_MAC", mac);
        // The service is built from the very intent login used, then created and started with
        // start id 1.
        ServiceController<ExternalNFCReaderService> service = Robolectric.buildService(ExternalNFCReaderService.class, started).create().startCommand(0, 1);
        android.bluetooth.BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        shadowOf(device).simulateGattConnectionChange(0, BluetoothReader.STATE_CONNECTED);
        // The five-byte card id reaches NFCRedirect as uppercase hex with no separators, 04 A1 B2
        // C3 D4 becoming 04A1B2C3D4.
        assertTrue(BluetoothReader.presentCard(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}));
        Intent redirect = shadowOf(app).getNextStartedActivity();
        assertEquals(NFCRedirect.class.getName(), redirect.getComponent().getClassName());
        assertEquals("04A1B2C3D4", redirect.getStringExtra("TAGID"));

        // The wake lock taken during the first start is captured before the second start with id 2
        // and destroy, so the check applies to that lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a repeated start leaves no wake lock held", wakeLock.isHeld());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last connection in the device's list is checked, since later starts can add more
        // connections.
        assertTrue("nor the reader's connection open", shadowOf(gatts.get(gatts.size() - 1)).isClosed());
        // After destroy, the next service started is the reader service again.
        assertEquals("its restart receiver starts it again", ExternalNFCReaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    // ---- rules and branches ---------------------------------------------------------------------

    @Test
    @Config(qualifiers = "de-rDE")
    public void numberKeypadRules() {
        NumberInput number = start(new Intent(app, NumberInput.class));
        TextView shown = number.findViewById(R.id.text_number);
        // Digits 1 and 2, the dot key and 5 are entered; the dot key appears as a comma under
        // de-DE.
        for (int id : new int[]{R.id.button1, R.id.button2, R.id.button_dot, R.id.button5}) number.findViewById(id).performClick();
        assertEquals("12,5", shown.getText().toString());
        number.findViewById(R.id.button_dot).performClick();
        assertEquals("a second comma is not added", "12,5", shown.getText().toString());
        number.findViewById(R.id.button_plusminus).performClick();
        // Switching the sign reformats the entry with two decimals, so 12,5 becomes -12,50.
        assertEquals("-12,50", shown.getText().toString());
        number.findViewById(R.id.button_clear).performClick();
        assertEquals("0,00", shown.getText().toString());
        // Four back presses after clear remove every character; the screen then falls back to
        // 0,00.
        for (int i = 0; i < 4; i++) number.findViewById(R.id.button_back).performClick();
        assertEquals("emptied text returns to the placeholder", "0,00", shown.getText().toString());
    }

    @Test
    public void pictureFromInsideTheAppIsNotShared() throws Exception {
        signInToFirstModule(MAX, MAX_PASSWORD);
        int notices = serverRows("Notices").size();
        // The image sits inside the app's own files directory; setup already finishes the share
        // without waiting, and no notice is added.
        ReceivingShare share = share(jpeg(new File(app.getFilesDir(), "ICM5/Images/eigen.jpg")));
        assertTrue(share.isFinishing());
        assertEquals(notices, serverRows("Notices").size());
    }

    @Test
    public void blockedUploadWaitsUntilUnblocked() throws Exception {
        signInToFirstModule(MAX, MAX_PASSWORD);
        File report = jpeg(new File(CameraHelper.getDirectory(app, "ICM5/Attachments/Reports/78"), "-1.jpg"));
        // With SHARED_BLOCKUPLOAD set, an upload call followed by an idle looper leaves the file
        // in place; after the flag is cleared, the next call uploads it and it is deleted.
        Functions.setSharedBoolean(app, Globals.SHARED_BLOCKUPLOAD, true);
        UploadReceiver.Upload(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(report.exists());
        Functions.setSharedBoolean(app, Globals.SHARED_BLOCKUPLOAD, false);
        UploadReceiver.Upload(app);
        waitFor("the upload once unblocked", () -> !report.exists());
    }
}
