/*
 * onCreate reads the interval, marks the service as running in shared preferences and posts
 * recorder. recorder writes one row and posts itself again, so rows keep coming on the main thread
 * until onDestroy removes it. onDestroy clears the running flag, then either starts the service
 * again when RESTART_SERVICE is set or clears RECORD_SIGNAL_QUALITY. record catches every error
 * itself, so a failed sample is only logged and the next one still runs.
 */
package at.selteria.icm5.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.SignalQualityData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.global.Keys;

import com.hypertrack.hyperlog.HyperLog;

/**
 * Records the mobile signal (network type, strength in dBm) with the last known position as a
 * SignalQualityData row every "signal_recording_interval_seconds" (pushed by the server, default 60)
 * until stopped. The rows go to the server with MultiSyncer.SyncSignalQualityRecords. Stopped with
 * "restart_service" set, it starts again (so a new interval takes effect).
 */
public class SignalQualityService extends Service {

    private static final String TAG = "SignalQualityService";
    /**
     * Used when the stored interval is missing or not positive.
     */
    private static final int DEFAULT_INTERVAL_SECONDS = 60;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int intervalSeconds = DEFAULT_INTERVAL_SECONDS;

    private final Runnable recorder = new Runnable() {
        @Override
        public void run() {
            record(SignalQualityService.this);
            // Posted again after recording, so rows are spaced by the interval plus the time
            // record takes.
            handler.postDelayed(this, intervalSeconds * 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // -1 marks "no value": e.g. a stored 30 gives 30 s, while a stored 0 or a missing value
        // gives 60 s.
        int i = Functions.getSharedInteger(this, Keys.SIGNAL_RECORDING_INTERVAL_SECONDS, -1);
        // Read only here, so a new interval applies only after a restart.
        intervalSeconds = i > 0 ? i : DEFAULT_INTERVAL_SECONDS;
        Functions.setSharedBoolean(this, Globals.IS_SIGNAL_QUALITY_SERVICE_RUNNING, true);
        Functions.setSharedBoolean(this, Keys.RECORD_SIGNAL_QUALITY, true);
        HyperLog.i(TAG, "started, interval " + intervalSeconds + " s");
        // The first row is recorded at once, not after one interval.
        handler.post(recorder);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: after the process is killed, the system re-creates the service and onCreate
        // starts recording again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removed first, so no sample runs while the flags change.
        handler.removeCallbacks(recorder);
        Functions.setSharedBoolean(this, Globals.IS_SIGNAL_QUALITY_SERVICE_RUNNING, false);
        HyperLog.i(TAG, "stopped");
        if (Functions.getSharedBoolean(this, Keys.RESTART_SERVICE, false)) {
            // Cleared before starting again, so a single stop with the flag set gives a single
            // restart.
            Functions.setSharedBoolean(this, Keys.RESTART_SERVICE, false);
            startService(new Intent(this, SignalQualityService.class));
        } else {
            // Only a stop without RESTART_SERVICE turns recording off.
            Functions.setSharedBoolean(this, Keys.RECORD_SIGNAL_QUALITY, false);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void record(Context context) {
        try {
            SignalQualityData data = BaseData.newForDb(SignalQualityData.class);
            data.setValue(SignalQualityData.USERID, Globals.getUserId(context));
            data.setValue(SignalQualityData.TIMESTAMP, DF.ToLong(DF.Now()));

            CellInfo cell = null;
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The first registered cell wins; without permission cell stays null and the row
                // is stored as "NONE".
                if (tm != null && tm.getAllCellInfo() != null)
                    for (CellInfo ci : tm.getAllCellInfo())
                        if (ci.isRegistered()) { cell = ci; break; }
            } catch (SecurityException ignore) {}
            if (cell != null) {
                // The class name without "CellInfo", upper-cased, e.g. CellInfoLte gives "LTE" and
                // CellInfoWcdma gives "WCDMA".
                data.setValue(SignalQualityData.NETWORK_TYPE, cell.getClass().getSimpleName().replace("CellInfo", "").toUpperCase());
                data.setValue(SignalQualityData.SIGNAL_STRENGTH, getDbm(cell));
            } else {
                // no registered cell: no mobile network
                data.setValue(SignalQualityData.NETWORK_TYPE, "NONE");
            }

            Location location = null;
            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // GPS first, and network only when GPS has no position; with neither, the
                // coordinates stay unset.
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignore) {}
            if (location != null) {
                data.setValue(SignalQualityData.LATITUDE, location.getLatitude());
                data.setValue(SignalQualityData.LONGITUDE, location.getLongitude());
            }

            data.setRemove(0);
            data.setLocal(true);
            data.save(context);
        } catch (Exception e) {
            HyperLog.e(TAG, "record", e);
        }
    }

    private static Integer getDbm(CellInfo cell) {
        if (cell instanceof CellInfoLte) return ((CellInfoLte) cell).getCellSignalStrength().getDbm();
        if (cell instanceof CellInfoWcdma) return ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
        if (cell instanceof CellInfoGsm) return ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
        if (cell instanceof CellInfoCdma) return ((CellInfoCdma) cell).getCellSignalStrength().getDbm();
        // From API 30, CellInfo itself offers getCellSignalStrength, which covers the other cell
        // types.
        if (Build.VERSION.SDK_INT >= 30) return cell.getCellSignalStrength().getDbm();
        return null;
    }
}
