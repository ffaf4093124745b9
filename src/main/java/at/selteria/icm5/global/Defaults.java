/*
 * Supplies default settings as constants, several of them chained from others, so changing a base
 * value also moves its dependents.
 */
package at.selteria.icm5.global;

public class Defaults {

    // TRACKING

    public static final Boolean Tracking_Default = true;                           // tracking on/off
    public static final Boolean Tracking_WakeLock_Default = false;                 // wakeLock on/off
    /**
     * Chained from Tracking_WakeLock_Default, so CallLog_Default, CallLookup_Default,
     * BOOKING_PARTY and BOOKING_LOCATION all resolve to false, and flipping the wake-lock default
     * flips all four.
     */
    public static final Boolean CallLog_Default = Tracking_WakeLock_Default;
    public static final Boolean CallLookup_Default = CallLog_Default;

    public static final Integer PHOTO_MIN_WIDTH = 800;
    public static final Integer PHOTO_MAX_WIDTH = 1000;
    public static final Integer PHOTO_COMPRESSION = 100;

    public static final String CallLookupPosition_Default = "CENTER";

    public static final String TM_BEGIN = "07:00";
    public static final Integer NFC_CLOSE_TIMEOUT = 20;
    public static final Integer NFC_WAKELOCK_TIMEOUT = 7;

    /**
     * Chained from Tracking_Default, so BOOKINGS_EDIT and BOOKING_RUNNING both resolve to true.
     */
    public static final Boolean BOOKINGS_EDIT = Tracking_Default;
    public static final Boolean BOOKING_RUNNING = Defaults.BOOKINGS_EDIT;

    public static final Boolean BOOKING_PARTY = CallLookup_Default;
    public static final Boolean BOOKING_LOCATION = BOOKING_PARTY;

    public static final Integer LAST_SYNC_CALLED_MINUTES = 15;
}
