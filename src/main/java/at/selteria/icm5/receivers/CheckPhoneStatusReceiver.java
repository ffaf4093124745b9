package at.selteria.icm5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Globals;

/**
 * Repeating alarm set at login (Globals.CHECK_PHONE_STATUSINTERVALL_MS): logs the phone status
 * (online, GPS, WLAN, battery...) when it changed; the log reaches the server with the next log
 * push.
 */
public class CheckPhoneStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Globals.Uninitialized())
            Globals.init(context);
        LH.initialize(context);
        LH.checkPhoneStatus(context);
    }
}
