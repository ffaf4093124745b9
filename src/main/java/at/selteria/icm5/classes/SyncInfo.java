/*
 * Holds one row of synchronisation status: table, module, master module, entry name, row counts
 * and last sync time. The static `Get` collects these rows from the database and from image
 * folders on external storage. `Get` opens the readable database from DbHelper and asks
 * FacilityData and CheckpointControlData for their entries. It can add one extra entry counting
 * checkpoint image files, and closes the database before returning.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import at.selteria.icm5.data.CheckpointControlData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.FacilityData;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class SyncInfo {
    public enum SyncInfoType{
    	ALL,
        FACILITYMANAGEMENT,
    }
    private String tableName;
    private String module;
    private String masterModule;
    private String entryName;
    private int rows;
    private int rowsToSync;
    private Calendar lastSync;

    public void setTableName(String tableName){
        this.tableName = tableName;
    }
    public void setEntryName(String entryName){
        this.entryName = entryName;
    }
    public void setModule(String module){
        this.module = module;
    }
    public void setMasterModule(String module){
        this.masterModule = module;
    }
    public void setRows(int rows) {
        this.rows = rows;
    }
    public void setRowsToSync(int rowsToSync) {
        this.rowsToSync = rowsToSync;
    }
    /**
     * Any value of zero or less clears the timestamp to null, so getLastSync returns null for
     * "never synced". A positive millisecond value is wrapped in a new Calendar.
     */
    public void setLastSync(long lastSync) {
        if(lastSync > 0){
            this.lastSync = Calendar.getInstance();
            this.lastSync.setTimeInMillis(lastSync);
        }
        else{
            this.lastSync = null;
        }
    }
    public String getTableName(){
        return tableName;
    }
    public String getModule() {
        return module;
    }
    public String getMasterModule() {
        return masterModule;
    }
    public String getEntryName() {
        return entryName;
    }
    public int getRows() {
        return rows;
    }
    public int getRowsToSync(){return rowsToSync;}

    public Calendar getLastSync() {
        return lastSync;
    }

    /**
     * Returns a Vector of entries. Both enum values take the same path and add the facility entry,
     * the checkpoint entry and possibly an images entry. A null type yields an empty list, though
     * the database is still opened and closed.
     */
    public static List<SyncInfo> Get(Context context, SyncInfoType syncInfoType){
        List<SyncInfo> result = new Vector<SyncInfo>();
        SQLiteDatabase db;
        
        db = DbHelper.getInstance(context).getReadableDatabase();
        if(syncInfoType == SyncInfoType.FACILITYMANAGEMENT || syncInfoType == SyncInfoType.ALL){
            result.add(FacilityData.Sync.getSyncInfo(db));
            result.add(CheckpointControlData.Sync.getSyncInfo(db));
            //Fehlende bilder anzeigen
            String imagePathFolder = Environment.getExternalStorageDirectory().toString() + "/ICM5/Images/Checkpoints";
        	File dirs = new File(imagePathFolder);
        	// list() returns null when the folder is missing or unreadable, in which case the
        	// image count stays 0.
        	String[] ids = dirs.list();
        	int missingImagesCount = 0;
        	if(ids != null){
        		ids = dirs.list();
        		for (String id : ids) {
                	// folder names must be numeric ids
                	try {
                		// Only folders whose names parse as a long are counted; others, such as
                		// "abc", are skipped.
                		Long.parseLong(id);
                	} catch (NumberFormatException e) {
                		continue;
                	}
        			String imagePath = imagePathFolder + "/" + id;
        			File imagePathFile = new File(imagePath);
        			// Adds the number of entries in each numeric folder. For example, folders "12"
        			// with 3 files and "40" with 1 file give 4.
        			missingImagesCount += imagePathFile.list().length;
                }	
        	}
        	// The images entry is added only when at least one file was found, and it carries only
        	// the module names and the count.
        	if(missingImagesCount > 0){
        		SyncInfo syncInfoImages = new SyncInfo();
        		syncInfoImages.setMasterModule("facilitymanagement");
                syncInfoImages.setModule("images");
                syncInfoImages.setRowsToSync(missingImagesCount);          
	            result.add(syncInfoImages);
        	}
        }

        DbHelper.Close(db);

        return result;
    }
}
