/*
 * Lists how many local rows are waiting to be synced for each module in the current profile, and
 * runs the sync of those modules one after another. GetAll asks ProfileKeyData for the modules and
 * collects the entries from GetForModule over one readable database. It then removes entries whose
 * sync identifier already appeared. Sync walks the module list by index: each module's
 * asynchronous steps end in a callback that starts the next index, and after the last module the
 * caller's callback receives null.
 */
package at.selteria.icm5.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.ArticleMovementCorrectionData;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.BookingCorrectionData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.MachineImpartingData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.PurchaseData;
import at.selteria.icm5.data.ServiceCommentData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.data.StoreWithdrawalData;
import at.selteria.icm5.data.TrackingActivityControlData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.data.Trip2Data;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.global.Globals;

import java.util.AbstractMap;
import java.util.List;
import java.util.Vector;

public class SyncStatus {

    /**
     * title is the label shown; syncIdentifier is the key used for deduplication.
     */
    String title, syncIdentifier;
    int rowCount = 0;
    Context ctx;

    public SyncStatus(String title, String syncIdentifier, int rowCount){
        this.title = title;
        this.syncIdentifier = syncIdentifier;
        this.rowCount = rowCount;
    }


    public String getTitle(){return title;}
    /**
     * Fills the row count, as text, into the syncstatus_rows string resource.
     */
    public String getInfo(Context ctx){return String.format(ctx.getResources().getString(R.string.syncstatus_rows), String.valueOf(rowCount));}
    public boolean HasLocals(){return rowCount > 0;}





    public static List<SyncStatus> GetAll(Context context){
        List<SyncStatus> returnval = new Vector<>();
        // The database is closed after the loop even when the module lookup throws, since that
        // exception is caught first.
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        try {
            List<String> modules = ProfileKeyData.GetModules(context, Globals.getProfileId());
            for(String m: modules){
                returnval.addAll(GetForModule(db, context, m));
            }
        } catch(Exception ex){}

        DbHelper.Close(db);

        // articlemovement appears for tracking, onlinemanager and serviceassignments; only the
        // first entry, in module order, is kept.
        return RemoveDuplicates(returnval);
    }
    public static List<SyncStatus> GetForModule(SQLiteDatabase db, Context context, String moduleAction){

        List<SyncStatus> returnval = new Vector<>();
        // A module not listed here contributes no entries.
        if(moduleAction.equals("tracking")){
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_trackingactivityrecorded), "trackingactivityrecorded", BaseData.CountLocal(TrackingActivityRecordedData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_articlemovement), "articlemovement", BaseData.CountLocal(ArticleMovementData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_trackingcontrol), "trackingcontrol", BaseData.CountLocal(TrackingActivityControlData.class, db)));

            // The coordinate count is the key of the pair returned by GetSendData.
            AbstractMap.SimpleEntry<Integer, String> kpCount = TrackingData.GetSendData(context);
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_coordinates), "coordinates", kpCount.getKey()));

            int photoCount = CameraHelper.countPhotos(context, "ICM5/Attachments/UserFotos");
            // The photo entry is added only when photos exist, while the table entries are added
            // even with a count of 0.
            if(photoCount > 0){returnval.add(new SyncStatus(context.getResources().getString(R.string.fotos), "userfotos", photoCount));}
        }else if(moduleAction.equals("onlinemanager")){
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_service), "service", BaseData.CountLocal(ServiceData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_servicecomment), "servicecomment", BaseData.CountLocal(ServiceCommentData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_articlemovement), "articlemovement", BaseData.CountLocal(ArticleMovementData.class, db)));
        }else if(moduleAction.equals("serviceassignments")){
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_positions), "dispoposition", BaseData.CountLocal(DispoPositionData.class, db)));
            // Bookings are counted through BaseData_Old with an explicit table name.
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_bookings), "booking", BaseData_Old.CountLocal("bookings", BookingData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_purchases), "purchase", BaseData.CountLocal(PurchaseData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_machineimpartings), "machineimparting", BaseData.CountLocal(MachineImpartingData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_articlemovement), "articlemovement", BaseData.CountLocal(ArticleMovementData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_articlemovement), "storewithdrawal", BaseData.CountLocal(StoreWithdrawalData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_bookingcorrections), "bookingcorrection", BaseData.CountLocal(BookingCorrectionData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_articlemovementcorrections), "articlemovementcorrection", BaseData.CountLocal(ArticleMovementCorrectionData.class, db)));

        }else if(moduleAction.equals("effortbookings")){
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_bookings), "booking", BaseData_Old.CountLocal("bookings", BookingData.class, db)));
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_machineimpartings), "machineimparting", BaseData.CountLocal(MachineImpartingData.class, db)));
        }else if(moduleAction.equals("trip2")){
            returnval.add(new SyncStatus(context.getResources().getString(R.string.syncstatus_trips), "trip2", BaseData.CountLocal(Trip2Data.class, db)));
        }

        return returnval;
    }


    /**
     * Keeps the first entry for each identifier and the original order. Each entry is compared
     * with every kept one, so the cost grows with the square of the list length.
     */
    private static List<SyncStatus> RemoveDuplicates(List<SyncStatus> list){
        List<SyncStatus> returnval = new Vector<>();

        for(SyncStatus val : list){
            boolean exists = false;
            for(SyncStatus item : returnval){
                if(item.syncIdentifier.equals(val.syncIdentifier)){
                    exists = true;
                    break;
                }
            }
            if(!exists){returnval.add(val);}
        }

        return returnval;
    }


    /**
     * Stops at the first entry with rows; an empty list gives false.
     */
    public static boolean HasAnyLocals(List<SyncStatus> statiList){
        boolean returnval = false;
        for(SyncStatus item : statiList){
            if(item.rowCount > 0){
                returnval = true;
                break;
            }
        }
        return returnval;
    }


    /**
     * trip2 is not among these modules, so a profile with only trip2 gets no settings entry.
     */
    public static boolean ShowSettingsEntry(Context ctx){
        List<String> modules = ProfileKeyData.GetModules(ctx, Globals.getProfileId());
        return (modules.contains("tracking")
                || modules.contains("onlinemanager")
                || modules.contains("serviceassignments")
                || modules.contains("effortbookings"));
    }
    public static void Sync(Context ctx, final Syncer.OnCallback callback){
        Sync(ctx, ProfileKeyData.GetModules(ctx, Globals.getProfileId()), 0, callback);
    }
    /**
     * The index advances only from inside the last callback of a module. Modules therefore run
     * strictly one after another, and the next starts only when the previous has called back.
     */
    private static void Sync(final Context ctx, final List<String> modules, final int index, final Syncer.OnCallback callback){

        if(index < modules.size()){
            String modul = modules.get(index);

            if(modul.equals("tracking")){

                // Tracking runs three steps in a row: SyncGIS, sending the tracking data, then
                // unblocking and uploading user photos. The F5Return values are not inspected, so
                // each step proceeds whatever the previous result.
                MultiSyncer.SyncGIS(ctx, false, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return ret) {
                        TrackingData.Sync.Send(ctx, true, new Syncer.OnCallback() {
                            @Override
                            public void onCallback(F5Return ret) {
                                //unblock user photos that have old block timestamp
                                CameraHelper.unblockAll(ctx);
                                String filepath = CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Attachments/UserFotos");
                                Syncer.UploadImage(ctx, filepath, "UserFotos", true, new Syncer.OnCallback() {
                                    @Override
                                    public void onCallback(F5Return ret) {
                                        Sync(ctx, modules, index + 1, callback);
                                    }
                                });
                            }
                        });
                    }
                }, null);
            }else if(modul.equals("onlinemanager")){
                MultiSyncer.SyncOM(ctx, DF.Now(), false, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return ret) {
                        Sync(ctx, modules, index + 1, callback);
                    }
                });
            }else {
                // Modules without a sync step here, such as serviceassignments, effortbookings and
                // trip2, are skipped at once.
                Sync(ctx, modules, index + 1, callback);
            }
        } else {
            // Reached once after the last module; the callback gets null rather than a result.
            callback.onCallback(null);
        }

    }

}
