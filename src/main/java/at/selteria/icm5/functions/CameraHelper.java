/*
 * Lets the user take a camera photo or pick a gallery image for a reference id, saves it under the
 * app's external Pictures folder, edits it (compression, EXIF location, date, optional timestamp
 * and comment) and can then start an upload. The host must be an Activity that forwards its
 * activity results and permission results to handleActivityResult and
 * handleRequestPermissionResult, because each step continues there. The target path and whether it
 * came from the gallery are kept through Functions' shared-value helpers rather than in fields, so
 * they outlive this object across the round trip. A static per-path counter plus "SUSPEND_FILE_"
 * flags mark a photo as busy while EXIF edits are pending, and chooseSource clears every flag
 * before a new pick.
 */
package at.selteria.icm5.functions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.R;
import at.selteria.icm5.activities.TextActivity;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.sync.Syncer;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.hypertrack.hyperlog.HyperLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Configure with the chaining methods before chooseSource, e.g. new CameraHelper(activity,
 * "visits", "42").includeLocation().includeComment().chooseSource(); the flags are read later when
 * the result arrives.
 */
public class CameraHelper {
    public final static String TAG = "CameraHelper";
    /**
     * Used only to build ACTION_BROADCAST, so the action string is fixed here and does not follow
     * the runtime package name.
     */
    private static String PACKAGE_NAME = "at.selteria.icm5mrtest";
    /**
     * The three request codes below are for startActivityForResult and the PERM_ codes for
     * permission requests; the handlers dispatch on these values, so they must stay distinct from
     * the host activity's own codes.
     */
    public final static int TAKE_PHOTO = 150;
    public final static int ADD_PHOTO = 151;
    public final static int ADD_COMMENT = 152;
    /**
     * Sent through LocalBroadcastManager after each upload callback in checkUploadImmediate;
     * listeners must register for exactly this string.
     */
    public final static String ACTION_BROADCAST = PACKAGE_NAME + ".camera_helper_broadcast";
    public final static int PERM_REQUEST = 153;
    public final static int PERM_REQUEST_FILES = 154;
    public final static int PERM_REQUEST_FILES_WRITE = 155;
    /**
     * An empty refId means photos go straight into photoDirectory with no sub-folder; null is not
     * allowed because isEmpty is called on it.
     */
    String refId = "";
    Boolean withComment = false;
    Boolean withLocation = false;
    Boolean uploadImmediate = false;
    String module = "";
    Context context;
    String photoDirectory;
    /**
     * Prefix attached to every log entry so each line names the folder and reference id.
     */
    String logText = "";
    /**
     * Set by createImageFile and then copied into shared storage by takePhoto.
     */
    String imageFilePath;
    /**
     * Counts outstanding blockers per photo path; static, so every helper instance shares it, and
     * the shared "SUSPEND_FILE_" flag is cleared only when a path's count drops back to zero.
     */
    public static HashMap<String, Integer> blocking = new HashMap<String, Integer>();

    /**
     * The context is cast to Activity in takePhoto, addPhoto and savePhoto, so it must be an
     * Activity for those paths.
     */
    public CameraHelper(Context context, String photoDirectory, String refId) {
        this.context = context;
        this.photoDirectory = photoDirectory;
        this.refId = refId;
        logText = "Dir:" + photoDirectory + ", RefId:" + refId;
    }

    public CameraHelper includeLocation() {
        this.withLocation = true;
        return this;
    }

    public CameraHelper includeComment() {
        this.withComment = true;
        return this;
    }

    /**
     * The module is passed to the Syncer calls in checkUploadImmediate once a photo has been
     * processed.
     */
    public CameraHelper uploadImmediate(String module) {
        this.uploadImmediate = true;
        this.module = module;
        return this;
    }

    /**
     * Clearing all suspend flags first means a block left over from an earlier, unfinished photo
     * cannot hold back uploads; the positive button opens the camera and the negative one opens
     * the gallery.
     */
    public void chooseSource() {
        unblockAll(this.context);
        AlertDialog alertDialog = new AlertDialog.Builder(this.context)
                .setMessage(this.context.getResources().getString(R.string.please_choose))
                .setPositiveButton(this.context.getResources().getString(R.string.take_photo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HyperLog.i(TAG, new LH.Builder(this, "askForPicture").add(logText).build("camera"));
                        takePhoto();
                    }
                }).setNegativeButton(this.context.getResources().getString(R.string.upload_from_gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HyperLog.i(TAG, new LH.Builder(this, "askForPicture").add(logText).build("gallery"));
                        addPhoto();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Example: type "docs", refId "42", fileName "a.jpg" gives <Pictures>/docs/42/a.jpg, and an
     * empty refId gives <Pictures>/docs/a.jpg; the return value of GenerateImagePath is ignored
     * here.
     */
    public static String createGlobalFilePath(Context context, String type, String refId, String fileName) {
        File dir = CameraHelper.getDirectoryAsFile(context, type + (refId.isEmpty() ? "" : "/" + refId));
        Functions.GenerateImagePath(dir.getAbsolutePath());
        return dir.getAbsolutePath() + "/" + fileName;
    }

    public static String getDirectory(Context context, String sub) {
        // Points to the app-specific external Pictures folder; sub is appended after a slash and
        // may itself contain slashes.
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/" + sub;
    }

    public static File getDirectoryAsFile(Context context, String sub) {
        return new File(getDirectory(context, sub));
    }

    /**
     * createTempFile adds random characters between the millisecond prefix and ".jpg", so two
     * photos taken in the same millisecond still get distinct files.
     */
    private File createImageFile() throws IOException {
        String imageFileName = String.format("%d", System.currentTimeMillis());
        File storageDir = CameraHelper.getDirectoryAsFile(context, photoDirectory + (refId.isEmpty() ? "" : "/" + refId));
        Functions.GenerateImagePath(storageDir.getAbsolutePath());
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        );
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    public void takePhoto() {
        // Permissions are requested one at a time, camera first and then write storage; each grant
        // re-enters takePhoto through handleRequestPermissionResult until both are held or one is
        // refused.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.CAMERA}, PERM_REQUEST);
        } else if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_REQUEST_FILES_WRITE);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no camera app can handle the intent, nothing happens and no file is created.
            if (intent.resolveActivity(this.context.getPackageManager()) != null) {
                File f = null;
                try {
                    f = createImageFile();
                } catch (IOException e) {
                    Log.e("ICM5", "Error on creating photo file", e);
                }
                // The path is stored with external=false before launching, so after the camera
                // returns savePhoto always stamps the date.
                if (f != null) {
                    // Continue only if the File was successfully created

                    setCurrentPhotoPath(imageFilePath, false);
                    String authorities = this.context.getPackageName();
                    // The package name is the FileProvider authority, so it has to match the
                    // provider declared in the manifest; the camera app writes the full picture to
                    // this URI.
                    Uri imageUri = FileProvider.getUriForFile(this.context, authorities, f);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    ((Activity) this.context).startActivityForResult(intent, TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Both permission branches use PERM_REQUEST_FILES, so a grant of either one re-enters
     * addPhoto.
     */
    public void addPhoto() {
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERM_REQUEST_FILES);
        } else if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_REQUEST_FILES);
        } else {
            // The target path is fixed before the picker opens and marked external=true, so
            // existing EXIF data in the picked image is checked before location is written.
            setCurrentPhotoPath(Functions.GenerateImagePath(CameraHelper.getDirectory(this.context, photoDirectory + (this.refId.isEmpty() ? "" : "/" + this.refId))), true);
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            // The chooser offers GET_CONTENT with PICK added as an extra option; either one
            // returns a content URI in data.getData().
            Intent chooserIntent = Intent.createChooser(getIntent, "Foto auswählen");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            ((Activity) this.context).startActivityForResult(chooserIntent, ADD_PHOTO);
        }
    }

    /**
     * These two values are written to shared storage rather than fields so handleActivityResult
     * can find them after the activity round trip.
     */
    private void setCurrentPhotoPath(String path, boolean external) {
        Functions.setSharedString(this.context, "CAMERAHELPER_CURRENT_PHOTOPATH", path);
        Functions.setSharedBoolean(this.context, "CAMERAHELPER_CURRENT_PHOTOEXTERNAL", external);
    }

    public String getCurrentPhotoPath() {
        return Functions.getSharedString(context, "CAMERAHELPER_CURRENT_PHOTOPATH");
    }

    private Boolean getCurrentPhotoExternal() {
        // Reads false when nothing was ever stored.
        return Functions.getSharedBoolean(context, "CAMERAHELPER_CURRENT_PHOTOEXTERNAL", false);
    }

    /**
     * Used in finally blocks after the streams were already closed explicitly; null is skipped and
     * any IOException from a second close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns true when the request code belonged to this helper, false so the host can handle
     * other codes.
     */
    public boolean handleActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && (requestCode == TAKE_PHOTO || requestCode == ADD_PHOTO)) {
            if (requestCode == ADD_PHOTO) {
                HyperLog.i(TAG, new LH.Builder(this, "handleActivityResult").add(logText).build("addPhoto"));

                // Copies the picked content into the prepared target file in 1024-byte chunks;
                // copyOfRange writes exactly the bytes read, so a short final read adds no
                // padding.
                byte[] buffer = new byte[1024];
                File targetFile = new File(getCurrentPhotoPath());
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    targetFile.createNewFile();

                    inputStream = context.getContentResolver().openInputStream(data.getData());
                    outputStream = new FileOutputStream(targetFile);
                    int length = 0;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(Arrays.copyOfRange(buffer, 0, Math.max(0, length)));
                    }
                    outputStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    // On a failed copy the partial file is deleted; length() of a missing file is
                    // 0, so savePhoto still runs, finds no file and shows the failure toast.
                    LogData.e(this.context, "BookingFragment", e);
                    targetFile.delete();
                } finally {
                    closeQuietly(outputStream);
                    closeQuietly(inputStream);
                }
                // The limit is 12 × 1024 × 1024 = 12,582,912 bytes; larger picks are deleted and
                // never processed.
                if(targetFile.length() < 1024 * 1024 * 12L) {
                    savePhoto();
                } else {
                    HyperLog.i(TAG, new LH.Builder(this, "handleActivityResult").add(logText).build("file too big"));
                    Toast.makeText(this.context, this.context.getResources().getString(R.string.file_too_big), Toast.LENGTH_LONG).show();
                    targetFile.delete();
                }
            } else if (requestCode == TAKE_PHOTO) {
                HyperLog.i(TAG, new LH.Builder(this, "handleActivityResult").add(logText).build("takePhoto"));
                // Camera photos get a timestamp only when BuildConfig.IS_MR is true; gallery
                // photos are never timestamped.
                savePhoto(BuildConfig.IS_MR);
            }

            return true;
        } else if (requestCode == ADD_COMMENT) {
            String comment = data != null ? data.getStringExtra("text") : "";
            // An empty comment leaves the EXIF untouched.
            if(!comment.isEmpty()) {
                addFotoExifComment(comment);
            }
            unblockUpload();
            checkUploadImmediate();
            return true;

        }
        return false;
    }

    /**
     * Each request asks for a single permission, so only grantResults[0] is checked; an empty
     * array, as on a cancelled prompt, counts as a denial and nothing is retried.
     */
    public boolean handleRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERM_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
            return true;
        } else if (requestCode == PERM_REQUEST_FILES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addPhoto();
            }
            return true;
        } else if (requestCode == PERM_REQUEST_FILES_WRITE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
            return true;
        }
        return false;
    }

    private void savePhoto() {
        savePhoto(false);
    }

    /**
     * Order: compress, then start the location lookup (asynchronous), date, timestamp, and finally
     * either the comment screen or the upload check.
     */
    private void savePhoto(boolean addTimestamp) {
        try {
            if (new File(getCurrentPhotoPath()).exists()) {
                HyperLog.i(TAG, new LH.Builder(this, "savePhoto").add(logText).build("file found, compres"));

                // Compression runs before any EXIF writes, so the tags added afterwards are not
                // lost to it.
                BitmapHelper.CompressFoto(getCurrentPhotoPath(), 65);
                if (withLocation) {
                    // While the location lookup is pending its own block stays on the file, and
                    // its listener runs another upload check once it finishes.
                    addFotoExifLocation(getCurrentPhotoPath());
                }
                // Only camera photos get the current date; gallery images keep their own.
                if (!getCurrentPhotoExternal()) {
                    addFotoExifDate();
                }
                if(addTimestamp) {
                    BitmapHelper.addTimestamp(this.context, getCurrentPhotoPath());
                }
                if (withComment) {
                    // This block is released only when the ADD_COMMENT result reaches
                    // handleActivityResult.
                    blockUpload();
                    Intent textActivity = new Intent(this.context, TextActivity.class);
                    textActivity.putExtra("title", this.context.getResources().getString(R.string.comment));
                    textActivity.putExtra("hint", this.context.getResources().getString(R.string.enter_comment));
                    ((Activity) this.context).startActivityForResult(textActivity, ADD_COMMENT);
                } else {
                    checkUploadImmediate();
                }
            } else {
                HyperLog.i(TAG, new LH.Builder(this, "savePhoto").add(logText).build("file not found: " + getCurrentPhotoPath()));
                // The message depends on whether the missing file came from the gallery or from
                // the camera.
                Toast.makeText(this.context, getCurrentPhotoExternal() ? R.string.foto_failed : R.string.foto_failed_camera, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("ICM5", "NewMember/BitmapCompress", e);
        }
    }

    /**
     * Does nothing unless uploadImmediate was set; it looks in photoDirectory without the refId
     * sub-folder and starts an upload only when Syncer reports a next image.
     */
    public void checkUploadImmediate() {
        if (uploadImmediate) {
            String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(), photoDirectory);
            if(Syncer.UploadImage_getNext(this.context, dir, module, true) != null) {
                Syncer.UploadImage(this.context, dir, module, true, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return param) {
                        Intent intent_upload = new Intent(ACTION_BROADCAST);
                        LocalBroadcastManager.getInstance(CameraHelper.this.context).sendBroadcast(intent_upload);
                    }
                });
            }
        }
    }

    private void addFotoExifDate() {
        try {
            // The block and unblock around the write keep the file flagged as busy while its date
            // is saved; the catch also unblocks, so a failure cannot leave the flag set.
            blockUpload();

            boolean writeDate = true;
            if (getCurrentPhotoExternal()) {
                ExifInterface exifFoto2read = new ExifInterface(getCurrentPhotoPath());
                String imageDate = exifFoto2read.getAttribute(ExifInterface.TAG_DATETIME);
                if (imageDate != null && !imageDate.isEmpty()) {
                    writeDate = false;
                    HyperLog.i(TAG, new LH.Builder(this, "addFotoExifDate").add(logText).build("do not tag photo, it already has an exif set: " + imageDate));
                }
            }
            if (writeDate) {
                HyperLog.i(TAG, new LH.Builder(this, "addFotoExifDate").add(logText).build());

                ExifInterface exifFoto2update = new ExifInterface(getCurrentPhotoPath());
                // The pattern gives EXIF's DateTime layout, with colons also in the date part.
                exifFoto2update.setAttribute(ExifInterface.TAG_DATETIME, DF.CalendarToString("yyyy:MM:dd HH:mm:ss"));
                exifFoto2update.saveAttributes();
            }

            unblockUpload();
        } catch (Exception ignored) {
            HyperLog.e(TAG, new LH.Builder(this, "addFotoExifDate").add(logText).build(), ignored);
            unblockUpload();
        }
    }

    /**
     * Every path out of this method releases the block it takes: directly when the photo already
     * has GPS data or setup fails, or in the success or failure listener.
     */
    private void addFotoExifLocation(final String file) {
        blockUpload();

        boolean writeGeo = true;
        if (getCurrentPhotoExternal()) {
            // If the existing EXIF cannot be read, the exception is ignored and the photo counts
            // as having no location, so a geotag is written.
            try {
                ExifInterface exifFoto2read = new ExifInterface(file);
                String imageGeo = exifFoto2read.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                if (imageGeo != null && !imageGeo.isEmpty()) {
                    writeGeo = false;
                    HyperLog.i(TAG, new LH.Builder(this, "addFotoExifLocation").add(logText).build("do not geotag photo, it already has an exif set: " + imageGeo));
                }
            } catch (Exception ignored) {
            }
        }
        if (writeGeo) {
            try {
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context);
                // Uses the last known location, with no fresh fix; the listeners run later on the
                // main thread, after savePhoto has returned.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            double lat = location.getLatitude();
                            double lon = location.getLongitude();
                            HyperLog.i(TAG, new LH.Builder(this, "addFotoExifLocation").add(logText).build("got location - add to exif"));
                            try {
                                ExifInterface exifFoto2update = new ExifInterface(file);
                                // Each coordinate is written together with its _REF tag, because
                                // EXIF stores the magnitude and the hemisphere separately.
                                exifFoto2update.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Gps.convert(lat));
                                exifFoto2update.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, Gps.latitudeRef(lat));
                                exifFoto2update.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Gps.convert(lon));
                                exifFoto2update.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, Gps.longitudeRef(lon));
                                exifFoto2update.saveAttributes();
                            } catch (Exception ignored) {
                                HyperLog.d(TAG, new LH.Builder(this, "addFotoExifLocation").add(logText).build("got location - add to exif"));
                            }
                        } else {
                            HyperLog.i(TAG, new LH.Builder(this, "addFotoExifLocation").add(logText).build("empty location - cannot add exif"));
                        }
                        // Both success branches release the block and then check for an upload,
                        // because this callback may finish after savePhoto's own check.
                        unblockUpload();
                        checkUploadImmediate();

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        HyperLog.i(TAG, new LH.Builder(this, "addFotoExifLocation").add(logText).build("could not get location for exif"));
                        unblockUpload();
                        checkUploadImmediate();
                    }
                });
            } catch (Exception ignored) {
                // A failure while setting up the request releases the block but starts no upload
                // check.
                HyperLog.e(TAG, new LH.Builder(this, "addFotoExif").add(logText).build("could not add exif"), ignored);
                unblockUpload();
            }
        } else {
            unblockUpload();
        }
    }

    private void addFotoExifComment(String comment) {
        try {
            HyperLog.i(TAG, new LH.Builder(this, "addFotoExifComment").add(logText).build(comment));

            ExifInterface exifFoto2update = new ExifInterface(getCurrentPhotoPath());
            // Umlauts and ß become ASCII markers, e.g. "Schäden groß" turns into "Sch_ae_den
            // gro_ss_", since EXIF ImageDescription is an ASCII field.
            String exifComment = comment.replace("ä", "_ae_").replace("ö", "_oe_").replace("ü", "_ue_").replace("Ä", "_AE_").replace("Ö", "_OE_").replace("Ü", "_UE_").replace("ß", "_ss_");
            exifFoto2update.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, exifComment);
            exifFoto2update.setAttribute(ExifInterface.TAG_USER_COMMENT, exifComment);
            exifFoto2update.saveAttributes();
        } catch (Exception ignored) {
            HyperLog.e(TAG, new LH.Builder(this, "addFotoExif").add(logText).build(comment), ignored);
            // Any failure while reading or writing the tags only shows a toast; the photo itself
            // is kept.
            Toast.makeText(this.context, R.string.foto_comment_jpg_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: location and comment steps both pending give a count of 2, and the flag stays true
     * until both have unblocked.
     */
    private void blockUpload() {
        String path = getCurrentPhotoPath();
        int blockCount = blocking.containsKey(path) ? blocking.get(path) + 1 : 1;
        blocking.put(path, blockCount);
        Functions.setSharedBoolean(this.context, "SUSPEND_FILE_" + path, true);
    }

    /**
     * A path with no counter entry, for example after the process restarted, has its flag cleared
     * directly.
     */
    private void unblockUpload() {
        String path = getCurrentPhotoPath();
        if (blocking.containsKey(path)) {
            int blockCount = blocking.get(path) - 1;
            blocking.put(path, blockCount);
            if (blockCount == 0) {
                Functions.setSharedBoolean(this.context, "SUSPEND_FILE_" + path, false);
            }
        } else {
            Functions.setSharedBoolean(this.context, "SUSPEND_FILE_" + path, false);
        }
    }

    /**
     * Scans every key in the default shared preferences and clears each "SUSPEND_FILE_" flag; the
     * static counters are left as they are, and any error is swallowed.
     */
    public static void unblockAll(Context context) {
        try {
            Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            Set<String> keys = all.keySet();
            for(String key : keys) {
                if(key.startsWith("SUSPEND_FILE_")) {
                    Functions.setSharedBoolean(context, key, false);
                }
            }
        } catch(Exception e) {}
    }

    /**
     * Returns every entry of the photo folder, including the refId sub-folder when set, without
     * filtering by type.
     */
    public Vector<File> getLocalPhotos() {
        Vector<File> photos = new Vector<File>();

        File localDir = CameraHelper.getDirectoryAsFile(this.context, photoDirectory + (this.refId.isEmpty() ? "" : "/" + this.refId));
        // list() returns null for a missing or unreadable folder, which gives an empty vector.
        if (localDir != null && localDir.list() != null) {
            for (String file : localDir.list()) {
                String filepath = localDir.getPath() + "/" + file;
                photos.add(new File(filepath));
            }
        }
        return photos;
    }

    public void openPhoto(String path) {
        openPhoto(context, path);
    }

    /**
     * Any failure, such as a path outside the provider's roots or no viewer app, ends in a toast
     * rather than an exception.
     */
    static public void openPhoto(Context context, String path) {
        try {
            String authorities = context.getPackageName();
            Uri uri = FileProvider.getUriForFile(context, authorities, new File(path));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The read grant lets the viewer app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.attachment_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts files one level down: a folder holding sub-folders "1" with 3 files and "2" with 2
     * files gives 5.
     */
    public static int countPhotos(Context context, String dir) {
        int count = 0;
        String dirPath = CameraHelper.getDirectory(context, dir);
        if(new File(dirPath).list() != null) {
            for (String file : new File(dirPath).list()) {
                String filepath = dirPath + "/" + file;
                try {
                    // For a plain file list() returns null and .length throws; the catch makes
                    // that entry count as 0.
                    count += new File(filepath).list().length;
                } catch (Exception e) {
                }
            }
        }
        return count;
    }
}
