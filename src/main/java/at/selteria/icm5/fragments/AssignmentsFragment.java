/*
 * Shows the assignments of one AssignmentType in a list, filtered by a search string, and keeps
 * them in step with the server. onCreateView chooses the start path. If the shared "assignments"
 * string equals today's date, data is loaded and shown from AssignmentData.Get; otherwise an
 * OPENED tab syncs first. Sync, ListSyncTask and SendAction all end in LoadListData followed by
 * RefreshList, then report to the host through SendResult and to the pager adapter through
 * onSyncCompleted. A tapped row either starts a booking intent or sends ASSIGNMENT_MARKED with its
 * id.
 */
package at.selteria.icm5.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.AssignmentsAdapter;
import at.selteria.icm5.adapters.AssignmentsPagerAdapter;
import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.AssignmentData.AssignmentType;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IOnSyncCompletedListener;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;
import java.util.Vector;

public class AssignmentsFragment extends F5Fragment implements AdapterView.OnItemClickListener{

	Context _ThisContext;
	Menu _Men;
	
	LinearLayout layout_main;
	ListView listView;
	TextView text_noassignments;
	LinearLayout layoutNoAssignments;

	long startTime;
	long difference;
	
	/**
	 * An empty string means no filter, and only then does LoadListData reload from
	 * AssignmentData.Get; any other value filters the items already in allItems.
	 */
	String searchString="";
	
	/**
	 * Booking date passed to generateBooking when a row is tapped in booking mode.
	 */
	Calendar date = Calendar.getInstance();
	
	/**
	 * allItems holds everything last loaded from AssignmentData.Get. listItems is the filtered
	 * subset that the next refresh shows. onItemClick takes the tapped row from the list's adapter,
	 * as a filter task may already have replaced listItems in the background.
	 */
	Vector<AssignmentData> allItems  = new Vector<AssignmentData>();
	Vector<AssignmentData> listItems = new Vector<AssignmentData>();
	
	/**
	 * These values come from the arguments Bundle in onCreate and are handed unchanged to
	 * AssignmentData.Get.
	 */
	AssignmentType assignmentType = AssignmentType.OPENED;
	boolean fromBookings=false;
	boolean onlyOnlineManager = false;
	boolean fromServiceAssignments = false;
	boolean allAssignedtoMe=false;
	/**
	 * Set true after the list is first shown, whether from local data, a sync callback or
	 * ListSyncTask.
	 */
	boolean isSynced=false;
	
	AssignmentsPagerAdapter assignmentsPagerAdapter;
	
	public boolean isSynced(){
		return isSynced;
	}
	
	public boolean isEmpty(){
		// A null list counts as empty.
		return listItems!=null? listItems.isEmpty() : true;
	}
	
	public static AssignmentsFragment newInstance(AssignmentType assignmentType,
			boolean fromBookings, boolean onlyOnlineManager, boolean fromServiceAssignments, boolean allAssignedtoMe) {
		return newInstance(assignmentType, fromBookings, onlyOnlineManager, fromServiceAssignments, allAssignedtoMe, null);
	}
			
	public static AssignmentsFragment newInstance(AssignmentType assignmentType,
			boolean fromBookings, boolean onlyOnlineManager, boolean fromServiceAssignments, boolean allAssignedtoMe, IOnSyncCompletedListener iOnSyncCompletedListener) {
		AssignmentsFragment f = new AssignmentsFragment();
		// The listener is kept only in this field, not in the Bundle, and
		// setIOnSyncCompletedListener casts it to AssignmentsPagerAdapter, so it must be that type
		// or null.
		f.setIOnSyncCompletedListener(iOnSyncCompletedListener);
		Bundle b = new Bundle();
		b.putBoolean("fromBookings", fromBookings);
		b.putBoolean("fromServiceAssignments", fromServiceAssignments);
		b.putBoolean("onlyOnlineManager", onlyOnlineManager);
		b.putBoolean("allAssignedtoMe", allAssignedtoMe);
		// The enum is stored by ordinal and read back with values()[ordinal], so reordering
		// AssignmentType changes which type a saved index maps to.
		b.putInt("assignmentType", assignmentType.ordinal());
		f.setArguments(b);
		return f;
	}
	
	public void setSearchString(String s){
		searchString=s;
		// All three flags false: the task only refilters and redraws, sending no result and not
		// touching the pager adapter.
		ListSyncTask l = new ListSyncTask();
		l.execute(false,false,false);
	}
	
	public void setDate(Calendar c){
		date=c;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// If anything here throws, the defaults stay (OPENED, all flags false) and _ThisContext
		// stays null, which makes LoadListData and RefreshList do nothing.
		try {
			fromBookings = getArguments().getBoolean("fromBookings");
			fromServiceAssignments = getArguments().getBoolean("fromServiceAssignments");
			allAssignedtoMe=getArguments().getBoolean("allAssignedtoMe");
			onlyOnlineManager = getArguments().getBoolean("onlyOnlineManager");
			assignmentType = AssignmentType.values()[getArguments().getInt("assignmentType")];
			_ThisContext = getActivity();
		}
		catch(Exception e){}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_assignments, container, false);

		layout_main=(LinearLayout)rootView.findViewById(R.id.layout_main);
		listView = (ListView) rootView.findViewById(R.id.listView);
		layoutNoAssignments = (LinearLayout) rootView.findViewById(R.id.layout_noassignments);
		text_noassignments = (TextView) rootView.findViewById(R.id.text_no_assignments);
		
		try {
			RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
			if (assignmentType==AssignmentType.DONE) {rl.setBackgroundColor(getResources().getColor(R.color.colored_bg_3));}
			else if (assignmentType==AssignmentType.OPENED) {rl.setBackgroundColor(getResources().getColor(R.color.colored_bg_1));}
			else if (assignmentType==AssignmentType.LONGASSIGNMENT) {rl.setBackgroundColor(getResources().getColor(R.color.colored_bg_2));}
		}
		catch (Exception e) {}
		
		// Holds the date of the last sync as dd.MM.yyyy, written by Sync. When it equals today,
		// the list is built from local data with no network call.
		String sharedAssignments = Functions.getSharedString(_ThisContext, "assignments");
		String currentDate = DF.CalendarToString("dd.MM.yyyy");
		((F5BaseActivity)getActivity()).hideLoading();
		if (sharedAssignments.equals(currentDate)){
			LoadListData(); 
			RefreshList();
			isSynced=true;
			if (assignmentsPagerAdapter!=null) assignmentsPagerAdapter.onSyncCompleted();	
			// Only the OPENED tab reports its first assignment to the host.
			if (assignmentType==AssignmentType.OPENED) MarkFirst();
		}
		else{
			if (assignmentType==AssignmentType.OPENED){
				// Runs MarkFirst and notifies the pager adapter after the sync, without forcing
				// it.
				Sync(true,true,false);
			}
			else {
				LoadListData(); 
				RefreshList();
				isSynced=true;
				if (assignmentsPagerAdapter!=null) assignmentsPagerAdapter.onSyncCompleted();	
			}
		}
		
		
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedState){
		super.onSaveInstanceState(savedState);
		savedState.putInt("assignmentType", assignmentType.ordinal());	
	}

	@Override
	public void onViewStateRestored(Bundle savedState){
		super.onViewStateRestored(savedState);
    if (savedState!=null){
      assignmentType=AssignmentType.values()[savedState.getInt("assignmentType")];
    }
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Runs on the ListSyncTask background thread as well as on the UI thread. On an exception from
	 * Get, allItems keeps its previous contents. The filter matches title, customer name or
	 * number, case-insensitively, as a substring; for example "ab" matches the title "Lab test".
	 */
	private void LoadListData(){
		if (_ThisContext!=null) {
			if (searchString.equals("")){
				try {
					allItems = AssignmentData.Get(_ThisContext, assignmentType,  onlyOnlineManager, fromServiceAssignments, fromBookings, allAssignedtoMe);
				}
				catch (Exception e){Log.e("ICM5", "Assignmentdata.Get", e);}
				// A separate copy, so replacing or filtering listItems never alters allItems.
				listItems = (Vector<AssignmentData>) allItems.clone();
			}
			else{
				listItems = new Vector<AssignmentData>();
				for (AssignmentData d:allItems){
					if (d.getTitle().toLowerCase().indexOf(searchString.toLowerCase())!=-1 ||
						  d.getCustomerName().toLowerCase().indexOf(searchString.toLowerCase())!=-1 ||
						  d.getNr().toLowerCase().indexOf(searchString.toLowerCase())!=-1){
						listItems.add(d);
					}
				}
			}
		}
	}
	
	/**
	 * Touches views, so it must run on the UI thread; callers are onCreateView, the Sync callback
	 * and ListSyncTask.onPostExecute.
	 */
	public void RefreshList(){
		if (_ThisContext!=null){
			ListView l = listView;
			// A new adapter over listItems is built on every refresh, and a click reads its row
			// from that adapter.
			if (listItems.size()!=0){
				l.setVisibility(View.VISIBLE);
				layoutNoAssignments.setVisibility(View.GONE);
				AssignmentsAdapter adp = new AssignmentsAdapter(_ThisContext, listItems);
				l.setAdapter(adp);
				l.setOnItemClickListener(this);
			}
			else{
				l.setVisibility(View.GONE);
				layoutNoAssignments.setVisibility(View.VISIBLE);
				if (assignmentType==AssignmentType.LONGASSIGNMENT) text_noassignments.setText(getResources().getString(R.string.no_long_assignments));
				else text_noassignments.setText(getResources().getString(R.string.no_assignments));
			}
		}
	}
	
	/**
	 * withMarkFirst runs MarkFirst after the sync, withTabSetting notifies the pager adapter, and forceSync
	 * is passed to MultiSyncer.
	 */
	public void Sync(final boolean withMarkFirst, final boolean withTabSetting, boolean forceSync){
		((F5BaseActivity)getActivity()).showLoading();
		// The callback writes today's date whatever fr reports. Any exception thrown in it is
		// ignored, and the steps after that point are skipped.
		MultiSyncer.SyncAssignments(_ThisContext, forceSync, new Syncer.OnCallback() {
				@Override
				public void onCallback(F5Return fr) {
					try {
						Functions.setSharedString(_ThisContext, "assignments",DF.CalendarToString("dd.MM.yyyy"));
						((F5BaseActivity)getActivity()).hideLoading();
						LoadListData();
						RefreshList();
						SendResult(Codes.REFRESHLIST);
						if (withMarkFirst) MarkFirst();
						if (assignmentsPagerAdapter!=null && withTabSetting) assignmentsPagerAdapter.onSyncCompleted();
					} 
					catch (Exception e) {}
				}
			});
	}
	 
	/**
	 * Needs _Men to be set, so it must run after the menu has been inflated into it in
	 * onCreateOptionsMenu.
	 */
	public void InitSearchWidget(){
		SearchView sw = (SearchView)_Men.findItem(R.id.menu_search).getActionView();
		sw.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			public boolean onQueryTextChange(String newText) {
				setSearchString(newText);
				// Returning false leaves the SearchView's default handling in place; each
				// keystroke starts a new filter task.
				return false;
			}
			
			public boolean onQueryTextSubmit(String query) {return false;}
		});
	}
	
	/**
	 * listItems is read when the F5SimpleTask finishes, not when it starts. The host receives the
	 * first item's id, or null when the list is empty.
	 */
	private void MarkFirst(){
		new F5SimpleTask(_ThisContext, new IOnTaskFinishedListener() {
			
			public void onTaskFinished(String result) {
				try{
					if (listItems.size()>0){
						long ID = listItems.get(0).getId();
						SendResult(Codes.ASSIGNMENTS_LOADED, ID);
					}
					else SendResult(Codes.ASSIGNMENTS_LOADED, (Object[]) null);
				}
				catch(Exception e){}
			}
		}).execute();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		AssignmentData d = (AssignmentData) parent.getItemAtPosition(position);
		// A booking is generated for the current date only when the fragment is opened from
		// bookings and not from service assignments; every other case just reports the selected
		// id.
		if (fromBookings && !fromServiceAssignments){
			String s = Parameter.SetParameter(d.generateBooking(_ThisContext, date));
			Interface.StartIntent("booking", _ThisContext, s);
		}
		else SendResult(Codes.ASSIGNMENT_MARKED, d.getId());
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Stored before InitSearchWidget, which looks up the search item through this field.
		_Men=menu;
		inflater.inflate(R.menu.assignments, menu);
		InitSearchWidget();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id==R.id.menu_sync){
			// A manual sync from the menu forces MultiSyncer but skips MarkFirst and the tab
			// notification.
			Sync(false,false,true);
			return true;
		}
		
	   return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Expects exactly three Boolean arguments in order: executedFromSyncMethod, withMarkedFirst,
	 * withTabSetting. Data loads in the background, and views are updated afterwards in
	 * onPostExecute on the UI thread.
	 */
	class ListSyncTask extends AsyncTask<Boolean, Void, Void>{
		
		boolean executedFromSyncMethod;
		boolean withMarkedFirst;
		
		boolean withTabSetting;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			startTime=System.currentTimeMillis();
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			executedFromSyncMethod=params[0];
			withMarkedFirst=params[1];
			withTabSetting=params[2];
			LoadListData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param){
			super.onPostExecute(param);
			RefreshList();
			if (executedFromSyncMethod) SendResult(Codes.REFRESHLIST);
			if (withMarkedFirst) MarkFirst();
			isSynced=true;
			if (assignmentsPagerAdapter!=null && withTabSetting) assignmentsPagerAdapter.onSyncCompleted();
		}	
	}
	
	@Override
	public void SendAction(Integer action, Object... objects) {
		if (action==Codes.SYNC) Sync(false, false,false);
		else if (action==Codes.SYNC2) Sync(true, false,false);
		else if (action==Codes.REFRESHLIST){
			ListSyncTask l = new ListSyncTask();
			l.execute(false,false,false);
		}
		else if (action==Codes.MARKFIRST){
			try{
				ListSyncTask l = new ListSyncTask();
				l.execute(false,true,false);
			}
			catch(Exception e){}
		}
	}
	
	public void setIOnSyncCompletedListener(IOnSyncCompletedListener listener){
		assignmentsPagerAdapter = (AssignmentsPagerAdapter)listener;
	}
	
}
