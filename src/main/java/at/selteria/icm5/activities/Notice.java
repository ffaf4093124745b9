/*
 * Lists notices from the local database, newest first, and keeps them in step with the server. On
 * start it shows the local rows, then sends local changes, loads from the server and redraws. The
 * notices vector backs both the adapter and the click handler, so a list position maps straight to
 * a notice. The button saves an empty notice and opens Notice2 with its id. When Notice2 returns,
 * the list is reloaded, and it is synced again if the notice was saved.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.Syncer;

import java.util.Vector;

/**
 * Modul "notice": Liste der Notizen, neueste zuerst. Neue und gewählte Notizen werden in Notice2
 * bearbeitet.
 */
public class Notice extends F5DrawerActivity implements View.OnClickListener {

    private static final String MODULE_NAME = "notice";

    private View noticeLayout;
    private ListView listNotices;
    private View fab;

    /**
     * refresh replaces this on every reload. It is always the same instance the current adapter
     * shows, so item positions match.
     */
    private Vector<NoticeData> notices = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setModule(MODULE_NAME);
        Functions.setSharedString(this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        loadDrawerToggle(MODULE_NAME);

        noticeLayout = findViewById(R.id.notice_layout);
        listNotices = (ListView) findViewById(R.id.list_notices);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        listNotices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes notices, which is the list handed to the adapter in refresh.
                OpenNotice(notices.get(position).getId());
            }
        });

        // Local rows are shown at once; sync redraws once the server data has arrived.
        refresh();
        sync();
    }

    // lokale Änderungen senden, dann Notizen laden
    private void sync() {
        // The animation keeps running until the load callback, so it covers both the send and the
        // load step.
        final AnimationDrawable animation = Interface.startAnimation(this, noticeLayout);
        NoticeData.Sync.Sync(this, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                // Loading starts only inside the send step's callback, so local edits reach the
                // server before the list is fetched.
                NoticeData.Sync.Load(getContext(), -1, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return result) {
                        Interface.stopAnimation(getContext(), animation, noticeLayout);
                        refresh();
                    }
                });
            }
        });
    }

    private void refresh() {
        notices = getNotices();
        // simple_list_item_2 has two text views. getView fills text1 with the notice text and
        // text2 with the info line, overwriting what ArrayAdapter put into text1.
        listNotices.setAdapter(new ArrayAdapter<NoticeData>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                NoticeData notice = getItem(position);

                // The info line starts with the notice date, or with the creation time when no
                // date is set. The address and the user name follow, each only when not empty and
                // each after a comma: a notice with no address but a user name gives "date, user".
                String info = DF.CalendarToString(notice.getDate() != null ? notice.getDate() : DF.FromLong(notice.getCreatedTime()));
                String address = Functions.getAddress(notice.getStreet(), notice.getZip(), notice.getCity());
                if (!address.isEmpty()) info += ", " + address;
                if (notice.getUsername() != null && !notice.getUsername().isEmpty()) info += ", " + notice.getUsername();

                ((TextView) view.findViewById(android.R.id.text1)).setText(notice.getText());
                ((TextView) view.findViewById(android.R.id.text2)).setText(info);
                return view;
            }
        });
    }

    // alle nicht gelöschten Notizen
    private Vector<NoticeData> getNotices() {
        Vector<NoticeData> ret = new Vector<>();
        SQLiteDatabase db = DbHelper.getInstance(this).getReadableDatabase();
        Cursor cursor = null;
        try {
            // Rows whose remove column is -1 are skipped, with NULL counted as 0. Rows sort
            // descending by the date column, falling back to time_created when that is NULL, which
            // matches the date getView shows.
            cursor = db.query(NoticeData.NoticeDb.TABLE_NAME, NoticeData.NoticeDb.ALL_COLUMNS, "IFNULL(remove,0) != -1", null, null, null,
                    "IFNULL(" + NoticeData.NoticeDb.COLUMN_NAME_DATE + ",time_created) DESC");
            while (cursor.moveToNext()) {
                NoticeData notice = new NoticeData();
                notice.Load(cursor);
                ret.add(notice);
            }
        } catch (Exception e) {
            Log.e("ICM5", "Notice/getNotices", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        // Closed only after the cursor that reads from this database.
        DbHelper.Close(db);
        return ret;
    }

    private void OpenNotice(long id) {
        Intent intent = new Intent(this, Notice2.class);
        intent.putExtra("parameterId", Parameter.SetParameter(id));
        // The request code lets onActivityResult recognise the return from Notice2.
        startActivityForResult(intent, Codes.NOTICE);
    }

    // Die leere Notiz wird gespeichert, damit Notice2 eine Id hat (wie in MyICM)
    private void NewNotice() {
        NoticeData item = new NoticeData();
        item.setText("");
        item.setUserId(Globals.getUserId(this));
        item.generateCreatedTime();
        item.setDone(false);
        item.Save(this);
        OpenNotice(item.getId());
    }

    @Override
    public void onClick(View v) {
        if (v == fab) {
            NewNotice();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // CLOSE_ALL is checked first, for any request code, and closes this activity and the
        // others.
        if (resultCode == Codes.CLOSE_ALL.intValue()) {
            finish();
            closeAllActivities(true);
        } else if (requestCode == Codes.NOTICE.intValue()) {
            // Reloaded on every return from Notice2, because the notice may have changed locally.
            // Only a NOTICE_SAVED result also starts a sync with the server.
            refresh();
            if (resultCode == Codes.NOTICE_SAVED.intValue()) sync();
        }
    }
}
