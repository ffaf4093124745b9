package at.selteria.icm5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Globals;

/**
 * Repeating alarm set at login (Globals.LOG_UPLOAD_INTERVALL_MS): pushes the HyperLog lines
 * written since the last push to Globals.ServerSetting.HYPERLOG_URL.
 */
public class LogfileUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm may start a fresh process, where the server settings are not loaded yet.
        if (Globals.Uninitialized())
            Globals.init(context);
        LH.pushLogs(context);
    }
}
