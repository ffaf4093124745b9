/*
 * Flattens the facility hierarchy below a root into a depth-first list of facility items,
 * optionally interleaved with their checkpoints. LoadTree reads the root's checkpoints once into a
 * map keyed by facility id. Recursion then walks sub-facilities from the database and takes
 * checkpoints from that map. The static checkedIds list is reset on each load and makes sure each
 * facility's checkpoints are requested only once.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.selteria.icm5.data.CheckpointData;
import at.selteria.icm5.data.CheckpointOptionData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.FacilityData;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class FacilityManagementTree {
    /**
     * Shared by all calls, and reset at the start of every full LoadTree.
     */
    private static Vector<Long> checkedIds = new Vector<>();

    /**
     * Defaults to facilities only, with no checkpoints and no additional data.
     */
    public static List<Item> LoadTree( Context ctx, FacilityData root )
    {
        return LoadTree(ctx, root, false);
    }

    public static List<Item> LoadTree( Context ctx, FacilityData root, boolean checkPoints )
    {
        return LoadTree(ctx, root, checkPoints, false );
    }

    public static List<Item> LoadTree( Context ctx, FacilityData root, boolean checkPoints, boolean loadAdditional)
    {
        Vector<Item> ret = new Vector<>();

        DbHelper db = DbHelper.getInstance(ctx);
        SQLiteDatabase sqldb = db.getReadableDatabase();

        Cursor c1 = CheckpointData.GetAllCheckpointsCursor( sqldb, root.getId() );
        List<CheckpointData> cp = new Vector<>();

        HashMap<Long, List<CheckpointData>> checkpoints = new HashMap<>();

        if (c1 != null) {

            // The result of this call is not used.
            c1.getCount();

            if (c1.moveToFirst()) {

                while (c1.isAfterLast() == false) {

                    CheckpointData data = new CheckpointData();
                    data.LoadMinimal(c1);

                    cp.add(data);

                    Long facilityId = data.getFacilityId();

                    // Groups the checkpoints per facility, creating each facility's list on first
                    // use.
                    if( checkpoints.containsKey(facilityId) == false )
                        checkpoints.put(facilityId, new Vector<CheckpointData>());

                    List<CheckpointData> facilityCheckpoints = checkpoints.get(facilityId);
                    facilityCheckpoints.add(data);

                    c1.moveToNext();
                }
            }

            c1.close();
        }


        long checkpointNormalOption = CheckpointOptionData.GetNormalId(sqldb);

        checkedIds = new Vector<>();
        // A start level of -1 puts the root's direct children at level 0. Example: root R with
        // children A (child A1) and B gives A(0), A's checkpoints, A1(1), A1's checkpoints, B(0),
        // B's checkpoints, then R's checkpoints.
        Recursion(sqldb, null, checkpoints, ret, root.getId(), -1, checkPoints, loadAdditional, checkpointNormalOption);

        DbHelper.Close(sqldb);

        return ret;
    }

    /**
     * Increments level, emits each child, then recurses into it. The rootId's own checkpoints are
     * handled last.
     */
    private static void Recursion (SQLiteDatabase db, List<FacilityData> facilityDataList, HashMap<Long, List<CheckpointData>> checkpoints, Vector<Item> ret, long rootId, int level, boolean checkpoints2Add, boolean loadAdditional, long checkpointNormalOption)
    {
        level++;

        List<FacilityData> facilityData = FacilityData.GetSubFacilities(db, rootId);

        if( facilityData != null && facilityData.size() > 0 )
        {
            for (FacilityData c:
                    facilityData
                 ) {

                ret.add(new Item(ItemType.FACILITY, c, level));

                if( checkpoints2Add )
                {
                    // A child's checkpoints are added right after its own item. When the recursion
                    // later reaches that child as rootId, the check skips it.
                    if( checkedIds.contains( c.getId() ) == false )
                    {
                        checkedIds.add( c.getId() );

                        CheckpointData.GetFacilityCheckpoints( ret, checkpoints, c.getId(), loadAdditional, checkpointNormalOption, level);
                    }
                }

                Recursion(db, facilityDataList, checkpoints, ret, c.getId(), level, checkpoints2Add, loadAdditional, checkpointNormalOption);
            }
        }

        // Only the top-level root reaches this point with a new id, so its checkpoints land after
        // the whole tree.
        if( checkpoints2Add )
        {
            if( checkedIds.contains( rootId ) == false )
            {
                checkedIds.add( rootId );

                CheckpointData.GetFacilityCheckpoints( ret, checkpoints, rootId, loadAdditional, checkpointNormalOption, level);
            }
        }
    }

    public enum ItemType{
        FACILITY,
        CHECKPOINT
    }

    public static class Item{
        private ItemType type;
        private Object itemData;
        private int level;

        public ItemType getType() {
            return type;
        }

        /**
         * Casts without checking the type, so calling this on a checkpoint item throws
         * ClassCastException. getType tells which accessor applies.
         */
        public FacilityData getFacilityData()
        {
            return (FacilityData)itemData;
        }

        public CheckpointData getCheckpointData()
        {
            return (CheckpointData)itemData;
        }

        public int getLevel() {
            return level;
        }

        public Item(ItemType type, Object data, int level)
        {
            this.type = type;
            this.itemData = data;
            this.level = level;
        }

    }
}
