/*
 * Uploads stored tracking data on a repeating alarm. setAlarm schedules a broadcast to this
 * receiver every given number of seconds, and each broadcast runs TrackingData.Sync.Send with no
 * callback under a partial wake lock. cancelAlarm stops the broadcasts by rebuilding the same
 * PendingIntent with request code 0.
 */
package at.selteria.icm5.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.TrackingData;

/**
 * Broadcast receiver triggering the synchronization functions given interval.
 */

public class TrackingAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        sync(context);
        wl.release();
    }

    public void setAlarm(Context context, int intervalSeconds) {
        LogData.i(context,"TrackingAlarmReceiver", "setAlarm");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, TrackingAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Interval seconds become milliseconds, so 30 gives 30000. The first broadcast is due
        // immediately, and a second setAlarm call replaces the earlier alarm.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (intervalSeconds * 1000), pi);
    }

    public void cancelAlarm(Context context) {
        LogData.i(context,"TrackingAlarmReceiver", "cancelled");
        Intent intent = new Intent(context, TrackingAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void sync(final Context context) {
        // Passing null means the upload reports no result back to this receiver.
        TrackingData.Sync.Send(context, null);
    }
}
