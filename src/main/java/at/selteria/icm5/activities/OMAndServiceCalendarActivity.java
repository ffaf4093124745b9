/*
 * Shows a month calendar that combines service records and dispo positions, marks each day that
 * carries any of them with a dot, and lists the chosen day's entries below it. Data is read from
 * the local store into one list of events sorted by start date. dataLoaded turns that list into
 * calendar markers, and each day click filters it into the list the adapter displays. On entry the
 * module syncs only if no sync happened today; the menu forces a sync, and an OK result from a
 * detail screen triggers a reload.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.OMAndServiceEventAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.OMAndServiceEvent;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.hypertrack.hyperlog.HyperLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class OMAndServiceCalendarActivity extends F5DrawerActivity implements View.OnClickListener{
    private static final String TAG = "OMAndServiceCalendarActivity";
    private RecyclerView listView;
    private CalendarView calendarView;
    private TextView textDate;
    private OMAndServiceEventAdapter omAndServiceEventAdapter;
    /**
     * All loaded events, rebuilt by loadDataAsync and kept sorted by start date.
     */
    private Vector<OMAndServiceEvent> eventsVector=new Vector<>();
    /**
     * The same Vector instance is handed to the adapter, so loadList clears and refills it in
     * place and then notifies the adapter; replacing the object would detach it from the list
     * view.
     */
    private Vector<OMAndServiceEvent> dayEventsVector=new Vector<>();

    /**
     * Selected day, changed by day clicks and passed as the date to both detail screens.
     */
    public Calendar date= DF.Now();

    private static final String LAST_OMANDSERVICECALENDAR_SYNC="LAST_OMANDSERVICECALENDAR_SYNC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "OMAndServiceCalendar");
        HyperLog.d(TAG, new LH.Builder(this, "onCreate").build());
        super.setModule("omandservicecalendar");
        Functions.setSharedString(this,"LastModule","omandservicecalendar");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omandservicecalendar);
        loadDrawerToggle("omandservicecalendar");

        textDate=(TextView)findViewById(R.id.textDate);

        calendarView=(com.applandeo.materialcalendarview.CalendarView)findViewById(R.id.calendarView);
        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                date=eventDay.getCalendar();
                dateToUi();
            }
        });

        listView=(RecyclerView)findViewById(R.id.listView);

            listView.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        omAndServiceEventAdapter=new OMAndServiceEventAdapter(getContext(), dayEventsVector, new OMAndServiceEventAdapter.IOnItemClickListener() {
                @Override
            public void onItemClick(OMAndServiceEvent event) {
                // Events whose mode is "service" carry a DispoPositionData and open the dispo
                // position screen with the selected date; all others carry a ServiceData, or null,
                // and open the service screen.
                if(event.getMode().equals("service")) {
                    Intent intent = new Intent(getContext(), DispoPositionActivity.class);
                    intent.putExtra("parameterId", Parameter.SetParameter((DispoPositionData) event.object));
                    intent.putExtra("date", DF.ToLong(date));
                    startActivityForResult(intent, Codes.SAVE_DISPOPOSITION);
                }else{
                    Intent intent=new Intent(getContext(), OMServiceActivity.class);
                    ServiceData a=null;

                    if(event.object!=null){
                        a=((ServiceData)event.object);
                    }
                    // Without a ServiceData object, the service screen is given only the selected
                    // date.
                    if(a!=null) {
                        intent.putExtra("parameterId", Parameter.SetParameter((ServiceData) event.object));
                    }else{
                        intent.putExtra("date",DF.ToLong(date));
                    }
                    startActivityForResult(intent, Codes.SAVED_SERVICE);
                }
            }
        });

        // Called before any data is loaded, with the still empty day list.
        toggleNoEntriesFound(dayEventsVector);

        listView.setAdapter(omAndServiceEventAdapter);

        // When no sync has happened today, nothing is loaded until the sync callback reads the
        // events.
        if(syncedToday()) {
            loadDataAsync();
        }else{
            sync(true, false, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return r) {
                    loadDataAsync();
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Shows the selected date and filters the events for it; called on each day click and after
     * every data load.
     */
    public void dateToUi(){
        textDate.setText(DF.CalendarToString(date));
        loadList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_sync) {
            HyperLog.i(TAG, new LH.Builder(this, "onOptionsItemSelected").build("sync"));
            sync(true, true, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return r) {
                    loadDataAsync();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from either detail screen (SAVED_SERVICE or SAVE_DISPOPOSITION) reloads all events.
        if((requestCode==Codes.SAVED_SERVICE || requestCode==Codes.SAVE_DISPOPOSITION) && resultCode==RESULT_OK){
            loadDataAsync();
        }else{
            // A CLOSE_ALL result from a child closes this screen and then calls
            // closeAllActivities.
            if(resultCode==Codes.CLOSE_ALL.intValue()){
                finish();
                closeAllActivities(true);
            }
        }
    }

    /**
     * Date-only check: a sync stamped earlier today passes, while one from a previous day or a
     * stored value of 0 or less fails.
     */
    private boolean syncedToday(){
        long l= Functions.getSharedLong(getContext(),LAST_OMANDSERVICECALENDAR_SYNC);
        if(l>0 && DF.CompareCalendarDate(DF.Trunc(DF.FromLong(l)),DF.Trunc(DF.Now()))==0){
            return true;
        }
        return false;
    }

    private void sync(boolean showLoading, boolean force, final Syncer.OnCallback cb){
        if (showLoading) {
            showLoading();
        }
        // The sync time is stored whatever r reports, so any finished sync, even one with an error
        // result, suppresses the automatic sync until the next calendar day.
        MultiSyncer.SyncFromSource(getContext(), MultiSyncer.SyncSource.CALENDAR_MAIN, force, null, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return r) {
                Functions.setSharedLong(getContext(),LAST_OMANDSERVICECALENDAR_SYNC,DF.ToLong(DF.Now()));
                hideLoading();
                if (cb != null) {
                    cb.onCallback(r);
                }
            }
        });
    }

    /**
     * Keeps the events for which isOnDay holds on the selected date, in the sorted order of
     * eventsVector.
     */
    private void loadList(){
        dayEventsVector.clear();
        for(OMAndServiceEvent e:eventsVector){
            if(e.isOnDay(date)) {
                dayEventsVector.add(e);
                Log.d("124511",e.toString());
            }
        }
        omAndServiceEventAdapter.notifyDataSetChanged();
        toggleNoEntriesFound(dayEventsVector);
    }

    @Override
    protected void loadDataAsync(){
        // dataLoaded reads eventsVector, so it must run only after this method has refilled the
        // list.
        super.loadDataAsync(true);
        eventsVector.clear();
        Vector<ServiceData> v = ServiceData.getList(getContext(), null);
        for (ServiceData s: v){
            eventsVector.add(new OMAndServiceEvent(s));
        }
        Vector<DispoPositionData> w=DispoPositionData.getList(getContext(), 1, (Calendar)null, 0, true, true, "" );
        for (DispoPositionData d:w){
            eventsVector.add(new OMAndServiceEvent(d));
        }
        // Collections.sort is stable, so events that compare equal keep their load order, with
        // services ahead of dispo positions.
        Collections.sort(eventsVector, new Comparator<OMAndServiceEvent>() {
            @Override
            public int compare(OMAndServiceEvent o1, OMAndServiceEvent o2) {
                return DF.CompareCalendarDate(o1.getDateFrom(),o2.getDateFrom());
            }
        });
    }

    @Override
    protected void dataLoaded(){
        super.hideLoading();
        super.dataLoaded();

        // Maps each day, as a "dd.MM.yyyy" string, to the modes of all events touching it; a
        // multi-day event adds its mode to every day in its day list, and repeats are kept.
        HashMap<String,Vector<String>> eventDaysDict=new HashMap<>();
        List<Calendar> dates=new ArrayList<Calendar>();
        Vector<EventDay> eventDays=new Vector<>();
        for(OMAndServiceEvent e:eventsVector){
            for(Calendar calendar:e.getDayList()){
                String s=DF.CalendarToString(calendar,"dd.MM.yyyy");
                if(!eventDaysDict.containsKey(s)){
                    eventDaysDict.put(s,new Vector<String>());
                }
                eventDaysDict.get(s).add(e.getMode());
                Log.i("eventDaysDict","add "+s+"; "+e.getMode());
            }
        }
        // Each day gets one marker: "om" together with "service" gives the primary dot, "om" alone
        // gives the om dot, and anything else gives the service dot. Example: a day with modes
        // [service, service] gets the service dot, and one with [om, service] gets the primary
        // dot.
        for(String s:eventDaysDict.keySet()){
            Vector<String> v=eventDaysDict.get(s);
            Calendar c=DF.StringToCalendar(s,"dd.MM.yyyy");
            Log.i("eventDaysDict resolve", s+", modes: "+v.toString());
            if(v.contains("om")&&v.contains("service")) {
                eventDays.add(new EventDay(c,R.drawable.ic_dot_primary_png));
                continue;
            }
            if(v.contains("om")) {
                eventDays.add(new EventDay(c,R.drawable.mr_ic_dot_om_png));
                continue;
            }
            eventDays.add(new EventDay(c,R.drawable.mr_ic_dot_service_png));
        }
        // Markers are set first, then dateToUi rebuilds the day list for the current date from the
        // fresh events.
        calendarView.setEvents(eventDays);
        dateToUi();
    }

}
