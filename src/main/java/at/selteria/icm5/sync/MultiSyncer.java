/*
 * Builds combined upload and download requests for a backend method named "MultiSync" and applies
 * the reply to the local database. Each public Sync method puts per-module JSON payloads into two
 * arrays. "setdata" holds local changes to send and "loaddata" holds requests for server rows. The
 * method then hands the object to Start, which runs an F5SyncTask. On a reply that does not start
 * with "ERROR", Start stamps per-module last-sync times in shared preferences and routes each
 * returned entry to parseSetData or parseLoadData by its module name. It then runs any server-sent
 * SQL requests through handleRequests, which posts their results back through another Start call.
 * When building a payload throws, Back receives an error F5Return and no request is made.
 */
package at.selteria.icm5.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.async.F5SyncTask;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AbsenceData;
import at.selteria.icm5.data.AbsenceTypesData;
import at.selteria.icm5.data.AnswerData;
import at.selteria.icm5.data.ArticleData;
import at.selteria.icm5.data.ArticleMovementCorrectionData;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.ArticleTemplateData;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.AssignmentResourceData;
import at.selteria.icm5.data.AttachmentData;
import at.selteria.icm5.data.BookingCorrectionData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.BookingLocationData;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.data.CashRegisterSalePositionDiscountData;
import at.selteria.icm5.data.CashRegisterSignLogData;
import at.selteria.icm5.data.CheckpointControlData;
import at.selteria.icm5.data.CheckpointData;
import at.selteria.icm5.data.CheckpointOptionData;
import at.selteria.icm5.data.CustomerData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.DispoEmployeeData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.GenericsData;
import at.selteria.icm5.data.GenericsEventsData;
import at.selteria.icm5.data.GenericsReferenceData;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.data.InventoryData;
import at.selteria.icm5.data.InventoryMovementData;
import at.selteria.icm5.data.LocationsEventsData;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.MachineImpartingData;
import at.selteria.icm5.data.NFCLogData;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.data.NotificationAnswerData;
import at.selteria.icm5.data.NotificationData;
import at.selteria.icm5.data.NotificationUserData;
import at.selteria.icm5.data.PrinterData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.PurchaseData;
import at.selteria.icm5.data.RequestData;
import at.selteria.icm5.data.ResourceData;
import at.selteria.icm5.data.ServiceCommentData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.data.SignalQualityData;
import at.selteria.icm5.data.StoreArticleData;
import at.selteria.icm5.data.StoreData;
import at.selteria.icm5.data.StoreWithdrawalData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.data.TeamData;
import at.selteria.icm5.data.TeamUserData;
import at.selteria.icm5.data.TextTemplateData;
import at.selteria.icm5.data.TrackingActivityControlData;
import at.selteria.icm5.data.TrackingActivityData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.data.Trip2Data;
import at.selteria.icm5.data.TripData;
import at.selteria.icm5.data.UserData;
import at.selteria.icm5.data.UserFotosMetaData;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.data.VehicleEmployeeData;
import at.selteria.icm5.data.WTMData;
import at.selteria.icm5.fastcsv.CsvParser;
import at.selteria.icm5.fastcsv.CsvReader;
import at.selteria.icm5.fastcsv.CsvRow;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.DurationLogger;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and no instance state is kept. The state shared between calls lives in
 * shared-preference keys: "TimemanagementSyncing", "MultiSync_<module>" and
 * "Assignment_syncFor<value>".
 */
public class MultiSyncer{
	

	/**
	 * Used only inside SyncFromSource, as membership flags that decide which modules go into the
	 * request. The order of the constants has no effect, because payloads are appended in the
	 * fixed order of the if-chain further down.
	 */
	public enum SyncData {
        ARTICLE_DATA,
		ARTICLE_MOVEMENT_CORRECTION_DATA,
		ARTICLE_MOVEMENT_DATA,
		ARTICLE_TEMPLATE_DATA,
        ASSIGNMENT_DATA,
        ATTACHMENT_DATA,
		BOOKING_CORRECTION_DATA,
        BOOKING_DATA,
        CUSTOMER_DATA,
        DISPO_EMPLOYEE_DATA,
		DISPO_POSITION_DATA,
		EMPLOYEE_DATA,
		GEOLOCATION_ENTRIES_DATA,
		MACHINE_IMPARTING_DATA,
        NFC,
        PRINTER_DATA,
		PURCHASE_DATA,
        SERVICE_COMMENT_DATA,
		SERVICE_DATA,
        STORE_ARTICLE_DATA,
		STORE_DATA,
		STORE_WITHDRAWAL_DATA,
		TEXT_TEMPLATE_DATA,
		TRACKING_ACTIVITY_CONTROL_DATA,
    	TRACKING_ACTIVITY_DATA,
    	TRACKING_ACTIVITY_RECORDED_DATA,
    	TRACKING_DATA,
		TRIP_DATA,
		TRIP_2_DATA,
		USER_PHOTOS_META_DATA,
		VEHICLE_EMPLOYEE_DATA,
		VEHICLE_DATA
    }
    /**
     * Selects both the module set and the syncOptions entries in SyncFromSource. TRIP and
     * TRIP2_MAIN add no options, so Start receives null options for them.
     */
    public enum SyncSource {
    	TRACKING_MAIN,
    	TRACKING_CONTROL,
    	DISPO_POSITION,
		CALENDAR_MAIN,
    	ONLINEMANAGER_MAIN,
		SERVICE_ASSIGNMENT_MAIN,
        SERVICE_ASSIGNMENTS_MAIN,
		EFFORT_BOOKINGS_MAIN,
		TRIP,
		TRIP2_MAIN
    }
    
    
    /**
     * Convenience overload with no service date and no BackBefore callback.
     */
    public static void SyncFromSource(Context Ctx, SyncSource source,boolean full_update, Syncer.OnCallback Back) {
    	SyncFromSource(Ctx,source,full_update,null,Back,null);
    }
    
    /**
     * Convenience overload that forwards a service date but no BackBefore callback.
     */
    public static void SyncFromSource(Context Ctx, SyncSource source,boolean full_update, Calendar serviceDate, Syncer.OnCallback Back) {
    	SyncFromSource(Ctx,source,full_update,serviceDate,Back,null);
    }
    
    /**
     * Works in three phases: the source picks SyncData flags and options, a fixed chain of
     * membership checks turns the flags into send and load payloads, and the object goes to Start.
     * full_update is forwarded to every load builder. BackBefore runs before the reply is parsed,
     * and Back is handed to the task's second listener.
     */
    public static void SyncFromSource(Context Ctx, SyncSource source,boolean full_update, Calendar serviceDate, Syncer.OnCallback Back,Syncer.OnCallback BackBefore) {
    	try {
	    	JSONObject obj = new JSONObject();
	    	JSONArray setData = new JSONArray();
	    	JSONArray loadData = new JSONArray();
	
	    	// A set, so the same module listed twice is still requested once. syncOptions is a raw
	    	// Vector reused both for the assignment load request and for Start's options.
	    	Set<SyncData> syncData = new HashSet();
	    	List<AbstractMap.SimpleEntry> syncOptions = new Vector();
	
	    	// DISPO_POSITION, SERVICE_ASSIGNMENT_MAIN, SERVICE_ASSIGNMENTS_MAIN and
	    	// EFFORT_BOOKINGS_MAIN each use syncFor "serviceassignments", method "SyncAssignments"
	    	// and the same 15 modules. A change to one branch does not carry over to the others.
	    	if(source == SyncSource.DISPO_POSITION) {
	    		syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "serviceassignments"));
	    		syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));
	    		
	    		syncData.add(SyncData.ARTICLE_DATA);
	    		syncData.add(SyncData.ARTICLE_MOVEMENT_CORRECTION_DATA);
	    		syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
	    		syncData.add(SyncData.ASSIGNMENT_DATA);
	    		syncData.add(SyncData.ATTACHMENT_DATA);
	    		syncData.add(SyncData.BOOKING_DATA);
	    		syncData.add(SyncData.BOOKING_CORRECTION_DATA);
	    		syncData.add(SyncData.DISPO_EMPLOYEE_DATA);
	    		syncData.add(SyncData.DISPO_POSITION_DATA);
	    		syncData.add(SyncData.MACHINE_IMPARTING_DATA);
	    		syncData.add(SyncData.PURCHASE_DATA);
	    		syncData.add(SyncData.STORE_ARTICLE_DATA);
	    		syncData.add(SyncData.STORE_DATA);
	    		syncData.add(SyncData.STORE_WITHDRAWAL_DATA);
	    		syncData.add(SyncData.TEXT_TEMPLATE_DATA);
	    	}
	    	// The only source that sets the NFC flag, which adds tag loading and NFC log upload
	    	// further down.
	    	if(source == SyncSource.TRACKING_MAIN) {
	    		// An empty syncFor still counts: after an Assignments load, Start writes the key
	    		// "Assignment_syncFor" with nothing appended.
	    		syncOptions.add(new AbstractMap.SimpleEntry("syncFor", ""));
	    		syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));
	    		
	    		syncData.add(SyncData.ARTICLE_DATA);
	    		syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
	    		syncData.add(SyncData.ASSIGNMENT_DATA);
	    		syncData.add(SyncData.GEOLOCATION_ENTRIES_DATA);
	    		syncData.add(SyncData.STORE_ARTICLE_DATA);
	    		syncData.add(SyncData.STORE_DATA);
	    		syncData.add(SyncData.STORE_WITHDRAWAL_DATA);
	    		syncData.add(SyncData.TEXT_TEMPLATE_DATA);
	    		syncData.add(SyncData.TRACKING_ACTIVITY_CONTROL_DATA);
	    		syncData.add(SyncData.TRACKING_ACTIVITY_DATA);
	    		syncData.add(SyncData.TRACKING_ACTIVITY_RECORDED_DATA);
				syncData.add(SyncData.USER_PHOTOS_META_DATA);

				syncData.add(SyncData.NFC);
	    	}
	    	// Same as TRACKING_MAIN without the store modules and without NFC.
	    	if(source == SyncSource.TRACKING_CONTROL) {
	    		syncOptions.add(new AbstractMap.SimpleEntry("syncFor", ""));
	    		syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));
	    		
	    		syncData.add(SyncData.ARTICLE_DATA);
	    		syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
	    		syncData.add(SyncData.ASSIGNMENT_DATA);
	    		syncData.add(SyncData.GEOLOCATION_ENTRIES_DATA);
	    		syncData.add(SyncData.TEXT_TEMPLATE_DATA);
	    		syncData.add(SyncData.TRACKING_ACTIVITY_CONTROL_DATA);
	    		syncData.add(SyncData.TRACKING_ACTIVITY_DATA);
	    		syncData.add(SyncData.TRACKING_ACTIVITY_RECORDED_DATA);
                syncData.add(SyncData.USER_PHOTOS_META_DATA);
	    	}
			// Identical options and modules to the DISPO_POSITION branch.
			if(source == SyncSource.SERVICE_ASSIGNMENT_MAIN) {
				syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "serviceassignments"));
				syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));

				syncData.add(SyncData.ARTICLE_DATA);
				syncData.add(SyncData.ARTICLE_MOVEMENT_CORRECTION_DATA);
				syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
				syncData.add(SyncData.ASSIGNMENT_DATA);
				syncData.add(SyncData.ATTACHMENT_DATA);
				syncData.add(SyncData.BOOKING_DATA);
				syncData.add(SyncData.BOOKING_CORRECTION_DATA);
				syncData.add(SyncData.DISPO_EMPLOYEE_DATA);
				syncData.add(SyncData.DISPO_POSITION_DATA);
				syncData.add(SyncData.MACHINE_IMPARTING_DATA);
				syncData.add(SyncData.PURCHASE_DATA);
				syncData.add(SyncData.STORE_ARTICLE_DATA);
				syncData.add(SyncData.STORE_DATA);
				syncData.add(SyncData.STORE_WITHDRAWAL_DATA);
				syncData.add(SyncData.TEXT_TEMPLATE_DATA);
			}
            // A second source with the same options and 15 modules as the DISPO_POSITION branch.
            if(source == SyncSource.SERVICE_ASSIGNMENTS_MAIN) {
                syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "serviceassignments"));
                syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));

                syncData.add(SyncData.ARTICLE_DATA);
                syncData.add(SyncData.ARTICLE_MOVEMENT_CORRECTION_DATA);
                syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
                syncData.add(SyncData.ASSIGNMENT_DATA);
                syncData.add(SyncData.ATTACHMENT_DATA);
                syncData.add(SyncData.BOOKING_DATA);
                syncData.add(SyncData.BOOKING_CORRECTION_DATA);
                syncData.add(SyncData.DISPO_EMPLOYEE_DATA);
                syncData.add(SyncData.DISPO_POSITION_DATA);
                syncData.add(SyncData.MACHINE_IMPARTING_DATA);
                syncData.add(SyncData.PURCHASE_DATA);
                syncData.add(SyncData.STORE_ARTICLE_DATA);
                syncData.add(SyncData.STORE_DATA);
                syncData.add(SyncData.STORE_WITHDRAWAL_DATA);
                syncData.add(SyncData.TEXT_TEMPLATE_DATA);

            }
			// The largest module set here, 19 modules, including customers, printers and services.
			if(source == SyncSource.CALENDAR_MAIN) {
				syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "onlinemanager"));
				syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));
				// serviceDate is only added when given. In this method the options reach only
				// AssignmentData's load builder and Start, so no other module's load request is
				// filtered by the date.
				if (serviceDate != null)
					syncOptions.add(new AbstractMap.SimpleEntry("serviceDate", String.valueOf(DF.ToLong(serviceDate))));

				syncData.add(SyncData.ARTICLE_DATA);
				syncData.add(SyncData.ARTICLE_MOVEMENT_CORRECTION_DATA);
				syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
				syncData.add(SyncData.ARTICLE_TEMPLATE_DATA);
				syncData.add(SyncData.ASSIGNMENT_DATA);
				syncData.add(SyncData.ATTACHMENT_DATA);
				syncData.add(SyncData.BOOKING_DATA);
				syncData.add(SyncData.BOOKING_CORRECTION_DATA);
				syncData.add(SyncData.CUSTOMER_DATA);
				syncData.add(SyncData.DISPO_EMPLOYEE_DATA);
				syncData.add(SyncData.DISPO_POSITION_DATA);
				syncData.add(SyncData.MACHINE_IMPARTING_DATA);
				syncData.add(SyncData.PRINTER_DATA);
				syncData.add(SyncData.PURCHASE_DATA);
				syncData.add(SyncData.SERVICE_COMMENT_DATA);
				syncData.add(SyncData.SERVICE_DATA);
				syncData.add(SyncData.STORE_ARTICLE_DATA);
				syncData.add(SyncData.STORE_DATA);
				syncData.add(SyncData.TEXT_TEMPLATE_DATA);
			}
			// A 9-module subset of CALENDAR_MAIN with the same "onlinemanager" options and
			// optional service date.
			if(source == SyncSource.ONLINEMANAGER_MAIN) {
				syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "onlinemanager"));
				syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));
				if (serviceDate != null)
					syncOptions.add(new AbstractMap.SimpleEntry("serviceDate", String.valueOf(DF.ToLong(serviceDate))));

				syncData.add(SyncData.ARTICLE_DATA);
				syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
				syncData.add(SyncData.ARTICLE_TEMPLATE_DATA);
				syncData.add(SyncData.ASSIGNMENT_DATA);
				syncData.add(SyncData.CUSTOMER_DATA);
				syncData.add(SyncData.PRINTER_DATA);
				syncData.add(SyncData.SERVICE_COMMENT_DATA);
				syncData.add(SyncData.SERVICE_DATA);
				syncData.add(SyncData.TEXT_TEMPLATE_DATA);
			}
			// Same options and module list as the service-assignment sources.
			if(source == SyncSource.EFFORT_BOOKINGS_MAIN) {
				syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "serviceassignments"));
				syncOptions.add(new AbstractMap.SimpleEntry("method", "SyncAssignments"));

				syncData.add(SyncData.ARTICLE_DATA);
				syncData.add(SyncData.ARTICLE_MOVEMENT_CORRECTION_DATA);
				syncData.add(SyncData.ARTICLE_MOVEMENT_DATA);
				syncData.add(SyncData.ASSIGNMENT_DATA);
				syncData.add(SyncData.ATTACHMENT_DATA);
				syncData.add(SyncData.BOOKING_DATA);
				syncData.add(SyncData.BOOKING_CORRECTION_DATA);
				syncData.add(SyncData.DISPO_EMPLOYEE_DATA);
				syncData.add(SyncData.DISPO_POSITION_DATA);
				syncData.add(SyncData.MACHINE_IMPARTING_DATA);
				syncData.add(SyncData.PURCHASE_DATA);
				syncData.add(SyncData.STORE_ARTICLE_DATA);
				syncData.add(SyncData.STORE_DATA);
				syncData.add(SyncData.STORE_WITHDRAWAL_DATA);
				syncData.add(SyncData.TEXT_TEMPLATE_DATA);
			}
			// No syncOptions is added, so the later toArray is skipped and Start gets null
			// options.
			if(source == SyncSource.TRIP2_MAIN) {
				syncData.add(SyncData.EMPLOYEE_DATA);
				syncData.add(SyncData.TRIP_2_DATA);
				syncData.add(SyncData.VEHICLE_EMPLOYEE_DATA);
				syncData.add(SyncData.VEHICLE_DATA);
			}
			// Unlike TRIP2_MAIN, this adds TRACKING_DATA, which below is only sent and never
			// loaded.
			if(source == SyncSource.TRIP) {
				syncData.add(SyncData.EMPLOYEE_DATA);
				syncData.add(SyncData.TRACKING_DATA);
				syncData.add(SyncData.TRIP_DATA);
				syncData.add(SyncData.VEHICLE_EMPLOYEE_DATA);
				syncData.add(SyncData.VEHICLE_DATA);
			}

	    	// From here the payload order is fixed, whatever order the flags were added in above.
	    	// Within a module the send payload is appended before the load payload, each to its
	    	// own array.
	    	if(syncData.contains(SyncData.ARTICLE_DATA)) {
	    		// addMultiSyncData drops a null payload, so a builder that returns null leaves no
	    		// entry in the array.
	    		addMultiSyncData(loadData,BaseData.getLoadData(ArticleData.class, Ctx, full_update));
	    	}
	    	// Modules with both blocks send local changes in setData and request server rows in
	    	// loadData in the same request.
	    	if(syncData.contains(SyncData.ARTICLE_MOVEMENT_CORRECTION_DATA)) {
	    		addMultiSyncData(setData, 
					BaseData.getSendData(ArticleMovementCorrectionData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
					BaseData.getLoadData(ArticleMovementCorrectionData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.ARTICLE_MOVEMENT_DATA)) {
	    		addMultiSyncData(setData, 
					BaseData.getSendData(ArticleMovementData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
					BaseData.getLoadData(ArticleMovementData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.ARTICLE_TEMPLATE_DATA)) {
	    		addMultiSyncData(loadData, 
	    			BaseData.getLoadData(ArticleTemplateData.class, Ctx, full_update));
	    	}
	    	// The only load builder here that receives syncOptions, so syncFor, method and
	    	// serviceDate reach the server through the assignment request.
	    	if(syncData.contains(SyncData.ASSIGNMENT_DATA)) {
	    		addMultiSyncData(loadData, 
	    			AssignmentData.Sync.getMultiSyncLoadData(Ctx, full_update,syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])));
	    	}
	    	if(syncData.contains(SyncData.ATTACHMENT_DATA)) {
	    		addMultiSyncData(loadData, 
	    			BaseData.getLoadData(AttachmentData.class, Ctx, full_update));
	    	}
	    	// BookingData uses its own Sync helpers instead of the generic BaseData ones. The load
	    	// flags are true,false,false here and in SyncAssignments, false,false,false in
	    	// SyncServiceAssignments and SyncTimemanagement, and false,true,<nfcterminal> in
	    	// SyncForNFC.
	    	if(syncData.contains(SyncData.BOOKING_DATA)) {
	    		addMultiSyncData(setData,
					BookingData.Sync.getMultiSyncSetData(Ctx));
	    		
	    		addMultiSyncData(loadData,
					BookingData.Sync.getMultiSyncLoadData(Ctx, full_update,true,false,false));
	    	}
	    	if(syncData.contains(SyncData.BOOKING_CORRECTION_DATA)) {
	    		addMultiSyncData(setData, 
	    				BaseData.getSendData(BookingCorrectionData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(BookingCorrectionData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.CUSTOMER_DATA)) {
	    		addMultiSyncData(loadData, 
	    			BaseData.getLoadData(CustomerData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.DISPO_EMPLOYEE_DATA)) {
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(DispoEmployeeData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.DISPO_POSITION_DATA)) {
	    		addMultiSyncData(setData, 
	    				BaseData.getSendData(DispoPositionData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(DispoPositionData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.EMPLOYEE_DATA)) {
	    		addMultiSyncData(loadData,
					EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.GEOLOCATION_ENTRIES_DATA)) {
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(GeoLocationEntriesData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.MACHINE_IMPARTING_DATA)) {
	    		addMultiSyncData(setData, 
	    				BaseData.getSendData(MachineImpartingData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(MachineImpartingData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.PRINTER_DATA)) {
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(PrinterData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.PURCHASE_DATA)) {
	    		addMultiSyncData(setData, 
	    				BaseData.getSendData(PurchaseData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(PurchaseData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.SERVICE_COMMENT_DATA)) {
	    		addMultiSyncData(setData,
					BaseData.getSendData(ServiceCommentData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
					BaseData.getLoadData(ServiceCommentData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.SERVICE_DATA)) {
	    		addMultiSyncData(setData, 
	    				BaseData.getSendData(ServiceData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(ServiceData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.STORE_ARTICLE_DATA)) {
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(StoreArticleData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.STORE_DATA)) {
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(StoreData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.STORE_WITHDRAWAL_DATA)) {
	    		addMultiSyncData(setData, 
	    				BaseData.getSendData(StoreWithdrawalData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
	    				BaseData.getLoadData(StoreWithdrawalData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.TEXT_TEMPLATE_DATA)) {
	    		addMultiSyncData(loadData, 
					BaseData.getLoadData(TextTemplateData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.TRACKING_ACTIVITY_CONTROL_DATA)) {
	    		addMultiSyncData(setData,
					BaseData.getSendData(TrackingActivityControlData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
					BaseData.getLoadData(TrackingActivityControlData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.TRACKING_ACTIVITY_DATA)) {
	    		addMultiSyncData(loadData, 
					BaseData.getLoadData(TrackingActivityData.class, Ctx, full_update));
	    	}
			// This block has to stay above the TRACKING_ACTIVITY_RECORDED_DATA block. The
			// IgnoreShouldAddLoadData call is made before the getLoadData call that follows for
			// the same module.
			if(syncData.contains(SyncData.NFC)) {
				addMultiSyncData(loadData,
						TagsData.Sync.getMultiSyncLoadData(Ctx, full_update));

				addMultiSyncData(setData, 
    					BaseData.getSendData(NFCLogData.class, Ctx));

				// The NFC send payload is built a second time here only to test whether it is
				// non-null, i.e. whether NFC logs are pending.
				boolean addTrackingRecords = BaseData.getSendData(NFCLogData.class, Ctx) != null;
				if(addTrackingRecords) {
					if(syncData.contains(SyncData.TRACKING_ACTIVITY_RECORDED_DATA)) {
						// Called only when NFC logs are pending and tracking-recorded data is also
						// part of this request, as in TRACKING_MAIN.
						Functions.IgnoreShouldAddLoadData(Ctx, "SYNC_CALLED_TrackingActivitiesRecorded");
					}
				}
            }
	    	// Sends recorded tracking activities and loads them. For the NFC case the ignore flag
	    	// has already been set above.
	    	if(syncData.contains(SyncData.TRACKING_ACTIVITY_RECORDED_DATA)) {
	    		addMultiSyncData(setData,
					BaseData.getSendData(TrackingActivityRecordedData.class, Ctx));
            	
	    		addMultiSyncData(loadData, 
					BaseData.getLoadData(TrackingActivityRecordedData.class, Ctx, full_update));
	    	}
	    	// Tracking points are upload-only, so there is no load entry for this module.
	    	if(syncData.contains(SyncData.TRACKING_DATA)) {
	    		addMultiSyncData(setData, TrackingData.Sync.getMultiSyncSetData(Ctx));
	    	}
			if(syncData.contains(SyncData.TRIP_DATA)) {
				addMultiSyncData(setData, 
					TripData.Sync.getMultiSyncSetData(Ctx));
            	
				addMultiSyncData(loadData, 
					TripData.Sync.getMultiSyncLoadData(Ctx, full_update));
			}
			if(syncData.contains(SyncData.TRIP_2_DATA)) {
				addMultiSyncData(setData, 
					BaseData.getSendData(Trip2Data.class, Ctx));
            	
				addMultiSyncData(loadData, 
					BaseData.getLoadData(Trip2Data.class, Ctx, full_update));
			}
			if(syncData.contains(SyncData.USER_PHOTOS_META_DATA)) {
				addMultiSyncData(loadData, 
					BaseData.getLoadData(UserFotosMetaData.class, Ctx, full_update));
			}
	    	if(syncData.contains(SyncData.VEHICLE_EMPLOYEE_DATA)) {
	    		addMultiSyncData(loadData, BaseData.getLoadData(VehicleEmployeeData.class, Ctx, full_update));
	    	}
	    	if(syncData.contains(SyncData.VEHICLE_DATA)) {
	    		addMultiSyncData(loadData, VehicleData.Sync.getMultiSyncLoadData(Ctx, full_update));
	    	} 
			// The flags are not needed after this point; only setData, loadData and syncOptions
			// are used below.
			syncData.clear();
	
			// Both keys are always present, even as empty arrays. Start reads "loaddata" from this
			// object to stamp per-module sync times.
			obj.put("setdata", setData);
	        obj.put("loaddata", loadData);
	
	        SyncParameter parameter = new SyncParameter();
	        parameter.add("method", "MultiSync");
	        parameter.add("multisync", obj);
	        Log.i("122990-SyncSource", source.toString());
	
	        // Stays null when no options were added (TRIP, TRIP2_MAIN). Otherwise it holds the
	        // same entries that went to the assignment load request.
	        AbstractMap.SimpleEntry[] syncFor = null;
	
	        if (syncOptions.size() > 0)		
	        	syncFor = syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()]);

	        // The source name becomes the DurationLogger identifier, so timing entries for this
	        // run are grouped under "SyncFromSource <source>".
	        MultiSyncer.Start(Ctx, obj, Back,BackBefore, "SyncFromSource "+source.toString(), syncFor); //For logging purposes
	        
    	} catch(Exception e) {
			// Any exception while building, such as a JSONException from put, ends the call here.
			// Back gets an error F5Return with an empty response, no request is sent and
			// BackBefore is never called.
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
			return;
		}
		
    }
	
	/**
	 * Download-only: no "setdata" key is written, so nothing local is uploaded. It loads
	 * assignments together with the resource, generics, employee, team, working-time, attachment,
	 * booking-location and generics-reference modules.
	 */
	public static void syncOnlyAssignments(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
		try {
			JSONObject obj = new JSONObject();
			JSONArray loadData = new JSONArray();
			
			// GenericsReferenceData is restricted to the current user through a "userid"
			// parameter. The other loaders receive only full_update.
			addMultiSyncData(loadData,
				AssignmentData.Sync.getMultiSyncLoadData(Ctx, full_update),
				AssignmentResourceData.Sync.getMultiSyncLoadData(Ctx, full_update),
				ResourceData.Sync.getMultiSyncLoadData(Ctx, full_update),
				GenericsData.Sync.getMultiSyncLoadData(Ctx, full_update),
				EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update),
				BaseData.getLoadData(TeamData.class, Ctx, full_update),
				BaseData.getLoadData(TeamUserData.class, Ctx, full_update),
				BaseData.getLoadData(WTMData.class, Ctx, full_update),
				BaseData.getLoadData(AttachmentData.class, Ctx, full_update),
				BaseData.getLoadData(BookingLocationData.class, Ctx, full_update),
				BaseData.getLoadData(GenericsReferenceData.class, Ctx, full_update, new AbstractMap.SimpleEntry<>("userid", Globals.getUserId(Ctx))));

			obj.put("loaddata", loadData);

			SyncParameter parameter = new SyncParameter();
			parameter.add("method", "MultiSync");
			parameter.add("multisync", obj);
			
			// The options carry no syncFor, so Start writes no "Assignment_syncFor" stamp. The
			// method value "SyncOnlyAssignments" does not match the "SyncAssignments" check in
			// parseLoadData.
			Start(Ctx,obj,Back,new AbstractMap.SimpleEntry<String, String>("method", "SyncOnlyAssignments"));

		} catch(Exception e) {
			if (Back != null)
				Back.onCallback(new F5Return(true,""));
		}
	}
    
	/**
	 * Requests only attachment rows. Nothing is uploaded and no options are passed.
	 */
	public static void SyncAttachmentData(Context Ctx, boolean full_update, Syncer.OnCallback Back) {
        try
		{
            JSONObject obj = new JSONObject();
	        JSONArray loadData = new JSONArray();
	        
	        addMultiSyncData(loadData,
		        BaseData.getLoadData(AttachmentData.class, Ctx, full_update));
            
            obj.put("loaddata", loadData);
            
            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);

            // Picks the overload with empty varargs, so options is an empty array rather than
            // null.
            Start(Ctx,obj,Back);

		}
		catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}
        
	}
    
    /**
     * Uploads five modules (assignments, bookings, notices, assignment resources, resources) and
     * loads thirteen. The user-specific generics reference and events loads are filtered by the
     * current user id.
     */
    public static void SyncAssignments(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
    	try {
        	JSONObject obj = new JSONObject();
            JSONArray setData = new JSONArray();
            JSONArray loadData = new JSONArray();
            
            // Send payloads are listed in the order they appear in the request. A null result from
            // any helper is skipped.
            addMultiSyncData(setData, 
				AssignmentData.Sync.getMultiSyncSetData(Ctx),
				BookingData.Sync.getMultiSyncSetData(Ctx),
				NoticeData.Sync.getMultiSyncSetData(Ctx),
				AssignmentResourceData.Sync.getMultiSyncSetData(Ctx),
				ResourceData.Sync.getMultiSyncSetData(Ctx));

            obj.put("setdata", setData);
            
            // NoticeData's load helper takes its flag before full_update, the reverse of the other
            // helpers. SyncForNFC passes false in that first position.
            addMultiSyncData(loadData,
				AssignmentData.Sync.getMultiSyncLoadData(Ctx, full_update),
				BookingData.Sync.getMultiSyncLoadData(Ctx, full_update,true,false,false),
				NoticeData.Sync.getMultiSyncLoadData(Ctx,true,full_update),
				AssignmentResourceData.Sync.getMultiSyncLoadData(Ctx, full_update),
				ResourceData.Sync.getMultiSyncLoadData(Ctx, full_update),
				GenericsData.Sync.getMultiSyncLoadData(Ctx, full_update),
				EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update),
				BaseData.getLoadData(TeamData.class, Ctx, full_update),
				BaseData.getLoadData(AttachmentData.class, Ctx, full_update),
				BaseData.getLoadData(TeamUserData.class, Ctx, full_update),
				BaseData.getLoadData(WTMData.class, Ctx, full_update),
				BaseData.getLoadData(GenericsReferenceData.class, Ctx, full_update, new AbstractMap.SimpleEntry<>("userid", Globals.getUserId(Ctx))),
				BaseData.getLoadData(GenericsEventsData.class, Ctx, full_update, new AbstractMap.SimpleEntry<>("event_userid", Globals.getUserId(Ctx))));
            
            obj.put("loaddata", loadData);
            
            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);
            
            // The option method=SyncAssignments makes parseLoadData pass true as the last argument
            // when it applies the Bookings result. The label groups DurationLogger timing under
            // "SyncAssignments".
            Start(Ctx,obj,Back,null,"SyncAssignments",new AbstractMap.SimpleEntry<String, String>("method", "SyncAssignments"));

        } catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}
    }
	
	/**
	 * Upload-only sync of signal-quality records.
	 */
	public static void SyncSignalQualityRecords(Context Ctx, Syncer.OnCallback Back)
	{
		try
		{
            JSONObject obj = new JSONObject();
            JSONArray setData = new JSONArray();
            
            addMultiSyncData(setData, 
            	BaseData.getSendData(SignalQualityData.class, Ctx));
			
			obj.put("setdata", setData);
			// An explicit empty "loaddata" is written because Start reads that key to stamp
			// last-sync times. Without it, that lookup would throw inside Start.
			obj.put("loaddata", new JSONArray());

            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);

            Start(Ctx,obj,Back);
		}
		catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}

	}
	
	/**
	 * Uploads NotificationUserData changes and loads notifications, their answers, their user
	 * links and answers.
	 */
	public static void SyncNotifications(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
		try
		{
            JSONObject obj = new JSONObject();
            
            JSONArray setData = new JSONArray();
            
            addMultiSyncData(setData, 
            	BaseData.getSendData(NotificationUserData.class, Ctx));
            
            obj.put("setdata", setData);
	        
	        JSONArray loadData = new JSONArray();
	        
	        addMultiSyncData(loadData,
	        	BaseData.getLoadData(NotificationData.class, Ctx, full_update),
	        	BaseData.getLoadData(NotificationAnswerData.class, Ctx, full_update),
	        	BaseData.getLoadData(NotificationUserData.class, Ctx, full_update),
				BaseData.getLoadData(AnswerData.class, Ctx, full_update));
            
            obj.put("loaddata", loadData);

            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);

            Start(Ctx,obj,Back);

		}
		catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}
        
	}

	/**
	 * Sends tracking, article-movement, withdrawal and control changes, then loads the
	 * tracking-related and store modules. syncFor "service" goes to the assignment and
	 * article-movement loads only.
	 */
	public static void SyncGIS(Context Ctx, boolean full_update, Syncer.OnCallback Back,Syncer.OnCallback BackBefore) {
		try
		{
			// This option list is not passed to Start, so no "Assignment_syncFor" stamp is written
			// for this sync.
			List<AbstractMap.SimpleEntry> syncOptions = new Vector();
			syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "service"));
			
			JSONObject obj = new JSONObject();
            
            JSONArray setData = new JSONArray();
            
            addMultiSyncData(setData, 
            	BaseData.getSendData(TrackingActivityRecordedData.class, Ctx),
            	BaseData.getSendData(ArticleMovementData.class, Ctx),
            	BaseData.getSendData(StoreWithdrawalData.class, Ctx),
            	BaseData.getSendData(TrackingActivityControlData.class, Ctx));
            
            obj.put("setdata", setData);
	        
	        JSONArray loadData = new JSONArray();
	        
			// Each toArray call builds its own array from the same options for each loader.
			addMultiSyncData(loadData,
				AssignmentData.Sync.getMultiSyncLoadData(Ctx, full_update, syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(TrackingActivityData.class, Ctx, full_update),
				BaseData.getLoadData(TrackingActivityRecordedData.class, Ctx, full_update),
				BaseData.getLoadData(GeoLocationEntriesData.class, Ctx, full_update),
                BaseData.getLoadData(UserFotosMetaData.class, Ctx, full_update),
				BaseData.getLoadData(ArticleData.class, Ctx, full_update),
				BaseData.getLoadData(ArticleMovementData.class, Ctx, full_update, syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(StoreData.class, Ctx, full_update),
				BaseData.getLoadData(StoreArticleData.class, Ctx, full_update),
				BaseData.getLoadData(StoreWithdrawalData.class, Ctx, full_update),
				BaseData.getLoadData(TrackingActivityControlData.class, Ctx, full_update),
				BaseData.getLoadData(TextTemplateData.class, Ctx, full_update));
            
            obj.put("loaddata", loadData);

            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);

            // Uses the overload that forwards BackBefore with no options, so parseLoadData gets an
            // empty options array.
            Start(Ctx,obj,Back,BackBefore);

		}
		catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}
    }
	
	/**
	 * Uploads Trip2Data and loads trips, dispo employees, employees, vehicles and vehicle-employee
	 * links.
	 */
	public static void SyncDriverslog(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
    	try
		{
            JSONObject obj = new JSONObject();
            
            JSONArray setData = new JSONArray();
            
            addMultiSyncData(setData, 
            	BaseData.getSendData(Trip2Data.class, Ctx));
            
            obj.put("setdata", setData);
	        
	        JSONArray loadData = new JSONArray();
	        
			addMultiSyncData(loadData,
				BaseData.getLoadData(Trip2Data.class, Ctx, full_update),
				BaseData.getLoadData(DispoEmployeeData.class, Ctx, full_update),
				EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update),
				VehicleData.Sync.getMultiSyncLoadData(Ctx, full_update),
                BaseData.getLoadData(VehicleEmployeeData.class, Ctx, full_update));
            
            obj.put("loaddata", loadData);

            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);
     
            Start(Ctx,obj,Back);

		}
		catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}

    }
    
    /**
     * Online-manager sync for one selected day. selectedDate adds a serviceDate option, sent as a
     * string of the value DF.ToLong returns.
     */
    public static void SyncOM(Context ctx, Calendar selectedDate, boolean full_update,Syncer.OnCallback Back) {
    	try
		{
			List<AbstractMap.SimpleEntry> syncOptions = new Vector();
			syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "onlinemanager"));
			// When selectedDate is null, no serviceDate entry is added and only syncFor is sent.
			if (selectedDate != null)
				syncOptions.add(new AbstractMap.SimpleEntry("serviceDate", String.valueOf(DF.ToLong(selectedDate))));

            JSONObject obj = new JSONObject();
            
            JSONArray setData = new JSONArray();
            
            // ServiceComment and ArticleMovement send data are built with the extra arguments null
            // and -1. ServiceData uses the plain two-argument form.
            addMultiSyncData(setData, 
            	BaseData.getSendData(ServiceCommentData.class, ctx, null, -1),
            	BaseData.getSendData(ArticleMovementData.class, ctx, null, -1),
            	BaseData.getSendData(ServiceData.class, ctx));
            
            obj.put("setdata", setData);
	        
	        JSONArray loadData = new JSONArray();
	        
			// syncFor and the optional serviceDate go to the assignment, service, service-comment
			// and article-movement loads. Customers, articles, templates and printers are loaded
			// without them.
			addMultiSyncData(loadData, 
				AssignmentData.Sync.getMultiSyncLoadData(ctx, full_update,(AbstractMap.SimpleEntry[])syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(CustomerData.class, ctx, full_update),
				BaseData.getLoadData(ServiceData.class, ctx,full_update,(AbstractMap.SimpleEntry[])syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(ServiceCommentData.class, ctx,full_update,(AbstractMap.SimpleEntry[])syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(ArticleData.class, ctx, full_update),
				BaseData.getLoadData(ArticleMovementData.class, ctx, full_update,(AbstractMap.SimpleEntry[])syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(TextTemplateData.class, ctx, full_update),
				BaseData.getLoadData(ArticleTemplateData.class, ctx, full_update),
				BaseData.getLoadData(PrinterData.class, ctx, full_update));
            
            obj.put("loaddata", loadData);
            
            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);


            // Only syncFor is passed to Start, so the stamp key is
            // "Assignment_syncForonlinemanager"; serviceDate is not part of it.
            Start(ctx,obj,Back,new AbstractMap.SimpleEntry<String, String>("syncFor", "onlinemanager"));

		} catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}
    }
    
    public static void SyncServiceAssignments(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
    	SyncServiceAssignments(Ctx,full_update,Back,false);
	}
    
    /**
     * Sends booking, article, store, purchase, correction, machine and dispo-position changes,
     * then loads the matching modules. The onlyPartially parameter is not read in this body.
     */
    public static void SyncServiceAssignments(Context Ctx, boolean full_update,Syncer.OnCallback Back,boolean onlyPartially) {
    	try {
			List<AbstractMap.SimpleEntry> syncOptions = new Vector();
			syncOptions.add(new AbstractMap.SimpleEntry("syncFor", "serviceassignments"));
			// invalidateCache "-1" is an extra option that only the assignment, dispo-position and
			// article-movement load requests receive.
			syncOptions.add(new AbstractMap.SimpleEntry("invalidateCache", "-1"));
			
            JSONObject obj = new JSONObject();
            
            JSONArray setData = new JSONArray();
            
            // Except for bookings and dispo positions, the send payloads use the form with the
            // null and -1 arguments.
            addMultiSyncData(setData, 
				BookingData.Sync.getMultiSyncSetData(Ctx),
            	BaseData.getSendData(ArticleMovementData.class, Ctx, null, -1),
            	BaseData.getSendData(StoreWithdrawalData.class, Ctx, null, -1),
            	BaseData.getSendData(PurchaseData.class, Ctx, null, -1),
            	BaseData.getSendData(ArticleMovementCorrectionData.class, Ctx, null, -1),
            	BaseData.getSendData(BookingCorrectionData.class, Ctx, null, -1),
            	BaseData.getSendData(MachineImpartingData.class, Ctx, null, -1),
            	BaseData.getSendData(DispoPositionData.class, Ctx));
            
            obj.put("setdata", setData);
	        
	        JSONArray loadData = new JSONArray();
	        
			// BookingData load flags are false,false,false here, unlike true,false,false in
			// SyncAssignments.
			addMultiSyncData(loadData, 
				AssignmentData.Sync.getMultiSyncLoadData(Ctx, full_update, (AbstractMap.SimpleEntry[])syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BookingData.Sync.getMultiSyncLoadData(Ctx, full_update,false,false,false),
				BaseData.getLoadData(AttachmentData.class, Ctx, full_update),
				BaseData.getLoadData(DispoPositionData.class, Ctx, full_update,(AbstractMap.SimpleEntry[])syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(StoreData.class, Ctx, full_update),
				BaseData.getLoadData(StoreArticleData.class, Ctx, full_update),
				BaseData.getLoadData(StoreWithdrawalData.class, Ctx, full_update),
				BaseData.getLoadData(ArticleMovementCorrectionData.class, Ctx, full_update),
				BaseData.getLoadData(ArticleData.class, Ctx, full_update),
				BaseData.getLoadData(ArticleMovementData.class, Ctx, full_update, (AbstractMap.SimpleEntry[])syncOptions.toArray(new AbstractMap.SimpleEntry[syncOptions.size()])),
				BaseData.getLoadData(TextTemplateData.class, Ctx, full_update),
				BaseData.getLoadData(PurchaseData.class, Ctx, full_update),
				BaseData.getLoadData(BookingCorrectionData.class, Ctx, full_update),
				BaseData.getLoadData(MachineImpartingData.class, Ctx,full_update),
				BaseData.getLoadData(DispoEmployeeData.class, Ctx, full_update));
            
            obj.put("loaddata", loadData);

            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "MultiSync");
            parameter.add("multisync", obj);

            // Start gets only syncFor. After an Assignments load it writes the stamp key
            // "Assignment_syncForserviceassignments".
            Start(Ctx,obj,Back,new AbstractMap.SimpleEntry<String, String>("syncFor", "serviceassignments"));
			return;
        }
        catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}
    }
    
    /**
     * The same as a non-full service-assignment sync; no separate module set exists for effort
     * bookings.
     */
    public static void SyncEffortBookings(Context Ctx, Syncer.OnCallback Back) {
		SyncServiceAssignments(Ctx, false, Back);
	}

	/**
	 * Sets or clears the shared flag that SyncTimemanagement uses to refuse overlapping runs.
	 */
	private static void setSharedSyncing(Context Ctx, boolean bSyncing) {
		Functions.setSharedBoolean(Ctx, "TimemanagementSyncing", bSyncing);
	}
    
    /**
     * Guarded by the "TimemanagementSyncing" preference flag. The flag is set before any work and
     * cleared in the retry listener, the upload callback, the Start callback and the catch block.
     * With uploadFirst, it first waits for another upload to finish or uploads booking
     * attachments, then re-enters itself.
     */
    public static void SyncTimemanagement(Context iCtx, boolean uploadFirst, boolean full_update,Syncer.OnCallback Back) {		
		// Check if NFC profile keys are set
		ProfileKeyData keys = ProfileKeyData.Get(iCtx, Globals.getProfileId(), "MOBP_NFC");
		// NFC tags are loaded later only when the profile key MOBP_NFC has the exact value "-1". A
		// null value or any other value leaves bHasNFC false.
		boolean bHasNFC = (keys.getValue() != null && keys.getValue().equals("-1")) ? true : false;

		// Falls back to the application context when the caller passes null, and gives up silently
		// if that is also null. Back is not called in that case.
		Context appCtx = iCtx;
		if (appCtx == null)
			appCtx = BaseApplication.getAppContext();
		
		if (appCtx == null)
			return;
		
		// If another run holds the flag, Back receives null rather than an F5Return. Callbacks
		// passed here have to accept a null result.
		final Context Ctx = appCtx;
	
		// Another timemanagement sync is already running
		if (Functions.getSharedBoolean(Ctx, "TimemanagementSyncing", false)) {
			if (Back != null)
				Back.onCallback(null);
            return;
		}
		
		// The flag is set before the upload branch, so a second caller arriving during the upload
		// wait or the image upload is also turned away.
		setSharedSyncing(Ctx, true);
		
		LogData.i(iCtx, "MultiSyncer", "SHARED_TIMEMANAGEMENT_SYNCING");
		
		// The upload branch only prepares the ground: both of its paths clear the flag and call
		// this method again, so the guard above does not reject that call.
		if (uploadFirst) {
			if (Functions.getSharedBoolean(Ctx, "Uploading", false)) {
				// While the shared "Uploading" flag is true, a task runs whose finish handler
				// waits one second and re-enters with uploadFirst still true. This polls roughly
				// once per second until the other upload ends.
				F5SimpleTask t = new F5SimpleTask(Ctx, new IOnTaskFinishedListener() {
					@Override
					public void onTaskFinished(String result) {
						// The flag is cleared just before the recursive call, since that call
						// checks the same flag and would otherwise return at once.
						try {
							// Sleep and try again
							Thread.sleep(1000);
							setSharedSyncing(Ctx, false);
							
							SyncTimemanagement(Ctx, true, full_update,Back);
							
						} catch(Exception e) {
							Log.e("",e.getMessage());	
						}
					}
				});
				
				t.execute(new String[0]);
				
			} else {
				// Uploads the files under <filesDir>/ICM5/Attachments/Bookings as module
				// "Bookings". The callback ignores the result, so the data sync follows even if
				// the upload failed.
				Syncer.UploadImage(Ctx, 
					BaseApplication.getAppContext().getFilesDir().toString() +
					"/ICM5/Attachments/Bookings",
					"Bookings", true,new Syncer.OnCallback() {
						@Override 
						public void onCallback(F5Return result) {
							// Re-entry with uploadFirst false goes straight to the data-sync
							// branch.
							setSharedSyncing(Ctx, false);
							SyncTimemanagement(Ctx, false, full_update,Back);
						}
					});
			}
			
		} else {
	    	// Sends employee, assignment, booking, generics-event and absence changes, and loads
	    	// the time-management modules.
	    	try {
	    		JSONObject obj = new JSONObject();
	            
	            JSONArray setData = new JSONArray();
	            
	            addMultiSyncData(setData, 
					EmployeeData.Sync.getMultiSyncSetData(Ctx),
					AssignmentData.Sync.getMultiSyncSetData(Ctx),
					BookingData.Sync.getMultiSyncSetData(Ctx),
        			BaseData.getSendData(GenericsEventsData.class, Ctx),
        			BaseData.getSendData(AbsenceData.class, Ctx));

	            obj.put("setdata", setData);
		        
		        JSONArray loadData = new JSONArray();
		        
		        // GenericsEventsData is always loaded with full_update false and filtered by
		        // event_userid, whatever the caller passed.
		        addMultiSyncData(loadData,
					EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update),
					AssignmentData.Sync.getMultiSyncLoadData(Ctx, full_update),
					BookingData.Sync.getMultiSyncLoadData(Ctx, full_update,false,false,false),
					GenericsData.Sync.getMultiSyncLoadData(Ctx, full_update),
					BaseData.getLoadData(GenericsReferenceData.class, Ctx, full_update),
					BaseData.getLoadData(GenericsEventsData.class, Ctx, false, new AbstractMap.SimpleEntry<>("event_userid", Globals.getUserId(Ctx))),
					BaseData.getLoadData(AbsenceTypesData.class, Ctx, full_update),
					BaseData.getLoadData(AbsenceData.class, Ctx, full_update),
					BaseData.getLoadData(WTMData.class, Ctx, full_update),
					BaseData.getLoadData(TeamData.class, Ctx, full_update),
					BaseData.getLoadData(TeamUserData.class, Ctx, full_update),
					BaseData.getLoadData(AttachmentData.class, Ctx, full_update),
					BaseData.getLoadData(BookingLocationData.class, Ctx, full_update));
				// The tag load is appended only when bHasNFC is true, i.e. when MOBP_NFC equals
				// "-1".
				if (bHasNFC) {
					loadData.put(TagsData.Sync.getMultiSyncLoadData(Ctx, full_update));
				}
				obj.put("loaddata", loadData);

	            SyncParameter parameter = new SyncParameter();
	            parameter.add("method", "MultiSync");
	            parameter.add("multisync", obj);

	            // Back is wrapped so the shared flag is cleared before the caller sees the result.
	            // A later SyncTimemanagement call from inside Back is therefore not rejected.
	            Start(Ctx,obj,new Syncer.OnCallback() {
					@Override
					public void onCallback(F5Return fr) {
						// Cleared on every reply, error or not.
						setSharedSyncing(Ctx, false);
						if (Back != null)
							Back.onCallback(fr);
					}
				});

			} catch(Exception e) {
				// A build failure also clears the flag, otherwise every later time-management sync
				// would be refused.
				setSharedSyncing(Ctx, false);
				if (Back != null)
	                Back.onCallback(new F5Return(true,""));
			}
		}

    }
    
    /**
     * Sends employee, vehicle, trip and tracking changes and loads employees, vehicles, trips and
     * vehicle-employee links. No options are passed.
     */
    public static void SyncTrips(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
    	try {
            JSONObject obj = new JSONObject();
            
            JSONArray setData = new JSONArray();
            
            addMultiSyncData(setData, 
				EmployeeData.Sync.getMultiSyncSetData(Ctx),
				VehicleData.Sync.getMultiSyncSetData(Ctx),
				TripData.Sync.getMultiSyncSetData(Ctx),
				TrackingData.Sync.getMultiSyncSetData(Ctx));

            obj.put("setdata", setData);
			
	        JSONArray loadData = new JSONArray();
	        
			addMultiSyncData(loadData,
				EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update),
				VehicleData.Sync.getMultiSyncLoadData(Ctx, full_update),
				TripData.Sync.getMultiSyncLoadData(Ctx, full_update),
				BaseData.getLoadData(VehicleEmployeeData.class, Ctx, full_update));
			
            obj.put("loaddata", loadData);

            Start(Ctx,obj,Back);
		
		} catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));

		}
    }
    
    /**
     * The payloads depend on the profile's module list and on the MOBP_TERMINAL key. Object
     * modules add facilities and location events, a terminal setup adds generics, and the other
     * setups add vehicles, notices and inventory.
     */
    public static void SyncForNFC(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
		try {
        	LogData.i(Ctx, "MultiSyncer", "SyncForNFC");

	        JSONObject obj = new JSONObject();
	        List<String> mobi_array = ProfileKeyData.GetModules(Ctx, Globals.getProfileId());
	        // bHasTerminal and the module "nfcterminal" are treated alike below: either one
	        // selects the terminal payloads.
	        boolean bHasTerminal = ProfileKeyData.IsKeySet(Ctx, "MOBP_TERMINAL") ? true : false;
		
			JSONArray setData = new JSONArray();
			
			 
			// Facility, assignment and location-event changes are sent when either object-related
			// module is present.
			if (mobi_array.contains("nfctagtoobject") || mobi_array.contains("objectcontrol"))  { 		            
				addMultiSyncData(setData, 
						FacilityData.Sync.getMultiSyncSetData(Ctx),
						AssignmentData.Sync.getMultiSyncSetData(Ctx),
						BaseData.getSendData(LocationsEventsData.class, Ctx));
			}
			
			// Bookings and absences are sent in every setup.
			addMultiSyncData(setData, 
				BookingData.Sync.getMultiSyncSetData(Ctx),
				BaseData.getSendData(AbsenceData.class, Ctx));
			
			
			// Assignments are sent here only without an object module. With the block above, the
			// assignment send payload appears at most once; for example, modules {bookings,
			// objectcontrol} send it only from the first block.
			if ((mobi_array.contains("bookings") && (!mobi_array.contains("nfctagtoobject") && !mobi_array.contains("objectcontrol")))) { 
				addMultiSyncData(setData, 
					AssignmentData.Sync.getMultiSyncSetData(Ctx));
			}


			// The generics-event upload is limited to terminal setups, matching the generics loads
			// in the terminal branch below.
			if (bHasTerminal || mobi_array.contains("nfcterminal")) {
				addMultiSyncData(setData,
						BaseData.getSendData(GenericsEventsData.class, Ctx));
			}
			
			// Tags, vehicle-employee links, NFC logs and inventory movements are sent in every
			// setup.
			addMultiSyncData(setData, 
				TagsData.Sync.getMultiSyncSetData(Ctx),
				BaseData.getSendData(VehicleEmployeeData.class, Ctx),
            	BaseData.getSendData(NFCLogData.class, Ctx),
            	BaseData.getSendData(InventoryMovementData.class, Ctx));

			obj.put("setdata", setData);

	        JSONArray loadData = new JSONArray();
			
			
			if (mobi_array.contains("nfctagtoobject") || mobi_array.contains("objectcontrol")) {  
				addMultiSyncData(loadData,
					AssignmentData.Sync.getMultiSyncLoadData(Ctx, full_update),
					FacilityData.Sync.getMultiSyncLoadData(Ctx, full_update),
					BaseData.getLoadData(LocationsEventsData.class, Ctx, full_update));
			}
			
			// The third BookingData flag comes from whether "nfcterminal" is in the module list.
			addMultiSyncData(loadData,
				BookingData.Sync.getMultiSyncLoadData(Ctx, full_update,false,true,mobi_array.contains("nfcterminal")));
				
			
	        // Both branches load absence types, absences, employees and tags. The terminal branch
	        // adds generics, references and events; the other adds vehicles, notices,
	        // vehicle-employee links and inventory.
	        if (bHasTerminal || mobi_array.contains("nfcterminal")) {	        	
	           
	        	addMultiSyncData(loadData,
					BaseData.getLoadData(AbsenceTypesData.class, Ctx, full_update),
					BaseData.getLoadData(AbsenceData.class, Ctx, full_update),
					EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update),
					TagsData.Sync.getMultiSyncLoadData(Ctx, full_update),
					GenericsData.Sync.getMultiSyncLoadData(Ctx, full_update),
					BaseData.getLoadData(GenericsReferenceData.class, Ctx, full_update),
					BaseData.getLoadData(GenericsEventsData.class, Ctx, full_update));	
	        } else {
                 
				// NoticeData's first flag is false here, while SyncAssignments passes true.
				addMultiSyncData(loadData,
					BaseData.getLoadData(AbsenceTypesData.class, Ctx, full_update),
					BaseData.getLoadData(AbsenceData.class, Ctx, full_update),
					EmployeeData.Sync.getMultiSyncLoadData(Ctx, full_update),
					VehicleData.Sync.getMultiSyncLoadData(Ctx, full_update),
					NoticeData.Sync.getMultiSyncLoadData(Ctx, false, full_update),
					BaseData.getLoadData(VehicleEmployeeData.class, Ctx, full_update),
					BaseData.getLoadData(InventoryData.class, Ctx, full_update),
					TagsData.Sync.getMultiSyncLoadData(Ctx, full_update));
            }

            // Tracking
			boolean addTrackingRecords = BaseData.getSendData(NFCLogData.class, Ctx) != null;
			// Same rule as in SyncFromSource: only when NFC logs are pending and the profile has
			// "tracking" is the ignore flag set and recorded tracking loaded. The flag is set
			// before the load builder runs.
			if(addTrackingRecords) {
	    		if (mobi_array.contains("tracking")) {
                    Functions.IgnoreShouldAddLoadData(Ctx, "SYNC_CALLED_TrackingActivitiesRecorded");
	    			addMultiSyncData(loadData, 
	    				BaseData.getLoadData(TrackingActivityRecordedData.class, Ctx, full_update));
	    		}
		    }

	        obj.put("loaddata", loadData);

            // This wrapper only forwards the result to Back when Back is non-null; no state is
            // changed.
            Start(Ctx,obj,new Syncer.OnCallback() {
				@Override
				public void onCallback(F5Return fr) {
					if (Back != null)
						Back.onCallback(fr);
				}
			});
		
		} catch(Exception e) {
			LogData.e(Ctx, "MultiSyncer", e);
			if (Back != null)
                Back.onCallback(new F5Return(true,""));

		}
    }
    /**
     * With fcid > 0, two CSV requests run first: deleted checkpoints, then changed checkpoints of
     * the owning facility. Then the multisync runs through start. With fcid <= 0 the multisync
     * runs at once and also loads tags, facilities and checkpoint options. Back is called without
     * a null check on the success path, so callers must pass one.
     */
    public static void SyncFacilityManagement(Context Ctx, long fcid, boolean withReport, boolean isManualSync, Syncer.OnCallback Back) {
		// Wrapped in a callback so both branches at the end can start it. isManualSync is passed
		// to the loaders in the position other syncs use for full_update.
		IOnCallback start = new IOnCallback() {
			@Override public void onCallback(Object... args) {
				try {
					DurationLogger.add("SyncFacilityManagement", "initialize");

					JSONObject obj = new JSONObject();

					JSONArray setData = new JSONArray();

					addMultiSyncData(setData,
							TagsData.Sync.getMultiSyncSetData(Ctx),
							CheckpointData.Sync.getMultiSyncSetData(Ctx),
							CheckpointControlData.Sync.getMultiSyncSetData(Ctx));

					obj.put("setdata", setData);

					JSONArray loadData = new JSONArray();

					// For a single facility only control data is loaded here, because checkpoints
					// were already written from the CSV replies.
					if (fcid > 0)
					{
						addMultiSyncData(loadData,
								CheckpointControlData.Sync.getMultiSyncLoadData(Ctx, isManualSync));
					}
					else
					{
						// Without a facility id, the full tag, facility, option and control data
						// is requested.
						addMultiSyncData(loadData,
								TagsData.Sync.getMultiSyncLoadData(Ctx, isManualSync),
								FacilityData.Sync.getMultiSyncLoadData(Ctx, isManualSync),
								CheckpointOptionData.Sync.getMultiSyncLoadData(Ctx, isManualSync),
								CheckpointControlData.Sync.getMultiSyncLoadData(Ctx, isManualSync));
					}

					obj.put("loaddata", loadData);
					DurationLogger.add("SyncFacilityManagement", "gathered data");

					// After the multisync, withReport adds CheckpointControlData.Sync.SendReport
					// before Back. The report is sent whether or not the sync reply was an error.
					// The facilityId option lets parseLoadData pass the id to CheckpointData.
					Start(Ctx, obj, new Syncer.OnCallback() {
						@Override
						public void onCallback(F5Return result) {
							// Back receives the report call's result in that case, not the
							// multisync's.
							if (withReport)
							{
								CheckpointControlData.Sync.SendReport(Ctx, new Syncer.OnCallback() {
									@Override
									public void onCallback(F5Return result) {
										Back.onCallback(result);
									}
								});
							}
							else
							{
								Back.onCallback(result);
							}
						}
					}, null, "SyncFacilityManagement",new AbstractMap.SimpleEntry<String, String>("facilityId", String.valueOf(fcid)));
				} catch (Exception e) {
					if (Back != null)
						Back.onCallback(new F5Return(true,""));
				}
			}
		};

		// Only for a specific facility: the "Checkpoints_Delete" CSV lists checkpoint ids removed
		// on the server, and the "Checkpoints" CSV that follows brings new and changed ones.
		if (fcid > 0) {
			// Load deleted checkpoints
			Syncer.GetCSV(Ctx, "Checkpoints_Delete", new SyncParameter(), new Syncer.OnCallback() {
				@Override public void onCallback(F5Return result) {

					// Delete invalid checkpoints
					if (!result.isError()) {
						// On an error or an empty body the deletion step is skipped, and the
						// checkpoint load below still runs.
						String resultString = result.getResponse();
						if (!resultString.isEmpty()) {
							try {
								CsvReader csvReader = new CsvReader();
								CsvParser parser = csvReader.parse(new StringReader(resultString));
								SQLiteDatabase db = DbHelper.getInstance(Ctx).getWritableDatabase();
								db.beginTransaction();

								// The first CSV row is a header and is skipped.
								boolean bWasFirst = true;
								CsvRow row;
								while ((row = parser.nextRow()) != null) {
									if (bWasFirst) {
										bWasFirst = false;
										continue;
									}
									// A row whose first field is not a number is skipped on its
									// own without ending the transaction.
									try {
										long cpId = Long.parseLong(row.getField(0));
										CheckpointData.Delete(db, "checkpoint", cpId);
									} catch (Exception ex) { }
								}
								// All deletes are committed together in one transaction.
								db.setTransactionSuccessful();
								db.endTransaction();
								DbHelper.Close(db);

							} catch (Exception ex) { }
						}
					}

					// Load modified/new checkpoints
					long facilityId = fcid;

					// Walks up the master chain, at most 10 steps, to the node whose tree type is
					// FACILITY. Example: fcid names a child whose master is a facility; step one
					// moves to the master, step two takes its id and sets i to 10 to end the loop.
					// If the node is missing, has no master, or no facility is found within 10
					// steps, facilityId stays fcid.
					FacilityData fc = FacilityData.Get(Ctx, facilityId);

					// i = 10 followed by i++ ends the loop right after a facility is found.
					int i = 0;
					while (i < 10 && fc != null && fc.getMasterId() > 0) {
						if (fc.getTreeType() == FacilityData.TreeType.FACILITY) {
							facilityId = fc.getId();
							i = 10;
						} else {
							fc = fc.getMasterFacility(Ctx);
						}
						i++;
					}

					// A final copy for the inner callback, stored on each row as sync_facility_id.
					long syncFacilityId = facilityId;

					SyncParameter parameter = new SyncParameter();
					parameter.add("facilityId", facilityId);
					// The request is incremental: last_sync comes from
					// CheckpointData.Sync.LastSync for the resolved facility id.
					parameter.add("last_sync", CheckpointData.Sync.LastSync(Ctx, facilityId));

					Syncer.GetCSV(Ctx, "Checkpoints", parameter, new Syncer.OnCallback() {
						@Override public void onCallback(F5Return result) {
							if (!result.isError()) {
								String resultString = result.getResponse();
								if (!resultString.isEmpty()) {
									boolean bWasFirst = true;

									CsvReader csvReader = new CsvReader();

									try {
										CsvParser parser = csvReader.parse(new StringReader(resultString));

										SQLiteDatabase db = DbHelper.getInstance(Ctx).getWritableDatabase();
										db.beginTransaction();

										// The existing checkpoint ids are read once, inside the
										// transaction, to choose between update and insert for
										// each row.
										List<Long> existingIds = BaseData_Old.getIds("checkpoint", db);

										CsvRow row;
										while ((row = parser.nextRow()) != null) {
											if (bWasFirst) {
												bWasFirst = false;
												continue;
											}

											try {
												List<String> fields = row.getFields();

												// Column layout: 0 id, 1 nr, 2 title, 3 facility, 4
												// quality, 5 priority, 6 last sync, 7 control count,
												// 8 status. An empty optional field becomes null.
												String title = fields.get(2);

												Long id = !fields.get(0).isEmpty() ? Long.valueOf(fields.get(0)) : null;
												Integer nr = !fields.get(1).isEmpty() ? Integer.valueOf(fields.get(1)) : null;
												Long fcId = !fields.get(3).isEmpty() ? Long.valueOf(fields.get(3)) : null;
												Long quId = !fields.get(4).isEmpty() ? Long.valueOf(fields.get(4)) : null;
												Long prId = !fields.get(5).isEmpty() ? Long.valueOf(fields.get(5)) : null;
												Long lastSync = !fields.get(6).isEmpty() ? Long.valueOf(fields.get(6)) : null;
												Integer cCount = !fields.get(7).isEmpty() ? Integer.valueOf(fields.get(7)) : null;
												Integer status = !fields.get(8).isEmpty() ? Integer.valueOf(fields.get(8)) : null;

												ContentValues cv = new ContentValues();
												// _id is parsed from field 0 directly, so a row with
												// an empty id throws here and is skipped by the
												// per-row catch.
												cv.put("_id", Long.valueOf(fields.get(0)));
												cv.put("last_sync", lastSync);
												cv.put("title", title);
												cv.put("nr", nr);
												cv.put("facility_id", fcId);
												cv.put("quality_id", quId);
												cv.put("priority_id", prId);
												cv.put("sync_facility_id", syncFacilityId);
												cv.put("control_count_external", cCount);
												cv.put("status_id", status);

												// Long.equals is used by contains, so a boxed id
												// matches an existing id of equal value.
												if (existingIds.contains(id)) {
													// Update
													db.update("checkpoint", cv,"_id = " + id,null);
												} else {
													// Insert
													db.insert("checkpoint",null,cv);
												}

											} catch (Exception ex) { }
										}

										db.setTransactionSuccessful();
										db.endTransaction();
										DbHelper.Close(db);

									} catch (Exception ex) { }
								}
							}

							// Runs once both CSV callbacks are done, whatever their outcome, so
							// the multisync always follows the CSV step.
							start.onCallback();
						}
					});
				}
			});
		} else {
			// Without a facility id no CSV step is needed.
			start.onCallback();
		}
	}
	
	/**
	 * Loads facilities only.
	 */
	public static void SyncAsylum(Context Ctx, boolean full_update,Syncer.OnCallback Back) {
		try
		{
	        JSONObject obj = new JSONObject();
	        
	        JSONArray setData = new JSONArray();
	        
	        // Called with no payloads, it leaves setData empty, so an empty "setdata" array is
	        // sent.
	        addMultiSyncData(setData);
	        
	        obj.put("setdata", setData);
	        
	        JSONArray loadData = new JSONArray();
	        
	        addMultiSyncData(loadData,
	        	FacilityData.Sync.getMultiSyncLoadData(Ctx, full_update));
	        
	        obj.put("loaddata", loadData);

	        Start(Ctx,obj,Back);

		}
		catch(Exception e) {
			if (Back != null)
                Back.onCallback(new F5Return(true,""));
		}
	}

    /**
     * The send payloads are built before deciding whether to contact the server at all. The
     * "CashRegisterSales" name is used only for the once-a-day check.
     */
    public static void SyncCashRegister(Context Ctx, boolean full_update, boolean forceSync,Syncer.OnCallback Back){
        final String module = "CashRegisterSales";

        JSONArray setData = new JSONArray();
        addMultiSyncData(setData,
                BaseData.getSendData(CashRegisterSaleData.class, Ctx),
                BaseData.getSendData(CashRegisterSalePositionData.class, Ctx),
                BaseData.getSendData(CashRegisterSalePositionDiscountData.class, Ctx),
                BaseData.getSendData(CashRegisterSignLogData.class, Ctx));
        // Syncs if forced, if any sale data is pending, or if no stamp for "CashRegisterSales"
        // falls on today. Example: forceSync false, nothing pending, last stamp this morning, so
        // no request and Back gets success "OK". That stamp is written only when a requested
        // loaddata entry has that module name.
        if (forceSync || setData.length() > 0 || !SyncedToday(Ctx, module)) {
            try {
                JSONObject obj = new JSONObject();

                obj.put("setdata", setData);

                JSONArray loadData = new JSONArray();

                // The three sale tables are loaded only for this device's id; UserData is loaded
                // unfiltered.
                addMultiSyncData(loadData,
                        BaseData.getLoadData(UserData.class, Ctx, full_update),
                        BaseData.getLoadData(CashRegisterSaleData.class, Ctx, full_update,
                                new AbstractMap.SimpleEntry<>("deviceId", Globals.getDeviceId())),
                        BaseData.getLoadData(CashRegisterSalePositionData.class, Ctx, full_update,
                                new AbstractMap.SimpleEntry<>("deviceId", Globals.getDeviceId())),
                        BaseData.getLoadData(CashRegisterSalePositionDiscountData.class, Ctx, full_update,
                                new AbstractMap.SimpleEntry<>("deviceId", Globals.getDeviceId())));

                obj.put("loaddata", loadData);

                SyncParameter parameter = new SyncParameter();
                parameter.add("method", "MultiSync");
                parameter.add("multisync", obj);

                // The deviceId option reaches parseLoadData, but no branch there reads it.
                Start(Ctx, obj, Back,new AbstractMap.SimpleEntry<String, String>("deviceId", Globals.getDeviceId()));


            } catch (Exception e) {
                if (Back != null)
                    Back.onCallback(new F5Return(true, ""));
            }
        }
        else
        {
            // The skip path reports success without any network call.
            if (Back != null)
                Back.onCallback(new F5Return(false, "OK"));
        }
    }

	/**
	 * Stores the current time under "MultiSync_" + module. Start calls this for every module it
	 * requested once a non-error reply arrives.
	 */
	private static void SetLastModuleSync(Context Ctx, String module) {
		Functions.setSharedLong(Ctx, "MultiSync_" + module, DF.ToLong(DF.Now()));
	}

	/**
	 * A stored value of 0, which getSharedLong gives when no stamp exists, is returned as null.
	 */
	public static Calendar GetLastModuleSync(Context Ctx, String module) {
        long last = Functions.getSharedLong(Ctx, "MultiSync_" + module);
        if (last == 0) {
            return null;
        }
        return DF.FromLong(last);
    }

    /**
     * Never-synced modules count as not synced today. Otherwise the result is whether
     * DF.CompareCalendarDate returns 0 for the stamp and now.
     */
    public static boolean SyncedToday(Context Ctx, String module) {
        Calendar last = GetLastModuleSync(Ctx, module);
        if (last == null) {
            return false;
        }
        return DF.CompareCalendarDate(last, DF.Now()) == 0;
    }

	/**
	 * Overload with BackBefore, an empty logging identifier and no options.
	 */
	private static void Start(Context Ctx, JSONObject obj, Syncer.OnCallback Back,Syncer.OnCallback BackBefore) {
		Start(Ctx,obj,Back,BackBefore,"");
	}

	/**
	 * Overload without BackBefore. With no entries the varargs array is empty, not null.
	 */
	private static void Start(Context Ctx, JSONObject obj, Syncer.OnCallback Back,AbstractMap.SimpleEntry<String,String> ... options) {
		Start(Ctx,obj,Back,null,"",options);
	}

    /**
     * Overload with BackBefore and options but no logging identifier.
     */
    private static void Start(Context Ctx, JSONObject obj, Syncer.OnCallback Back,Syncer.OnCallback BackBefore, AbstractMap.SimpleEntry<String,String> ... options) {
    	Start(Ctx,obj,Back,BackBefore,"",options);
	}
    
    /**
     * Runs the request and, in the first task listener, applies the reply. Stamps come first, then
     * setdata results, then loaddata results, then server requests. The second listener passes the
     * raw result to Back.
     */
    private static void Start(Context Ctx, JSONObject obj, Syncer.OnCallback Back,Syncer.OnCallback BackBefore,String durationLoggerIdent,AbstractMap.SimpleEntry<String,String> ... options) {
    	SyncParameter parameter = new SyncParameter();
        parameter.add("method", "MultiSync");
        parameter.add("multisync", obj);

        LogData.i(Ctx, "MultiSyncer", "Start");
        // Pending log entries are pushed before the sync request starts.
        LH.pushLogs(Ctx);


    	// The first listener does all local processing. BackBefore is called before that
    	// processing starts.
    	F5SyncTask t = new F5SyncTask(Ctx, "MultiSync", parameter, new IOnTaskFinishedListener() {
            @Override
            public void onTaskFinished(String result) {
            	DurationLogger.add(durationLoggerIdent, "sync finished");

                // Any reply text beginning with "ERROR" counts as a failure. Everything else is
                // parsed as JSON.
                F5Return ret = new F5Return(result.startsWith("ERROR"),result);

                // On failure nothing is parsed, no stamps are written and BackBefore is not
                // called; only the timing is printed.
                if(!ret.isError()) {
                	// BackBefore gets its own F5Return, with the same content as ret.
                	if(BackBefore != null)
                		BackBefore.onCallback(new F5Return(result.startsWith("ERROR"),result));

					try {
						// Stamps come from the request's own loaddata, not from the reply. Every
						// requested module is marked as synced now even if the reply holds no rows
						// for it.
						JSONArray loadData = obj.getJSONArray("loaddata");
						DurationLogger.add(durationLoggerIdent, "parsed loaddata");

						for(int i = 0; i < loadData.length(); i++) {
							JSONObject joLoadData = loadData.getJSONObject(i);

							// Empty or null entries are skipped.
							if (joLoadData != null && joLoadData.length() != 0) {
								String module = joLoadData.getString("module");

								// Store last sync time for module
								SetLastModuleSync(Ctx, module);

								// For an Assignments load, each syncFor option also gets a stamp.
								// For example, SyncOM writes "Assignment_syncForonlinemanager".
								if(module.equals("Assignments")) {
									if(options != null){
										for(AbstractMap.SimpleEntry p : options){
											if(((String) p.getKey()).equals("syncFor")){
												String value = (String) p.getValue();
												Functions.setSharedLong(Ctx, "Assignment_syncFor" + value,  DF.ToLong(DF.Now()));
											}
										}
									}

								}
							}
						}
						DurationLogger.add(durationLoggerIdent, "set last sync");
					} catch (Exception e) {
						Log.e("Sync", "failed1", e);
					}

					try {
                        String sr = ret.getResponse();

						// Parse the response with Gson from a stream
						ByteArrayInputStream is = new ByteArrayInputStream(sr.getBytes(Charset.forName("UTF-8")));
						// The reply is read by Gson as a stream over its UTF-8 bytes.
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));

						Gson gson = new Gson();
						JsonObject response = gson.fromJson(reader, JsonObject.class);

						// setdata results are applied first, so local id replacements are done
						// before the loaddata rows of the same reply are written.
						if (response.has("setdata")) {
							JsonArray setData = response.getAsJsonArray("setdata");
							for (int i = 0; i < setData.size(); i++) {
								// The cast expects every element to be a JSON object; a different
								// element type throws and skips the rest of this try block.
								parseSetData(Ctx, (JsonObject) setData.get(i));
							}
						}
						DurationLogger.add(durationLoggerIdent, "finished setdata");


						if (response.has("loaddata")) {
							JsonArray json_array = response.getAsJsonArray("loaddata");
							for (int i = 0; i < json_array.size(); i++) {
								parseLoadData(Ctx, json_array.get(i).getAsJsonObject(), options);
							}
						}
						DurationLogger.add(durationLoggerIdent, "finished loaddata");


						// Server requests are stored as RequestData rows first, then
						// handleRequests runs the open SQL ones locally.
						if (response.has("requests")) {
							JsonArray json_array = response.getAsJsonArray("requests");
							BaseData.setLoadResult(RequestData.class, Ctx, json_array);

							handleRequests(Ctx);
                        }
						DurationLogger.add(durationLoggerIdent, "finished requests");

					} catch (Exception e) {
						Log.e("Sync", "failed2", e);
					}
                }
				// Timing is printed for successful and failed replies alike.
				DurationLogger.print(durationLoggerIdent);
            }
        }, new IOnTaskFinishedListener() {
            @Override
        	public void onTaskFinished(String result) {
        		// Back gets the raw reply text for success and error alike; its isError flag
        		// matches the "ERROR" prefix rule.
        		F5Return ret = new F5Return(result.startsWith("ERROR"),result);
        		
        		if(Back != null)
        			Back.onCallback(ret);
        	}
        });

    	t.execute(new String[0]);
    }
    
    /**
     * Appends the non-null payloads in argument order. A call with no payloads leaves the array
     * unchanged.
     */
    private static void addMultiSyncData(JSONArray array, JSONObject... objs) {
    	for(JSONObject obj : objs)
    		if(obj != null)
    			array.put(obj);
    }
	
	/**
	 * Applies the server's reply to uploaded rows. Module names here are singular ("Assignment",
	 * "Booking"), unlike the plural load names. Modules without their own branch go through
	 * BaseData.replaceIds.
	 */
	private static void parseSetData(Context Ctx, JsonObject jObj) {
		try {
			// A missing "module" field throws into the outer catch, which logs nothing.
			String m = jObj.get("module").getAsString();

			Calendar now = DF.Now();
			
			// A failing handler is caught here, so the timing line is still logged.
			try {
				JsonArray result = jObj.getAsJsonArray("result");

				if(m.equals("Assignment")) {
					AssignmentData.Sync.setDataResult(Ctx, result);
                        
				} else if(m.equals("Booking")) {
					BookingData.Sync.setDataResult(Ctx, result);

				} else if(m.equals("Notice")) {
					NoticeData.Sync.setDataResult(Ctx, result);
				
				} else if(m.equals("AssignmentResource")) {
					AssignmentResourceData.Sync.setDataResult(Ctx, result);
				
				} else if(m.equals("Resource")) {
					ResourceData.Sync.setDataResult(Ctx, result);
				
				} else if(m.equals("Employees")) {
					EmployeeData.Sync.setDataResult(Ctx, result);
				
				} else if(m.equals("Vehicles")) {
					VehicleData.Sync.setDataResult(Ctx, result);
				
				} else if(m.equals("Trip")) {
					TripData.Sync.setDataResult(Ctx, result);
				
				} else if(m.equals("Tracking")) {
					TrackingData.Sync.setDataResult(Ctx, result);

				} else if(m.equals("Facilities")) {
					FacilityData.Sync.setDataResult(Ctx, result);

				} else if(m.equals("Tags")) {
					TagsData.Sync.setDataResult(Ctx, result);

				} else if(m.equals("Checkpoints")) {
					CheckpointData.Sync.setDataResult(Ctx, result);

				} else if(m.equals("Checkpoints_Control")) {
					CheckpointControlData.Sync.setDataResult(Ctx, result);

				} else {
					// When a generic module's local id is replaced by the server id, child rows
					// pointing at the old id are moved to the new one. Example: a sale replaced
					// from id x to id y updates every cashregister_sale_pos row with sale_id x to
					// y.
					BaseData.replaceIds(BaseData.getClassFromModule(m), Ctx, result, new BaseData.IReplaceIds() {
						@Override
						public void onReplaceIds(String module, long oldId, long newId, SQLiteDatabase db) {
							// Only cashregister_sales and dispoposition have dependent tables
							// updated here; other modules only get the replacement done inside
							// replaceIds.
							if (module.equals("cashregister_sales")) {
								ContentValues cV = new ContentValues();
								cV.put("sale_id", Long.valueOf(newId));
								db.update("cashregister_sale_pos", cV, "sale_id = ? ", new String[] { String.valueOf(oldId) });

							} else if (module.equals("dispoposition")) {
                                ContentValues cV = new ContentValues();
                                cV.put("dispo_position_id", Long.valueOf(newId));
                                db.update("dpeb", cV, "dispo_position_id = ? ", new String[]{String.valueOf(oldId)});
                            }
						}
					});
				}
	           
			} catch(Exception e) {
				   
			}	
			
			Calendar tock = DF.Now();
			// Integer division of the milliseconds by 1000, so 1999 ms is logged as 1 second.
			long elapsedMillis = tock.getTimeInMillis() - now.getTimeInMillis();
			Log.d("ICM5","Multisync Set "+m+": "+ elapsedMillis/1000 +" seconds");

		} catch(Exception e) {
			
		}

	}
	
	/**
	 * Routes each loaded module to its handler by name. Most handlers take an org.json JSONObject,
	 * so the Gson object is converted through toString; AssignmentData, BookingData and the
	 * generic path take it as is.
	 */
	private static void parseLoadData(Context Ctx, JsonObject jObj, AbstractMap.SimpleEntry<String,String> ... options) {
		try {
			String m = jObj.get("module").getAsString();
			Calendar now = DF.Now();

			// A failing handler is caught here so the remaining modules of the reply can still be
			// applied.
			try {	
				if(m.equals("Assignments"))
					AssignmentData.Sync.setLoadResult(Ctx, jObj);

				else if(m.equals("Bookings")) {
					// isSyncAssignments is true only when options include method=SyncAssignments,
					// as sent by SyncAssignments and by SyncFromSource sources that add options.
					// The result is passed to BookingData together with -1L.
					boolean isSyncAssignments=false;
					for(AbstractMap.SimpleEntry<String,String> e : options){
						if(e.getKey().equals("method") && e.getValue().equals("SyncAssignments")){
							isSyncAssignments=true;
						}
					}
						BookingData.Sync.setLoadResult(Ctx, jObj, -1L, isSyncAssignments);

				} else if(m.equals("Notices"))
					NoticeData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));
				
				else if(m.equals("AssignmentResources"))
					AssignmentResourceData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));
				
				else if(m.equals("Resources"))
					ResourceData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));
				
				else if(m.equals("Employees"))
					EmployeeData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));
				
				else if(m.equals("Vehicles"))
					VehicleData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));
				
				else if(m.equals("Trips"))
					TripData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));
				
				else if(m.equals("Generics"))
					GenericsData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));

				else if(m.equals("Tags"))
					TagsData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString())); 

				else if(m.equals("Facilities")) 
					FacilityData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString())); 

				else if(m.equals("Checkpointoptions"))
					CheckpointOptionData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString())); 

				else if(m.equals("Checkpoints_Control"))
					CheckpointControlData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()));

				else if(m.equals("Checkpoints")) {
					// Stays -1 unless a facilityId option is present, which only
					// SyncFacilityManagement passes.
					long fcId = -1;

					// If the option appears more than once, the last one wins.
					for(AbstractMap.SimpleEntry<String,String> e : options){
						if(e.getKey().equals("facilityId")){
							fcId = Long.valueOf(e.getValue());
						}
					}

					CheckpointData.Sync.setLoadResult(Ctx, new JSONObject(jObj.toString()),fcId); 
				} else {
					// Any other module name is mapped to its class by BaseData.getClassFromModule
					// and loaded generically.
					BaseData.setLoadResult(BaseData.getClassFromModule(m), Ctx, jObj);
				}
				
			} catch(Exception e) {

			}

			Calendar tock = DF.Now();
			// Elapsed time is logged in whole seconds, as in parseSetData.
			long elapsedMillis = tock.getTimeInMillis() - now.getTimeInMillis();
			Log.d("ICM5","Multisync Load "+m+": "+ elapsedMillis/1000 +" seconds");

		} catch(Exception e) {
			
		}
	  
	}
	
	/**
	 * Runs open SQL requests locally, stores each outcome on its RequestData row, then uploads
	 * those rows with a setdata-only Start call.
	 */
	private static void handleRequests(final Context Ctx) {
		// Execute all open SQL requests locally
		SQLiteDatabase db = DbHelper.getInstance(Ctx).getReadableDatabase();
		// Only requests marked as SQL are run; the others stay open and untouched.
		List<RequestData> openRequests = RequestData.getOpened(Ctx);
		for (RequestData reqData : openRequests) {
			if (!reqData.isSQLRequest()) {
				continue;
			}

			String query = reqData.getRequestData();
			try {
				// A query whose lowercased text begins with "select" returns rows. Anything else,
				// including a query with leading spaces, is run with execSQL.
				if (query.toLowerCase().startsWith("select")) {
					// Store result in JSON field
					JSONArray arr = new JSONArray();

					Cursor cursor = db.rawQuery(query,null);
					// On an empty result moveToFirst leaves the cursor after the last row, so the
					// loop is skipped and the response is "[]".
					cursor.moveToFirst();

					// Each row becomes one JSON object mapping column name to getString value.
					while (!cursor.isAfterLast()) {
						int totalColumns = cursor.getColumnCount();
						JSONObject item = new JSONObject();
						for (int i = 0; i < totalColumns; i++) {
							if (cursor.getColumnName(i) != null) {
								try {
									// A column that cannot be read as a string is left out of that
									// row's object instead of failing the request.
									item.put(cursor.getColumnName(i),cursor.getString(i));
								} catch (Exception ex2) {}
							}
						}
						arr.put(item);

						cursor.moveToNext();
					}

					cursor.close();

					// The stored response is the JSON array text, e.g. one row with columns id and
					// name gives [{"id":"1","name":"x"}].
					reqData.setResponseData(arr.toString());

				} else {
					// Non select query
					db.execSQL(query);

					reqData.setResponseData("OK");
				}
			} catch (Exception ex) {
				// A failing query stores the exception message as its response.
				reqData.setResponseData(ex.getMessage());
			}

			// Every processed SQL request is marked local and saved, whatever its outcome.
			reqData.setLocal(Boolean.valueOf(true));
			reqData.save(db,Ctx);
		}
		DbHelper.Close(db);

		// Sync results to backend
		try {
			JSONObject obj = new JSONObject();
			// The send payload is checked for a non-empty "data" array so an empty upload is not
			// sent.
			JSONObject setData = BaseData.getSendData(RequestData.class, Ctx);

			if (setData.getJSONArray("data").length() > 0)  {
				JSONArray sets = new JSONArray();
				addMultiSyncData(sets, setData);

				obj.put("setdata", sets);

				// Sent through Start, so a reply that again carries requests runs handleRequests
				// again.
				Start(Ctx, obj, new Syncer.OnCallback() {
					@Override
					public void onCallback(F5Return result) {
						// On an error reply the stored responses are kept and can be sent with a
						// later handleRequests upload.
						if (result.isError())
							return;
						SQLiteDatabase db = DbHelper.getInstance(Ctx).getWritableDatabase();
						// After a successful upload, each request row that has a non-empty
						// response is deleted.
						String sql = "delete from request_data where response_data != ''";
						db.execSQL(sql);
						DbHelper.Close(db);
					}
				});
			}

		} catch (Exception ex) {

		}
	}
}
