/*
 * Owns the app's single SQLite database file and manages its schema over time. On first creation
 * it runs fixed CREATE TABLE statements for a set of core tables, then lets every BaseData in
 * classes create its own tables. On a version change it replays each core table's
 * SQL_VERSION_UPDATE entries, lets every BaseData reconcile its schema through compareDb, and sets
 * LAST_SYNC to zero in every table. Callers reach the database through getInstance, which caches
 * one helper per process, and the static utilities for wiping data, counting rows, reading a
 * single value and resetting sync stamps all open the database through that shared helper. The
 * core CREATE TABLE text appears twice, in onCreate and as the rescue argument in onUpgrade, so a
 * column change has to be made in both places to keep fresh and upgraded installs alike.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import at.selteria.icm5.base.BaseData;

import java.util.Hashtable;

/**
 * Extends SQLiteOpenHelper, so on the first open the platform calls onCreate if the file is new,
 * or onUpgrade or onDowngrade if the version stored in the file differs from DATABASE_VERSION.
 */
public class DbHelper extends SQLiteOpenHelper {
  public static Hashtable VERSION_STATEMENTS=new Hashtable<>();
  /**
   * File name under the app's databases directory; changing it makes the helper open a new empty
   * database and run onCreate, while the old file stays on disk.
   */
  public static final String DATABASE_NAME = "icm5.db";
  /**
   * Raising this number makes the next open call onUpgrade with the new value as newVersion. The
   * upgrade loop reads every core table's SQL_VERSION_UPDATE at indices 0 through newVersion, so
   * each of those arrays needs newVersion + 1 entries, e.g. 235 entries for 234. A missing index
   * throws inside that table's own try, so that table gets no statement for that step. Lowering
   * the number calls onDowngrade instead.
   */
  public static final int DATABASE_VERSION = 234;
  /**
   * Set lazily by the synchronized getInstance and never reset in this class, so the context
   * passed on the first call decides which context the helper holds.
   */
  private static DbHelper instance;

  /**
   * Public, so code can still build extra helpers beside the cached one; the null argument means
   * the default cursor factory is used.
   */
  public DbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Prefers the application context so the cached helper does not keep an Activity or Service
   * alive. If building from that context throws, a helper built from the given context is stored
   * anyway and the original throwable is rethrown, so this call fails but the next call returns
   * the stored helper. Synchronization keeps two threads from each creating their own instance.
   */
  public static synchronized DbHelper getInstance(Context context) {
    if (instance == null) {
      try {
        if (context.getApplicationContext() != null) {
          instance = new DbHelper(context.getApplicationContext());
        } else {
          instance = new DbHelper(context);
        }
      } catch (Throwable t) {
        instance = new DbHelper(context);
        throw t;
      }
    }
    return instance;
  }

  /**
   * Returns the writable database with write-ahead logging enabled where possible.
   */
  @Override
  public SQLiteDatabase getWritableDatabase() {
    // On the first open the base class checks the stored version, so onCreate, onUpgrade or
    // onDowngrade may run inside this call before it returns.
    SQLiteDatabase db = super.getWritableDatabase();
    try {
      // Any failure here is dropped, so callers still get the database in whatever journal mode it
      // was opened with.
      db.enableWriteAheadLogging();
    } catch (Exception e) {
    }
    return db;
  }

  /**
   * Built once when the class loads and shared by onCreate, onUpgrade and onDowngrade. On a fresh
   * database each element's createDb runs in this array order, and each element's compareDb runs
   * after every upgrade and downgrade.
   */
  public static final BaseData[] classes = {new GenericsEventsData(), new AbsenceTypesData(), new AbsenceData(), new LocationsEventsData(), new WTMData(), new NFCLogData(), new GenericsReferenceData(), new TeamData(), new TeamUserData(), new InventoryData(), new InventoryMovementData(), new VehicleEmployeeData(), new LogData(), new RequestData(), new CashRegisterSaleData(), new CashRegisterSalePositionData(), new CashRegisterSalePositionDiscountData(), new UserData(), new NotificationAnswerData(), new NotificationData(), new NotificationUserData(), new AnswerData(), new CashRegisterSignLogData(), new SignalQualityData(), new BookingLocationData(), new TrackingActivityData(), new TrackingActivityRecordedData(), new GeoLocationEntriesData(), new UserFotosMetaData(), new ArticleData(), new ArticleMovementData(), new TextTemplateData(), new TrackingActivityControlData(), new ServiceData(), new ServiceCommentData(), new CustomerData(), new ArticleTemplateData(), new DispoPositionData(), new ArticleMovementCorrectionData(), new StoreData(), new StoreWithdrawalData(), new PurchaseData(), new BookingCorrectionData(), new MachineImpartingData(), new DispoEmployeeData(), new AttachmentData(), new Trip2Data(), new PrinterData(), new StoreArticleData(), new DispoPositionEffortBookingReferenceData()};

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Core tables are created from literal SQL here rather than through BaseData. Most share the
    // sync columns last_sync, local, remove, time_created and time_modified, but call_log,
    // tracking, profile and profilekey have no last_sync column.
    db.execSQL("CREATE TABLE vehicle (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,licenseplate TEXT,kilometers INTEGER )");
    db.execSQL("CREATE TABLE employee (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,name TEXT,vehicle_id INTEGER,balance INTEGER,balance_month TEXT,generated_at INTEGER,assignment_id INTEGER,assignment_title TEXT,wtm_begin INTEGER,generics_id INTEGER,generics_title TEXT )");
    db.execSQL("CREATE TABLE trip (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,employee_id INTEGER,vehicle_id INTEGER,start_time INTEGER,stop_time INTEGER,start_km INTEGER,stop_km INTEGER,private INTEGER,done INTEGER,gps_distance_meter INTEGER,start_address TEXT,stop_address TEXT,start_latitude INTEGER,start_longitude INTEGER,stop_latitude INTEGER,stop_longitude INTEGER,purpose TEXT,liters INTEGER,costs INTEGER,passenger_count INTEGER,passenger_names TEXT,unpaved_km INTEGER )");
    db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY,local INTEGER,user_id INTEGER,call_state TEXT,own_number TEXT,phone_number TEXT,call_start INTEGER,call_end INTEGER,incoming INTEGER,connected INTEGER )");
    db.execSQL("CREATE TABLE tracking (_id INTEGER PRIMARY KEY,user_id INTEGER,timestamp INTEGER,latitude INTEGER,longitude INTEGER,source TEXT,sat_count INTEGER,hdop INTEGER,vdop INTEGER,pdop INTEGER,vehicle_id INTEGER,accuracy INTEGER,speed INTEGER )");
    db.execSQL("CREATE TABLE facility (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,master_id INTEGER,title TEXT,zip TEXT,city TEXT,street TEXT,tree_type INTEGER,assignment_id INTEGER,calculated_checkpoints INTEGER,calculated_prior_checkpoints INTEGER,type_ident TEXT,path TEXT )");
    db.execSQL("CREATE TABLE checkpointoption (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,type INTEGER,nr INTEGER,attachment_id INTEGER )");
    db.execSQL("CREATE TABLE checkpoint (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,nr INTEGER,facility_id INTEGER,quality_id INTEGER,priority_id INTEGER,sync_facility_id INTEGER,control_count_external INTEGER,status_id INTEGER )");
    db.execSQL("CREATE TABLE checkpointcontrol (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,comment TEXT,checkpoint_id INTEGER,quality_id INTEGER,date_todo INTEGER,is_defect INTEGER )");
    db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY,title TEXT )");
    db.execSQL("CREATE TABLE profilekey (_id INTEGER PRIMARY KEY,profile_id INTEGER,key TEXT,value TEXT )");
    db.execSQL("CREATE TABLE notices (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,text TEXT,notice_date INTEGER,assignmentId INTEGER,userId INTEGER,username TEXT,attachment_ids INTEGER,done INTEGER,zip TEXT,city TEXT,street TEXT,latitude INTEGER,longitude INTEGER,refid INTEGER,reftable TEXT,has_downloadable_attachments INTEGER )");
    db.execSQL("CREATE TABLE assignment (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,assignment_date INTEGER,title TEXT,nr TEXT,customer_name TEXT,zip TEXT,city TEXT,street TEXT,longassignment INTEGER,bookings INTEGER,info TEXT,info_isnotice INTEGER,firstnotice_id INTEGER,lastnotice_id INTEGER,lastnotice_text TEXT,lastnotice_date INTEGER,lastnotice_withfoto INTEGER,done INTEGER,notices INTEGER,resources INTEGER,material INTEGER,employees INTEGER,partner_name TEXT,partner_phone TEXT,assignment_timefrom TEXT,assignment_timeto TEXT,booking_comment_must INTEGER,request_id INTEGER,request_wf INTEGER,wf INTEGER,dispatcher_name TEXT,dispatcher_phone TEXT,color TEXT,sign_booking INTEGER,assignment_dateto INTEGER,fmrepattid TEXT,customer_id INTEGER,customer_phone TEXT,customer_phone2 TEXT,customer_zip TEXT,customer_city TEXT,customer_street TEXT,allow_set_done INTEGER,dispo INTEGER,employee_info TEXT,onlinemanager INTEGER,fromdispopositions INTEGER,has_downloadable_attachments INTEGER,division_ident TEXT,assigned_to_user INTEGER,customer_sees_all_information INTEGER,signature_mandatory INTEGER,min_workingtime_minutes INTEGER,round_workingtime_minutes INTEGER,cutsomer_name_short TEXT )");
    db.execSQL("CREATE TABLE bookings (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,userid INTEGER,assignment_id INTEGER,assignment_title TEXT,assignment_nr TEXT,booking_date INTEGER,booking_begin INTEGER,booking_end INTEGER,booking_hours INTEGER,title TEXT,comment TEXT,attachment_count INTEGER,username TEXT,tag_id TEXT,facility_id INTEGER,generics_id INTEGER,other_userids TEXT,removeown INTEGER,bookingtype INTEGER,balance_hour INTEGER,color TEXT,attachment_ids TEXT,checklist_id INTEGER,checklistentry_ids TEXT,block_cutting INTEGER,has_downloadable_attachments INTEGER,location_id INTEGER,connection_guid TEXT,generics_title TEXT )");
    db.execSQL("CREATE TABLE reports (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,userid INTEGER,report_comment TEXT,street TEXT,zip TEXT,city TEXT,latitude INTEGER,longitude INTEGER,done INTEGER,attachmentids TEXT,title TEXT,tagId TEXT,inventoryId INTEGER )");
    db.execSQL("CREATE TABLE resource (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT )");
    db.execSQL("CREATE TABLE assignmentresource (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,userid INTEGER,assignment_id INTEGER,resource_id INTEGER,quantity INTEGER,price INTEGER )");
    db.execSQL("CREATE TABLE generics (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,view_type TEXT,attachment_id INTEGER,global INTEGER,absencetype_id INTEGER,balance_hour INTEGER,assignment_id INTEGER,assignment_title TEXT )");
    db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,tag_id TEXT,ref_id TEXT,ref_table TEXT,for_control INTEGER,info TEXT,type TEXT )");

    // Runs only after all core tables exist, visiting classes in array order.
    for (BaseData baseData : classes) baseData.createDb(db);
  }

  /**
   * Every entry from index 0 through newVersion is replayed on each upgrade, whatever oldVersion
   * was. So each SQL_VERSION_UPDATE statement must tolerate running against a schema that already
   * has it; a failing statement is only logged and the loop moves on.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each table's statements are tried separately so one failure does not stop the others
    for (int i = 0; i <= newVersion; i++)
    {
      try
      {
        try
        {
            // Example: an upgrade to 234 reads VehicleDb.SQL_VERSION_UPDATE[0] through [234] one
            // index per loop pass. The array index is evaluated here, before tryVersionStatement
            // runs, so an index past the end of the array lands in the catch just below. The
            // rescue string is the current vehicle schema and is used only when the entry starts
            // with DROP.
            tryVersionStatement(db, VehicleData.VehicleDb.SQL_VERSION_UPDATE[i], "CREATE TABLE vehicle (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,licenseplate TEXT,kilometers INTEGER )");
        }catch (Exception e)
        {
        }
        try
        {
            tryVersionStatement(db, EmployeeData.EmployeeDb.SQL_VERSION_UPDATE[i], "CREATE TABLE employee (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,name TEXT,vehicle_id INTEGER,balance INTEGER,balance_month TEXT,generated_at INTEGER,assignment_id INTEGER,assignment_title TEXT,wtm_begin INTEGER,generics_id INTEGER,generics_title TEXT )");
        }catch (Exception e)
        {
        }
        try
        {
            tryVersionStatement(db, TripData.TripDb.SQL_VERSION_UPDATE[i], "CREATE TABLE trip (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,employee_id INTEGER,vehicle_id INTEGER,start_time INTEGER,stop_time INTEGER,start_km INTEGER,stop_km INTEGER,private INTEGER,done INTEGER,gps_distance_meter INTEGER,start_address TEXT,stop_address TEXT,start_latitude INTEGER,start_longitude INTEGER,stop_latitude INTEGER,stop_longitude INTEGER,purpose TEXT,liters INTEGER,costs INTEGER,passenger_count INTEGER,passenger_names TEXT,unpaved_km INTEGER )");
        }catch (Exception e)
        {
        }
        try
        {
            tryVersionStatement(db, CallLogData.CallLogDb.SQL_VERSION_UPDATE[i], "CREATE TABLE call_log (_id INTEGER PRIMARY KEY,local INTEGER,user_id INTEGER,call_state TEXT,own_number TEXT,phone_number TEXT,call_start INTEGER,call_end INTEGER,incoming INTEGER,connected INTEGER )");
        }catch (Exception e)
        {
        }
        try
        {
            tryVersionStatement(db, TrackingData.TrackingDb.SQL_VERSION_UPDATE[i], "CREATE TABLE tracking (_id INTEGER PRIMARY KEY,user_id INTEGER,timestamp INTEGER,latitude INTEGER,longitude INTEGER,source TEXT,sat_count INTEGER,hdop INTEGER,vdop INTEGER,pdop INTEGER,vehicle_id INTEGER,accuracy INTEGER,speed INTEGER )");
        }catch (Exception e)
        {
        }
          try
          {
              tryVersionStatement(db, FacilityData.FacilityDb.SQL_VERSION_UPDATE[i], "CREATE TABLE facility (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,master_id INTEGER,title TEXT,zip TEXT,city TEXT,street TEXT,tree_type INTEGER,assignment_id INTEGER,calculated_checkpoints INTEGER,calculated_prior_checkpoints INTEGER,type_ident TEXT,path TEXT )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, CheckpointOptionData.CheckpointOptionDb.SQL_VERSION_UPDATE[i], "CREATE TABLE checkpointoption (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,type INTEGER,nr INTEGER,attachment_id INTEGER )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, CheckpointData.CheckpointDb.SQL_VERSION_UPDATE[i], "CREATE TABLE checkpoint (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,nr INTEGER,facility_id INTEGER,quality_id INTEGER,priority_id INTEGER,sync_facility_id INTEGER,control_count_external INTEGER,status_id INTEGER )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, CheckpointControlData.CheckpointControlDb.SQL_VERSION_UPDATE[i], "CREATE TABLE checkpointcontrol (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,comment TEXT,checkpoint_id INTEGER,quality_id INTEGER,date_todo INTEGER,is_defect INTEGER )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, ProfileData.ProfileDb.SQL_VERSION_UPDATE[i], "CREATE TABLE profile (_id INTEGER PRIMARY KEY,title TEXT )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, ProfileKeyData.ProfileKeyDb.SQL_VERSION_UPDATE[i], "CREATE TABLE profilekey (_id INTEGER PRIMARY KEY,profile_id INTEGER,key TEXT,value TEXT )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, NoticeData.NoticeDb.SQL_VERSION_UPDATE[i], "CREATE TABLE notices (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,text TEXT,notice_date INTEGER,assignmentId INTEGER,userId INTEGER,username TEXT,attachment_ids INTEGER,done INTEGER,zip TEXT,city TEXT,street TEXT,latitude INTEGER,longitude INTEGER,refid INTEGER,reftable TEXT,has_downloadable_attachments INTEGER )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, AssignmentData.AssignmentDb.SQL_VERSION_UPDATE[i], "CREATE TABLE assignment (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,assignment_date INTEGER,title TEXT,nr TEXT,customer_name TEXT,zip TEXT,city TEXT,street TEXT,longassignment INTEGER,bookings INTEGER,info TEXT,info_isnotice INTEGER,firstnotice_id INTEGER,lastnotice_id INTEGER,lastnotice_text TEXT,lastnotice_date INTEGER,lastnotice_withfoto INTEGER,done INTEGER,notices INTEGER,resources INTEGER,material INTEGER,employees INTEGER,partner_name TEXT,partner_phone TEXT,assignment_timefrom TEXT,assignment_timeto TEXT,booking_comment_must INTEGER,request_id INTEGER,request_wf INTEGER,wf INTEGER,dispatcher_name TEXT,dispatcher_phone TEXT,color TEXT,sign_booking INTEGER,assignment_dateto INTEGER,fmrepattid TEXT,customer_id INTEGER,customer_phone TEXT,customer_phone2 TEXT,customer_zip TEXT,customer_city TEXT,customer_street TEXT,allow_set_done INTEGER,dispo INTEGER,employee_info TEXT,onlinemanager INTEGER,fromdispopositions INTEGER,has_downloadable_attachments INTEGER,division_ident TEXT,assigned_to_user INTEGER,customer_sees_all_information INTEGER,signature_mandatory INTEGER,min_workingtime_minutes INTEGER,round_workingtime_minutes INTEGER,cutsomer_name_short TEXT )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, BookingData.BookingDb.SQL_VERSION_UPDATE[i], "CREATE TABLE bookings (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,userid INTEGER,assignment_id INTEGER,assignment_title TEXT,assignment_nr TEXT,booking_date INTEGER,booking_begin INTEGER,booking_end INTEGER,booking_hours INTEGER,title TEXT,comment TEXT,attachment_count INTEGER,username TEXT,tag_id TEXT,facility_id INTEGER,generics_id INTEGER,other_userids TEXT,removeown INTEGER,bookingtype INTEGER,balance_hour INTEGER,color TEXT,attachment_ids TEXT,checklist_id INTEGER,checklistentry_ids TEXT,block_cutting INTEGER,has_downloadable_attachments INTEGER,location_id INTEGER,connection_guid TEXT,generics_title TEXT )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, ReportData.ReportDb.SQL_VERSION_UPDATE[i], "CREATE TABLE reports (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,userid INTEGER,report_comment TEXT,street TEXT,zip TEXT,city TEXT,latitude INTEGER,longitude INTEGER,done INTEGER,attachmentids TEXT,title TEXT,tagId TEXT,inventoryId INTEGER )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, ResourceData.ResourceDb.SQL_VERSION_UPDATE[i], "CREATE TABLE resource (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, AssignmentResourceData.AssignmentResourceDb.SQL_VERSION_UPDATE[i], "CREATE TABLE assignmentresource (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,userid INTEGER,assignment_id INTEGER,resource_id INTEGER,quantity INTEGER,price INTEGER )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, GenericsData.GenericsDb.SQL_VERSION_UPDATE[i], "CREATE TABLE generics (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,view_type TEXT,attachment_id INTEGER,global INTEGER,absencetype_id INTEGER,balance_hour INTEGER,assignment_id INTEGER,assignment_title TEXT )");
          }catch (Exception e)
          {
          }
          try
          {
              tryVersionStatement(db, TagsData.TagsDb.SQL_VERSION_UPDATE[i], "CREATE TABLE tags (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,tag_id TEXT,ref_id TEXT,ref_table TEXT,for_control INTEGER,info TEXT,type TEXT )");
          }catch (Exception e)
          {
          }

        tryVersionStatement(db, TripData.TripDb.SQL_VERSION_UPDATE[i], "CREATE TABLE trip (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,employee_id INTEGER,vehicle_id INTEGER,start_time INTEGER,stop_time INTEGER,start_km INTEGER,stop_km INTEGER,private INTEGER,done INTEGER,gps_distance_meter INTEGER,start_address TEXT,stop_address TEXT,start_latitude INTEGER,start_longitude INTEGER,stop_latitude INTEGER,stop_longitude INTEGER,purpose TEXT,liters INTEGER,costs INTEGER,passenger_count INTEGER,passenger_names TEXT,unpaved_km INTEGER )");
      }catch (Exception e)
      {
      }
    }
    // Runs once after all indices, not once per step, so every BaseData sees the schema left by
    // the full replay. ClearLastSync then runs after compareDb, so it covers every table that
    // exists at that point.
    for (BaseData baseData : classes) baseData.compareDb(db);
    ClearLastSync(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The order is the reverse of onUpgrade: sync stamps are zeroed before compareDb runs, and no
    // SQL_VERSION_UPDATE entries are replayed on a downgrade.
    ClearLastSync(db);

    for (BaseData baseData : classes) baseData.compareDb(db);
  }

  /**
   * Executes one SQL_VERSION_UPDATE entry. The entry is split on semicolons and each non-empty
   * piece runs on its own, because execSQL takes a single statement. For example, "ALTER TABLE x
   * ADD a INTEGER;;ALTER TABLE x ADD b INTEGER" runs two statements and skips the empty middle
   * piece. An empty entry yields one empty piece and runs nothing.
   */
  private static void tryVersionStatement(SQLiteDatabase db, String sql, String rescue) {
    try {
      String[] parts = sql.split(";");
      for (String part : parts) {
        if (!part.equals(""))
          db.execSQL(part);
      }

      // When the entry text starts with DROP (case-sensitive, no leading spaces), the rescue
      // CREATE TABLE runs after all the pieces, so a dropped core table comes back empty with the
      // current column set. This step is reached only if every piece succeeded.
      if (sql.startsWith("DROP"))
              db.execSQL(rescue);
    } catch (Exception e) {
      // Any failure, including a null entry, stops the remaining pieces of this entry and is only
      // logged, so the upgrade loop moves on to the next table.
      Log.e("ICM5", "DbHelper/tryVersionStatement", e);
    }
  }

  /**
   * Empties every table listed in sqlite_master except android_metadata and any table named in
   * except. Names are matched ignoring case, so except "PROFILE" keeps profile. With no except
   * names, every other table is emptied. Only rows are removed; the tables themselves stay.
   */
  public static void deleteAllData(Context context, String... except) {
    // Uses the shared helper, so this works on the same database object that other callers hold.
    SQLiteDatabase sqLiteDatabase = getInstance(context).getWritableDatabase();
    try {
      String sql = "SELECT name FROM sqlite_master WHERE type='table'";
      Cursor c = sqLiteDatabase.rawQuery(sql, null);
      // A false result means sqlite_master lists no tables, and nothing is deleted.
      if (c.moveToFirst()) {
        while (!c.isAfterLast()) {
          String table_name = c.getString(c.getColumnIndex("name"));

          boolean ok = true;
          if (table_name.equals("android_metadata"))
            ok = false;
          else {
            for (String s : except) {
              if (table_name.toLowerCase().equals(s.toLowerCase())) {
                ok = false;
                break;
              }
            }
          }

          if (ok) {
            // The table name is wrapped in single quotes, which SQLite accepts as an identifier in
            // this position.
            sqLiteDatabase.execSQL("DELETE FROM '" + table_name + "'");
          }
          c.moveToNext();
        }
      }
      c.close();
    } finally {
      // Reached even if a DELETE throws, but that exception still propagates to the caller after
      // this step.
      Close(sqLiteDatabase);
    }
  }

  /**
   * Deletes all rows from profilekey and then from profile, leaving every other table untouched.
   */
  public static void deleteSettingsData(Context context) {
    SQLiteDatabase sqLiteDatabase = getInstance(context).getWritableDatabase();
    try {
      sqLiteDatabase.execSQL("DELETE FROM 'profilekey'");
      sqLiteDatabase.execSQL("DELETE FROM 'profile'");
    } finally {
      Close(sqLiteDatabase);
    }
  }

  /**
   * COUNT(*) always yields one row, even when nothing matches, so the "0" default appears only
   * when the query fails. Example: where "userid=?" with {"5"} returns the number of matching
   * rows, and a null where counts the whole table.
   */
  public static Integer getCount(SQLiteDatabase db, String TABLE_NAME, String where, String[] wherevals) {
    return Integer.parseInt(getValue(db, TABLE_NAME, "COUNT(*)", where, wherevals, "0"));
  }

  /**
   * Reads the first column of the first row for any column expression and returns it as text.
   * Returns Default when the query finds no rows or throws, for instance on an unknown table or
   * column. The ? placeholders in where are filled from wherevals in order.
   */
  public static String getValue(SQLiteDatabase db, String TABLE_NAME, String Field, String where, String[] wherevals, String Default) {
    Cursor c = null;
    try {
      c = db.query(TABLE_NAME, new String[]{Field},
              where, wherevals, null, null, "");
      // Only the first row counts; with several matching rows and an empty orderBy, SQLite decides
      // which row comes first.
      if (c.moveToFirst()) {
        return c.getString(0);
      }

      return Default;
    } catch (Exception ex) {
      Log.e("ICM5", "FacilityData/Get", ex);
      return Default;
    } finally {
      // Runs on every path, including the early return of a found value, so the cursor is always
      // released once it was opened.
      if (c != null) c.close();
    }
  }

  /**
   * Opens the shared database and zeroes the sync stamps in all of its tables.
   */
  public static void ClearLastSync(Context ctx) {
    SQLiteDatabase sqLiteDatabase = getInstance(ctx).getWritableDatabase();
    ClearLastSync(sqLiteDatabase);
    Close(sqLiteDatabase);
  }

  /**
   * Sets LAST_SYNC to 0 in every table except android_metadata. SQLite column names ignore case,
   * so this matches last_sync. Tables without that column, such as call_log, tracking, profile and
   * profilekey, make the UPDATE fail; that failure is ignored for each table so the rest are still
   * reset. A failure of the sqlite_master query itself is not caught here.
   */
  public static void ClearLastSync(SQLiteDatabase sqLiteDatabase) {
    String sql = "SELECT name FROM sqlite_master WHERE type='table'";
    Cursor c = sqLiteDatabase.rawQuery(sql, null);
    if (c.moveToFirst()) {
      while (!c.isAfterLast()) {
        String table_name = c.getString(c.getColumnIndex("name"));

        if (!table_name.equals("android_metadata")) {
          try {
            // Uses the same single-quoted table name form as deleteAllData.
            sqLiteDatabase.execSQL("UPDATE '" + table_name + "' SET LAST_SYNC=0");
          } catch (Exception ignored) {
          }
        }
        c.moveToNext();
      }
    }
    c.close();
  }

  public static void Close(SQLiteDatabase sqLiteDatabase) {
  }
}
