/*
 * Runs a periodic upload pass for locally stored images and attachments. setup arms a repeating
 * AlarmManager broadcast aimed at this receiver, and onReceive hands each broadcast to Upload.
 * Unless the shared Syncing or BlockUpload flag is true, Upload starts a chain of upload calls in
 * which each step is launched from the previous step's callback, so the steps run one after
 * another in the order written. No step inspects the F5Return it receives, so a failing step still
 * lets the chain go on, while a step that never calls back stops everything after it for that
 * pass.
 */
package at.selteria.icm5.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AbsenceData;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.CheckpointControlData;
import at.selteria.icm5.data.InventoryMovementData;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.data.ReportData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;

/**
 * Receiver and scheduler in one class: the static methods work without an instance, and the alarm
 * armed in setup delivers its broadcasts back to an instance of this same class.
 */
public class UploadReceiver extends BroadcastReceiver {

    /**
     * Arms the repeating alarm, after CameraHelper.unblockAll has run with the same context. The
     * PendingIntent uses request code 0 and an explicit intent for this class, so every call
     * yields a matching PendingIntent, and AlarmManager replaces the earlier alarm instead of
     * adding a second one; FLAG_UPDATE_CURRENT keeps that one PendingIntent and refreshes its
     * extras.
     */
    public static void setup(Context ctx) {
        CameraHelper.unblockAll(ctx);
        Intent intent = new Intent(ctx, UploadReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first trigger is the current wall-clock time, so the first pass fires right away and
        // then once per IMAGE_UPLOAD_INTERVALL_MS, passed in through intValue(). With RTC the
        // alarm does not wake a sleeping device; a trigger that falls due during sleep is
        // delivered at the next wake-up.
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Configure repetitive trigger
        manager.setRepeating(AlarmManager.RTC, java.util.Calendar.getInstance().getTimeInMillis(), Globals.IMAGE_UPLOAD_INTERVALL_MS.intValue(),pendingIntent);

    }

    /**
     * Entry point for one upload pass; onReceive calls it on every alarm. When either flag is set
     * it returns without starting anything; otherwise it only starts the first step, and every
     * later step is started from inside the callback of the one before it.
     */
    public static void Upload(Context ctx) {

        // Block Upload if Syncing is active
        boolean isSyncing= Functions.getSharedBoolean(ctx,"Syncing", false);
        // Both flags default to false, so a preference that was never written does not block
        // uploads.
        boolean isBlockUpload= Functions.getSharedBoolean(ctx,"BlockUpload", false);

        // Skip if syncing is active or Upload flag is set
        if (isSyncing || isBlockUpload){
            // Skipping is silent, and the next alarm tick checks both flags again.
            return;
        }

        // Step 1 uploads checkpoint control images. Every callback parameter named syncResult in
        // this chain is ignored, so the order of the steps is fixed but the success of one step
        // never gates the next.
        CheckpointControlData.Sync.UploadImage(ctx, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return syncResult) {

                // Step 2 uploads the ICM5/Images/Checkpoints folder under the name
                // checkpoints_control. Here and in every later folder step the folder is resolved
                // with BaseApplication.getAppContext() rather than ctx.
                String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Images/Checkpoints");
                Syncer.UploadImage(ctx, dir, "checkpoints_control", true, new Syncer.OnCallback() {

                    @Override
                    public void onCallback(F5Return syncResult) {
                        // Steps 3 to 8 call the upload methods of the data classes in this order:
                        // report attachments, notice attachments, assignment images, inventory
                        // movement images, booking image signatures and absence images.
                        ReportData.Sync.UploadAttachment(ctx, new Syncer.OnCallback() {
                            @Override
                            public void onCallback(F5Return syncResult) {

                                NoticeData.Sync.UploadAttachment(ctx, new Syncer.OnCallback() {
                                    @Override
                                    public void onCallback(F5Return syncResult) {

                                // This step is started from inside the notice step's callback,
                                // even though its indentation makes it look like a sibling of that
                                // step.
                                AssignmentData.Sync.UploadImage(ctx, new Syncer.OnCallback() {
                                    @Override
                                    public void onCallback(F5Return syncResult) {

                                        InventoryMovementData.UploadImage(ctx, new Syncer.OnCallback() {
                                            @Override
                                            public void onCallback(F5Return syncResult) {

                                                BookingData.Sync.UploadImageSignature(ctx, new Syncer.OnCallback() {
                                                    @Override
                                                    public void onCallback(F5Return syncResult) {

                                                        AbsenceData.UploadImage(ctx, new Syncer.OnCallback() {
                                                            @Override
                                                            public void onCallback(F5Return syncResult) {

                                                                // From step 9 on, each step uploads one folder under
                                                                // ICM5/Attachments through Syncer.UploadImage,
                                                                // passing the folder, a target name and true. This
                                                                // first one sends UserFotos.
                                                                String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/UserFotos");
                                                                Syncer.UploadImage(ctx, dir, "UserFotos", true, new Syncer.OnCallback() {
                                                                    @Override
                                                                    public void onCallback(F5Return syncResult) {
                                                                        // Each callback declares its own dir, which shadows
                                                                        // the one in the enclosing callback. An earlier
                                                                        // step's folder is therefore never reassigned, and
                                                                        // each call keeps the value it was given.
                                                                        String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/ServiceFotos");
                                                                        Syncer.UploadImage(ctx, dir, "Services", true, new Syncer.OnCallback() {
                                                                            @Override
                                                                            public void onCallback(F5Return syncResult) {
                                                                                // The ServiceAssignmentSign folder is sent under the
                                                                                // target name DispoPosition, the same name that the
                                                                                // DispoPosition folder uses two steps further on.
                                                                                String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/ServiceAssignmentSign");
                                                                                Syncer.UploadImage(ctx, dir, "DispoPosition", true, new Syncer.OnCallback() {
                                                                                    @Override
                                                                                    public void onCallback(F5Return syncResult) {

                                                                                        String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/PurchaseFotos");
                                                                                        Syncer.UploadImage(ctx, dir, "Purchase", true, new Syncer.OnCallback() {
                                                                                            @Override
                                                                                            public void onCallback(F5Return syncResult) {

                                                                                                String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/DispoPosition");
                                                                                                Syncer.UploadImage(ctx, dir, "DispoPosition", true, new Syncer.OnCallback() {
                                                                                                    @Override
                                                                                                    public void onCallback(F5Return syncResult) {

                                                                                                        String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/Assignment");
                                                                                                        Syncer.UploadImage(ctx, dir, "Assignments", true, new Syncer.OnCallback() {
                                                                                                            @Override
                                                                                                            public void onCallback(F5Return syncResult) {

                                                                                                                String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/Bookings");
                                                                                                                Syncer.UploadImage(ctx, dir, "Bookings", true, new Syncer.OnCallback() {
                                                                                                                    @Override
                                                                                                                    public void onCallback(F5Return syncResult) {

                                                                                                                        String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/ArticleMovementFotos");
                                                                                                                        Syncer.UploadImage(ctx, dir, "ArticleMovement", true, new Syncer.OnCallback() {
                                                                                                                            @Override
                                                                                                                            public void onCallback(F5Return syncResult) {

                                                                                                                                String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/ArticlePositionFotos");
                                                                                                                                Syncer.UploadImage(ctx, dir, "ArticlePosition", true, new Syncer.OnCallback() {
                                                                                                                                    @Override
                                                                                                                                    public void onCallback(F5Return syncResult) {

                                                                                                                                        String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/MachineImpartingFotos");
                                                                                                                                        Syncer.UploadImage(ctx, dir, "MachineImparting", true, new Syncer.OnCallback() {
                                                                                                                                            @Override
                                                                                                                                            public void onCallback(F5Return syncResult) {
                                                                                                                                                String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/Reports");
                                                                                                                                                // The Reports and Notices folder steps come after
                                                                                                                                                // steps 3 and 4, so within a pass the data-class
                                                                                                                                                // uploads for reports and notices always run before
                                                                                                                                                // these folder uploads.
                                                                                                                                                Syncer.UploadImage(ctx, dir, "Reports", true, new Syncer.OnCallback() {
                                                                                                                                                    @Override
                                                                                                                                                    public void onCallback(F5Return syncResult) {

                                                                                                                                                        String dir = CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/Notices");
                                                                                                                                                        Syncer.UploadImage(ctx, dir, "Notices", true, new Syncer.OnCallback() {
                                                                                                                                                            @Override
                                                                                                                                                            public void onCallback(F5Return syncResult) {

                                                                                                                                                                // Read last image upload time
                                                                                                                                                                Long lastImageUpload= Functions.getSharedLong(ctx, "LAST_IMAGE_UPLOAD");
                                                                                                                                                                // The cutoff starts from the value of DF.Now() and
                                                                                                                                                                // is moved back by five upload intervals. With a
                                                                                                                                                                // 60000 ms interval, a pass at 10:30:00 gets a
                                                                                                                                                                // cutoff of 10:25:00.
                                                                                                                                                                Calendar dPostWaitTime= DF.Now();
                                                                                                                                                                // The product is computed in int arithmetic before
                                                                                                                                                                // it is added as milliseconds; an interval of 60000
                                                                                                                                                                // gives -300000, which is five minutes back.
                                                                                                                                                                dPostWaitTime.add(Calendar.MILLISECOND, Globals.IMAGE_UPLOAD_INTERVALL_MS.intValue() * -5);
                                                                                                                                                                // DF.ToLong turns the cutoff into the long that the
                                                                                                                                                                // next test compares with the stored
                                                                                                                                                                // LAST_IMAGE_UPLOAD value.
                                                                                                                                                                Long lPostWaitTime= DF.ToLong(dPostWaitTime);

                                                                                                                                                                // Sync attachment data only if the last image upload is within five upload intervals
                                                                                                                                                                if (lastImageUpload>=lPostWaitTime) {


                                                                                                                                                                    // Last step, run only when LAST_IMAGE_UPLOAD is at
                                                                                                                                                                    // or after the cutoff. In the 60000 ms example, a
                                                                                                                                                                    // stored value from 10:26 passes and one from 10:24
                                                                                                                                                                    // does not. The false argument is passed on to
                                                                                                                                                                    // MultiSyncer, and the empty callback ends the pass.
                                                                                                                                                                    MultiSyncer.SyncAttachmentData(ctx, false, new Syncer.OnCallback() {
                                                                                                                                                                        @Override
                                                                                                                                                                        public void onCallback(F5Return syncResult) {

                                                                                                                                                                        }
                                                                                                                                                                    });

                                                                                                                                                                }
                                                                                                                                                             }
                                                                                                                                                        });

                                                                                                                                                    }
                                                                                                                                                });

                                                                                                                                            }
                                                                                                                                        });

                                                                                                                                    }
                                                                                                                                });

                                                                                                                            }
                                                                                                                        });

                                                                                                                    }
                                                                                                                });

                                                                                                            }
                                                                                                        });

                                                                                                    }
                                                                                                });

                                                                                            }
                                                                                        });

                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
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
     * Every alarm delivery starts one pass with the context handed to the receiver; the chain is
     * not waited for here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Upload ImageData
        Upload(context);
    }

}
