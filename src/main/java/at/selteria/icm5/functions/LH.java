/*
 * Groups logging helpers built around HyperLog. Builder assembles one-line messages from a method
 * name and key/value pairs. The hyperlog region initialises HyperLog against the configured server
 * URL on demand, decides whether the stored device logs hold anything besides upload bookkeeping
 * lines, and pushes them with user and device metadata. PhoneStatus snapshots connectivity, GPS,
 * wifi, battery and SDK level, stores the snapshot in shared preferences and renders it as text;
 * checkPhoneStatus compares the stored snapshot with a fresh one and saves and logs the new one
 * only when something notable changed, or every time when BuildConfig.IS_MR is set.
 */
package at.selteria.icm5.functions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.classes.ICMLogFormat;
import at.selteria.icm5.classes.LocationUtils;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.global.Globals;

import com.hypertrack.hyperlog.HLCallback;
import com.hypertrack.hyperlog.HyperLog;
import com.hypertrack.hyperlog.error.HLErrorResponse;

import java.util.HashMap;
import java.util.List;

public class LH {
    public static class Builder {
        /**
         * All parts start empty; msg grows by appending in call order and is never reset, so one
         * Builder serves one message.
         */
        String className = "", method = "", msg = "";
        public Builder(Object cx){
            if (cx != null)
                className = cx.getClass().getSimpleName();
        }
        public Builder(Object cx, String method){
            if (cx != null)
                className = cx.getClass().getSimpleName();
            this.method = method;
        }

        public Builder method(String method){
            this.method = method;
            return this;
        }

        /**
         * A null value makes toString throw, which is caught so the value prints as empty; e.g.
         * add("id", 5).add("ok", true) yields "[id:5][ok:true]".
         */
        public Builder add(String key, Object value){
            String val = "";
            try {
                val = value.toString();
            } catch (Exception ignore){}
            msg += "["+key+":"+val+"]";
            return this;
        }

        public Builder add(String value){
            msg += value;
            return this;
        }

        /**
         * Appends a final fragment to msg, then builds as usual.
         */
        public String build(String back){
            msg += back;
            return build();
        }

        /**
         * While false, build() clears className, so output never carries the class name even when
         * a context object was given.
         */
        final static boolean USE_CLASSNAME = false;

        /**
         * With method "save" and msg "[id:5]" this returns "save | [id:5]"; with an empty method
         * only the message text is returned, without the separator.
         */
        public String build(){
            String ret = "";
            if (!USE_CLASSNAME){
                className="";
            }

            if (!className.isEmpty() || !method.isEmpty()){
                ret += className;
                if (!className.isEmpty() && !method.isEmpty())
                    ret += ".";
                ret += method + " | ";
            }
            ret += msg;

            return ret;
        }

    }


    //region hyperlog

    /**
     * obtains if hyperlog is initialized
     */
    public static boolean isInitialized() {
        // Treats HyperLog as ready only when its current URL equals the configured one; a null URL
        // or any exception from the lookup yields false.
        try {
            return HyperLog.getURL().equals(Globals.ServerSetting.HYPERLOG_URL);
        }
        catch (Exception ignore){}
        return false;
    }

    /**
     * initializes hyperlog
     */
    public static void initialize(Context cx){
        // Runs setup once per URL: skipped when already pointing at the configured URL or when
        // none is configured. Verbose level means every log level is stored for upload.
        if (!isInitialized() && Globals.ServerSetting.HYPERLOG_URL != null) {
            HyperLog.initialize(cx, new ICMLogFormat(cx));
            HyperLog.setLogLevel(Log.VERBOSE);
            HyperLog.setURL(Globals.ServerSetting.HYPERLOG_URL);
        }
    }

    /***
     * check if logs are present
     */
    public static boolean logsToSend(Context cx){
        // Calls initialize first so the check works before any other logging set HyperLog up;
        // returns false when it still cannot be initialised.
        initialize(cx);
        if (isInitialized()) {
            List<String> deviceLogs = HyperLog.getDeviceLogsAsStringList(false);

            boolean anyLogWritten = false;
            // A line counts as real content only if it contains neither the multipart-request
            // marker nor the "Log has been pushed" text.
            for (String i : deviceLogs) {
                if (!i.contains("HLHTTPMultiPartPostRequest")) {
                    if (!i.contains("Log has been pushed")) {
                        anyLogWritten = true;
                    }
                }
            }

            // In both branches the result equals anyLogWritten: true only when at least one stored
            // line is real content.
            if (deviceLogs.size() == 3 && !anyLogWritten) {
                return false;
            } else {
                return anyLogWritten;
            }
        }
        return false;
    }

    /**
     * push logs to server
     */
    public static void pushLogs(final Context cx)
    {
        initialize(cx);
        if (isInitialized()) {
            List<String> deviceLogs = HyperLog.getDeviceLogsAsStringList(false);
            boolean anyLogWritten = false;
            for (String i : deviceLogs) {
                if (!i.contains("HLHTTPMultiPartPostRequest")) {
                    if (!i.contains("Log has been pushed")) {
                        anyLogWritten = true;
                    }
                }
            }

            // A store of exactly three lines that are all bookkeeping is cleared without pushing.
            if (deviceLogs.size() == 3 && !anyLogWritten) {
                HyperLog.deleteLogs();
            }

            // Only pushes when real content exists; the callback ignores both success and error
            // results.
            if (anyLogWritten) {
                HashMap<String, String> metaData = new HashMap<>();
                // String.valueOf turns each identifier into text, so a null object becomes the
                // text "null".
                metaData.put("hyperlog_userId", String.valueOf(Globals.getUserId(cx)));
                metaData.put("hyperlog_imei", String.valueOf(Globals.getIMEI(cx)));
                metaData.put("hyperlog_deviceId", String.valueOf(Globals.getDeviceId()));
                HyperLog.pushLogs(cx, metaData, true, new HLCallback() {
                    @Override
                    public void onSuccess(Object response) {

                    }

                    @Override
                    public void onError(HLErrorResponse errorResponse) {
                        errorResponse.getErrorMessage();
                    }
                });
            }
        }
    }

    /**
     * Snapshot of device state; determine() fills it live, load() fills it from shared
     * preferences, and save() writes it back.
     */
    public static class PhoneStatus {

            public PhoneStatus(Context cx)
            {
                context = cx;
            }
            Context context;
            /**
             * Set only by load() when a saved snapshot exists; a freshly determined status keeps
             * false.
             */
            boolean statusKnown = false;

            boolean isOnline = false;
            boolean gpsEnabled = false;
            boolean wifiEnabled = false;
            int battery = 0;
            int sdkLevel = 0;
            boolean isCharging = false;
            boolean usbCharge = false;
            boolean acCharge = false;
            long timestamp = 0;



            /**
             * Reads the current state of each field; the battery values come from the sticky
             * ACTION_BATTERY_CHANGED intent, which registerReceiver returns without registering a
             * receiver when given null.
             */
            public PhoneStatus determine(){
                timestamp = DF.ToLong(DF.Now());
                isOnline = Functions.isOnline(context);
                gpsEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                wifiEnabled = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = context.registerReceiver(null, ifilter);
                int s = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Counts as charging while charging or already full.
                isCharging = (s == BatteryManager.BATTERY_STATUS_CHARGING ||
                        s == BatteryManager.BATTERY_STATUS_FULL);

                // Any plug type other than USB or AC sets both flags false, which toString shows
                // as "unknown".
                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

                // Stores EXTRA_LEVEL as delivered, not divided by EXTRA_SCALE; -1 when the extra
                // is missing.
                battery = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                sdkLevel = Build.VERSION.SDK_INT;

                return this;
            }


            /**
             * Without the PHONESTATUS_SET flag every field keeps its default and statusKnown stays
             * false, which checkPhoneStatus treats as "write now".
             */
            public PhoneStatus load(){
                if (Functions.getSharedBoolean(context, "PHONESTATUS_SET", false)) {
                    statusKnown = true;

                    isOnline = Functions.getSharedBoolean(context, "PHONESTATUS_ONLINE", false);
                    gpsEnabled = Functions.getSharedBoolean(context, "PHONESTATUS_GPS", false);
                    wifiEnabled = Functions.getSharedBoolean(context, "PHONESTATUS_WIFI", false);

                    battery = Functions.getSharedInteger(context, "PHONESTATUS_BATTERY", 0);
                    sdkLevel = Functions.getSharedInteger(context, "PHONESTATUS_SDKLEVEL", 0);
                    isCharging = Functions.getSharedBoolean(context, "PHONESTATUS_ISCHARGING", false);
                    usbCharge = Functions.getSharedBoolean(context, "PHONESTATUS_USBCHARGE", false);
                    acCharge = Functions.getSharedBoolean(context, "PHONESTATUS_ACCHARGE", false);

                    timestamp = Functions.getSharedLong(context, "PHONESTATUS_TIMESTAMP");


                }
                return this;
            }
            /**
             * Writes the PHONESTATUS_SET flag with every field; statusKnown itself is not stored
             * but derived from that flag on load().
             */
            public void save()
            {
                Functions.setSharedBoolean(context, "PHONESTATUS_SET", true);

                Functions.setSharedBoolean(context, "PHONESTATUS_ONLINE", isOnline);
                Functions.setSharedBoolean(context, "PHONESTATUS_GPS", gpsEnabled);
                Functions.setSharedBoolean(context, "PHONESTATUS_WIFI", wifiEnabled);
                Functions.setSharedInteger(context, "PHONESTATUS_BATTERY", battery);
                Functions.setSharedInteger(context, "PHONESTATUS_SDKLEVEL", sdkLevel);
                Functions.setSharedBoolean(context, "PHONESTATUS_ISCHARGING", isCharging);
                Functions.setSharedBoolean(context, "PHONESTATUS_USBCHARGE", usbCharge);
                Functions.setSharedBoolean(context, "PHONESTATUS_ACCHARGE", acCharge);

                Functions.setSharedLong(context, "PHONESTATUS_TIMESTAMP", timestamp);
            }

            @Override
            public String toString()
            {
                String ret = "";

                ret += "{ ";
                ret += "isOnline: " + String.valueOf(isOnline) + ",  ";
                ret += "gpsEnabled: " + String.valueOf(gpsEnabled) + ",  ";
                ret += "wifiEnabled: " + String.valueOf(wifiEnabled) + ",  ";
                ret += "battery: " + String.valueOf(battery) + ",  ";
                ret += "sdkLevel: " + String.valueOf(sdkLevel) + ", ";


                try {
                    // Tracking details are added only when a last recorded activity exists and is
                    // not the stop activity; any exception here just omits them.
                    TrackingActivityRecordedData lastAct = TrackingActivityRecordedData.getLast(context);

                        if (lastAct != null && lastAct.getActivityId() != TrackingActivityRecordedData.ACTIVITY_STOP.longValue()) {
                            ret += " trackingActivityShouldRun, ";
                            ret += " requestingLocationUpdate: "+String.valueOf(LocationUtils.requestingLocationUpdates(context))+", ";
                            ret += " locationUtilsGpsEnabled: "+String.valueOf(LocationUtils.isGpsEnabled(context))+", ";
                        }
                } catch (Exception ignore) {}

                // Fills the importance of this process; foreground or visible importance both
                // count as in foreground.
                final ActivityManager.RunningAppProcessInfo inf = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(inf);
                final boolean foreGround = (inf.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || inf.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);

                ret += "isInForeground: "+String.valueOf(foreGround)+", ";
                // Charge details appear only while charging.
                if (isCharging){
                    ret += "isCharging: " + String.valueOf(isCharging) + ",  ";
                    ret += "chargeType: " + (usbCharge ? "usb" : (acCharge ? "ac" : "unknown")) + ", ";
                }

                ret += "timestamp: " + DF.CalendarToString(DF.FromLong(timestamp), "dd.MM.yyyy HH:mm:ss");

                ret += " }";

                return ret;
            }
        }

    /***
     * writes the current phone status
     */
    public static void writePhoneStatus(Context cx)
    {
        // Always saves and logs a live snapshot, without comparing with the stored one.
        saveAndLogPhoneStatus(new LH.PhoneStatus(cx).determine());
    }

    /**
     * saves the given phone status & logs the status to default (hyperlog)
     */
    public static void saveAndLogPhoneStatus(PhoneStatus n)
    {
        // Saves before logging, so the stored snapshot is updated even if logging fails.
        n.save();
        HyperLog.i("PhoneStatus", n.toString());
    }

    /**
     * obtains phone status and writes if changed. On MR build write always
     */
    public static void checkPhoneStatus(Context cx)
    {
        // Old snapshot from storage versus a live one; only the new snapshot is ever saved.
        PhoneStatus o = new PhoneStatus(cx).load();
        PhoneStatus n = new PhoneStatus(cx).determine();

        if (BuildConfig.IS_MR)
            saveAndLogPhoneStatus(n);
         else {
            boolean doWrite = false;
            // Checks run in order and the first hit triggers the write; DF.GetHours between the
            // timestamps over 1 in magnitude also triggers it. Battery needs a change of at least
            // 10: stored 80 and new 71 differ by 9, no write; new 70 writes. Charging state alone
            // never triggers.
            if (!o.statusKnown)
                doWrite = true;
            else if (o.isOnline != n.isOnline)
                doWrite = true;
            else if (o.gpsEnabled != n.gpsEnabled)
                doWrite = true;
            else if (o.wifiEnabled != n.wifiEnabled)
                doWrite = true;
            else if (o.sdkLevel != n.sdkLevel)
                doWrite = true;
            else if (Math.abs(DF.GetHours(DF.FromLong(o.timestamp), DF.FromLong(n.timestamp))) > 1)
                doWrite = true;
            else if (Math.abs(o.battery - n.battery) >= 10)
                doWrite = true;

            if (doWrite)
                saveAndLogPhoneStatus(n);
        }
    }

    //endregion


}
