/*
 * Wraps calls to the server and the local image store in static methods that never block the
 * caller. Each method either starts an F5SyncTask with an action name, or starts an F5SimpleTask
 * for raw downloads, and reports back through OnCallback with an F5Return whose first flag is true
 * when the result text starts with "ERROR". Multi-step syncs nest callbacks, so each step starts
 * only after the one before has called back. Several steps ignore the result of the step before
 * them. The shared boolean "Uploading" is set around image uploads, and the facility and report
 * syncs wait on it. Each file taken for upload is marked with its own "SUSPEND_FILE_" flag.
 * Downloaded images are kept under the files directory in ICM5/Images, named after their
 * attachment id.
 */
package at.selteria.icm5.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.async.F5SyncTask;
import at.selteria.icm5.async.F5UploadImageTask;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.ImageData;
import at.selteria.icm5.data.AbsenceData;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.AssignmentResourceData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.CallLogData;
import at.selteria.icm5.data.CheckpointControlData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.data.ProfileData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.ReportData;
import at.selteria.icm5.data.ResourceData;
import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.data.TripData;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Syncer {

    /**
     * Single callback used by every method here; UploadImage_Rec may pass null instead of an
     * F5Return, so implementations must handle a null argument.
     */
    public interface OnCallback {
        void onCallback(F5Return ret);
    }

    /**
     * The response is a JSON array whose first element holds the user. A parse error is logged
     * and reported as an error, and the editor is not committed. "UserHash"
     * is therefore saved only when the response could be read.
     */
    public static void GetUser(final Context context, SyncParameter params, final OnCallback callback) {
        new F5SyncTask(context, "GetUser", params, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                if (result.startsWith("ERROR")) {
                    callback.onCallback(new F5Return(true, result));
                } else {
                    // Nothing put into the editor is stored until commit at the end, so a parse
                    // error leaves "UserHash", "Username", "UserId" and "LgcToken" as they were
                    // before the call.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("UserHash", Globals.getHash());
                    try {
                        JSONArray ja = new JSONArray(result);
                        // The first array element is turned into text and parsed again as an
                        // object; an empty array makes get(0) throw and ends in the error branch
                        // below.
                        JSONObject jo = new JSONObject(ja.get(0).toString());
                        editor.putString("Username", jo.get("USERNAME").toString());
                        editor.putString("UserId", jo.get("ID").toString());
                        try {
                            // With org.json, get throws for a missing key instead of returning
                            // null, so a response without LGC_TOKEN reaches the catch, which
                            // removes any stored token.
                            if (jo.get("LGC_TOKEN") != null) {
                                editor.putString("LgcToken", jo.get("LGC_TOKEN").toString());
                            } else {
                                editor.remove("LgcToken");
                            }
                        } catch (Exception e) {
                            editor.remove("LgcToken");
                        }
                        // Existing settings rows are removed before the profiles from this
                        // response are saved, so profiles and keys in the database match only the
                        // latest GetUser answer.
                        DbHelper.deleteSettingsData(context);
                        JSONArray profiles = null;
                        try {
                            // A response without PROFILES leaves profiles null; the loop is then
                            // skipped and the user data is still committed.
                            profiles = jo.getJSONArray("PROFILES");
                        } catch (Exception e) {}
                        long profileId;
                        JSONArray keyValues;
                        if (profiles != null) {
                            for (int i = 0; i < profiles.length(); i++) {
                                // jo is reused for each profile, and below for each key, so the
                                // user object itself is no longer available after this point.
                                jo = new JSONObject(profiles.get(i).toString());
                                profileId = jo.getLong("ID");
                                String title = jo.getString("TITLE");
                                ProfileData profileData = new ProfileData();
                                profileData.setId(profileId);
                                profileData.setTitle(title);
                                profileData.Save(context);
                                try {
                                    // A missing KEYS array or a bad key entry throws into the
                                    // empty catch; the profile is kept, keys saved before the
                                    // error stay, and the remaining keys of that profile are
                                    // skipped.
                                    keyValues = jo.getJSONArray("KEYS");
                                    if (keyValues != null) {
                                        for (int j = 0; j < keyValues.length(); j++) {
                                            jo = new JSONObject(keyValues.get(j).toString());
                                            long keyId = jo.getLong("ID");
                                            String key = jo.getString("KEY");
                                            String value = jo.getString("VALUE");
                                            ProfileKeyData keyData = new ProfileKeyData();
                                            keyData.setId(keyId);
                                            keyData.setProfileId(profileId);
                                            keyData.setKey(key);
                                            keyData.setValue(value);
                                            keyData.Save(context);
                                        }

                                    }
                                } catch (Exception e) {}
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ICM5", "Syncer/GetUser", e);
                        callback.onCallback(new F5Return(true, result));
                        return;
                    }
                    // commit writes synchronously, so the stored values are readable when the
                    // callback runs.
                    editor.commit();
                    callback.onCallback(new F5Return(false, result));
                }
            }
        }).execute();
    }

    /**
     * Sends the action "GetNFCCheckIn" and passes the raw result on, with the error flag set from
     * the "ERROR" prefix.
     */
    public static void NFC_CheckIn(final Context context, SyncParameter params, final OnCallback callback) {
        new F5SyncTask(context, "GetNFCCheckIn", params, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                callback.onCallback(new F5Return(result.startsWith("ERROR"), result));
            }
        }).execute();
    }

    /**
     * Notices are sent first and their result is ignored. "GetMyICM" then runs, and after it the
     * attachment sync. The caller receives only the GetMyICM result, with its error flag, whatever
     * the attachment sync returns.
     */
    public static void MyICM(final Context context, final SyncParameter params, final OnCallback callback) {
        NoticeData.Sync.Send(context, new OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                new F5SyncTask(context, "GetMyICM", params, new IOnTaskFinishedListener() {
                    @Override
                    public void onTaskFinished(String result) {
                        MultiSyncer.SyncAttachmentData(context, false, new OnCallback() {
                            @Override
                            public void onCallback(F5Return ret) {
                                callback.onCallback(new F5Return(result.startsWith("ERROR"), result));
                            }
                        });
                    }
                }).execute();
            }
        });
    }

    /**
     * params is not used; the callback receives exactly the result of sending the notices.
     */
    public static void Notice(final Context context, SyncParameter params, final OnCallback callback) {
        NoticeData.Sync.Send(context, new OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                callback.onCallback(ret);
            }
        });
    }

    /**
     * Sync, SyncWithDelete and SetData differ only in the action name given to F5SyncTask.
     */
    public static void Sync(final Context context, SyncParameter params, final OnCallback callback) {
        new F5SyncTask(context, "Sync", params, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                callback.onCallback(new F5Return(result.startsWith("ERROR"), result));
            }
        }).execute();
    }

    public static void SyncWithDelete(final Context context, SyncParameter params, final OnCallback callback) {
        new F5SyncTask(context, "SyncWithDelete", params, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                callback.onCallback(new F5Return(result.startsWith("ERROR"), result));
            }
        }).execute();
    }

    public static void SetData(final Context context, SyncParameter params, final OnCallback callback) {
        new F5SyncTask(context, "SetData", params, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                callback.onCallback(new F5Return(result.startsWith("ERROR"), result));
            }
        }).execute();
    }

    /**
     * Runs the steps in a fixed order: employees, vehicles, trips, call logs, tracking. Each
     * intermediate result is ignored, so a failing step does not stop the chain, and the caller
     * sees only the result of TrackingData.Sync.Send.
     */
    public static void SyncAll(final Context context, final OnCallback callback) {
        EmployeeData.Sync.Load(context, new OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                VehicleData.Sync.Load(context, new OnCallback() {
                    @Override
                    public void onCallback(F5Return ret) {
                        TripData.Sync.Sync(context, new OnCallback() {
                            @Override
                            public void onCallback(F5Return ret) {
                                CallLogData.Sync.Send(context, new OnCallback() {
                                    @Override
                                    public void onCallback(F5Return ret) {
                                        TrackingData.Sync.Send(context, callback);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Uses upload as the displayMap value as well, so an upload sync shows the map and a plain
     * sync does not.
     */
    public static void SyncFacilityManagement(final Context context, final boolean upload, final long facilityId, final OnCallback callback) {
        SyncFacilityManagement(context, upload, upload, facilityId, callback);
    }

    public static void SyncFacilityManagement(final Context context, final boolean upload, final boolean displayMap, final long facilityId, final OnCallback callback) {
        // When upload is true the sync below is skipped here; the upload branch calls this method
        // again with upload false, and that call runs the sync.
        boolean exec = !upload;
        if (upload) {
            // Both the retry and the continuation after the upload pass displayMap as true, so a
            // caller's false is not kept for the later sync.
            if (Functions.getSharedBoolean(context, "Uploading", false)) {
                // Another upload is running: wait and try again
                new F5SimpleTask(context, new IOnTaskFinishedListener() {
                    @Override
                    public void onTaskFinished(String result) {
                        try {
                            Thread.sleep(1000);
                            SyncFacilityManagement(context, true, true, facilityId, callback);
                        } catch (Exception e) {}
                    }
                }).execute();
            } else {
                // The result of the checkpoint image upload is ignored; the facility sync runs
                // whether or not it failed.
                CheckpointControlData.Sync.UploadImage(context, new OnCallback() {
                    @Override
                    public void onCallback(F5Return ret) {
                        SyncFacilityManagement(context, false, true, facilityId, callback);
                    }
                });
            }
        }
        if (exec) {
            // Runs directly when upload is false, or as the second stage once the checkpoint
            // images have been handled.
            MultiSyncer.SyncFacilityManagement(context, facilityId, displayMap, false, callback);
        }
    }

    /**
     * Fetches one attachment image and returns nothing to the caller. If <attId>.png already
     * exists in ICM5/Images, nothing is started.
     */
    public static void SyncImage(final Context context, final long attId) {
        final String filename = String.valueOf(attId) + ".png";
        final String path = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
        File dir = new File(path);
        dir.mkdirs();
        final File imgfile = new File(dir, filename);
        final Calendar cal = DF.Now();
        if (!imgfile.exists()) {
            new F5SimpleTask(context, new IOnTaskFinishedListener() {
                @Override
                public void onTaskFinished(String result) {
                    // The image service is asked for the attachment by its id, with the current
                    // hash as a query parameter.
                    String src = Globals.ServerSetting.IMAGE_SERVICE_URL + "?hash=" + Globals.getHash() + "&id=" + String.valueOf(attId);
                    try {
                        URL url = new URL(src);
                        InputStream is = (InputStream) url.getContent();
                        Bitmap image;
                        try {
                            // The response is decoded into a Bitmap and encoded again as PNG, so
                            // the stored file is always PNG whatever format the server sends.
                            image = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                        FileOutputStream out = new FileOutputStream(imgfile);
                        BufferedOutputStream bos = new BufferedOutputStream(out);
                        try {
                            // decodeStream returns null for data it cannot decode; compress then
                            // throws, and the catch below deletes the file left behind. The
                            // quality value 90 has no effect for PNG, which is lossless.
                            image.compress(Bitmap.CompressFormat.PNG, 90, bos);
                            bos.flush();
                        } finally {
                            bos.close();
                        }
                    } catch (Exception e) {
                        Log.e("ICM5", "Syncer/SyncAttachment (" + attId + ")", e);
                        imgfile.delete();
                    }
                    // Integer division gives whole seconds, e.g. 2500 ms is logged as 2.
                    long duration = DF.Now().getTimeInMillis() - cal.getTimeInMillis();
                    Log.d("ICM5", "SyncImage " + attId + ": " + (duration / 1000) + " seconds");
                }
            }).execute();
        }
    }

    public static void SyncReports(final Context context, final boolean upload, final OnCallback callback) {
        if (upload) {
            // Same wait-and-retry as SyncFacilityManagement: every 1000 ms while "Uploading" is
            // set, then attachments are uploaded before the report sync runs.
            if (Functions.getSharedBoolean(context, "Uploading", false)) {
                new F5SimpleTask(context, new IOnTaskFinishedListener() {
                    @Override
                    public void onTaskFinished(String result) {
                        try {
                            Thread.sleep(1000);
                            SyncReports(context, true, callback);
                        } catch (Exception e) {}
                    }
                }).execute();
            } else {
                // The result of the attachment upload is ignored; the report sync follows in
                // either case.
                ReportData.Sync.UploadAttachment(context, new OnCallback() {
                    @Override
                    public void onCallback(F5Return ret) {
                        SyncReports(context, false, callback);
                    }
                });
            }
        } else {
            // Runs directly when upload is false, and as the second stage after the attachment
            // upload.
            ReportData.Sync.Sync(context, callback);
        }
    }

    public static void SyncAssignments(final Context context, final OnCallback callback) {
        AssignmentData.Sync.Sync(context, new OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                // A date string formatted as dd.MM.yyyy is stored under "assignments" after the
                // assignment sync calls back, even when that sync failed; the caller then gets the
                // result of the resource load.
                Functions.setSharedString(context, "assignments", DF.CalendarToString("dd.MM.yyyy"));
                ResourceData.Sync.Load(context, callback);
            }
        });
    }

    /**
     * Loads one assignment and then syncs its resources; only the resource result reaches the
     * caller, and the load result is ignored.
     */
    public static void SyncAssignment(final Context context, final long assignmentId, final OnCallback callback) {
        AssignmentData.Sync.Load(context, assignmentId, new OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                AssignmentResourceData.Sync.Sync(context, assignmentId, callback);
            }
        });
    }

    /**
     * When another upload holds "Uploading", the caller is told at once that there was no error,
     * with an empty result, and nothing is uploaded.
     */
    public static void UploadImage(final Context context, final String path, final String module, final boolean uploadNegative, final OnCallback callback) {
        if (Functions.getSharedBoolean(context, "Uploading", false)) {
            callback.onCallback(new F5Return(false, ""));
        } else {
            Functions.setSharedBoolean(context, "Uploading", true);
            // The wrapper clears "Uploading" on every callback from the recursion, including null
            // ones, before passing the value on unchanged.
            UploadImage_Rec(context, path, module, uploadNegative, new OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    Functions.setSharedBoolean(context, "Uploading", false);
                    callback.onCallback(ret);
                }
            });

        }
    }

    /**
     * Uploads the files in the tree under path one at a time. Each file is marked suspended before
     * its upload starts, so UploadImage_getNext no longer returns it. On an "OK" reply the local
     * image and the attachment lists are moved to the server's id, the file is deleted, and the
     * method calls itself until no file is left.
     */
    private static void UploadImage_Rec(final Context context, final String path, final String module, final boolean uploadNegative, final OnCallback callback) {
        final ImageData imageData = UploadImage_getNext(context, path, module, uploadNegative);
        if (null != imageData) {
            LogData.d(context, "UploadImage_Rec", imageData.getFilePath());
            String suspendKey = "SUSPEND_FILE_" + imageData.getFilePath();
            if (!Functions.getSharedBoolean(context, suspendKey, false)) {
                Functions.setSharedBoolean(context, suspendKey, true);
                new F5UploadImageTask(context, imageData, new IOnTaskFinishedListener() {
                    @Override
                    public void onTaskFinished(String result) {
                        // Log lines for each file show the server reply text.
                        LogData.d(context, "UploadImage_Rec", "Result (" + imageData.getFilePath() + "): " + result);
                        if (result.startsWith("OK")) {
                            String filepath = imageData.getFilePath();
                            File file = new File(filepath);
                            try {
                                // Only a ".jpg" suffix is removed, so for a file "-5.jpg" the old
                                // id is "-5"; any other name is used whole as the id.
                                String id = file.getName().replace(".jpg", "");
                                // The reply is expected as "OK;<new id>". For "OK;123\r\n" the new
                                // id is "123". A reply without ";" throws here and ends in the
                                // catch, which clears "Uploading" and reports an error.
                                String newid = result.split(";")[1];
                                if (newid.contains("\r\n")) {
                                    newid = newid.replace("\r\n", "");
                                }

                                String path = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
                                String oldFilePath = path + "/" + file.getName();
                                File oldFile = new File(oldFilePath);
                                // Only when a copy with the same file name lies in ICM5/Images is
                                // it renamed and are the attachment lists updated; otherwise the
                                // records keep the old id.
                                if (oldFile.exists()) {
                                    String filename = file.getName();
                                    String ext = filename.substring(filename.lastIndexOf("."));
                                    String newFilePath = path + "/" + newid + ext;
                                    File newFile = new File(newFilePath);
                                    // When a file with the new id already exists, the rename is
                                    // skipped and the old copy stays, but the lists below are
                                    // still updated.
                                    if (!newFile.exists()) {
                                        if (!oldFile.renameTo(newFile)) {
                                            Log.e("Syncer", "Image could not be renamed");
                                        }
                                    }
                                    // Group 1 holds the start of the text or the comma before the
                                    // id, and "$1" puts it back, so with old id "-1" and new id
                                    // "88" the list "3,-1,-17" becomes "3,88,-17".
                                    Pattern idEntry = Pattern.compile("(^|,)" + Pattern.quote(id) + "(?=,|$)");
                                    // The module string is checked by substring in this order, and
                                    // the first match decides which record type is searched; a
                                    // module matching none leaves every list untouched.
                                    if (imageData.getModule().contains("Bookings")) {
                                        for (BookingData b : BookingData.GetWithAttachments(context)) {
                                            String aids = b.getAttachmentIds();
                                            // The id matches only as a whole entry of the comma
                                            // list, so "-1" is not found in "-17". Only the first
                                            // record containing the id is updated, then the loop stops.
                                            if (idEntry.matcher(aids).find()) {
                                                aids = idEntry.matcher(aids).replaceAll("$1" + newid);
                                                b.setAttachmentIds(aids);
                                                b.Save(context);
                                                break;
                                            }
                                        }
                                    } else if (imageData.getModule().contains("Reports")) {
                                        for (ReportData b : ReportData.GetWithAttachments(context)) {
                                            String aids = b.getAttachmentIds();
                                            if (idEntry.matcher(aids).find()) {
                                                aids = idEntry.matcher(aids).replaceAll("$1" + newid);
                                                b.setAttachmentIds(aids);
                                                b.Save(context);
                                                break;
                                            }
                                        }
                                    } else if (imageData.getModule().contains("Absences")) {
                                        for (AbsenceData b : AbsenceData.getListWithAttachments(context)) {
                                            String aids = b.getAttachmentIds();
                                            if (idEntry.matcher(aids).find()) {
                                                aids = idEntry.matcher(aids).replaceAll("$1" + newid);
                                                b.setAttachmentIds(aids);
                                                b.save(context);
                                                break;
                                            }
                                        }
                                    } else if (imageData.getModule().contains("Notices")) {
                                        for (NoticeData b : NoticeData.getListWithAttachments(context)) {
                                            String aids = b.getAttachmentIds();
                                            if (idEntry.matcher(aids).find()) {
                                                aids = idEntry.matcher(aids).replaceAll("$1" + newid);
                                                b.setAttachmentIds(aids);
                                                b.Save(context);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                LogData.e(context, "UploadImage_Rec", ex);
                                Functions.setSharedBoolean(context, "Uploading", false);
                                callback.onCallback(new F5Return(true, ex.getMessage()));
                                return;
                            }
                            String parentPath = file.getParent();
                            file.delete();
                            file = new File(parentPath);
                            parentPath = file.getParent();
                            if (null == file.list() || file.list().length == 0) {
                                file.delete();
                            }
                            file = new File(parentPath);
                            if (null == file.list() || file.list().length == 0) {
                                file.delete();
                            }
                            // UploadImage_getNext is run again here to choose between going on and
                            // reporting the last "OK" reply to the caller.
                            if (null != UploadImage_getNext(context, path, module, uploadNegative)) {
                                UploadImage_Rec(context, path, module, uploadNegative, callback);
                            } else {
                                callback.onCallback(new F5Return(false, result));
                            }
                        } else {
                            // Any reply not starting with "OK" stops the chain. The file's suspend
                            // flag is not cleared here, so UploadImage_getNext keeps skipping that
                            // file.
                            LogData.e(context, "UploadImage_Rec", "SERVER ERROR: " + result);
                            Functions.setSharedBoolean(context, "Uploading", false);
                            callback.onCallback(new F5Return(true, result));
                        }
                    }
                }).execute();
            } else {
                // In this branch the callback is called with null before the remaining files are
                // handled, and again with null at the end when nothing is left, so the caller can
                // be reached more than once.
                callback.onCallback(null);
                LogData.w(context, "UploadImage_Rec", imageData.getFilePath() + " SUSPENDED!");
                if (null != UploadImage_getNext(context, path, module, uploadNegative)) {
                    UploadImage_Rec(context, path, module, uploadNegative, callback);
                } else {
                    callback.onCallback(null);
                }
            }
        } else {
            // No uploadable file is reported with null rather than an F5Return, including the case
            // where path does not exist.
            callback.onCallback(null);
        }
    }

    /**
     * Looks through path for subdirectories named by numeric ids and returns the first file in
     * them that has no suspend flag, or null. The order is the order File.list returns, which is
     * not guaranteed. Names starting with "-" are skipped unless uploadNegative is set: with
     * directories "12" and "-3" and uploadNegative false, only "12" is searched.
     */
    public static ImageData UploadImage_getNext(Context context, String path, String module, boolean uploadNegative) {
        File file = new File(path);
        if (null != file.list()) {
            for (String id : file.list()) {
                if (!id.startsWith("-") || uploadNegative) {
                    try {
                        // A name that is not a number makes parseLong throw, and the empty catch
                        // skips that entry silently.
                        long lId = Long.parseLong(id);
                        String directoryPath = path + "/" + id;
                        File dir = new File(directoryPath);
                        // For a plain file list() returns null, so this line throws and the entry
                        // is skipped by the same catch.
                        if (dir.list().length > 0) {
                            for (String filename : dir.list()) {
                                try {
                                    String filePath = directoryPath + "/" + filename;
                                    // The module and the parsed id go with the file, and the
                                    // module later chooses which records get the new attachment
                                    // id.
                                    ImageData data = new ImageData(filePath, filename, module, String.valueOf(lId));
                                    String suspendKey = "SUSPEND_FILE_" + data.getFilePath();
                                    if (!Functions.getSharedBoolean(context, suspendKey, false)) {
                                        return data;
                                    }
                                } catch (Exception ex) {
                                    Log.e("ICM5", "Syncer/UploadImage", ex);
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        }
        return null;
    }

    /**
     * Puts the single id into a list and runs the list version.
     */
    public static final void DownloadAttachments(final Context context, final String aid, final OnCallback callback) {
        Vector<String> aids = new Vector<String>();
        aids.add(aid);
        DownloadAttachments(context, aids, callback);
    }

    /**
     * Each pass filters out ids whose <id>.png already exists, downloads only the first missing
     * one and then calls itself with the full list. It ends once every file exists or a download fails, so progress
     * depends on the file being on disk after a pass. A null callback is allowed.
     */
    public static final void DownloadAttachments(final Context context, final Vector<String> aids, final OnCallback callback) {
        Vector<String> aidsToLoad = new Vector<String>();
        for (String aid : aids) {
            String path = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
            // The download target is <id>.png in ICM5/Images, so a missing file means the
            // attachment still has to be loaded.
            final String filename = path + "/" + aid.toString() + ".png";
            final File file = new File(filename);
            if (!file.exists()) {
                aidsToLoad.add(aid);
            }
        }

        if (aidsToLoad.size() > 0) {
            // Only the first missing id is fetched in this pass; the rest are picked up when the
            // method calls itself after the download.
            final String att_id = aidsToLoad.get(0);
            String path = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
            final String filename = path + "/" + att_id.toString() + ".png";
            File dir = new File(path);
            dir.mkdirs();
            final File file = new File(filename);
            new F5SimpleTask(context, new IOnTaskFinishedListener() {
                @Override
                public void onTaskFinished(String result) {
                    try {
                        String src = Globals.ServerSetting.IMAGE_SERVICE_URL + "?hash=" + Globals.getHash() + "&id=" + att_id;
                        // Download the image
                        InputStream is = (InputStream) new URL(src).getContent();
                        try {
                            // The file is created before writing. A write that fails is passed on
                            // from the inner catch to the outer catch, which removes the file.
                            if (!file.exists()) file.createNewFile();
                            OutputStream os = new FileOutputStream(file);

                            try {
                                try {
                                    byte[] data = new byte[1024];
                                    int length = -1;

                                    // Bytes are copied unchanged in 1024-byte blocks, unlike
                                    // SyncImage, so the file holds whatever the server sends even
                                    // though it is named .png.
                                    while((length = is.read(data)) != -1)
                                    {
                                        os.write(data, 0, length);
                                    }
                                    os.flush();
                                }
                                finally
                                {
                                    os.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                throw ex;
                            }
                        }
                        finally
                        {
                            is.close();
                        }
                        // Continue with the remaining attachments
                        DownloadAttachments(context, aids, callback);
                    } catch (Exception ex) {
                        // Download failed - remove the file and report the error
                        Log.e("ICM5", "Syncer/SyncAttachment", ex);
                        // On failure the partial file is removed, so a later call tries this id
                        // again.
                        try {
                            file.delete();
                        } catch (Exception ex2) {

                        }

                        if (null != callback) {
                            callback.onCallback(new F5Return(true, ex.getMessage()));
                        }
                    }
                }
            }).execute();
        } else {
            if (null != callback) {
                // Reached when every id already has a file, including an empty list; the result
                // text is "OK" with no error.
                callback.onCallback(new F5Return(false, "OK"));
            }
        }
    }

    /**
     * The action is added as "query" to the caller's own parameter object, so that object is
     * changed by this call.
     */
    public static void Query(final Context context, String action, SyncParameter parameter, final OnCallback callback) {
        parameter.add("query", action);
        new F5SyncTask(context, "Query", parameter, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                if (result.startsWith("ERROR")) {
                    callback.onCallback(new F5Return(true, result));
                } else {
                    callback.onCallback(new F5Return(false, result));
                }
            }
        }).execute();
    }

    /**
     * Same as Query except that the server action is "GetCSV"; the result text is passed on as the
     * server returns it.
     */
    public static void GetCSV(final Context context, String action, SyncParameter parameter, final OnCallback callback) {
        parameter.add("query", action);
        new F5SyncTask(context, "GetCSV", parameter, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                if (result.startsWith("ERROR")) {
                    callback.onCallback(new F5Return(true, result));
                } else {
                    callback.onCallback(new F5Return(false, result));
                }
            }
        }).execute();
    }

    public static void QueryOrFunction(final Context context, String query, String function, SyncParameter parameter, final OnCallback callback) {
        // query must not be null. An empty query sends function instead: with query "" and
        // function "X" the parameter function=X is added and the action is "Function"; otherwise
        // query is added and the action is "Query".
        parameter.add(query.equals("") ? "function" : "query", query.equals("") ? function : query);
        new F5SyncTask(context, query.equals("") ? "Function" : "Query", parameter, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                if (result.startsWith("ERROR")) {
                    callback.onCallback(new F5Return(true, result));
                } else {
                    callback.onCallback(new F5Return(false, result));
                }
            }
        }).execute();
    }

    /**
     * Builds a new parameter set, so the caller passes only a module and its fields;
     * "addCoreFields" is always sent as true, and the action is "Save".
     */
    public static void Save(final Context context, String module, JSONObject fields, final OnCallback callback) {
        SyncParameter parameter = new SyncParameter();
        parameter.add("f5Module", module);
        parameter.add("addCoreFields", true);
        parameter.add("fields", fields);
        new F5SyncTask(context, "Save", parameter, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
                if (result.startsWith("ERROR")) {
                    callback.onCallback(new F5Return(true, result));
                } else {
                    callback.onCallback(new F5Return(false, result));
                }
            }
        }).execute();
    }
}
