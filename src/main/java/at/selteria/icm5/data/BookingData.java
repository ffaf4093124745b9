/*
 * Holds one time booking of a user (assignment, begin, end, hours, type and flags) and moves it
 * between the SQLite table bookings, server JSON and sync requests. Table rows are read back by
 * position in the order of BookingDb.ALL_COLUMNS. Times are kept as epoch seconds and flags as -1
 * for true and 0 for false, both in the table and in JSON. Most static queries select by local
 * calendar day and user and skip rows marked remove, and generateBooking and generatePause build
 * unsaved bookings whose begin follows the day's latest end. Delete and copyToNewBookingForSquad
 * set the local mark, and Delete also sets remove, to -1; GetSendData collects such rows for
 * Sync.Send, and Sync.setLoadResult writes server deletions and saves back. Context overloads open
 * and close the database themselves, while SQLiteDatabase overloads leave closing to the caller.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.R;
import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.EmployeeForBooking;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.SyncInfo;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.LastSync;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypertrack.hyperlog.HyperLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingData extends BaseData_Old implements Cloneable
{
	private static final String TAG = "BookingData";
	
	private long 			userId;
	/**
	 * Boxed so it can be null, but Load from the table or JSON stores 0 rather than null when the
	 * value is missing.
	 */
	private Long 			assignmentId;
	private String 			assignmentTitle;
    private String 			assignmentNr;
	private Calendar 		date;
	private Calendar 		begin;
	private Calendar 		end;
    /**
     * Derived from begin and end by calcHours and the generators, but Load also sets it directly,
     * so it reflects whichever of these ran last.
     */
    private double 			hours;
    private String 			title;
	private String 			comment;
    private int				attachmentcount;
    private String			username;
    /**
     * Starts as an empty string; Load copies whatever the source holds, which is null for a NULL
     * column.
     */
    private String			tagId = "";
    private Long            facilityId;
    private Long            genericsId;
    private Long            absenceRefId;
    private String          genericsTitle;
    /**
     * User ids of other people on this booking; the table and JSON carry it as a comma-separated
     * string, see getOtherUserIdsString and setOtherUserIds(String).
     */
    private Vector<Long>	otherUserIds = new Vector<>();
    /**
     * Get and GetForAssignment leave out rows where this is -1; the table and JSON carry the plain
     * integer.
     */
    private int				removeOwn;
    /**
     * Persisted by its ordinal, so the order of the BookingType constants is part of the stored
     * format.
     */
    private BookingType 	bookingType;
    /**
     * True for a new object, but Load sets it true only when the stored value is -1; generatePause
     * turns it off.
     */
    private boolean			balance_hour = true;
    private String          color;
    /**
     * Text list of attachment ids; the attachment filter in Get excludes rows whose value is SQL
     * NULL or the text null.
     */
    private String          attachmentIds = "";
    private String          checklistEntryIds = "";
    private Long            checklistId;
    private Boolean         blockCutting;
    private Long            locationId;
    /**
     * Not a table column: it is filled only by Get when customer names are requested, from the
     * matching assignment.
     */
    private String          customerName;
    /**
     * Shared by bookings that belong together; GetConnected finds the others with the same value,
     * and an empty string means there are none.
     */
    private String          connectionGuid;
    private Boolean         hasDownloadableAttachments;
    /**
     * Kept in memory only; neither Save nor JSON writes it.
     */
    private Boolean         checked;

	/**
	 * Gives the boxed flags and text fields non-null starting values, so the unboxing getters such
	 * as isBlockCutting and the isEmpty check in GetConnected work on a fresh object; title,
	 * comment, username and the id fields stay null.
	 */
	public BookingData()
    {
        removeOwn = 0;
        color = "";
        blockCutting = false;
        customerName = "";
        connectionGuid = "";
        hasDownloadableAttachments = false;
        bookingType = BookingType.BOOKING;
        checked = false;
    }
	
	public long 		getUserId									() { return this.userId; }
	public Long 		getAssignmentId								() { return this.assignmentId; }
	public String 		getAssignmentTitle							() { return this.assignmentTitle; }
	public String 		getAssignmentNr								() { return this.assignmentNr; }
	public Long 		getChecklistId								() { return this.checklistId; }
	public Calendar 	getDate										() { return this.date; }
	public Calendar 	getBegin									() { return this.begin; }
	public Calendar 	getEnd										() { return this.end; }
	public double 		getHours									() { return this.hours; }
    /**
     * Falls back to the assignment title when no title of its own is set; for example, title ""
     * with assignmentTitle "Site A" gives "Site A". Save and JSON write this fallback, so after a
     * round trip the title field holds the assignment title.
     */
    public String 		getTitle									() { return this.title == null || this.title.isEmpty() ? this.assignmentTitle : this.title; }
	public String 		getComment									() { return this.comment; }
	public int  		getAttachmentCount					        () { return this.attachmentcount; }
	public String 		getAttachmentIds					        () { return this.attachmentIds; }
	public String 		getChecklistEntryIds					    () { return this.checklistEntryIds; }
	public String 		getHoursAsTime								() { return DF.HoursToTime(this.hours); }
	public String		getUsername									() { return username; }
	public String		getTagId									() { return tagId; }
	public Long     	getFacilityId								() { return facilityId; }
	public Long     	getGenericsId								() { return genericsId; }
	public String   	getGenericsTitle							() { return genericsTitle; }
	public String   	getCustomerName								() { return customerName; }
    public String   	getConnectionGuid							() { return connectionGuid; }

    public Vector<Long>	getOtherUserIds								() { return otherUserIds; }
    /**
     * Joins the ids with commas and drops the trailing one: [5, 7] gives "5,7" and an empty vector
     * gives "". setOtherUserIds(String) reads this format back.
     */
    public String		getOtherUserIdsString						()
    {
        String ret = "";

        for(Long uid : otherUserIds)
            ret += uid + ",";

        if(ret.length() > 0)
            ret = ret.substring(0,ret.length() -1);

        return ret;
    }
    public int  		getRemoveOwn								() { return removeOwn; }
    public BookingType getBookingType								() { return bookingType; }
    public boolean		isBalance_hour								() { return balance_hour; }
    /**
     * A booking is open when it has no end, which matches the stored end of 0 that Save writes and
     * GetOpened looks for.
     */
    public boolean		isOpened									() { return getEnd() == null ? true : false; }

    public boolean		isBlockCutting								() { return blockCutting; }
    public String		getColor									() { return color; }
    public Long  		getLocationId							    () { return locationId; }
    public Long  		getAbsenceRefId							    () { return absenceRefId; }
    public boolean		hasDownloadableAttachments					() { return hasDownloadableAttachments; }
    public Boolean		getChecked									() { return checked; }

	// region ### SETTER ###

    public void         setUserId									(long value)		{ this.userId = value; }
    public void         setAssignmentId								(Long value)		{ this.assignmentId = value; }
    public void         setAssignmentTitle							(String value)		{ this.assignmentTitle = value; }
    public void         setAssignmentNr								(String value)		{ this.assignmentNr = value; }
    public void         setDate										(Calendar date)		{ this.date = date; }
    public void         setBegin									(Calendar value)	{ this.begin = value;  }
    public void         setEnd										(Calendar value)	{ this.end = value; }
    public void         setHours									(double value)		{ this.hours = value; }
    public void         setTitle									(String value)		{ this.title = value; }
    public void         setComment									(String value)		{ this.comment = value; }
    public void         setAttachmentcount							(int value)			{ this.attachmentcount = value; }
    public void         setAttachmentIds							(String value)		{ this.attachmentIds = value; }
    public void         setChecklistId								(Long value)		{ this.checklistId = value; }
    public void         setChecklistEntryIds						(String value)		{ this.checklistEntryIds = value; }
    public void         setBlockCutting								(boolean value)		{ this.blockCutting = value; }
    public void			setUsername									(String value)		{ this.username = value; }
    public void			setTagId									(String value)		{ this.tagId = value; }
    public void			setFacilityId								(Long value)		{ this.facilityId = value; }
    public void			setGenericsId								(Long value)		{ this.genericsId = value; }
    public void			setGenericsTitle							(String value)		{ this.genericsTitle = value; }
    public void			setBookingType								(BookingType value)	{ this.bookingType = value; }
    /**
     * Maps a stored ordinal back to the enum (0 BOOKING, 1 ABSENCE, 2 PAUSE); any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public void			setBookingType								(int bt)			{ this.setBookingType(BookingType.values()[bt]); }
    public void			setColor									(String value)		{ this.color = value; }
    /**
     * Returns this so calls can be chained.
     */
    public BookingData  setCustomerName				                (String value)		{ this.customerName = value; return this; }
    public void			setBalance_hour								(boolean value)		{ this.balance_hour = value; }

    /**
     * Keeps the given vector itself, so later changes made by the caller show up in this booking.
     */
    public void         setOtherUserIds								(Vector<Long> value)
    {
        otherUserIds = value;
    }

    /**
     * Parses the comma-separated form and skips empty items: "5,,7" gives [5, 7] and "" gives an
     * empty vector. value must not be null, and each item must parse as a long or
     * NumberFormatException is thrown.
     */
    public void         setOtherUserIds								(String value)
    {
        otherUserIds = new Vector<>();
        String[] items = value.split(",");

        for(String item : items)
        {
            if(item.equals(""))
                continue;

            otherUserIds.add(Long.valueOf(item));
        }
    }

    public void         setAbsenceRefId								(Long value)			    {
	    this.absenceRefId = value;
    }

    /**
     * Works on the live vector returned by getOtherUserIds and ignores duplicates; the set call
     * stores the same object again.
     */
    public void         addOtherUserId								(Long value)
    {
        Vector<Long> tmp = getOtherUserIds();

        if(!tmp.contains(value))
            tmp.add(value);

        this.setOtherUserIds(tmp);
    }

    public void         removeOtherUserId							(Long value)
    {
        Vector<Long> tmp = getOtherUserIds();

        // value is a Long, so Vector.remove(Object) runs and removes the first equal element; an
        // int argument would select remove(int index) instead.
        if(tmp.contains(value))
            tmp.remove(value);

        this.setOtherUserIds(tmp);
    }


    public void         setConnectionGuid							(String value)			{ this.connectionGuid = value; }
    public void         setRemoveOwn								(int value)				{ this.removeOwn = value; }

    /**
     * Leaves hours unchanged when begin or end is missing, so an open booking keeps whatever hours
     * it had; otherwise hours come from end and begin with minute truncation requested.
     */
    public void			calcHours						            ()
	{
		if(getEnd() == null || getBegin() == null)
			return;

		this.setHours(DF.GetHours(getEnd(), getBegin(), DF.TruncMode.MINUTE));
	}

	public void         setLocationId								(Long value)			{ this.locationId = value; }

	/**
	 * Builds an unsaved copy for another squad member. A negative generated id marks it as local
	 * only (see Delete), local -1 puts it into GetSendData, and modified time 0 stays until
	 * Save(Context) sets it. User id, comment, other user ids and flags keep the constructor
	 * defaults, while begin, end and date are the same Calendar objects as in this booking, so
	 * changing one changes both.
	 */
	public BookingData	copyToNewBookingForSquad					(Context context)
	{
		BookingData ret = new BookingData();

		ret.setId(Functions.GenerateId() * -1);
		ret.setCreatedTime(DF.ToLong(DF.Now()));
		ret.setModifiedTime(0);
		ret.setLocal(-1);
		ret.setAssignmentId(this.getAssignmentId());
		ret.setAssignmentNr(this.getAssignmentNr());
		ret.setAssignmentTitle(this.getAssignmentTitle());
		ret.setBegin(this.getBegin());
		ret.setEnd(this.getEnd());
		ret.setBookingType(this.getBookingType());
		ret.setCustomerName(this.getCustomerName());
		ret.setDate(this.getDate());
		ret.setHours(this.getHours());
		ret.setTitle(this.getTitle());

		return ret;
	}

    public void         setHasDownloadableAttachments				(boolean value)		{ this.hasDownloadableAttachments = value; }

    public void			changeDateAndSuggestTimes 					(Context context, Calendar newDay)
	{
		// The default begin is 08:00 on the new day, replaced by the latest end already booked
		// that day whose booking began by now.
		Calendar beginTime 	= 	DF.MergeDateAndTime(newDay, "08:00");
		Calendar lastBooking =	GetLastEnd(context, newDay, true);

		if(lastBooking != null)
			beginTime = lastBooking;

		Calendar 	endTime =	DF.Now();

		// End is now but never earlier than begin: a last end of 10:30 with now at 09:00 moves end
		// to 10:30. Date and begin always share one Calendar object, and end shares it too when it
		// is moved up to begin.
		if(DF.CompareCalendarDateTime(beginTime, endTime) > 0)
			endTime = beginTime;

		this.setDate(beginTime);
		this.setBegin(beginTime);
		this.setEnd(endTime);
		
		this.calcHours();
	}

	public void			setBeginEnd 					(Context context, DispoPositionData dispoPos, Calendar day)
	{
		// A given day takes precedence over the dispo position; when both are null only calcHours
		// runs on the existing times.
		if(day != null)
			this.changeDateAndSuggestTimes(context, day);

		else if(dispoPos != null)
		{
			// Date and begin share one Calendar built from the position's dateFrom.
			Calendar begin = DF.FromLong(dispoPos.getDateFrom());
			Calendar end = DF.FromLong(dispoPos.getDateTo());

			this.setDate(begin);
			this.setBegin(begin);
			this.setEnd(end);
		}

		this.calcHours();
	}

	public BookingData 		setChecked									(Boolean value)
	{
		this.checked = value;

		return this;
	}

	public boolean		isOverlapping								(BookingData comparableBooking)
    {
        // The result is DF.Crossing on both begin/end pairs; an open booking passes its null end
        // into that check. GetOverlappingBookings calls this on each stored booking of the day.
        if(DF.Crossing(this.getBegin(), this.getEnd(), comparableBooking.getBegin(), comparableBooking.getEnd()))
            return true;

        return false;
    }
// endregion



	// region ### BACKEND ###
	public abstract static class BookingDb implements BaseColumns
	{
		/**
		 * Table and column names for bookings, plus the matching keys in server JSON, where the
		 * comment travels as INFO and the attachment count as ATTACHMENTS.
		 */
		public static final String TABLE_NAME 			 			= "bookings";
		public static final String COLUMN_NAME_USERID 			  	= "userid";
		public static final String COLUMN_NAME_ASSIGNMENT_ID 	  	= "assignment_id";
		public static final String COLUMN_NAME_ASSIGNMENT_TITLE 	= "assignment_title";
		public static final String COLUMN_NAME_ASSIGNMENT_NR 	  	= "assignment_nr";
		public static final String COLUMN_NAME_DATE 	  			= "booking_date";
		public static final String COLUMN_NAME_BEGIN 	  			= "booking_begin";
		public static final String COLUMN_NAME_END 					= "booking_end";
        public static final String COLUMN_NAME_HOURS 				= "booking_hours";
        public static final String COLUMN_NAME_TITLE 				= "title";
		public static final String COLUMN_NAME_COMMENT 				= "comment";
        public static final String COLUMN_NAME_ATTACHMENT_COUNT 	= "attachment_count";
        public static final String COLUMN_NAME_USERNAME 			= "username";

        public static final String COLUMN_NAME_TAG_ID 				= "tag_id";
        public static final String COLUMN_NAME_FACILITY_ID 			= "facility_id";
        public static final String COLUMN_NAME_GENERICS_ID 			= "generics_id";
        public static final String COLUMN_NAME_OTHER_USERIDS 		= "other_userids";
        public static final String COLUMN_NAME_REMOVEOWN 			= "removeown";
        public static final String COLUMN_NAME_BOOKINGTYPE 			= "bookingtype";
        public static final String COLUMN_NAME_BALANCE_HOUR			= "balance_hour";
        public static final String COLUMN_NAME_COLOR			    = "color";
        public static final String COLUMN_NAME_ATTACHMENT_IDS 	    = "attachment_ids";
        public static final String COLUMN_NAME_CHECKLISTENTRY_IDS	= "checklistentry_ids";
        public static final String COLUMN_NAME_CHECKLIST_ID 	    = "checklist_id";
        public static final String COLUMN_NAME_BLOCK_CUTTING 	    = "block_cutting";
        public static final String COLUMN_NAME_BOOKING_LOCATION 	= "location_id";
        public static final String COLUMN_NAME_CONNECTION_GUID 	    = "connection_guid";
        public static final String COLUMN_NAME_GENERICS_TITLE 	    = "generics_title";
        public static final String COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS = "has_downloadable_attachments";

        /**
         * Keys used by Load(JSONObject) and JSON(); those two methods write ID, LAST_SYNC,
         * TIME_CREATED, TIME_MODIFIED and REMOVE as literals.
         */
        public static final String JSON_NAME_USERID 				= "USERID";
        public static final String JSON_NAME_ASSIGNMENT_ID 			= "ASSIGNMENT_ID";
        public static final String JSON_NAME_ASSIGNMENT_TITLE 		= "ASSIGNMENT_TITLE";
        public static final String JSON_NAME_ASSIGNMENT_NR 			= "ASSIGNMENT_NR";
        public static final String JSON_NAME_DATE 			  		= "BOOKING_DATE";
        public static final String JSON_NAME_BEGIN 					= "BOOKING_BEGIN";
        public static final String JSON_NAME_END 					= "BOOKING_END";
        public static final String JSON_NAME_HOURS					= "BOOKING_HOURS";
        public static final String JSON_NAME_TITLE 					= "TITLE";
        public static final String JSON_NAME_COMMENT 				= "INFO";
        public static final String JSON_NAME_ATTACHMENT_COUNT 		= "ATTACHMENTS";
        public static final String JSON_NAME_USERNAME 				= "USERNAME";
        public static final String JSON_NAME_TAG_ID 				= "TAG_ID";
        public static final String JSON_NAME_FACILITY_ID 			= "FACILITY_ID";
        public static final String JSON_NAME_GENERICS_ID            = "GENERICS_ID";
        public static final String JSON_NAME_OTHER_USERIDS 			= "OTHER_USERIDS";
        public static final String JSON_NAME_REMOVEOWN 				= "REMOVEOWN";
        public static final String JSON_NAME_BOOKINGTYPE 			= "BOOKINGTYPE";
        public static final String JSON_NAME_BALANCE_HOUR			= "BALANCE_HOUR";
        public static final String JSON_NAME_COLOR			        = "COLOR";
        public static final String JSON_NAME_ATTACHMENT_IDS 	    = "ATTACHMENT_IDS";
        public static final String JSON_NAME_CHECKLISTENTRY_IDS		= "CHECKLISTENTRY_IDS";
        public static final String JSON_NAME_CHECKLIST_ID	    	= "CHECKLIST_ID";
        public static final String JSON_NAME_BLOCK_CUTTING 	    	= "BLOCK_CUTTING";
        public static final String JSON_NAME_BOOKING_LOCATION 		= "LOCATION_ID";
        public static final String JSON_NAME_CONNECTION_GUID 	    = "CONNECTION_GUID";
        public static final String JSON_NAME_GENERICS_TITLE 	    = "GENERICS_TITLE";
        public static final String JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS = "HAS_DOWNLOADABLE_ATTACHMENTS";

        /**
         * This order is the cursor index order that Load(SQLiteDatabase, Cursor) reads by
         * position, from _ID at 0 to generics_title at 33. A new column must be added here and
         * read at the same index in Load.
         */
        public static final String[] ALL_COLUMNS = new String[]
        {
                _ID,
                "last_sync",
                "local",
                "remove",
                "time_created",
                "time_modified",
                COLUMN_NAME_USERID,
                COLUMN_NAME_ASSIGNMENT_ID,
                COLUMN_NAME_ASSIGNMENT_TITLE,
                COLUMN_NAME_ASSIGNMENT_NR,
                COLUMN_NAME_DATE,
                COLUMN_NAME_BEGIN,
                COLUMN_NAME_END,
                COLUMN_NAME_HOURS,
                COLUMN_NAME_TITLE,
                COLUMN_NAME_COMMENT,
                COLUMN_NAME_ATTACHMENT_COUNT,
                COLUMN_NAME_USERNAME,
                COLUMN_NAME_TAG_ID,
                COLUMN_NAME_FACILITY_ID,
                COLUMN_NAME_GENERICS_ID,
                COLUMN_NAME_OTHER_USERIDS,
                COLUMN_NAME_REMOVEOWN,
                COLUMN_NAME_BOOKINGTYPE,
                COLUMN_NAME_BALANCE_HOUR,
                COLUMN_NAME_COLOR,
                COLUMN_NAME_ATTACHMENT_IDS,
                COLUMN_NAME_CHECKLIST_ID,
                COLUMN_NAME_CHECKLISTENTRY_IDS,
                COLUMN_NAME_BLOCK_CUTTING,
                COLUMN_NAME_BOOKING_LOCATION,
		        COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS,
		        COLUMN_NAME_CONNECTION_GUID,
		        COLUMN_NAME_GENERICS_TITLE
        };

		/**
		 * Its column order differs from ALL_COLUMNS (has_downloadable_attachments comes before
		 * location_id), which does not matter because queries name their columns. Hours is
		 * declared INTEGER but receives a double; SQLite keeps a fractional value such as 1.5 as
		 * REAL, and Load reads it with getDouble.
		 */
		public static final String SQL_CREATE_ENTRIES =
				"CREATE TABLE " + BookingDb.TABLE_NAME + " ("
						+ BookingDb._ID + " INTEGER PRIMARY KEY,"
						
				   		+ "last_sync"		 		+ " INTEGER,"
						+ "local" 					+ " INTEGER,"
						+ "remove" 					+ " INTEGER,"
						+ "time_created" 			+ " INTEGER,"
						+ "time_modified" 			+ " INTEGER,"
						
						+ COLUMN_NAME_USERID 			  		+ " INTEGER,"
						+ COLUMN_NAME_ASSIGNMENT_ID 			+ " INTEGER,"
						+ COLUMN_NAME_ASSIGNMENT_TITLE 		  	+ " TEXT,"
						+ COLUMN_NAME_ASSIGNMENT_NR 			+ " TEXT,"
						+ COLUMN_NAME_DATE 						+ " INTEGER,"
						+ COLUMN_NAME_BEGIN 	  				+ " INTEGER,"
						+ COLUMN_NAME_END 						+ " INTEGER,"
                        + COLUMN_NAME_HOURS 					+ " INTEGER,"
                        + COLUMN_NAME_TITLE 		  			+ " TEXT,"
						+ COLUMN_NAME_COMMENT 					+ " TEXT,"
                        + COLUMN_NAME_ATTACHMENT_COUNT 			+ " INTEGER,"
                        + COLUMN_NAME_USERNAME 					+ " TEXT,"
                        + COLUMN_NAME_TAG_ID 					+ " TEXT,"
                        + COLUMN_NAME_FACILITY_ID 				+ " INTEGER,"
                        + COLUMN_NAME_GENERICS_ID 				+ " INTEGER,"
                        + COLUMN_NAME_OTHER_USERIDS 			+ " TEXT,"
                        + COLUMN_NAME_REMOVEOWN 				+ " INTEGER,"
                        + COLUMN_NAME_BOOKINGTYPE 				+ " INTEGER,"
                        + COLUMN_NAME_BALANCE_HOUR 				+ " INTEGER,"
                        + COLUMN_NAME_COLOR 					+ " TEXT,"
                        + COLUMN_NAME_ATTACHMENT_IDS 			+ " TEXT,"
                        + COLUMN_NAME_CHECKLIST_ID 				+ " INTEGER,"
                        + COLUMN_NAME_CHECKLISTENTRY_IDS 		+ " TEXT,"
		        		+ COLUMN_NAME_BLOCK_CUTTING 			+ " INTEGER,"
				        + COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS + " INTEGER,"
		        		+ COLUMN_NAME_BOOKING_LOCATION 			+ " INTEGER,"
		        		+ COLUMN_NAME_CONNECTION_GUID	    	+ " TEXT,"
				        + COLUMN_NAME_GENERICS_TITLE	    + " TEXT"
                        
				+ " )";
		
		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + BookingDb.TABLE_NAME;
		
		/**
		 * Empties the table but keeps its schema.
		 */
		public static final String SQL_DELETE_ENTRIES = "DELETE FROM " + BookingDb.TABLE_NAME;
		
		/**
		 * One slot per position, with empty strings where a position holds nothing for this table.
		 * The zero-based slot 12 creates the table, and later slots add columns with the ALTER
		 * statements below.
		 */
		public static final String[] SQL_VERSION_UPDATE = new String[]
		{
			"", "", "", "", "", "", "", "", "", "", "", "",
			BookingDb.SQL_CREATE_ENTRIES,
			"", "", "", "", BookingDb.SQL_ADD_USERNAME, "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			BookingDb.SQL_ADD_TAG_ID, BookingDb.SQL_ADD_FACILITY_ID,
			"", "", "", "", "", "", "", "", "", BookingDb.SQL_ADD_GENERICS_ID,
			BookingDb.SQL_ADD_OTHER_USERIDS, "",
			BookingDb.SQL_ADD_REMOVEOWN, "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", BookingDb.SQL_ADD_BOOKINGTYPE, "",
			BookingDb.SQL_ADD_BALANCE_HOUR, "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", BookingDb.SQL_ADD_COLOR, "",
			BookingDb.SQL_ADD_ATTACHMENT_IDS, "", "", "", "", "", "",
			BookingDb.SQL_ADD_CHECKLIST_ID,
			BookingDb.SQL_ADD_CHECKLISTENTRY_IDS, "", "", "", "",
			BookingDb.SQL_ADD_BLOCK_CUTTING, "", "",
			BookingDb.SQL_ADD_BOOKING_LOCATION, "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", BookingDb.SQL_ADD_HAS_DOWNLOADABLE_ATTACHMENTS, "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			BookingDb.SQL_ADD_BOOKING_CONNECTION_GUID,
			BookingDb.SQL_ADD_HAS_DOWNLOADABLE_ATTACHMENTS, "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", BookingDb.SQL_ADD_GENERICS_TITLE
		};

		/**
		 * These are compile-time constants, so SQL_VERSION_UPDATE above can name them through
		 * BookingDb even though they are declared later; a value that stopped being a constant
		 * expression would be null in that array.
		 */
		public static final String SQL_ADD_USERNAME = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_USERNAME + "  TEXT";
		public static final String SQL_ADD_TAG_ID = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_TAG_ID + "  TEXT";
		public static final String SQL_ADD_FACILITY_ID = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_FACILITY_ID + "  INTEGER";
		public static final String SQL_ADD_GENERICS_ID = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_GENERICS_ID + "  INTEGER";
		public static final String SQL_ADD_OTHER_USERIDS = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_OTHER_USERIDS + "  TEXT";
		public static final String SQL_ADD_REMOVEOWN = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_REMOVEOWN + "  INTEGER";
		public static final String SQL_ADD_BOOKINGTYPE = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_BOOKINGTYPE + "  INTEGER";
		public static final String SQL_ADD_BALANCE_HOUR = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_BALANCE_HOUR + "  INTEGER";
		public static final String SQL_ADD_COLOR = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_COLOR + "  TEXT";
		public static final String SQL_ADD_ATTACHMENT_IDS = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_ATTACHMENT_IDS + "  TEXT";
		public static final String SQL_ADD_CHECKLIST_ID = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_CHECKLIST_ID + "  INTEGER";
		public static final String SQL_ADD_CHECKLISTENTRY_IDS = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_CHECKLISTENTRY_IDS + "  TEXT";
		public static final String SQL_ADD_BLOCK_CUTTING = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_BLOCK_CUTTING + "  INTEGER";
		public static final String SQL_ADD_BOOKING_LOCATION = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_BOOKING_LOCATION + "  INTEGER";
		public static final String SQL_ADD_BOOKING_CONNECTION_GUID = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_CONNECTION_GUID + "  TEXT";
		public static final String SQL_ADD_GENERICS_TITLE = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_GENERICS_TITLE + "  TEXT";
		public static final String SQL_ADD_HAS_DOWNLOADABLE_ATTACHMENTS = "ALTER TABLE " + BookingDb.TABLE_NAME + " ADD COLUMN " + BookingDb.COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS + "  INTEGER";

	}

	/**
	 * Opens a readable database, delegates to the SQLiteDatabase overload and closes the handle
	 * again; GetSendData uses this overload for each row.
	 */
	public void 		Load											(Context context, Cursor cursor)
	{
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
		this.Load(mDatabase, cursor);
		DbHelper.Close(mDatabase);
	}

	/**
	 * Reads by position, so the cursor must come from a query with BookingDb.ALL_COLUMNS or the
	 * same column order. NULL numeric columns come back as 0, so missing ids become 0 rather than
	 * null.
	 */
	public void 		Load											(SQLiteDatabase mDatabase, Cursor cursor)
	{
		this.setId(cursor.getLong(0));
		this.setLastSync(cursor.getLong(1));
		this.setLocal(cursor.getInt(2));
		this.setRemove(cursor.getInt(3));
		this.setCreatedTime(cursor.getLong(4));
		this.setModifiedTime(cursor.getLong(5));
		this.setUserId(cursor.getLong(6));
		this.setAssignmentId(cursor.getLong(7));
		this.setAssignmentTitle(cursor.getString(8));
		this.setAssignmentNr(cursor.getString(9));

		Calendar cal = Calendar.getInstance();
		// The table stores epoch seconds; multiplying by 1000 gives the milliseconds Calendar
		// expects, so 3600 becomes 3600000.
		cal.setTimeInMillis(cursor.getLong(10)*1000);
		this.setDate(cal);
		
		// A stored begin of 0 or NULL leaves begin as it was, which is null on a new object.
		if(cursor.getLong(11)>0)
		{
			Calendar begin = Calendar.getInstance();
			begin.setTimeInMillis(cursor.getLong(11) * 1000);
			this.setBegin(begin);			
		}

		// A stored end of 0, as Save writes for open bookings, likewise leaves end null, so
		// isOpened reports true.
		if(cursor.getLong(12)>0)
		{
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(cursor.getLong(12) * 1000);
			this.setEnd(end);			
		}

		this.setHours(cursor.getDouble(13));
		this.setTitle(cursor.getString(14));
		this.setComment(cursor.getString(15));
        this.setAttachmentcount(cursor.getInt(16));
        this.setUsername(cursor.getString(17));
        this.setTagId(cursor.getString(18));
        this.setFacilityId(cursor.getLong(19));
        this.setGenericsId(cursor.getLong(20));
        this.setOtherUserIds(cursor.getString(21));
        this.setRemoveOwn(cursor.getInt(22));
        this.setBookingType(cursor.getInt(23));
        // Flags are stored as -1 for true; any other value, including 1 or NULL, reads as false.
        this.setBalance_hour(cursor.getInt(24) == -1);
		this.setColor(cursor.getString(25));
		this.setAttachmentIds(cursor.getString(26));
		this.setChecklistId(cursor.getLong(27));
		this.setChecklistEntryIds(cursor.getString(28));
		this.setBlockCutting(cursor.getInt(29) == -1);
		this.setLocationId(cursor.getLong(30));
		this.setHasDownloadableAttachments(cursor.getInt(31) == -1);
		this.setConnectionGuid(cursor.getString(32));
		this.setGenericsTitle(cursor.getString(33));
	}

	public void 		Load											(Context context, JSONObject json)
	{
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
		this.Load(mDatabase, json);
		DbHelper.Close(mDatabase);
	}

	/**
	 * Only ID and LAST_SYNC are required: if either is missing, getLong throws, the catch logs it,
	 * and no later field is set. Missing optional numbers become 0, so ids read as 0 rather than
	 * null, and a missing hours value becomes NaN through optDouble.
	 */
	public void 		Load											(SQLiteDatabase mDatabase, JSONObject json)
	{
		try 
		{
			this.setId(json.getLong("ID"));
			this.setLastSync(json.getLong("LAST_SYNC"));
			this.setUserId(json.optLong(BookingDb.JSON_NAME_USERID));
			this.setAssignmentId(json.optLong(BookingDb.JSON_NAME_ASSIGNMENT_ID));
			this.setAssignmentTitle(Functions.optString(json, BookingDb.JSON_NAME_ASSIGNMENT_TITLE, ""));
			this.setAssignmentNr(Functions.optString(json, BookingDb.JSON_NAME_ASSIGNMENT_NR, ""));

			Calendar cal = Calendar.getInstance();
			// JSON times are also epoch seconds; a missing date gives 0 seconds, which is the Unix
			// epoch.
			cal.setTimeInMillis((long)json.optLong(BookingDb.JSON_NAME_DATE)*1000);
			this.setDate(cal);
			
			// A begin or end that is 0 or missing leaves the field as it was. Because
			// setLoadResult loads into the booking already in the table, an existing begin or end
			// is then kept rather than cleared.
			if(json.optLong(BookingDb.JSON_NAME_BEGIN, 0) != 0)
			{
				Calendar begin = Calendar.getInstance();
				begin.setTimeInMillis((long)json.optLong(BookingDb.JSON_NAME_BEGIN,0) * 1000);
				this.setBegin(begin);			
			}
	
			if(json.optLong(BookingDb.JSON_NAME_END, 0) != 0)
			{
				Calendar end = Calendar.getInstance();
				end.setTimeInMillis((long)json.optLong(BookingDb.JSON_NAME_END,0) * 1000);
				this.setEnd(end);			
			}
			
			this.setHours(json.optDouble(BookingDb.JSON_NAME_HOURS));
			this.setTitle(Functions.optString(json, BookingDb.JSON_NAME_TITLE, ""));
			this.setComment(Functions.optString(json, BookingDb.JSON_NAME_COMMENT, ""));
            this.setAttachmentcount(json.optInt(BookingDb.JSON_NAME_ATTACHMENT_COUNT, 0));
            this.setUsername(Functions.optString(json, BookingDb.JSON_NAME_USERNAME, ""));
            this.setTagId(Functions.optString(json, BookingDb.JSON_NAME_TAG_ID, ""));
            this.setFacilityId(json.optLong(BookingDb.JSON_NAME_FACILITY_ID));
			this.setGenericsId(json.optLong(BookingDb.JSON_NAME_GENERICS_ID));
            this.setOtherUserIds(Functions.optString(json, BookingDb.JSON_NAME_OTHER_USERIDS, ""));
            this.setRemoveOwn(json.optInt(BookingDb.JSON_NAME_REMOVEOWN, 0));
            this.setBookingType(json.optInt(BookingDb.JSON_NAME_BOOKINGTYPE, 0));
            // Same -1 convention as the table: only -1 sets the flag.
            this.setBalance_hour(json.optInt(BookingDb.JSON_NAME_BALANCE_HOUR, 0) == -1);
            this.setColor(json.optString(BookingDb.JSON_NAME_COLOR, ""));
            this.setAttachmentIds(json.optString(BookingDb.JSON_NAME_ATTACHMENT_IDS, ""));
			this.setChecklistId(json.optLong(BookingDb.JSON_NAME_CHECKLIST_ID));
			// optString without a default returns "" for a missing key.
			this.setChecklistEntryIds(json.optString(BookingDb.JSON_NAME_CHECKLISTENTRY_IDS));
			this.setBlockCutting(json.optInt(BookingDb.JSON_NAME_BLOCK_CUTTING, 0) == -1);
			this.setLocationId(json.optLong(BookingDb.JSON_NAME_BOOKING_LOCATION));
			this.setHasDownloadableAttachments(json.optLong(BookingDb.JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, 0L) == -1L);
			this.setConnectionGuid(Functions.optString(json, BookingDb.JSON_NAME_CONNECTION_GUID, ""));
			this.setGenericsTitle(json.optString(BookingDb.JSON_NAME_GENERICS_TITLE));
		}
		catch (Exception e) 
		{
			Log.e("ICM5", "BookingData/Load",e);
		}
	}
	
	/**
	 * Mirrors Save for the server: times as epoch seconds, end 0 for an open booking, begin left
	 * out when null, and flags as -1 or 0. A null date throws inside the try, and the method then
	 * returns null.
	 */
	public JSONObject 	JSON											()
	{
		try
		{
			JSONObject ret = new JSONObject();

            ret.put("ID", this.getId());
            ret.put("LAST_SYNC", this.getLastSync());
            ret.put("TIME_MODIFIED", this.getModifiedTime());
            ret.put("TIME_CREATED", this.getCreatedTime());

            ret.put(BookingDb.JSON_NAME_USERID, this.getUserId());
            // A null Long goes to put(String, Object), which removes the key, so null ids are left
            // out of the object rather than sent as null.
            ret.put(BookingDb.JSON_NAME_ASSIGNMENT_ID, this.getAssignmentId());
            ret.put(BookingDb.JSON_NAME_ASSIGNMENT_TITLE, this.getAssignmentTitle());
            ret.put(BookingDb.JSON_NAME_ASSIGNMENT_NR, this.getAssignmentNr());
            ret.put(BookingDb.JSON_NAME_DATE, this.getDate().getTimeInMillis()/1000);
            
            if(this.getBegin() != null)
            	ret.put(BookingDb.JSON_NAME_BEGIN, this.getBegin().getTimeInMillis()/1000);
            
            if(this.getEnd() != null)
            	ret.put(BookingDb.JSON_NAME_END, this.getEnd().getTimeInMillis()/1000);
            else
            	ret.put(BookingDb.JSON_NAME_END, 0);
            
            ret.put(BookingDb.JSON_NAME_HOURS, this.getHours());
            ret.put(BookingDb.JSON_NAME_TITLE, this.getTitle());
            ret.put(BookingDb.JSON_NAME_COMMENT, this.getComment());
            ret.put(BookingDb.JSON_NAME_ATTACHMENT_COUNT, this.getAttachmentCount());
            ret.put(BookingDb.JSON_NAME_TAG_ID, this.getTagId());
            ret.put(BookingDb.JSON_NAME_FACILITY_ID, this.getFacilityId());
			ret.put(BookingDb.JSON_NAME_GENERICS_ID, this.getGenericsId());
			ret.put(BookingDb.JSON_NAME_OTHER_USERIDS, this.getOtherUserIdsString());
			ret.put(BookingDb.JSON_NAME_REMOVEOWN,this.getRemoveOwn());
			// The type travels as its ordinal, which Load turns back through setBookingType(int).
			ret.put(BookingDb.JSON_NAME_BOOKINGTYPE, this.getBookingType().ordinal());
			ret.put(BookingDb.JSON_NAME_BALANCE_HOUR, this.isBalance_hour() ? -1 : 0);
			ret.put(BookingDb.JSON_NAME_COLOR, this.color);
			ret.put(BookingDb.JSON_NAME_ATTACHMENT_IDS, this.getAttachmentIds());
			ret.put(BookingDb.JSON_NAME_CHECKLIST_ID, getChecklistId());
			ret.put(BookingDb.JSON_NAME_CHECKLISTENTRY_IDS, getChecklistEntryIds());
			ret.put("REMOVE", getRemove());
			ret.put(BookingDb.JSON_NAME_BLOCK_CUTTING, this.isBlockCutting() ? -1 : 0);
			ret.put(BookingDb.JSON_NAME_BOOKING_LOCATION, getLocationId());
			ret.put(BookingDb.JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, this.hasDownloadableAttachments() ? -1 : 0);
            ret.put(BookingDb.JSON_NAME_CONNECTION_GUID,getConnectionGuid());
			ret.put(BookingDb.JSON_NAME_GENERICS_TITLE,getGenericsTitle());
			
			return ret;
		}
		catch (Exception e)
		{
			Log.e("ICM5", "BookingData/JSON",e);
			return null;
		}
	}

	/**
	 * Before writing, a booking whose generic has a non-zero absence type becomes an ABSENCE; if
	 * the generic lookup throws, the error is logged and the save goes on with the type unchanged.
	 * The modified time is then set to now, so both edits and Delete's soft delete get a fresh
	 * stamp.
	 */
	public  void		Save											(Context context)
	{
		// bookings with an absence generic become absences
		try
		{
			if(getGenericsId() != null && getGenericsId() != 0 && getBookingType() != BookingType.ABSENCE
					&& GenericsData.Get(context, getGenericsId()).getAbsenceTypeId() != 0)
				setBookingType(BookingType.ABSENCE);
		}
		catch (Exception e)
		{
			LogData.e(context, "BookingData.Save", e.getMessage());
		}

		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getWritableDatabase();
		this.setModifiedTime(DF.ToLong(DF.Now()));
		
		this.Save(mDatabase);
		DbHelper.Close(mDatabase);
	}
	
	/**
	 * Does not change the modified time and does not close the database; setLoadResult uses this
	 * overload for server data.
	 */
	public void 		Save											(SQLiteDatabase mDatabase)
	{
		// without an id there is nothing to save
		if(this.getId() == 0)
			return;

		ContentValues values = new ContentValues();
		// _ID is written explicitly, so negative local ids and server ids are stored as given.
		values.put(BookingDb._ID, this.getId());
		values.put("last_sync", this.getLastSync());
		values.put("local", this.getLocal());
		values.put("time_created", this.getCreatedTime());
		values.put("time_modified", this.getModifiedTime());
		values.put("remove", this.getRemove());
		
		values.put(BookingDb.COLUMN_NAME_USERID, this.getUserId());
		values.put(BookingDb.COLUMN_NAME_ASSIGNMENT_ID, this.getAssignmentId());
		values.put(BookingDb.COLUMN_NAME_ASSIGNMENT_TITLE, this.getAssignmentTitle());
		values.put(BookingDb.COLUMN_NAME_ASSIGNMENT_NR, this.getAssignmentNr());

		// A null date or begin leaves its key out: an insert then stores NULL, and an update keeps
		// the value already in the row.
		if(this.getDate() != null)
			values.put(BookingDb.COLUMN_NAME_DATE, this.getDate().getTimeInMillis()/1000);
		
		if(this.getBegin() != null)
			values.put(BookingDb.COLUMN_NAME_BEGIN, this.getBegin().getTimeInMillis()/1000);
		
		// A null end is written as 0, the value GetOpened treats as still open.
		if(this.getEnd() != null)
			values.put(BookingDb.COLUMN_NAME_END, this.getEnd().getTimeInMillis()/1000);
		else
			values.put(BookingDb.COLUMN_NAME_END, 0);
		
		values.put(BookingDb.COLUMN_NAME_HOURS, this.getHours());
		values.put(BookingDb.COLUMN_NAME_TITLE, this.getTitle());
		values.put(BookingDb.COLUMN_NAME_COMMENT, this.getComment());
		values.put(BookingDb.COLUMN_NAME_ATTACHMENT_COUNT, this.getAttachmentCount());
		values.put(BookingDb.COLUMN_NAME_USERNAME, this.getUsername());
		values.put(BookingDb.COLUMN_NAME_TAG_ID, this.getTagId());
		values.put(BookingDb.COLUMN_NAME_FACILITY_ID, this.getFacilityId());
		values.put(BookingDb.COLUMN_NAME_GENERICS_ID, this.getGenericsId());
		values.put(BookingDb.COLUMN_NAME_OTHER_USERIDS, this.getOtherUserIdsString());
		values.put(BookingDb.COLUMN_NAME_REMOVEOWN,this.getRemoveOwn());
		values.put(BookingDb.COLUMN_NAME_BOOKINGTYPE, this.getBookingType().ordinal());
		values.put(BookingDb.COLUMN_NAME_BALANCE_HOUR, this.isBalance_hour() ? -1 : 0);
		values.put(BookingDb.COLUMN_NAME_COLOR, this.getColor());
		values.put(BookingDb.COLUMN_NAME_ATTACHMENT_IDS, this.getAttachmentIds());
		values.put(BookingDb.COLUMN_NAME_CHECKLIST_ID, this.getChecklistId());
		values.put(BookingDb.COLUMN_NAME_CHECKLISTENTRY_IDS, this.getChecklistEntryIds());
		values.put(BookingDb.COLUMN_NAME_BLOCK_CUTTING, this.isBlockCutting() ? -1 : 0);
		values.put(BookingDb.COLUMN_NAME_BOOKING_LOCATION, this.getLocationId());
		values.put(BookingDb.COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, this.hasDownloadableAttachments() ? -1 : 0);
		values.put(BookingDb.COLUMN_NAME_CONNECTION_GUID,this.getConnectionGuid());
		values.put(BookingDb.COLUMN_NAME_GENERICS_TITLE,this.getGenericsTitle());

        if (!hasId(BookingDb.TABLE_NAME, mDatabase))
            mDatabase.insert(BookingDb.TABLE_NAME, null, values);
        
        else
            mDatabase.update(BookingDb.TABLE_NAME, values, BookingDb._ID + " = " + this.getId(), null);
    }
	
	public  void		Delete											(Context context)
	{
		// bookings with a negative id only exist locally and are deleted directly
		if(this.getId() < 0)
		{
			SQLiteDatabase mDatabase = DbHelper.getInstance(context).getWritableDatabase();
			mDatabase.delete
			(	BookingDb.TABLE_NAME, 
				BookingDb._ID + "=?",
				new String[]{String.valueOf(this.getId())}
			);       
			DbHelper.Close(mDatabase);
		}
		else
		{
			// Stored bookings are only marked: remove -1 hides them from the queries and puts them
			// into GetSendData, local -1 marks them as changed, and Save(Context) sets a new
			// modified time.
			this.setRemove(-1);
			this.setLocal(-1);
			this.Save(context);
		}
	}

	/**
	 * Returns every employee from EmployeeData.GetWithTeams, each wrapped as inactive and switched
	 * to active when its id is among the other user ids.
	 */
	public  Vector<EmployeeForBooking> getEmployees							(Context context)
	{
		Vector<EmployeeForBooking> ret = new Vector<>();
		Vector<Long> otherUserIds = this.getOtherUserIds();

		for(EmployeeData employee : EmployeeData.GetWithTeams(context))
		{
			EmployeeForBooking afb = new EmployeeForBooking(employee, false);

			for(Long uid : otherUserIds)
				if(uid == employee.getId())
					afb.setActive(true);

			ret.add(afb);
		}

		return ret;
	}
	// endregion

	// region ### STATIC ###

	public static BookingData generateBooking														(Context context, Calendar day, long assignmentid, String assignmentTitle, String assignmentNr, String color, boolean legi)
	{
        // Builds an unsaved booking for the given assignment. Without legi, an open booking today
        // leads to a closing booking with no begin and an end of now; otherwise begin follows the
        // day's last end. With legi, the BOOKING_NFCMODE profile key decides whether begin
        // continues from the last end. Assignment fields, color and the current user id are set on
        // every path.
        BookingData newbooking = new BookingData();
        newbooking.setTitle(assignmentTitle);

        // The date is truncated, and two copies of day are made for the branches to move, so the
        // caller's Calendar is not changed.
        Calendar tmpBeginDeviceDay = DF.Trunc(day);
        Calendar tmpBeginDay = DF.Copy(day);
        Calendar tmpEndDay = DF.Copy(day);
        boolean noOpenBooking = false;

		if(!legi)
        {
            try
			{
                // With an open booking, the new one carries only an end of now (to the minute) and
                // 0 hours, and it is returned at once.
                if(BookingData.GetOpened(context) == null)
                {
                    Log.d("ICM5", "no opend booking");
                    noOpenBooking = true;
                }
                else {
					try
					{
						newbooking.setAssignmentId(assignmentid);
						newbooking.setAssignmentNr(assignmentNr);

						newbooking.setBegin(null);
						newbooking.setHours(0);
						newbooking.setDate(tmpBeginDeviceDay);

						newbooking.setTitle(assignmentTitle);

						newbooking.setEnd(DF.Trunc(Calendar.getInstance(), DF.TruncMode.MINUTE));
						newbooking.setAssignmentId(assignmentid);
						newbooking.setAssignmentNr(assignmentNr);
						newbooking.setAssignmentTitle(assignmentTitle);
						newbooking.setColor(color);
						newbooking.setUserId(Globals.getUserId(context));

						return newbooking;
					}
					catch (Exception e)
					{
						Log.e("ICM5", "generateBooking", e);
					}
                }
            }
            catch (Exception e)
            {
                // If the open-booking lookup throws, the code continues as if no booking were
                // open.
                Log.e("ICM5", "generateBooking", e);
                noOpenBooking = true;
            }
            if(noOpenBooking)
			{
				// wann wurde zuletzt gestempelt?
				Calendar LastTime = BookingData.GetLastEnd(context, day, true);

				// Without an earlier end that day, begin is the WTMData's start1 on day if that
				// time has already passed today, else one hour before now; without a start1, begin
				// is 07:00 on day. For example, start1 07:30 with now 09:10 gives 07:30, and with
				// now 07:00 gives 06:00.
				if(LastTime == null)
				{
					WTMData wtm = WTMData.GetWTM(context, day);

					if(wtm != null && wtm.getStart1() != null)
					{
						if(Calendar.getInstance().after(DF.MergeDateAndTime(Calendar.getInstance(), wtm.getStart1())))
							tmpBeginDay.setTimeInMillis(DF.MergeDateAndTime(day, wtm.getStart1()).getTimeInMillis());
						else
						{
							tmpBeginDay = Calendar.getInstance();
							tmpBeginDay.add(Calendar.HOUR, -1);
						}
					}
					else
						tmpBeginDay.setTimeInMillis(DF.MergeDateAndTime(day,"07:00").getTimeInMillis());
				}
				else
					tmpBeginDay.setTimeInMillis(LastTime.getTimeInMillis());

				tmpBeginDay = DF.Trunc(tmpBeginDay, DF.TruncMode.MINUTE);

				// End is now only when begin falls on today's date; for another day, end keeps the
				// time carried by day. End is then raised to begin if it would be earlier, so
				// begin 12:15 today with now 13:40 gives 12:15 to 13:40.
				if(DF.CompareCalendarDate(tmpBeginDay, Calendar.getInstance()) == 0)
					tmpEndDay.setTimeInMillis(Calendar.getInstance().getTimeInMillis());

				if(tmpEndDay.before(tmpBeginDay))
					tmpEndDay.setTimeInMillis(tmpBeginDay.getTimeInMillis());

				tmpEndDay = DF.Trunc(tmpEndDay, DF.TruncMode.MINUTE);
			}

            // begin und end date erzeugen

            newbooking.setDate(tmpBeginDeviceDay);
            // Also reached when building the closing booking threw; begin and end then both hold
            // the time carried in day.
            newbooking.setBegin(DF.Trunc(tmpBeginDay, DF.TruncMode.MINUTE));

            if(tmpEndDay != null)
            {
                newbooking.setEnd(DF.Trunc(tmpEndDay, DF.TruncMode.MINUTE));

                if(tmpBeginDay != null)
                    newbooking.setHours(DF.GetHours(tmpBeginDay, tmpEndDay));
            }
        }
        else
        {
        	String legimodus = "";
        	boolean lookForBooking = false;

			// The profile key's value selects the legi mode. A missing key or value gives an empty
			// mode, which takes the plain branch below with begin at day.
			ProfileKeyData pf = ProfileKeyData.Get(context,Globals.getProfileId(),"BOOKING_NFCMODE");

			if(pf != null && pf.getValue() != null)
				legimodus = pf.getValue();

			// In a no_gaps mode, an assignment whose isSignBooking is true stays open and
			// continues from the last end only in no_gaps_all. Any other assignment, or a failed
			// lookup, continues from the last end and is closed at now. For example, no_gaps with
			// an ordinary assignment, a last end of 12:15 and now 13:40 gives 12:15 to 13:40.
			if(legimodus.startsWith("no_gaps"))
			{
				AssignmentData ad;

				try
				{
					ad = AssignmentData.Get(context, assignmentid);

					if(ad != null && ad.isSignBooking())
					{
						lookForBooking = legimodus.equals("no_gaps_all");
						noOpenBooking = true;
					}
					else
						lookForBooking = true;
				}
				catch (Exception ex)
				{
					lookForBooking = true;
				}

				Calendar lastend = GetLastEnd(context, day, true);

				if(lastend != null && lookForBooking)
				{
					newbooking.setDate(tmpBeginDeviceDay);
					newbooking.setBegin(DF.Trunc(lastend, DF.TruncMode.MINUTE));

					if(!noOpenBooking)
					{
						newbooking.setEnd(DF.Trunc(DF.Now(), DF.TruncMode.MINUTE));
						newbooking.setHours(DF.GetHours(newbooking.getBegin(), newbooking.getEnd()));
					}
				}
				else
				{
					// Without a last end, or when not continuing, begin is day's time to the
					// minute and no end is set.
					newbooking.setDate(tmpBeginDeviceDay);
					newbooking.setBegin(DF.Trunc(tmpBeginDay, DF.TruncMode.MINUTE));
				}
			}
			else
			{
				newbooking.setDate(tmpBeginDeviceDay);
				newbooking.setBegin(DF.Trunc(tmpBeginDay, DF.TruncMode.MINUTE));
			}
        }

        newbooking.setAssignmentId(assignmentid);
        newbooking.setAssignmentNr(assignmentNr);
        newbooking.setAssignmentTitle(assignmentTitle);
        newbooking.setColor(color);
        newbooking.setUserId(Globals.getUserId(context));

        return newbooking;
    }

	public static BookingData generatePause															(Context context, Calendar date)
	{
		// Builds an unsaved PAUSE running from date to now, or a zero-length one at date when date
		// is not in the past; for example, date 12:00 with now 12:30 gives 12:00 to 12:30 with
		// balance_hour off.
		BookingData newbooking = new BookingData();
		newbooking.setTitle(context.getResources().getString(R.string.nfc_pause));

		Calendar tmpBeginDeviceDay = DF.Trunc(date);
		Calendar tmpBeginDay = DF.Copy(date);
		Calendar tmpEndDay;

		if(DF.CompareCalendarDateTime(DF.Now(),tmpBeginDay) > 0)
			tmpEndDay = DF.Now();
		else
			tmpEndDay = DF.Copy(tmpBeginDay);

		Calendar tmpBeginMinute = DF.Trunc(tmpBeginDay, DF.TruncMode.MINUTE);
		Calendar tmpEndMinute = DF.Trunc(tmpEndDay, DF.TruncMode.MINUTE);

		newbooking.setDate(tmpBeginDeviceDay);
		newbooking.setBegin(DF.Trunc(tmpBeginMinute, DF.TruncMode.MINUTE));
		newbooking.setEnd(DF.Trunc(tmpEndMinute, DF.TruncMode.MINUTE));
		newbooking.setHours(DF.GetHours(tmpBeginMinute, tmpEndMinute));
		newbooking.setUserId(Globals.getUserId(context));
		newbooking.setBookingType(BookingType.PAUSE);
		newbooking.setBalance_hour(false);

		return newbooking;
	}

	public static BookingData 	Get 												(Context context, long id)
	{
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
		BookingData ret = BookingData.Get(mDatabase, id);

		DbHelper.Close(mDatabase);
		
		return ret;  
	}
	
	public static BookingData 	Get 												(SQLiteDatabase mDatabase, long id)
	{
		Cursor cursor = null;
		// Returns a fresh, empty booking with id 0 rather than null when no row matches or the
		// query fails, so callers such as setLoadResult can always call Load on the result.
		BookingData ret = new BookingData();

        try
        {
            String whereClause = BookingDb._ID + " = ? ";
            String[] whereArgs = new String[]{String.valueOf(id)};
            String orderClause = "";

            cursor = mDatabase.query
            (
                BookingDb.TABLE_NAME,
                BookingDb.ALL_COLUMNS,
                whereClause,
                whereArgs,
                null,
                null,
                orderClause
            );

            if(cursor.moveToFirst())
                ret.Load(mDatabase, cursor);
        }
        catch (Exception ex)
        {
            Log.e("ICM5", "BookingData/Get", ex);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return ret;
	}

	public static BookingData 	GetOpened											(Context context)
	{
		return GetOpened(context,-1);
	}

	/**
	 * A booking is open when it has a begin but no end, is not removed, belongs to the current
	 * user and is dated today in local time. excludedBookingId excludes one id; the one-argument
	 * overload passes -1. When several rows match, the one with the latest begin is returned, and
	 * null is returned when none match.
	 */
	public static BookingData 	GetOpened											(Context context, long excludedBookingId)
	{
		BookingData ret = null;
		Cursor cursor = null;
		long userId = Globals.getUserId(context);

		// An end of NULL or 0 counts as open, which matches what Save writes. The day check
		// compares the local calendar dates of the stored date and the device's current time.
		String whereClause = "IFNULL(" + BookingDb.COLUMN_NAME_END + ",0) = 0 ";
		whereClause += "AND IFNULL(remove,0) = 0 ";
		whereClause += "AND IFNULL(" + BookingDb.COLUMN_NAME_BEGIN + ",0) > 0 ";
		whereClause += "AND "  + BookingDb._ID + " != ? ";
		whereClause += "AND "  + BookingDb.COLUMN_NAME_USERID + " = ? ";
		whereClause += "AND date(" + BookingDb.COLUMN_NAME_DATE + ",'unixepoch','localtime') = date(?,'unixepoch','localtime') ";
		// Arguments bind in order: excluded id, user id, then now in epoch seconds.
		String[] whereArgs = new String[]{String.valueOf(excludedBookingId),String.valueOf(userId),String.valueOf(DF.Now().getTimeInMillis()/1000)};
		String orderClause = BookingDb.COLUMN_NAME_BEGIN + " desc";
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

		try
		{
			cursor = mDatabase.query
			(
				BookingDb.TABLE_NAME,
				BookingDb.ALL_COLUMNS,
				whereClause,
				whereArgs,
				null,
				null,
				orderClause
			);

			if(cursor.moveToFirst())
			{
				ret = new BookingData();
				ret.Load(mDatabase, cursor);
			}
		}
		catch (Exception ex)
		{
			Log.e("ICM5", "BookingData/Get", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		DbHelper.Close(mDatabase);

		// Logs the lookup parameters and its outcome through HyperLog on every call, whether or
		// not a booking was found.
		HyperLog.i(TAG,
				new LH.Builder(context,"GetOpened")
						.add("blockBookingId",Long.valueOf(excludedBookingId))
						.add("String.valueOf DF Now ...",String.valueOf(DF.Now().getTimeInMillis()/1000))
						.add("Day",DF.CalendarToString())
						.add("foundBookingId",ret != null ? String.valueOf(ret.getId()) : "no")
						.add("foundBookingFrom",ret != null ? DF.CalendarToString(ret.getBegin(),"dd.MM.yyyy HH:mm") : "")
						.build());


		return ret;
	}

	public static BookingData 	GetLastStartedBookingOfToday								(Context context, long counterPartyId)
	{
		BookingData ret = null;
		Cursor cursor = null;

		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

		// Today comes from SQLite's own clock ('now' in localtime), unlike GetOpened, which passes
		// the device time. Rows without a begin are not filtered out, but with begin descending
		// their NULL begins sort last, so the first row has the latest begin.
		String whereClause2 =  " date(" + BookingDb.COLUMN_NAME_DATE + ",'unixepoch','localtime') = date('now','localtime')";
		whereClause2 += " AND ifnull(remove,0) = 0 ";
		whereClause2 += "AND "  + BookingDb._ID + " != ? ";
		whereClause2 += "AND "  + BookingDb.COLUMN_NAME_USERID + " = ? ";

		// counterPartyId is the id excluded from the search.
		String[] whereArgs2 = new String[]{String.valueOf(counterPartyId), String.valueOf(Globals.getUserId(context))};
		String orderClause2 = BookingDb.COLUMN_NAME_BEGIN + " desc";

		try
		{

			cursor = mDatabase.query
					(
							BookingDb.TABLE_NAME,
							BookingDb.ALL_COLUMNS,
							whereClause2,
							whereArgs2,
							null,
							null,
							orderClause2
					);

			if(cursor.moveToFirst())
			{
				ret = new BookingData();
				ret.Load(mDatabase, cursor);
			}
		}
		catch (Exception ex)
		{
			Log.e("ICM5", "BookingData/GetLastStartedBookingOfToday", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		DbHelper.Close(mDatabase);

		return ret;
	}

	public static Calendar 		GetLastEnd											(Context context, Calendar day, boolean withBegin)
	{
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
		String whereClause = "";
		Calendar ret = null;

		// Finds the greatest end among the user's non-removed bookings dated on day's local date.
		whereClause =  " date(" + BookingDb.COLUMN_NAME_DATE + ",'unixepoch','localtime') = date(?,'unixepoch','localtime')";
		whereClause += " AND ifnull(remove,0) = 0 ";

		whereClause += " AND "  + BookingDb.COLUMN_NAME_USERID + " = ? ";

		// With withBegin, only bookings that began by now count, and rows with a NULL begin drop
		// out because the comparison yields NULL. Otherwise an always-true placeholder uses up the
		// third argument, since whereArgs always holds three values.
		if(withBegin)
			whereClause += " AND datetime(" + BookingDb.COLUMN_NAME_BEGIN + ",'unixepoch','localtime') <= datetime(?,'unixepoch','localtime')";
		else
		{
			whereClause += " AND ? != -1 ";
		}

		String[] whereArgs = new String[]{String.valueOf(day.getTimeInMillis()/1000), Globals.getUserId(context).toString(), String.valueOf(DF.Now().getTimeInMillis()/1000)};

		String[] columns = new String[]{"MAX(" + BookingDb.COLUMN_NAME_END + ")"};
		Cursor cursor = null;

		try
		{
			cursor = mDatabase.query
			(
				BookingDb.TABLE_NAME,
				columns,
				whereClause,
				whereArgs,
				null,
				null,
				""
			);

			// MAX over no rows, or over only NULL ends, reads as 0, and open bookings store an end
			// of 0; both cases give null. For example, ends of 10:30 and 12:15 whose begins lie
			// before now give 12:15.
			if(cursor.moveToFirst())
			{
				long erg = cursor.getLong(0);

				if(erg != 0)
				{
					ret = Calendar.getInstance();
					ret.setTimeInMillis(erg * 1000);
				}
				else
					ret = null;
			}
		}
		catch (Exception ex)
		{
			Log.e("ICM5", "BookingData/GetLastEnd", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		DbHelper.Close(mDatabase);

		return ret;
	}

	public static Vector<BookingData> 	Get 												(Context context)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

		// The range from year 0 to year 3000 stands for all dates; only the current user's rows
		// with a begin are returned.
		Calendar dateFrom = Calendar.getInstance();
		dateFrom.set(0, 0, 0);
		Calendar dateTo = Calendar.getInstance();
		dateTo.set(3000, 0, 0);

		ret = Get(mDatabase, context, dateFrom, dateTo);

		DbHelper.Close(mDatabase);
		
		return ret;  
	}

	public static Vector<BookingData> 	Get 												(Context context, Calendar dateFrom, Calendar dateTo)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

		ret = Get(mDatabase, context, dateFrom, dateTo, false);

		DbHelper.Close(mDatabase);
		
		return ret;  
	}

	public static Vector<BookingData>   GetAll														(Context context)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;

		try
		{
			// Returns every row, including removed ones and those of other users, with no
			// ordering.
			String whereClause = "";
			String[] whereArgs = null;
			String orderClause = "";

			cursor = mDatabase.query
					(
							BookingDb.TABLE_NAME,
							BookingDb.ALL_COLUMNS,
							whereClause,
							whereArgs,
							null,
							null,
							orderClause
					);

			while (cursor.moveToNext())
			{
				BookingData tmpBuch = new BookingData();
				tmpBuch.Load(mDatabase, cursor);
				ret.add(tmpBuch);
			}
		}
		catch (Exception ex)
		{
			Log.e("ICM5", "BookingData/Get2", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		DbHelper.Close(mDatabase);

		return ret;
	}

	public static Vector<BookingData> 	Get 												(Context context, Calendar dateFrom, Calendar dateTo, long userid)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

		ret = Get(mDatabase, context, dateFrom, dateTo, userid, false, false, false, false);

		DbHelper.Close(mDatabase);
		
		return ret;  
	}
	
	public static Vector<BookingData> 	Get 												(Context context, Calendar dateFrom, Calendar dateTo, long userid, boolean withBegin)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

		ret = Get(mDatabase, context, dateFrom, dateTo, userid, withBegin, false, false, false);

		DbHelper.Close(mDatabase);
		
		return ret;  
	}

	public static Vector<BookingData> 	Get 												(Context context, Calendar dateFrom, Calendar dateTo, long userid, boolean withBegin, boolean withAttachments, boolean withCustomerNames, boolean withoutBegin)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

		ret = Get(mDatabase, context, dateFrom, dateTo, userid, withBegin, withAttachments, withCustomerNames, withoutBegin);

		DbHelper.Close(mDatabase);
		
		return ret;  
	}

	public static Vector<BookingData> 	Get 												(SQLiteDatabase database, Context context, Calendar dateFrom, Calendar dateTo)
	{
		return(Get(database, context, dateFrom, dateTo, Globals.getUserId(context), false, false, false, false));
	}

	public static Vector<BookingData> 	Get 												(SQLiteDatabase database, Context context, Calendar dateFrom, Calendar dateTo, boolean withBegin)
	{
		return(Get(database, context, dateFrom, dateTo, Globals.getUserId(context), withBegin, false, false, false));
	}

    public static Vector<BookingData>   GetWithAttachments
															(Context context)
    {
        Vector<BookingData> ret = new Vector<>();
        SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();

	    Calendar dateFrom = Calendar.getInstance();
	    dateFrom.set(0, 0, 0);
	    Calendar dateTo = Calendar.getInstance();
	    dateTo.set(3000, 0, 0);

        // Same all-dates range and current user as Get(Context), plus the attachment filter.
        ret = Get(mDatabase, context, dateFrom, dateTo, Globals.getUserId(context), false, true,false, false);

        DbHelper.Close(mDatabase);

        return ret;
    }

	public static Vector<BookingData> 	Get 												(SQLiteDatabase mDatabase, Context context, Calendar dateFrom, Calendar dateTo, long userid, boolean withBegin, boolean withAttachments, boolean withCustomerNames, boolean withoutBegin)
	{
		Vector<BookingData> ret = new Vector<>();
		Cursor cursor = null;

		String whereClause = "";
		// Keeps rows whose local date lies in the inclusive range from dateFrom to dateTo, that
		// belong to userid, are not removed and do not have removeOwn -1.
		whereClause = " date(" + BookingDb.COLUMN_NAME_DATE + ",'unixepoch','localtime') >= date(?,'unixepoch','localtime') AND date(" + BookingDb.COLUMN_NAME_DATE + ",'unixepoch','localtime') <= date(?,'unixepoch','localtime')";
		whereClause += " AND ifnull(remove,0) = 0";

		whereClause += " AND " + BookingDb.COLUMN_NAME_USERID + " = ? ";

		// Unless withoutBegin is set, rows with no begin (NULL or 0) are left out.
		if(!withoutBegin)
            whereClause += " AND ifnull(" + BookingDb.COLUMN_NAME_BEGIN + ",0) != 0 ";

		whereClause += " AND ifnull(" + BookingDb.COLUMN_NAME_REMOVEOWN + ",0) != -1 ";

		// whereArgs always has four values: withBegin limits the result to bookings begun by now,
		// and otherwise the always-true placeholder consumes the fourth value.
		if(withBegin)
			whereClause += " AND datetime(" + BookingDb.COLUMN_NAME_BEGIN + ",'unixepoch','localtime') <= datetime(?,'unixepoch','localtime')";
		else
			whereClause += " AND ? != -1 ";

        if(withAttachments)
            whereClause += " AND " + BookingDb.COLUMN_NAME_ATTACHMENT_IDS + "!= \"null\"";

		String[] whereArgs = new String[]{String.valueOf(dateFrom.getTimeInMillis()/1000), String.valueOf(dateTo.getTimeInMillis()/1000), String.valueOf(userid), String.valueOf(DF.Now().getTimeInMillis()/1000)};
		String orderClause = BookingDb.COLUMN_NAME_DATE + ", " + BookingDb.COLUMN_NAME_BEGIN + ", " + "time_created";

		List<AssignmentData> assignmentList = null;

		// Customer names come from loading all assignments once and scanning them for each
		// booking; the last match wins.
		if(withCustomerNames)
		{
			assignmentList = AssignmentData.Get(context, AssignmentData.AssignmentType.ALL);
		}

		try
		{
			cursor = mDatabase.query
			(
				BookingDb.TABLE_NAME,
				BookingDb.ALL_COLUMNS,
				whereClause,
				whereArgs,
				null,
				null,
				orderClause
			);

			while (cursor.moveToNext())
			{
				BookingData tmpBuch = new BookingData();
				tmpBuch.Load(mDatabase, cursor);

				if(assignmentList != null)
				{
					for(AssignmentData ad : assignmentList)
					{
						if(ad.getId() == tmpBuch.getAssignmentId())
							tmpBuch.setCustomerName(ad.getCustomerName());
					}
				}

				ret.add(tmpBuch);
			}
		}
		catch (Exception ex)
		{
			Log.e("ICM5", "BookingData/Get2", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		// The database is not closed here; the caller owns it.
		return ret;  
	}

	public static Vector<BookingData>	GetConnected											(Context context, BookingData booking)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase;
		Cursor cursor = null;

		// A booking with an empty connection guid has no connected bookings, and the database is
		// not opened; the guid must not be null. Results include removed rows, and the booking
		// itself is excluded by id.
		if(!booking.getConnectionGuid().isEmpty())
		{
			mDatabase = DbHelper.getInstance(context).getReadableDatabase();
			String whereClause = BookingDb.COLUMN_NAME_CONNECTION_GUID + " = ? AND " + BookingDb._ID + " != ?";
			String[] whereArgs = new String[]{booking.getConnectionGuid(),String.valueOf(booking.getId())};

			try
			{
				cursor = mDatabase.query
						(
								BookingDb.TABLE_NAME,
								BookingDb.ALL_COLUMNS,
								whereClause,
								whereArgs,
								null,
								null,
								null
						);

				while (cursor.moveToNext())
				{
					BookingData tmpBuch = new BookingData();
					tmpBuch.Load(mDatabase, cursor);

					ret.add(tmpBuch);
				}
			}
			catch (Exception ex)
			{
				Log.e("ICM5", "BookingData/Get2", ex);
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}

			DbHelper.Close(mDatabase);
		}

		return ret;
	}

	public static Vector<BookingData> 	GetForAssignment										(Context context, long assignmentId)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
        ret = GetForAssignment(mDatabase, assignmentId);
		DbHelper.Close(mDatabase);
		
		return ret;  
	}
	
	public static Vector<BookingData>   GetForAssignment										(SQLiteDatabase mDatabase, long assignmentId)
	{
		Vector<BookingData> ret = new Vector<>();
		Cursor cursor = null;
		
		String whereClause = "";
		// Returns bookings of any user for the assignment that are not removed and do not have
		// removeOwn -1, newest date and begin first; the caller closes the database.
		whereClause = BookingDb.COLUMN_NAME_ASSIGNMENT_ID 	+ " = ? ";
		whereClause += " AND ifnull(remove,0) = 0";

		whereClause += " AND ifnull(" + BookingDb.COLUMN_NAME_REMOVEOWN + ",0) != -1 ";
		
		String[] whereArgs = new String[]{String.valueOf(assignmentId)};
		String orderClause = BookingDb.COLUMN_NAME_DATE + " DESC, " + BookingDb.COLUMN_NAME_BEGIN + " DESC ";
		
		try 
		{
			cursor = mDatabase.query
			( 
					BookingDb.TABLE_NAME,
					BookingDb.ALL_COLUMNS,
					whereClause,
					whereArgs,
					null,
					null,
					orderClause
			);
			
			while (cursor.moveToNext())
			{
				BookingData tmpBuch = new BookingData();
				tmpBuch.Load(mDatabase, cursor);
				ret.add(tmpBuch);
			}
		} 
		catch (Exception ex) 
		{
			Log.e("ICM5", "BookingData/Get2",ex);
		}
		finally 
		{
			if (cursor != null) 
				cursor.close();
		}
		
		return ret;  
	}

	public static Vector<BookingData>   GetOverlappingBookings										(Context context, BookingData booking, Calendar date)
	{
		Vector<BookingData> ret = new Vector<>();
		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;

		String whereClause = "";
		// Loads the same user's other bookings dated on date's local day that are not removed, and
		// keeps those that isOverlapping reports as crossing the given booking. The user comes
		// from the booking, not from the current login.
		whereClause = BookingDb.COLUMN_NAME_USERID + " = ? ";
		whereClause += " AND " + BookingDb._ID + " != ? ";
		whereClause += " AND ifnull(remove,0) = 0 ";
		whereClause += " AND date(" + BookingDb.COLUMN_NAME_DATE + ",'unixepoch','localtime') = date(?,'unixepoch','localtime') ";

		String[] whereArgs = new String[]{String.valueOf(booking.getUserId()), String.valueOf(booking.getId()), String.valueOf(date.getTimeInMillis()/1000)};

		try
		{
			cursor = mDatabase.query
					(
							BookingDb.TABLE_NAME,
							BookingDb.ALL_COLUMNS,
							whereClause,
							whereArgs,
							null,
							null,
							null
					);

			while (cursor.moveToNext())
			{
				BookingData dbbd = new BookingData();
				dbbd.Load(mDatabase, cursor);

				if(dbbd.isOverlapping(booking))
					ret.add(dbbd);
			}
		}
		catch (Exception ex)
		{
			Log.e("ICM5", "BookingData/Get2",ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		DbHelper.Close(mDatabase);

		return ret;
	}

	public static JSONArray 	GetSendData 											(Context context)
	{
		JSONArray ret = new JSONArray();

		SQLiteDatabase mDatabase = DbHelper.getInstance(context).getReadableDatabase();
		BookingData tmpBuch = null;
		Cursor cursor = null;

		// Pending rows are those marked remove or local. The limit text sits at the end of the
		// where clause, where it lands last in the statement because group, having and order are
		// null. Its number comes from the BOOKING_SYNC_LIMIT profile key, with "25" passed to
		// getValue.
		String whereClause = "ifnull(remove,0) = -1 OR (ifnull(local,0) = -1) ";
		whereClause += "limit " + ProfileKeyData.Get(context,Globals.getProfileId(),"BOOKING_SYNC_LIMIT").getValue("25");

		try
		{
			// There is no catch: a failing query or load propagates to the caller once the cursor
			// is closed.
			cursor = mDatabase.query(BookingDb.TABLE_NAME, BookingDb.ALL_COLUMNS, whereClause, null, null, null, null);
			cursor.moveToFirst();

			while(!cursor.isAfterLast())
			{
				tmpBuch = new BookingData();
				// The Context overload opens and closes an extra database handle for each row.
				tmpBuch.Load(context, cursor);
				ret.put(tmpBuch.JSON());
				cursor.moveToNext();
			}
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		
		DbHelper.Close(mDatabase);
		return ret;
	}

	@Override
	protected boolean useTransaction()
	{
		return true;
	}

	/**
	 * Stored and sent by ordinal, so new constants go at the end to keep existing rows meaning the
	 * same type.
	 */
	public enum 		BookingType {BOOKING, ABSENCE, PAUSE}
	// endregion

	// region ### SYNC ###
	public abstract static class Sync
	{
		public static JSONObject getMultiSyncSetData					(Context context)
		{
			// Wraps the pending rows from GetSendData for a combined sync request under module
			// Booking. It returns null when nothing is pending or building fails, so callers can
			// test for null.
			JSONObject ret = null;

			try
			{
				ret = new JSONObject();
				JSONArray js = BookingData.GetSendData(context);

				if(js.length() <= 0)
					return null;


				ret.put("module", "Booking");
				ret.put("data", js);
				return ret;
			}
			catch (Exception ignored) { ret = null; }

			return ret;
		}

		public static JSONObject getMultiSyncLoadData					(Context context, boolean only_my, boolean only_one_assignment, boolean only_last_day, boolean all_users)
		{
			// Builds the load request for module Bookings with deletions included; the flags add
			// forassignments, a date_from of yesterday as dd.MM.yyyy, and all_users, each as -1
			// where set. When ShouldAddLoadData declines, an empty object is returned instead, and
			// an exception returns the object as far as it was built.
			JSONObject ret = new JSONObject();

			try
			{
				ret.put("module", "Bookings");
				ret.put("withdelete", true);

				if(only_one_assignment)
					ret.put("forassignments", -1);

				if(only_last_day)
				{
					Calendar yesterday = DF.Trunc(Calendar.getInstance(),DF.TruncMode.DAY);
					yesterday.add(Calendar.DATE,-1);
					ret.put("date_from",DF.CalendarToString(yesterday,"dd.MM.yyyy"));
				}

				if(all_users)
					ret.put("all_users", -1);

				String last_sync_identifier;

				// The last_sync qualifier forAssignments is -1 when only_one_assignment is set and
				// 0 otherwise.
				if(only_one_assignment)
					last_sync_identifier = "-1";
				else
					last_sync_identifier = "0";

				ret.put("last_sync", Sync.LastSync(context, new LastSync.Qualifier("forAssignments", last_sync_identifier)));

				// For example, only_one_assignment true with the others false gives
				// SYNC_CALLED_Bookings_true_false_false.
				String callIdentifier = "SYNC_CALLED_" + "Bookings" + "_" + only_one_assignment + "_" + only_last_day + "_" + all_users ;
				boolean hasSyncData = false;

				// Runs the pending-rows query only to tell ShouldAddLoadData whether local changes
				// are waiting.
				if(Sync.getMultiSyncSetData(context) != null)
					hasSyncData = true;

				if(!Functions.ShouldAddLoadData(context, callIdentifier, only_my , hasSyncData))
					ret = new JSONObject();
			}
			catch (Exception ignored) {}

			return ret;
		}

		public static void 		setDataResult									(Context context, JsonArray data)
		{
			// Passes the server's answer, the table name and the bookings attachment directory
			// from CameraHelper to replaceIds.
			BookingData.replaceIds(context, BookingDb.TABLE_NAME, data, CameraHelper.getDirectory(BaseApplication.getAppContext(),"ICM5/Attachments/Bookings"), BookingData.class);
		}

		public static void		setLoadResult									(Context context, JsonObject data)
		{
			// Loads without an assignment filter, using assignmentId -1 and allUsers false.
			setLoadResult(context, data, -1, false);
		}

		public static void 		setLoadResult									(Context context, JsonObject data, long assignmentId, boolean allUsers)
		{
			// The delete array is processed first, then the save array, each in its own try so a
			// failure in one still lets the other run; the database is closed at the end.
			SQLiteDatabase mDatabase = DbHelper.getInstance(context).getWritableDatabase();

			// löschen
			try
			{
				JsonArray array = data.getAsJsonArray("delete");

				if(array != null)
				{
					for(int i = 0, len = array.size(); i < len; i++)
					{
						JSONObject jdata = new JSONObject(array.get(i).toString());
						long id = jdata.getLong("ID");

						try
						{
							// Each deleted id is also removed from the absence table, ignoring
							// errors there, before the booking row itself is deleted.
							mDatabase.delete("absence","_id = ?", new String[]{String.valueOf(id)});
						}
						catch (Exception ignored){}

						BookingData.Delete(mDatabase, BookingData.BookingDb.TABLE_NAME ,id);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e("ICM5", "BookingData/Load2 - delete", ex);
			}

			// save
			try
			{
				long lastsync = 0;

				JsonArray array = data.getAsJsonArray("save");

				if(array != null)
				{
					for(int i = 0, len = array.size(); i < len; i++)
					{
						JSONObject jdata = new JSONObject(array.get(i).toString());
						// Get returns an empty booking for an unknown id, so Load fills it from
						// JSON and Save inserts it. A known id updates the existing row and keeps
						// fields the JSON leaves at 0, such as begin and end.
						BookingData booking = BookingData.Get(mDatabase,jdata.getLong("ID"));
						booking.Load(mDatabase,jdata);
						booking.Save(mDatabase);
						// lastsync ends up as the value of the last item in the array, not the
						// largest.
						lastsync = booking.getLastSync();
					}

					// Stored under BOOKINGS_TO_ plus the assignment id, so the two-argument
					// overload writes BOOKINGS_TO_-1. The LastSync qualifier here follows
					// allUsers, while getMultiSyncLoadData reads it by only_one_assignment, and
					// neither is written when the save array is absent.
					Functions.setSharedLong(context, "BOOKINGS_TO_" + String.valueOf(assignmentId) , lastsync);
					LastSync.Set(context, lastsync, BookingData.BookingDb.TABLE_NAME, new LastSync.Qualifier("forAssignments", allUsers ? "-1" : "0"));
				}
			}
			catch (Exception ex)
			{
				Log.e("ICM5", "BookingData/Load2 - save", ex);
			}

			DbHelper.Close(mDatabase);
		}

		public static final long 		LastSync						(Context context, LastSync.Qualifier... qualifiers)			{ return LastSync.Get(context, BookingDb.TABLE_NAME, qualifiers); }
		public static final void		Send 							(Context context, Syncer.OnCallback callback)
		{
			// Sends pending rows as a SetData request; with nothing pending, the callback gets
			// F5Return(false, "") at once and no request is made.
			JSONArray js = BookingData.GetSendData(context);

			if(js != null && js.length() > 0)
			{
				SyncParameter sd = new SyncParameter();
				sd.add("method", "SetData");
				sd.add("module", "Booking");
				sd.add("data", js);

				Syncer.SetData(context, sd, new Syncer.OnCallback()
				{
					@Override
					public void onCallback(F5Return f5Return)
					{
						// Only a successful reply is parsed as a JSON array and passed to
						// replaceIds with the files-dir attachment path, and parse errors are
						// logged. The callback runs afterwards in both cases when it is not null.
						if(!f5Return.isError())
						{
							try
							{
								JsonArray array = new Gson().fromJson(f5Return.getResponse(), JsonArray.class);
								BookingData.replaceIds(context, BookingDb.TABLE_NAME, array, BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Attachments/Bookings", BookingData.class);
							}
							catch (Exception ex)
							{
								Log.e("ICM5", "BookingData/Send", ex);
							}
						}

						if(callback != null)
							callback.onCallback(f5Return);
					}
				});
			}
			else
			{
				if(callback != null)
					callback.onCallback(new F5Return(false, ""));
			}
		}
		public static final void		UploadImage						(Context context, Syncer.OnCallback callback)
		{
			// Uploads from the bookings attachment folder under the app's files directory.
			Syncer.UploadImage(context, BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Attachments/Bookings", "Bookings", true, callback);
		}
		/**
		 * Uses the signature folder on external storage; the wrapper calls callback without a null
		 * check, so callback must not be null.
		 */
		public static final void		UploadImageSignature			(Context context, final Syncer.OnCallback callback)					{ Syncer.UploadImage(context, Environment.getExternalStorageDirectory().toString() + "/ICM5/Images/BookingSignature", "Booking_Signature", true, new Syncer.OnCallback(){ @Override public void onCallback(F5Return result) { callback.onCallback(result); } }); }

        public static Integer 			rowsToSync						(SQLiteDatabase mDatabase, String table)
        {
            // Counts rows marked local and not removed; rows marked remove, which GetSendData also
            // sends, are not counted.
            String whereClause = "IFNULL(remove,0)!=-1 AND IFNULL(local,0)=-1";
            return DbHelper.getCount(mDatabase, table, whereClause, null);
        }

        public static SyncInfo 			getSyncInfo						(SQLiteDatabase mDatabase)
        {
            // Describes the bookings table for sync status, with assignments as its master module,
            // along with the row count, the pending count and the last sync.
            SyncInfo ret = new SyncInfo();

            ret.setModule("bookings");
            ret.setMasterModule("assignments");
            ret.setTableName("bookings");
            ret.setRows(rows(mDatabase,"bookings"));
            ret.setRowsToSync(rowsToSync(mDatabase,"bookings"));
            ret.setLastSync(getLastSync("bookings",mDatabase));

            return ret;
        }

		public static final void		DownloadAttachments				(final Context context, final Vector<String> idList, final Syncer.OnCallback callback)
		{
			// Downloads missing images one at a time: ids whose .jpg already exists in
			// files/ICM5/Images are dropped, the first remaining one is fetched in an
			// F5SimpleTask, and the method then calls itself again. Each round either creates a
			// file or drops the failed id, so the list shrinks until nothing is missing and the
			// callback gets null.
			final Vector<String> myIdList = new Vector<>();

			for(String val : idList)
			{
				final String storePath = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
				final String saveUrl = storePath + "/" + val.toString() + ".jpg";
				File file = new File(saveUrl);

				if(!file.exists())
					myIdList.add(val);
			}

			// For example, [a, b] with a on disk fetches b, and the next round finds both and
			// finishes.
			if(myIdList.size() > 0)
			{
				final String id = myIdList.get(0);
				final String storePath = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
				final String saveUrl = storePath + "/" + id.toString() + ".jpg";
				final File file = new File(storePath);
				// mkdirs returns false when the folder already exists, which is ignored here.
				file.mkdirs();
				final File fileName = new File(saveUrl);

				new F5SimpleTask(context, new IOnTaskFinishedListener()
				{

					@Override
					public void onTaskFinished(String param)
					{
						try
						{
							// The image is requested by the session hash and the id.
							String url = Globals.ServerSetting.IMAGE_SERVICE_URL + "?hash=" + Globals.getHash() + "&id=" + id;
							InputStream input = (InputStream) new URL(url).getContent();

							try
							{
								if (!fileName.exists())
									fileName.createNewFile();

								FileOutputStream output = new FileOutputStream(fileName);

								// write errors are printed and passed on, so the partial file is removed below
								try
								{
									try
									{
										byte[] buffer = new byte[1024];
										int read;

										while ((read = input.read(buffer)) != -1)
											output.write(buffer, 0, read);

										output.flush();
									}
									finally
									{
										output.close();
									}
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
									throw ex;
								}
							}
							finally
							{
								input.close();
							}

							// After a successful write, the full list is passed again; the new
							// file makes the next round skip this id.
							Sync.DownloadAttachments(context, idList, callback);
						}
						catch (Exception e)
						{
							Log.e("ICM5", "Syncer/SyncAttachment", e);
							try
							{
								// Deletes a partial file so later calls do not take it for a
								// finished download.
								if (fileName != null)
									fileName.delete();
							}
							catch (Exception ex)
							{
							}

							// Removes every occurrence of the failed id from a copy, leaving the
							// caller's list unchanged.
							Vector<String> rest = new Vector<>(idList);
							rest.removeAll(Collections.singleton(id));
							Sync.DownloadAttachments(context, rest, callback);
						}
					}
				}).execute();
			}

			else if(callback != null)
				callback.onCallback(null);
		}
	}
	// endregion
}
