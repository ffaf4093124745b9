/*
 * Lists the asylum seekers of one facility in a RecyclerView. Data is first taken from JSON cached
 * in shared strings, then from two chained server queries. ReloadAll parses the cached facilities
 * and seekers arrays, shows them and starts Sync. Sync queries Asylum/GetFacilities and, on
 * success, Asylum/GetAsylumSeekers for the facility, caching each response before refreshing.
 * RefreshList fills the facility header and rebuilds the adapter, keeping the scroll position in
 * lastScrollTop.
 */
package at.selteria.icm5.fragments;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.AsylumSeekersAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.SimpleDividerItemDecoration;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsylumSeekersFragment extends F5Fragment {

	/**
	 * A value of zero or below means no facility. The header is hidden, and the cache key still
	 * embeds the number, for example "jsonArrayAsylumSeekers_-1", while id 12 gives
	 * "jsonArrayAsylumSeekers_12".
	 */
	private Long facilityId = -1L;
	
	private JSONArray jsonArrayFacilities;
	private JSONArray jsonArrayAsylumSeekers;
	
	private int lastScrollTop = 0;
	private RecyclerView recyclerView;
	private AsylumSeekersAdapter adapter;
	private TextView textFacility;
	
	public static AsylumSeekersFragment newInstance(long facilityId) {
		AsylumSeekersFragment f = new AsylumSeekersFragment();
		Bundle b = new Bundle();
		b.putLong("facilityId", facilityId);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facilityId = getArguments().getLong("facilityId");
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		savedState.putLong("facilityId", facilityId); 
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		// Only a positive saved id replaces the one read from the arguments.
		if (savedInstanceState!=null && savedInstanceState.getLong("facilityId")>0)
			facilityId = savedInstanceState.getLong("facilityId");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_asylumseekers, container, false);

		recyclerView=(RecyclerView)rootView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
		
		textFacility=(TextView)rootView.findViewById(R.id.text_facility);
		if (facilityId<=0) textFacility.setVisibility(View.GONE);
		
		ReloadAll();
		return rootView;
	}

	/**
	 * A cached string that fails to parse leaves the previous array, which is null on first load,
	 * so RefreshList skips that part.
	 */
	public void ReloadAll(){
		String s = Functions.getSharedString(getContext(), "jsonArrayFacilities");
		try{
			jsonArrayFacilities = new JSONArray(s);
		}
		catch (Exception e) {}
		
		s = Functions.getSharedString(getContext(), "jsonArrayAsylumSeekers_"+facilityId);
		try{
			jsonArrayAsylumSeekers = new JSONArray(s);
		}
		catch (Exception e) {}
		
		RefreshList();
		Sync();
	}
	
	public void Sync(){
		showLoading();
		// The date is stored before either query runs, whatever the result turns out to be.
		Functions.setSharedString(getContext(), "asylum", DF.CalendarToString("dd.MM.yyyy"));
		SyncParameter parameter = new SyncParameter();
		Syncer.Query(getContext(), "Asylum/GetFacilities", parameter, new Syncer.OnCallback() {
			@Override
			public void onCallback(F5Return fr) {
				// Seekers are requested only after the facilities query succeeds; each branch ends
				// with hideLoading, and only the inner path refreshes the list.
				if (!fr.isError()){
					try{
						jsonArrayFacilities=new JSONArray(fr.getResponse());
						Functions.setSharedString(getContext(), "jsonArrayFacilities", jsonArrayFacilities.toString());
						SyncParameter parameter = new SyncParameter();
						parameter.add("facilityId",facilityId);
						Syncer.Query(getContext(), "Asylum/GetAsylumSeekers", parameter, new Syncer.OnCallback() {
							@Override
							public void onCallback(F5Return fr) {
								if (!fr.isError()){
									try{
										jsonArrayAsylumSeekers=new JSONArray(fr.getResponse());
										Functions.setSharedString(getContext(), "jsonArrayAsylumSeekers_"+facilityId, jsonArrayAsylumSeekers.toString());
									}
									catch (Exception e) {}
								}
								// Even when the seekers query fails, the list is redrawn from
								// whatever array is already held.
								hideLoading();
								RefreshList();
							}
						});
					}
					catch (Exception e) {
						hideLoading();
					}
				}
				else {
					hideLoading();
				}
			}
		});
	}

	private void RefreshList(){
		try{
			
			// The header is looked up by matching the facility's "ID" as a string. Only entries of
			// type "room" get text, such as "House A / Room 3" from OBJECT "House A" and TITEL
			// "Room 3"; any other type clears it.
			if (jsonArrayFacilities!=null && facilityId>0){
				try{
					JSONObject jo = Functions.findInArray(jsonArrayFacilities, "ID", String.valueOf(facilityId));
					if (jo!=null){
						String s = "";
						if (jo.optString("TYPE_IDENT").equals("room"))
							s="" + jo.optString("OBJECT") + " / " + jo.optString("TITEL");
						textFacility.setText(s);
					}
				}
				catch (Exception e) {}
			}
			
			if (jsonArrayAsylumSeekers!=null){
				adapter = new AsylumSeekersAdapter(getContext(), jsonArrayAsylumSeekers, new AsylumSeekersAdapter.IOnClick() {
					// The tapped row's JSON is passed unchanged as the parameter of the "person"
					// intent.
					public void onItemClicked(JSONObject jo, int position) {
						try{
							String s = Parameter.SetParameter(jo.toString());
							Interface.StartIntent("person", getContext(), s);
						}
						catch(Exception e){}
					}
				});
				recyclerView.setAdapter(adapter);
				recyclerView.setItemAnimator(new DefaultItemAnimator());
				recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
					public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);
						// Records the first visible position on every scroll, so the next rebuild
						// can return to it.
						lastScrollTop=((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
					}
				});
				// Restores the first visible position the scroll listener recorded before the
				// adapter was replaced.
				recyclerView.scrollToPosition(lastScrollTop);
			}
		}
		catch(Exception e){}
	}
	
	@Override
	public void SendAction(Integer action, Object... objects) {}
	
}
