/*
 * Runs the NFC terminal's background sync on a repeating alarm. setAlarm schedules broadcasts to
 * this receiver, and onReceive holds a partial wake lock while sync decides whether to start
 * MultiSyncer.SyncForNFC. Two shared preferences, a running flag and its start timestamp, act as a
 * lock across alarms: sync sets them before starting and the sync callback clears them. A lock
 * older than ten minutes is treated as stale. checkNightSync limits syncs inside a configurable
 * night window to one per clock hour, using the hour the callback last recorded.
 */
package at.selteria.icm5.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.global.Keys;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

/**
 * Broadcast receiver triggering the synchronization functions given interval.
 */

public class TerminalSyncAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        // The lock covers only the call to sync. sync catches its own exceptions, so the release
        // below is still reached when one is thrown. Anything SyncForNFC does after returning is
        // not covered by this lock.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        sync(context);
        wl.release();
    }

    public void setAlarm(Context context, int minutes) {
        LogData.i(context, "TerminalSyncAlarmReceiver", "setAlarm");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, TerminalSyncAlarmReceiver.class);
        // Request code 0, no flags and the same explicit intent let cancelAlarm rebuild a matching
        // PendingIntent. Calling setAlarm again replaces the earlier repeating alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // The first broadcast is due immediately. The interval converts minutes to milliseconds in
        // int arithmetic, so 15 gives 900000.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (minutes * 60 * 1000), pi);
    }

    public void cancelAlarm(Context context) {
        LogData.i(context, "TerminalSyncAlarmReceiver", "cancelled");
        Intent intent = new Intent(context, TerminalSyncAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void sync(final Context context) {

        try {
            boolean doSync;

            boolean syncing = Functions.getSharedBoolean(context, "nfc_terminal_syncing", false);

            // if last sync takes longer than 10 minutes => reset all sync-processes ...
            if (syncing) {
                // A zero timestamp means no start time was stored, so a flag left true without a
                // timestamp is never reset here.
                long timestamp = Functions.getSharedLong(context, "nfc_terminal_syncing_ts");
                if (timestamp != 0L) {
                    double minutes = DF.GetHours(DF.FromLong(timestamp), DF.Now()) * 60d;
                    // A sync that started more than ten minutes ago is treated as dead. Its flag
                    // and timestamp are cleared, and this alarm may sync again.
                    if (minutes > 10) {
                        LogData.i(context, "TerminalSyncAlarmReceiver", "sync lasts longer than 10 minutes => RESET");
                        Functions.setSharedBoolean(context, "nfc_terminal_syncing", false);
                        Functions.setSharedLong(context, "nfc_terminal_syncing_ts", 0L);
                        syncing = false;
                    }
                }
            }

            if (!syncing) {
                doSync = checkNightSync(context);
                LogData.i(context, "TerminalSyncAlarmReceiver", "doSync: " + String.valueOf(doSync));
                if (doSync) {

                    // The flag and timestamp are set before the sync starts, so an alarm arriving
                    // during the sync sees the lock and logs already syncing.
                    Functions.setSharedBoolean(context, "nfc_terminal_syncing", true);
                    Functions.setSharedLong(context, "nfc_terminal_syncing_ts", DF.ToLong(DF.Now()));

                    // When the alarm finds Globals uninitialised, the globals and profile are set
                    // up here before syncing.
                    if (Globals.Uninitialized()) {
                        LogData.i(context, "TerminalSyncAlarmReceiver", "Detected uninitialized globals");
                        Globals.init(context);
                        Globals.initProfile(context);
                    }

                    MultiSyncer.SyncForNFC(context, false, new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return result) {
                            // Recording the current hour feeds checkNightSync, and clearing the
                            // flag and timestamp frees the lock for the next alarm. This runs
                            // whatever the result is.
                            Functions.setSharedInteger(context, "nfc_terminal_lastsync_hour", Integer.valueOf(DF.CalendarToString("HH")));
                            Functions.setSharedBoolean(context, "nfc_terminal_syncing", false);
                            Functions.setSharedLong(context, "nfc_terminal_syncing_ts", 0L);
                        }
                    });
                }
            } else {
                LogData.i(context, "TerminalSyncAlarmReceiver", "already syncing");
            }
        } catch (Exception e) {
            LogData.e(context, "TerminalSyncAlarmReceiver", e);
        }
    }

    private boolean checkNightSync(Context context) {
        if (ProfileKeyData.IsKeySet(context, Keys.TERMINAL_IGNORE_NIGHT_SYNC_INTERVAL)) {
            return true;
        }
        int nightStart = ProfileKeyData.GetIntValue(context, "MOBP_TERMINAL_SYNC_BG_NIGHT_FROM", 20);
        int nightEnd = ProfileKeyData.GetIntValue(context, "MOBP_TERMINAL_SYNC_BG_NIGHT_TO", 5);
        int h = Integer.valueOf(DF.CalendarToString("HH"));
        // at night, sync only once per hour
        if (h >= nightStart || h <= nightEnd) {
            int lastHour = Functions.getSharedInteger(context, "nfc_terminal_lastsync_hour", -1);
            if (lastHour == h) {
                return false;
            }
        }
        return true;
    }
}
