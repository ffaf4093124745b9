/*
 * Keeps tracking uploads going on a self-renewing alarm. setup schedules a broadcast one upload
 * interval ahead: an exact one-shot from KitKat on, a repeating alarm before that. onReceive
 * schedules the next broadcast, may wake the device, then uploads through TrackingData.Sync.Send.
 * Each upload first stores its start time in a shared preference. syncIfNeeded reads that time and
 * uploads when the last run is older than the interval. ensureAlarmUp restarts the chain when no
 * matching PendingIntent exists.
 */
package at.selteria.icm5.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.Syncer;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;

public class TrackingSyncReceiver extends BroadcastReceiver {

    PowerManager.WakeLock wl;

    @Override
    public void onReceive(Context context, Intent intent) {
        // setExact fires only once, so the next alarm is scheduled here
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            setup(context);
        }
        HyperLog.d("TrackingSyncReceiver", new LH.Builder(context,"onReceive").build());
        wakeUpIfNeeded(context);
        sync(context, null);
    }

    private static void sync(final Context context, final Syncer.OnCallback callback) {
        Functions.setSharedLong(context, "TrackingSyncReceiver_timestamp",
                Calendar.getInstance().getTimeInMillis());
        TrackingData.Sync.Send(context, callback);
    }

    private static Intent getIntent(Context context) {
        return new Intent(context, TrackingSyncReceiver.class);
    }

    public static void setup(Context context) {
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so repeated setup
        // calls replace the pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // RTC, unlike RTC_WAKEUP, does not wake a sleeping device. The broadcast is delivered
            // when the device next wakes.
            manager.setExact(
                    AlarmManager.RTC,
                    Calendar.getInstance().getTimeInMillis() + Globals.TRACKING_UPLOAD_INTERVALL_MS.intValue(),
                    pendingIntent
            );
        } else {
            manager.setRepeating(
                    AlarmManager.RTC,
                    Calendar.getInstance().getTimeInMillis(),
                    Globals.TRACKING_UPLOAD_INTERVALL_MS.intValue(),
                    pendingIntent
            );
        }
    }

    public static boolean isAlarmUp(Context context) {
        Intent checkIntent = getIntent(context);
        // With FLAG_NO_CREATE the call returns null instead of creating an intent. So this only
        // tests whether a matching PendingIntent exists and creates none as a side effect.
        return PendingIntent.getBroadcast(context, 0, checkIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static void ensureAlarmUp(Context context, String msg) {
        if (!isAlarmUp(context)) {
            HyperLog.d("TrackingSyncReceiver", new LH.Builder(context, "ensureAlarmUp").build("startAlarm:" + msg));
            setup(context);
        }
    }

    public static void syncIfNeeded(final Context context) {
        long lastRan = Functions.getSharedLong(context, "TrackingSyncReceiver_timestamp");
        // A stored value of 0 means no upload has run yet. Otherwise, take an interval of 300000
        // ms and a last run 360000 ms ago: 360000 > 300000, so an upload starts. At exactly the
        // interval it does not.
        boolean needsSync = (
                lastRan == 0
                        || (Calendar.getInstance().getTimeInMillis() - lastRan > Globals.TRACKING_UPLOAD_INTERVALL_MS.intValue())
        );

        if (needsSync) {
            wakeUpIfNeeded(context);
            sync(context, null);
        }
    }

    public static void wakeUpIfNeeded(final Context context) {
        // Acts only while TRACKING_ACTIVE is set, and is gated by the stored LastFullWakeLock
        // timestamp with a 10-minute span (600000 ms). The timestamp is stored before the lock is
        // acquired, so a second call soon after is held back.
        if (Functions.getSharedBoolean(context, "TRACKING_ACTIVE", false)
                && Functions.StoredTimestampExceeds(context, "LastFullWakeLock", 10 * 60 * 1000L)) {
            Functions.StoreTimestamp(context, "LastFullWakeLock");
            // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, not just the CPU.
            final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "icm5:trackingwakelock");
            wakeLock.acquire();
            HyperLog.d("TrackingSyncReceiver", new LH.Builder(context, "acquired full wakelock").build());
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread in onReceive. The lock is released after 20000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wakeLock.release();
                    HyperLog.d("TrackingSyncReceiver", new LH.Builder(context,"released full wakelock").build());
                }
            }, 20 * 1000L);
        }
    }

}
