/*
 * One receiver is registered in onCreate for six system broadcasts and unregistered in onDestroy,
 * so logging on change lasts exactly as long as the service. Each broadcast runs the same check as
 * the periodic alarm. START_STICKY lets the system re-create the service after its process is
 * killed, which registers the receiver again.
 */
package at.selteria.icm5.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Globals;

/**
 * Started at login: while it runs, every change of connection, WLAN, GPS, charger or airplane
 * mode logs the phone status right away (LH.checkPhoneStatus, like the CheckPhoneStatusReceiver
 * alarm does each minute).
 */
public class StatusService extends Service {

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A re-created process may not have Globals loaded yet, so they are loaded before
            // logging.
            if (Globals.Uninitialized())
                Globals.init(context);
            LH.initialize(context);
            LH.checkPhoneStatus(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Registered at runtime, so these broadcasts arrive only while the service exists.
        registerReceiver(statusReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
