/*
 * Runs as a started Android service that records GPS fixes and broadcasts the tracking status.
 * onCreate loads the settings and calls start, which marks tracking as running, may post an
 * ongoing notification, schedules the upload alarm, and registers a satellite listener, an NMEA
 * listener (API 24 and up) and location updates. onLocationChanged hands each fix first to
 * locationUpdated, which throttles by time and may store a TrackingData row, and then to send,
 * which rebuilds the status and broadcasts it. The listeners write the satellite count and DOP
 * values, and both paths read them. onDestroy removes the listeners and updates, persists
 * IsRunning as false, hides the notification and cancels the alarm.
 */
package at.selteria.icm5.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.Trip;
import at.selteria.icm5.classes.TrackingSettings;
import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.receivers.TrackingAlarmReceiver;

import java.util.Calendar;

public class Tracking extends Service implements LocationListener{
    /**
     * Null until start runs and again after onDestroy; send checks it, so callbacks that arrive
     * after teardown broadcast nothing.
     */
    private LocationManager locationManager;
    private TrackingSettings trackingSettings = new TrackingSettings();
    /**
     * The same id is used to post and to cancel, so hideNotification removes the notification that
     * showNotification posted.
     */
    private Integer notificationId = 7890;

    //last values
    private int last_SATCOUNT = 0;
    /**
     * A DOP of 0 means no reading. While HDOP or VDOP is 0, locationUpdated stores nothing, and
     * send() reports INACCURATE when DOPCheck is on. The readings come from the NMEA GSA
     * sentences, which the platform hands out from API 24 on.
     */
    private double last_HDOP = 0, last_VDOP = 0, last_PDOP = 0;
    private OnNmeaMessageListener nmeaListener = null;
    /**
     * Stays -1 when no user hash is stored; locationUpdated writes it into every TrackingData row.
     */
    private long last_UserId = -1;
    /**
     * The last fix that passed the time throttle; later fixes are measured against it, not against
     * the most recent fix received.
     */
    private Location last_Location = null;
    private Tracking.GPSStatus last_STATUS = Tracking.GPSStatus.OFF;


    public static void startService(Context context) {context.startService(new Intent(context, Tracking.class));}
    public static void stopService(Context context) {context.stopService(new Intent(context, Tracking.class));}

    /**
     * Each satellite status event recounts the satellites the platform reports, and a stopped
     * event rebroadcasts the status without a location.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            if(locationManager != null) {
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    try {
                        Iterable<GpsSatellite> gpsSatellite = locationManager.getGpsStatus(null).getSatellites();
                        // Reset before counting, so the value reflects only the latest event;
                        // Iterable has no size, hence the loop.
                        last_SATCOUNT = 0;
                        for (Object o : gpsSatellite) {
                            last_SATCOUNT++;
                        }
                    } catch (Exception ex) {
                        Log.e("ICM5", "Tracking/gpsStatusListener", ex);
                    }
                } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
                    gpsStatusChanged(null);
                }
            }
        }

    };


    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onCreate() {
        Log.d("ICM5", "TrackingService/onCreate");
        trackingSettings.load(this);
        trackingSettings.save(this);

        // The stored UserId string is parsed only when the shared user hash is not empty;
        // otherwise last_UserId stays -1.
        if(!Functions.getSharedUserHash(this).equalsIgnoreCase("")) {last_UserId = Long.parseLong(Functions.getSharedString(this, "UserId"));}

        // Updates are requested whenever this instance has none yet. The stored flag is not used
        // here, because it can be left true when the process was killed without onDestroy.
        if(locationManager == null){start();}
    }

    @Override
    public void onDestroy() {
        // Each removal has its own try, so a failure in one does not skip the others or the
        // cleanup below. This includes a null locationManager when start never ran.
        try{locationManager.removeGpsStatusListener(gpsStatusListener);}catch(Exception ex){}
        try{if(nmeaListener != null){locationManager.removeNmeaListener(nmeaListener);}}catch(Exception ex){}
        try{locationManager.removeUpdates(this);}catch(Exception ex){}
        locationManager = null;
        trackingSettings.IsRunning = false;
        trackingSettings.save(this);
        hideNotification();
        new TrackingAlarmReceiver().cancelAlarm(this);
    }


    ///////////////////
    ////Functions
    ///////////////////
    private void start() {

        trackingSettings.IsRunning = true;
        trackingSettings.save(this);

        if(trackingSettings.WithNotification){showNotification(trackingSettings.NotificationModule);}
        // The interval constant is in milliseconds and is divided to whole seconds, e.g. 300000
        // gives 300; integer division drops any remainder.
        new TrackingAlarmReceiver().setAlarm(this, Globals.TRACKING_UPLOAD_INTERVALL_MS / 1000);

        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        locationManager.addGpsStatusListener(gpsStatusListener);
        // OnNmeaMessageListener exists only from Android N; on older versions nmeaListener stays
        // null, which onDestroy checks before removing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmeaListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    // $--GSA: fields 15 to 17 are PDOP, HDOP and VDOP, the last one ahead of the checksum.
                    String[] fields = message.split("\\*")[0].split(",");
                    // Splitting at '*' drops the checksum. For
                    // $GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39 the fields run from 0 to 17,
                    // giving PDOP 2.5, HDOP 1.3 and VDOP 2.1. The suffix test accepts any talker
                    // prefix. Because split drops trailing empty strings, a sentence with an empty
                    // VDOP is too short and is ignored.
                    if (fields[0].endsWith("GSA") && fields.length > 17) {
                        try {
                            // Values are parsed in order, so if a later field is empty and throws,
                            // the earlier ones are already updated and the rest keep their
                            // previous readings.
                            last_PDOP = Double.parseDouble(fields[15]);
                            last_HDOP = Double.parseDouble(fields[16]);
                            last_VDOP = Double.parseDouble(fields[17]);
                        } catch (NumberFormatException ex) {}
                    }
                }
            };
            locationManager.addNmeaListener(nmeaListener);
        }

        // With a minimum time of 0 the platform may deliver fixes as often as it likes. Only the
        // distance filter applies here; the time limit is enforced in locationUpdated.
        locationManager.requestLocationUpdates(trackingSettings.getProvider(), 0, trackingSettings.MinMovementMeter, this);

        // Broadcasts an initial status before any fix: OFF if the GPS provider is disabled,
        // otherwise NOSIGNAL.
        gpsStatusChanged(null);
    }
    private void send(Location location) {
        if(locationManager != null) {
            //overwrite status
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {                     //1. if GPS is not on
                last_STATUS = GPSStatus.OFF;
            } else if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {    //2. if there where no coordinates
                last_STATUS = GPSStatus.NOSIGNAL;
            } else if (trackingSettings.DOPCheck &&(last_HDOP == 0 || last_VDOP == 0 || last_HDOP > trackingSettings.MaxHDOP || last_VDOP > trackingSettings.MaxVDOP)) {    //3. if the DOP where bad
                last_STATUS = GPSStatus.INACCURATE;
            } else {
                last_STATUS = GPSStatus.OK;
            }

            Intent broadcastIntent = new Intent("at.selteria.icm.trackingstatus");
            // The status goes out as its ordinal, so receivers depend on the enum order.
            broadcastIntent.putExtra("STATUS", last_STATUS.ordinal());

            if (location != null) {
                broadcastIntent.putExtra("LATITUDE", location.getLatitude());
                broadcastIntent.putExtra("LONGITUDE", location.getLongitude());
                broadcastIntent.putExtra("ACCURACY", location.getAccuracy());
                broadcastIntent.putExtra("SPEED", location.getSpeed());
                // The timestamp is the current time at broadcast, not the time of the fix.
                broadcastIntent.putExtra("TIMESTAMP_LONG", DF.ToLong(DF.Now()));
            }

            sendBroadcast(broadcastIntent);
        }
    }
    /**
     * Example with MinTimeIntervallSeconds 30: the last accepted fix is at 100000 ms and a new one
     * arrives at 125000 ms, giving 25 s. Nothing is saved, and last_Location still holds the fix
     * from 100000 ms. A fix at 130000 ms gives 30 s and is accepted. The difference is truncated,
     * so 29.9 s counts as 29. The first fix after start always passes because there is nothing to
     * compare with.
     */
    private void locationUpdated(Location location) {
        //check if the autosave is due
        boolean can_be_saved = true;

        if(last_Location != null) {
            //check time
            long diffInSec = (location.getTime() - last_Location.getTime()) / 1000;
            if (diffInSec < trackingSettings.MinTimeIntervallSeconds) {
                can_be_saved = false;
            }
        }

        if(can_be_saved){
            last_Location = location;

            //check for clear corrdinates
            if(last_HDOP != 0 && last_VDOP != 0 && last_Location != null && trackingSettings.InsertIntoDb){
                Log.d("ICM5", "Tracking/valid coordinate");

                TrackingData trackingData = new TrackingData();

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(last_Location.getTime());

                trackingData.setUserId(last_UserId);
                trackingData.setTimestamp(cal);
                trackingData.setLatitude(last_Location.getLatitude());
                trackingData.setLongitude(last_Location.getLongitude());
                trackingData.setSource(last_Location.getProvider());
                trackingData.setSatCount(last_SATCOUNT);
                trackingData.setHdop(last_HDOP);
                trackingData.setVdop(last_VDOP);
                trackingData.setPdop(last_PDOP);

                //save into local database
                trackingData.Save(this);
                // Each stored row triggers a send attempt right away rather than waiting for the
                // alarm.
                TrackingData.Sync.Send(this, null);
            } else if(last_HDOP != 0 && last_VDOP != 0){
                send(last_Location);
            }
        }

    }
    private void gpsStatusChanged(Location location) {
        send(location);
    }

    ///////////////////
    ////Locationlistener
    ///////////////////
    @Override
    public void onLocationChanged(Location location) {
        // Throttling and storage run before the broadcast, and the status is broadcast for every
        // fix, throttled or not.
        locationUpdated(location);
        gpsStatusChanged(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Any provider or status change rebroadcasts the status without coordinates.
        gpsStatusChanged(null);
    }

    @Override
    public void onProviderEnabled(String s) {
        gpsStatusChanged(null);
    }

    @Override
    public void onProviderDisabled(String s) {
        gpsStatusChanged(null);
    }


    ///////////////////
    ////Notification
    ///////////////////
    private void showNotification(String action){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_tracking));

        // The notification is posted only when the module is trip; for any other module nothing is
        // shown.
        if(trackingSettings.NotificationModule.equals("trip")) {
            Intent notificationIntent = new Intent(this, Trip.class);


            // The stack builder object will contain an artificial back stack for the started Activity.
            // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(Trip.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(notificationIntent);


            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // replaces its extras instead of creating a second one.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            notificationBuilder.setContentIntent(resultPendingIntent);

            // Ongoing, so the user cannot swipe it away; onDestroy removes it through
            // hideNotification.
            notificationBuilder.setOngoing(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notificationBuilder.build());
        }

    }
    private void hideNotification(){
        try{
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }catch(Exception ex){Log.e("ICM5", "Tracking/hideNotification", ex);}
    }

    //Trackingmodes
    public enum TrackingMode{
        TIME,
        MOVEMENT
    }

    //Status Modi
    public enum GPSStatus {
        /**
         * Ordinals as broadcast: UNDEFINED 0, OFF 1, NOSIGNAL 2, INACCURATE 3, OK 4. send never
         * assigns UNDEFINED.
         */
        UNDEFINED,
        OFF,
        NOSIGNAL,
        INACCURATE,
        OK
    }
}
