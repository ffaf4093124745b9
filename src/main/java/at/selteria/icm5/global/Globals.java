/*
 * Holds process-wide state for the app in static fields: preference key names, storage folder
 * names, the table of server endpoint sets and which one is active, device and version
 * identifiers, photo limits, and the logged-in user's hash and profile id. init must run first. It
 * builds the server table, picks the active entry from the stored choice, and reads the device id,
 * version, device-management id and battery level. initProfile then restores the hash and profile
 * id, and setProfileId loads that profile's photo limits. changeServerSetting rotates and persists
 * the active endpoint set, while deleteData and the logout methods clear stored preferences,
 * database content and the in-memory login state.
 */
package at.selteria.icm5.global;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.SyncStatusActivity;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.sync.SyncStatus;
import at.selteria.icm5.sync.Syncer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * All members, including the nested ServerSettings class, are static, so the state below is shared
 * by the whole process.
 */
public class Globals {

    public static final String TAG = "ICM5";
    /**
     * Key names for values kept through Functions' shared-value helpers; within this class only
     * the server-setting, user, profile, last-module and timemanagement-syncing keys are read or
     * written.
     */
    public static final String SHARED_SYNCING = "Syncing";
    public static final String SHARED_TIMEMANAGEMENT_SYNCING = "TimemanagementSyncing";
	public static final String SHARED_UPLOADING = "Uploading";
    public static final String SHARED_TRACKING = "Tracking";
    public static final String SHARED_BLOCKUPLOAD = "BlockUpload";
    public static final String SHARED_TRACKING_WAKELOCK = "Tracking_Wakelock";
    public static final String SHARED_LAST_VERSION = "LastVersion";
    public static final String SHARED_CALL_LOG = "CallLog";
    public static final String SHARED_CALL_LOG2 = "CallLog2";
    public static final String SHARED_CALL_LOOKUP = "CallLookup";
    public static final String SHARED_CALL_LOOKUP_POSITION = "CallLookupPosition";
    public static final String SHARED_SERVERSETTING = "Server_Setting";
    public static final String SHARED_USER_ID = "UserId";
    public static final String SHARED_PROFILE_NAME = "ProfileName";
    public static final String SHARED_PROFILE_ID = "ProfileId";
    public static final String SHARED_USER_HASH = "UserHash";
    public static final String SHARED_LAST_MODULE = "LastModule";
    public static final String SHARED_FM_LS = "FM_Last_Sync";
    public static final String SHARED_FM_Last_Facility = "FM_Last_Facility";
	public static final String NOTIFICATION_VOLUME = "NOTIFICATION_VOLUME";
	public static final String NOTIFICATION_TONE = "NOTIFICATION_TONE";
    public static final String IS_SIGNAL_QUALITY_SERVICE_RUNNING = "is_signal_quality_service_running";

    public static final String PREF_NFC_CHECKIN = "PREF_NFC_CHECKIN";
    public static final String PREF_NFC_BOOKINGS = "PREF_NFC_BOOKINGS";
    public static final String PREF_NFC_OBJECTCONTROL = "PREF_NFC_OBJECTCONTROL";

    /**
     * Relative folder paths under one common root for attachments of each record kind; they have
     * no leading slash, so they name a location only once joined onto a base directory.
     */
    public static final String ATTACHMENTS_BOOKINGS_DIR = "ICM5/Attachments/Bookings";
    public static final String ATTACHMENTS_REPORTS_DIR = "ICM5/Attachments/Reports";
    public static final String ATTACHMENTS_NOTICE_DIR = "ICM5/Attachments/Notices";
    public static final String ATTACHMENTS_ASSIGNMENT_DIR = "ICM5/Attachments/Assignment";
    public static final String ATTACHMENTS_ABSENCES_DIR = "ICM5/Attachments/Absences";
    public static final String ATTACHMENTS_SERVICEFOTOS_DIR = "ICM5/Attachments/ServiceFotos";
    public static final String ATTACHMENTS_USERFOTOS_DIR = "ICM5/Attachments/UserFotos";
    public static final String ATTACHMENTS_MACHINEIMPARTING_DIR = "ICM5/Attachments/MachineImpartingFotos";
    public static final String ATTACHMENTS_ARTICLEMOVEMENT_DIR = "ICM5/Attachments/ArticleMovementFotos";
    public static final String ATTACHMENTS_PURCHASEFOTOS_DIR = "ICM5/Attachments/PurchaseFotos";
    public static final String ATTACHMENTS_ARTICLEPOSITION_DIR = "ICM5/Attachments/ArticlePositionFotos";
    public static final String ATTACHMENTS_DISPOPOSITION_DIR = "ICM5/Attachments/DispoPosition";
    public static final String ATTACHMENTS_SERVICEASSIGNMENT_SIGNATURE_DIR = "ICM5/Attachments/ServiceAssignmentSign";

    /**
     * IMAGE_DIR is the parent folder of the three signature folders and of the checkpoint folder.
     */
    public static final String IMAGE_CHECKPOINTS_DIR = "ICM5/Images/Checkpoints";
    public static final String IMAGE_DIR = "ICM5/Images";
    public static final String IMAGE_BOOKINGSIGNATURE_DIR = "ICM5/Images/BookingSignature";
    public static final String IMAGE_ASSIGNMENTSIGNATURE_DIR = "ICM5/Images/AssignmentSignature";
    public static final String IMAGE_INVENTORYSIGNATURE_DIR = "ICM5/Images/InventorySignature";


    /**
     * Used whenever the stored server choice is empty; it must match one of the keys init puts
     * into serverSettings.
     */
    private static final String defaultServerSetting = "mrt";
    /**
     * Null until setProfileId runs, and set back to null by each logout path that signs the user
     * out.
     */
    private static Long profileId;
    /**
     * Empty until setDeviceId runs, which init does.
     */
    private static String deviceId = "";

    /**
     * Set from storage by initProfile and cleared to empty by logout; getHash returns it as is.
     */
    private static String userHash = "";
    private static String version = "";
    private static Integer versionCode = 0;

    /**
     * Battery level as text, captured once in init; it stays empty if the level could not be read.
     */
    private static String lastBattery = "";
    /**
     * Set once in init from the guid lookup; it can stay empty if every lookup and the generation
     * fail.
     */
    private static String deviceManagementId = "";

    public static String getHash()
    {
        return userHash;
    }
    public static void setHash(String hash)
    {
        userHash = hash;
    }

    /**
     * Reads ANDROID_ID from the secure settings of this device.
     */
    public static void setDeviceId(Context context)
    {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId() { return deviceId; }

    public static void setLastBattery(String battery) { Globals.lastBattery = battery; }

    public static String getLastBattery() { return Globals.lastBattery; }

    public static void setDeviceManagementId(String id) { Globals.deviceManagementId = id; }

    public static String getDeviceManagementId() { return Globals.deviceManagementId; }

    /**
     * Any failure, such as a missing phone permission or an absent telephony service, gives an
     * empty string instead of an exception.
     */
    public static String getIMEI(Context context)
    {
    	try
    	{
    		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		return telephonyManager.getDeviceId();
    	}
    	catch (Exception ex) {
    		return "";
    	}
    }

    public static void setVersion(String ver,Integer code)
    {
        Globals.version = ver;
        Globals.versionCode = code;
    }
    /**
     * Stores the id, then reads this profile's photo width range and compression through
     * ProfileKeyData, passing each current value to getValue as text. A null result leaves that
     * value unchanged. Both width reads share one try block, so a parse failure on either resets
     * both to Defaults. For example, a stored minimum of 800 is applied first, then an unparsable
     * maximum resets the minimum to its default as well. Compression has its own block and falls
     * back alone.
     */
    public static void setProfileId(long id, Context ctx)
    {
    	profileId = id;
    	try
    	{
	        ProfileKeyData data = ProfileKeyData.Get(ctx,profileId,"MOBP_PHOTO_WIDTH_FROM");
	        if(data != null)
                Globals.PHOTO_MIN_WIDTH = Integer.parseInt(data.getValue(String.valueOf(PHOTO_MIN_WIDTH)));
    	
	        data = ProfileKeyData.Get(ctx,profileId,"MOBP_PHOTO_WIDTH_TO");
	        if(data != null)
                Globals.PHOTO_MAX_WIDTH = Integer.parseInt(data.getValue(String.valueOf(PHOTO_MAX_WIDTH)));
    	}
    	catch (Exception ex) {
            Globals.PHOTO_MIN_WIDTH = Defaults.PHOTO_MIN_WIDTH;
            Globals.PHOTO_MAX_WIDTH = Defaults.PHOTO_MAX_WIDTH;
    	}
    	
    	try
    	{
			ProfileKeyData data = ProfileKeyData.Get(ctx,profileId,"MOBP_PHOTO_COMPRESSION");
			if(data != null)
				Globals.PHOTO_COMPRESSION = Integer.parseInt(data.getValue(String.valueOf(PHOTO_COMPRESSION)));
    	}
    	catch (Exception ex) {
            Globals.PHOTO_COMPRESSION = Defaults.PHOTO_COMPRESSION;
    	}
    }
    public static String getVersion() { return version; }
    public static Integer getVersionCode() { return versionCode; }
    public static Long getProfileId() { return profileId; }

    /**
     * Returns 0 whenever tryParseLong yields null for the stored text, so callers never receive
     * null.
     */
    public static Long getUserId(Context context)
    {
        Long value = Functions.tryParseLong(Functions.getSharedString(context, Globals.SHARED_USER_ID));
    	return value == null ? 0L : value;
    }
    public static String getUsername(Context context)
    {
        return Functions.getSharedString(context, "Username");
    }
    public static String getLgcToken(Context context) { return Functions.getSharedString(context, "LgcToken"); }

    // Switches to the server setting following the current one, falling back to the first one.
    public static String changeServerSetting(Context context)
    {
        // An empty stored choice is treated as the default key, so rotation from a fresh state
        // starts at that entry.
        String ss = Functions.getSharedString(context,Globals.SHARED_SERVERSETTING);
    	if(ss.equals(""))
    		ss = Globals.defaultServerSetting;
    	
    	boolean found = false;
    	// Hashtable iteration order does not follow insertion order, so the cycle runs in whatever
    	// order the table yields. Example: with iteration A, B, C and current key B, the match
    	// takes one more step and picks C. After a match, the else branch only advances the
    	// iterator to the end. serverSettings is assigned only in init, so this needs init to have
    	// run.
    	Iterator<?> it = Globals.serverSettings.entrySet().iterator();
    	
    	while(it.hasNext()) {
    		if(!found)
    		{
	    		Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
	    		if(entry.getKey().equals(ss))
	    		{
                    // If the current key is the last one iterated, found stays false and the
                    // fallback below picks the first iterated key. So repeated calls cycle through
                    // all settings.
                    if(it.hasNext())
                    {
                        Map.Entry<?, ?> nextEntry = (Map.Entry<?, ?>) it.next();
                        ss = (String) nextEntry.getKey();
			    		found = true;
                    }

	    		}
    		}
    		else
    			it.next();
    	}
    	// Also reached when the stored key is not in the table at all; the second loop takes the
    	// first iterated key, so with order A, B, C an unknown key becomes A.
    	if(!found)
    	{

    		it = Globals.serverSettings.entrySet().iterator();
    		while(it.hasNext()) {
    			if(!found)
        		{
    				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
                    ss = (String) entry.getKey();
        			found = true;
        		}
        		else
        			it.next();
    		}
    	}

    	// Persists the new key and swaps the active endpoint set at once, so later requests use
    	// the new URLs without another init.
    	Functions.setSharedString(context, Globals.SHARED_SERVERSETTING, ss);
		Globals.ServerSetting = Globals.serverSettings.get(ss);

        return ss;
    }
    /**
     * Only the keys d and t have their own display strings; every other key, including mrt, mrp
     * and local, gets the ss_p string.
     */
    public static String getSSString(Context context, String value)
    {
    	if(value.equals("d"))
    		return context.getResources().getString(R.string.ss_d);
		else if(value.equals("t"))
			return context.getResources().getString(R.string.ss_t);
    	else
    		return context.getResources().getString(R.string.ss_p);
    }


    /**
     * One set of endpoint URLs plus a version suffix, held in public mutable fields; init builds
     * one instance per server key.
     */
    public static class ServerSettings {
        public String WSURL;
        public String IMAGE_SERVICE_URL;
        public String OEKOM_STATISTICS_SERVICE_URL;
        public String OEKOM_EVENTS_SERVICE_URL;
        public String RESPONSIVE_SERVICE_URL;
        public String REPORT_SERVICE_URL;
        public String ATTACHMENT_URL;
        public String MCP_URL;
        public String HYPERLOG_URL;
        public String VERSION_SUFFIX;
        public String DATA_PRIVACY_STATEMENT_URL;
        public String ICM6_URL;
    }
    
    /**
     * Starts as an empty instance, so Uninitialized reports true before init; init and
     * changeServerSetting replace it with an entry from serverSettings.
     */
    public static ServerSettings ServerSetting = new ServerSettings();
    /**
     * Null until init fills it, keyed by the same short codes that are stored under
     * SHARED_SERVERSETTING.
     */
    private static Hashtable<String, ServerSettings> serverSettings;
    
    /**
     * Start at Defaults and are replaced per profile in setProfileId.
     */
    public static Integer PHOTO_MIN_WIDTH = Defaults.PHOTO_MIN_WIDTH;
    public static Integer PHOTO_MAX_WIDTH = Defaults.PHOTO_MAX_WIDTH;
    public static Integer PHOTO_COMPRESSION = Defaults.PHOTO_COMPRESSION;
    
    /**
     * LOG_UPLOAD_INTERVALL_MS works out to 300000 ms, which is five minutes.
     * CHECK_PHONE_STATUSINTERVALL_MS reuses the 60000 ms tracking interval, so changing one
     * changes the other.
     */
    public static final Integer CONNECTION_TIMEOUT = 5000;
    public static final Integer SOCKET_TIMEOUT = 600000;
    public static final Integer IMAGE_UPLOAD_INTERVALL_MS = 10000;
    public static final Integer TRACKING_UPLOAD_INTERVALL_MS = 60000;
    public static final Integer LOG_UPLOAD_INTERVALL_MS = 60000 * 5;
    public static final Integer CHECK_PHONE_STATUSINTERVALL_MS = TRACKING_UPLOAD_INTERVALL_MS;
    
    /**
     * Must run before any use of the server table. The version, guid and battery steps each sit in
     * their own try block, so a failure in one of them does not stop the steps after it.
     */
    public static void init(Context context)
    {
        ServerSettings ssd = new ServerSettings();
        ssd.WSURL = "https://services-dev.platform.example/Service/WebService.ashx";
        ssd.IMAGE_SERVICE_URL = "https://services-dev.platform.example/Service/ImageService.ashx";
        ssd.OEKOM_STATISTICS_SERVICE_URL = "https://services-dev.platform.example/Service/StatisticsService.ashx";
        ssd.OEKOM_EVENTS_SERVICE_URL = "https://services-dev.platform.example/Service/StatisticsService.ashx";
        ssd.RESPONSIVE_SERVICE_URL = "https://portal-dev.platform.example/ICM/Modules/_Responsive/Main.aspx";
        ssd.REPORT_SERVICE_URL = "https://services-dev.platform.example/Service/ReportService.ashx";
        ssd.ATTACHMENT_URL = "https://portal-dev.platform.example/Global/Attachments/Download.aspx";
        ssd.MCP_URL = "https://203.0.113.10/Service/MCP.ashx";
        ssd.HYPERLOG_URL = "https://services-dev.platform.example/Service/HyperLog.ashx";
        // In each of the six sets, VERSION_SUFFIX equals the key under which that set is stored
        // below.
        ssd.VERSION_SUFFIX = "d";
        ssd.ICM6_URL = "https://next-dev.platform.example/";
        ssd.DATA_PRIVACY_STATEMENT_URL = "https://portal-dev.platform.example/data_privacy.html";


        ServerSettings ssp = new ServerSettings();
        ssp.WSURL = "https://services.vendor.example/Service/WebService.ashx";
        ssp.IMAGE_SERVICE_URL = "https://services.vendor.example/Service/ImageService.ashx";
        ssp.OEKOM_STATISTICS_SERVICE_URL = "https://services.vendor.example/Service/StatisticsService.ashx";
        ssp.OEKOM_EVENTS_SERVICE_URL = "https://services.vendor.example/Service/StatisticsService.ashx";
        ssp.RESPONSIVE_SERVICE_URL = "https://portal.vendor.example/ICM/Modules/_Responsive/Main.aspx";
        ssp.REPORT_SERVICE_URL = "https://services.vendor.example/Service/ReportService.ashx";
        ssp.ATTACHMENT_URL = "https://portal.vendor.example/Global/Attachments/Download.aspx";
        ssp.MCP_URL = "https://mcp.vendor.example/Service/MCP.ashx";
        ssp.HYPERLOG_URL = "https://services.vendor.example/Service/HyperLog.ashx";
        ssp.VERSION_SUFFIX = "p";
        ssp.ICM6_URL = "https://platform.example/";
        ssp.DATA_PRIVACY_STATEMENT_URL = "https://portal.vendor.example/data_privacy.html";


        ServerSettings sst = new ServerSettings();
        sst.WSURL = "https://services-test.vendor.example/Service/WebService.ashx";
        sst.IMAGE_SERVICE_URL = "https://services-test.vendor.example/Service/ImageService.ashx";
        sst.OEKOM_STATISTICS_SERVICE_URL = "https://services-test.vendor.example/Service/StatisticsService.ashx";
        sst.OEKOM_EVENTS_SERVICE_URL = "https://services-test.vendor.example/Service/StatisticsService.ashx";
        sst.RESPONSIVE_SERVICE_URL = "https://portal-test.vendor.example/ICM/Modules/_Responsive/Main.aspx";
        sst.REPORT_SERVICE_URL = "https://services-test.vendor.example/Service/ReportService.ashx";
        sst.ATTACHMENT_URL = "https://portal-test.vendor.example/Global/Attachments/Download.aspx";
        sst.MCP_URL = "https://mcp.vendor.example/Service/MCP.ashx";
        sst.HYPERLOG_URL = "https://services-test.vendor.example/Service/HyperLog.ashx";
        sst.VERSION_SUFFIX = "t";
        sst.ICM6_URL = "https://next-dev.platform.example/";
        sst.DATA_PRIVACY_STATEMENT_URL = "https://portal.vendor.example/data_privacy.html";


        ServerSettings smrt = new ServerSettings();
        smrt.WSURL = "https://services-test.customer.example/Service/WebService.ashx";
        smrt.IMAGE_SERVICE_URL = "https://services-test.customer.example/Service/ImageService.ashx";
        smrt.OEKOM_STATISTICS_SERVICE_URL = "https://services-test.customer.example/Service/StatisticsService.ashx";
        smrt.OEKOM_EVENTS_SERVICE_URL = "https://services-test.customer.example/Service/StatisticsService.ashx";
        smrt.RESPONSIVE_SERVICE_URL = "https://portal-test.customer.example/ICM/Modules/_Responsive/Main.aspx";
        smrt.REPORT_SERVICE_URL = "https://services-test.customer.example/Service/ReportService.ashx";
        smrt.ATTACHMENT_URL = "https://portal-test.customer.example/Global/Attachments/Download.aspx";
        smrt.MCP_URL = "https://mcp.vendor.example/Service/MCP.ashx";
        smrt.HYPERLOG_URL = "https://services-test.customer.example/Service/HyperLog.ashx";
        smrt.VERSION_SUFFIX = "mrt";
        // ICM6_URL is set to an empty string here, so readers get empty text rather than null.
        smrt.ICM6_URL = "";
        smrt.DATA_PRIVACY_STATEMENT_URL = "https://portal-test.customer.example/data_privacy.html";
        
        
        ServerSettings smrp = new ServerSettings();
        smrp.WSURL = "https://services.customer.example/Service/WebService.ashx";
        smrp.IMAGE_SERVICE_URL = "https://services.customer.example/Service/ImageService.ashx";
        smrp.OEKOM_STATISTICS_SERVICE_URL = "https://services.customer.example/Service/StatisticsService.ashx";
        smrp.OEKOM_EVENTS_SERVICE_URL = "https://services.customer.example/Service/StatisticsService.ashx";
        smrp.RESPONSIVE_SERVICE_URL = "https://portal.customer.example/ICM/Modules/_Responsive/Main.aspx";
        smrp.REPORT_SERVICE_URL = "https://services.customer.example/Service/ReportService.ashx";
        smrp.ATTACHMENT_URL = "https://portal.customer.example/Global/Attachments/Download.aspx";
        smrp.MCP_URL = "https://mcp.vendor.example/Service/MCP.ashx";
        smrp.HYPERLOG_URL = "https://services.customer.example/Service/HyperLog.ashx";
        smrp.VERSION_SUFFIX = "mrp";
        smrp.ICM6_URL = "";
        smrp.DATA_PRIVACY_STATEMENT_URL = "https://portal.customer.example/data_privacy.html";

        // Server on this machine: every URL comes from the base address in "Local_Server_Url".
        String base = Functions.getSharedString(context, "Local_Server_Url", "https://localhost:8443/");
        ServerSettings slocal = new ServerSettings();
        // Paths are appended with no separator, so the stored base must end with a slash, as the
        // default does.
        slocal.WSURL = base + "Service/WebService.ashx";
        slocal.IMAGE_SERVICE_URL = base + "Service/ImageService.ashx";
        slocal.OEKOM_STATISTICS_SERVICE_URL = base + "Service/StatisticsService.ashx";
        slocal.OEKOM_EVENTS_SERVICE_URL = base + "Service/StatisticsService.ashx";
        slocal.RESPONSIVE_SERVICE_URL = base + "ICM/Modules/_Responsive/Main.aspx";
        slocal.REPORT_SERVICE_URL = base + "Service/ReportService.ashx";
        slocal.ATTACHMENT_URL = base + "Global/Attachments/Download.aspx";
        slocal.MCP_URL = base + "Service/MCP.ashx";
        slocal.HYPERLOG_URL = base + "Service/HyperLog.ashx";
        slocal.VERSION_SUFFIX = "local";
        slocal.ICM6_URL = base;
        slocal.DATA_PRIVACY_STATEMENT_URL = base + "data_privacy.html";

        // The table is rebuilt on each init call, so a changed Local_Server_Url takes effect only
        // after init runs again.
        Globals.serverSettings = new Hashtable<String, ServerSettings>();
        Globals.serverSettings.put("d", ssd);
        Globals.serverSettings.put("p", ssp);
        Globals.serverSettings.put("t", sst);
        Globals.serverSettings.put("mrt",smrt);
        Globals.serverSettings.put("mrp", smrp);
        Globals.serverSettings.put("local", slocal);
        
        String ss = Functions.getSharedString(context,Globals.SHARED_SERVERSETTING);
    	if(ss.equals(""))
    		ss = Globals.defaultServerSetting;
        
		// Same stored-or-default lookup that changeServerSetting ends with, but without rotating
		// to the next key.
		Globals.ServerSetting = Globals.serverSettings.get(ss);

        Globals.setDeviceId(context);
		
		try
		{
			// If getPackageInfo throws, version stays empty and versionCode stays 0, and init
			// carries on.
			Globals.setVersion(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName,
					context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionCode);
		}
		catch(Exception ex) {
			
		}

        String guid = "";

        // Tries a system file first, then a file in the app's files directory. If both reads
        // throw, only the first exception's message is logged, and guid stays empty.
        try {
            guid = Functions.readGuid("/system/guid");
        } catch (Exception ex) {
            try {
                guid = Functions.readGuid(BaseApplication.getAppContext().getFilesDir().toString() + "/dm/guid");
            } catch (Exception ex2) {
                LogData.e(context, "Globals", ex.getMessage());
            }
        }
        // An empty result from both reads leads to a newly generated id; a failure there is
        // logged, and the empty value is still stored below.
        try {
            if (guid.equals(""))
                guid = Functions.generateGUID(context);
        } catch (Exception ex)
        {
            LogData.e(context, "Globals/init()", ex.getMessage());
        }

        Globals.setDeviceManagementId(guid);

        try {
            // A null receiver makes registerReceiver return the current sticky battery intent
            // without registering anything. EXTRA_LEVEL falls back to -1 when absent, and then
            // lastBattery keeps its previous value. Any exception, such as a null intent, is
            // swallowed.
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            if (level != -1)
                Globals.setLastBattery(String.valueOf(level));
        }
        catch (Exception ex) {

        }
        // Clears the timemanagement syncing flag on every init, so a value stored by an earlier
        // run does not carry over.
        Functions.setSharedBoolean(context, SHARED_TIMEMANAGEMENT_SYNCING,false);
		LH.initialize(context);
    }

	/**
	 * Restores login state from storage after init. The hash is set only when a non-empty one is
	 * stored. The profile is applied only for a positive stored id, which also reloads that
	 * profile's photo limits.
	 */
	public static void initProfile(Context context)
	{
        String hash = Functions.getSharedUserHash(context);
        if(!hash.equalsIgnoreCase(""))
        {
            Globals.setHash(hash);
            long profileId = Functions.getSharedLong(context, SHARED_PROFILE_ID);
            if(profileId > 0)
                Globals.setProfileId(profileId, context);
        }
	}
    /**
     * True while the active set has no web service URL, which holds for the empty instance present
     * before init.
     */
    public static boolean Uninitialized()
    {
        return Globals.ServerSetting.WSURL == null || Globals.ServerSetting.WSURL.equals("");
    }

    /**
     * Removes profile data through DbHelper and resets two booking last-sync markers to 0. It then
     * drops every preference whose key starts with DATA_STORE_, reading the keys from a getAll
     * snapshot before editing. commit writes the removals synchronously before returning.
     */
    public static void deleteData(Context context)
    {
        DbHelper.deleteAllData(context,"profilekey","profile");

        Functions.setSharedLong(context,"LAST_SYNC:bookings|forAssignments:0", 0L);
        Functions.setSharedLong(context,"LAST_SYNC:bookings|forAssignments:-1", 0L);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String,?> keys = sharedPref.getAll();
        SharedPreferences.Editor editor = sharedPref.edit();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            if(entry.getKey().toString().startsWith("DATA_STORE_"))
                editor.remove(entry.getKey());
        }
        editor.commit();
    }

    /**
     * Passes no deletion request and no callback; it still prompts when SyncStatus reports local
     * changes.
     */
    public static void logout(final Context context)
    {
        Globals.logout(context,false, null);
    }
    /**
     * With no local sync changes and doDeleteData false, it clears all preferences and the
     * database at once and calls back immediately. Otherwise a first prompt appears. When local
     * changes exist, it warns and offers to continue or to open the sync status; otherwise it asks
     * about deleting data. The callback then runs only after the user's answers, and not at all
     * when the sync status screen is opened.
     */
    public static void logout(final Context ctx,boolean doDeleteData,final Syncer.OnCallback callback)
    {
        String msg = ctx.getResources().getString(R.string.logout_delete_data);
        String yes = ctx.getResources().getString(R.string.dlg_yes);
        String no = ctx.getResources().getString(R.string.dlg_no);
        boolean prompt = false;

        // Pending local changes replace the default delete-data question with the warning texts,
        // whatever doDeleteData is.
        if(SyncStatus.HasAnyLocals(SyncStatus.GetAll(ctx)))
        {
            prompt = true;
            msg = ctx.getResources().getString(R.string.syncstatus_warning);
            yes = ctx.getResources().getString(R.string.syncstatus_continue);
            no = ctx.getResources().getString(R.string.syncstatus_open_status);
        }

        if(!doDeleteData && !prompt)
        {
            removeAllSharedPreferences(ctx);
            DbHelper.deleteAllData(ctx);

            userHash = "";
            profileId = null;
            if(callback != null)
                callback.onCallback(null);
        }
        else
        {
            // A copy is needed because prompt is reassigned above, and the anonymous callback may
            // capture only effectively final locals.
            final boolean finalPrompt = prompt;
            Interface.OpenPrompt(ctx, "", msg, yes, no, new IOnPromptCallback() {
                @Override
                public void onPromptCallback(boolean value) {
                    if (value == true) {
                        // Preferences are cleared whichever answer is given. Yes wipes the
                        // database and, from API 19, where clearApplicationUserData exists, all
                        // app user data. No only calls DbHelper.ClearLastSync.
                        Interface.OpenPrompt(ctx, ctx.getResources().getString(R.string.delete_all_data), true, new IOnPromptCallback() {
                            @Override
                            public void onPromptCallback(boolean value) {
                                Globals.removeAllSharedPreferences(ctx);
                                if (value == true) {
                                    DbHelper.deleteAllData(ctx);
                                    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                                        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                                } else
                                    DbHelper.ClearLastSync(ctx);

                                // The in-memory login state is reset after the storage work, so
                                // getHash then returns empty and getProfileId null.
                                userHash = "";
                                profileId = null;
                                if (callback != null)
                                    callback.onCallback(null);
                            }
                        });
                    } else {
                        // Declining the warning keeps the user logged in and opens the sync status
                        // screen. Declining the delete-data question logs out while keeping the
                        // database and removes only the login and profile keys and the stored
                        // username.
                        if (finalPrompt == true) {
                            Intent intent = new Intent(ctx, SyncStatusActivity.class);
                            ctx.startActivity(intent);
                        } else {
                            Functions.removeSharedKey(ctx, SHARED_USER_HASH);
                            Functions.removeSharedKey(ctx, SHARED_USER_ID);
                            Functions.removeSharedKey(ctx, SHARED_PROFILE_ID);
                            Functions.removeSharedKey(ctx, SHARED_PROFILE_NAME);
                            Functions.removeSharedKey(ctx, SHARED_LAST_MODULE);
                            Functions.removeSharedKey(ctx, "Username");

                            userHash = "";
                            profileId = null;
                            if (callback != null)
                                callback.onCallback(null);
                        }
                    }
                }
            });
        }
    }
    /**
     * Wipes the whole default preferences file, the same one deleteData scans for DATA_STORE_
     * keys; commit blocks until the change is written.
     */
    private static void removeAllSharedPreferences(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }
}
