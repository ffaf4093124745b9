/*
 * Lists the sync statuses that still report local entries and shows an all-clear text when there
 * are none. One list instance is shared with a SimpleAdapter and refilled in place by loadUI. The
 * FAB runs SyncStatus.Sync and reloads the list when that finishes.
 */
package at.selteria.icm5.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.sync.SyncStatus;
import at.selteria.icm5.sync.Syncer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncStatusActivity extends F5BaseActivity
{
    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * The adapter is bound to this exact list, so loadUI must change its contents and never
     * replace it.
     */
    private List<Map<String, String>> data = new ArrayList<>();
    private Context context;
    private TextView textOk;
    private FloatingActionButton fabSync;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_syncstatus );
        loadToolBar();

        this.context = this;

        textOk = findViewById( R.id.textOk );
        listView = findViewById( R.id.listView );
        fabSync = findViewById( R.id.fabSync);
        fabSync.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                showLoading( fabSync );
                SyncStatus.Sync( getContext(), new Syncer.OnCallback()
                {
                    @Override
                    public void onCallback( F5Return result )
                    {
                        hideLoading( fabSync );
                        loadUI();
                    }
                } );
            }
        } );

        // Each map's "line1" and "line2" values fill the two text views of the built-in two-line
        // row.
        adapter = new SimpleAdapter( getContext(), data, android.R.layout.simple_list_item_2, new String[]{"line1", "line2"}, new int[]{android.R.id.text1, android.R.id.text2} );
        listView.setAdapter( adapter );
        loadUI();
    }

    protected void loadUI()
    {
        List<SyncStatus> syncStatusList = SyncStatus.GetAll( context );
        // Cleared before the check, so rows from an earlier load disappear even when nothing has
        // local entries left.
        data.clear();

        if ( SyncStatus.HasAnyLocals( syncStatusList ) )
        {
            textOk.setVisibility( View.GONE );
            for ( SyncStatus syncStatus : syncStatusList )
            {
                // Only statuses that have local entries get a row, showing their title and info.
                if ( syncStatus.HasLocals() )
                {
                    Map<String, String> map = new HashMap<>( 2 );
                    map.put( "line1", syncStatus.getTitle() );
                    map.put( "line2", syncStatus.getInfo( getContext() ) );
                    data.add( map );
                }
            }
        } else
        {
            textOk.setVisibility( View.VISIBLE );
        }
        // Needed because the list was changed in place; without it the ListView keeps showing the
        // old rows.
        adapter.notifyDataSetChanged();
    }
}
