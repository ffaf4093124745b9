/*
 * Builds the navigation drawer for the activities that extend this class, and decides which menu
 * entries the current profile may see. loadDrawerToggle applies profile switches to the stored
 * preferences and wires the drawer toggle to the toolbar. It then calls loadItems, which shows the
 * entries that match the profile's module list and switches between a flat menu, an objects
 * submenu and a mayor submenu. onNavigationItemSelected either changes module and moduleOverwrite
 * and rebuilds the menu in place, or starts the chosen module's screen. The updater created in
 * onCreate gets the first look at activity results.
 */
package at.selteria.icm5.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.Settings;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Updater;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.global.Globals;

import java.util.List;
import java.util.Vector;

public class F5DrawerActivity extends F5BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle drawerToggle;

	private Updater updater;

	TextView drawerUsername;
	NavigationView navigationView;
	ImageView imgSettings;

	/**
	 * module is the entry the subclass stands for. moduleOverwrite, when not empty, takes
	 * precedence in loadItems to pick the submenu, and it is set only by drawer clicks.
	 */
	private String module;
	private String moduleOverwrite = "";
	private Vector<at.selteria.icm5.classes.Module> moduleList;
	private Boolean tracking;
	private Boolean callLog;
	private Boolean callLookup;

	/**
	 * loadItems compares module against menu entry names to pick the checked entry, so set it
	 * before calling loadDrawerToggle.
	 */
	protected void setModule(String value) {
		module = value;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//updater
		updater = new Updater(this);
		updater.checkForUpdate(null);
	}

	public void loadDrawerToggle() {
		loadDrawerToggle("");
	}

	public void loadDrawerToggle(String moduleName) {

		loadToolBar(moduleName);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Layouts without a drawer_layout get only the toolbar, and navigationView stays unset
		// unless an earlier call set it, so loadItems is skipped as well.
		if (mDrawerLayout != null) {

			Boolean qs_tracking       = ProfileKeyData.Get(this, Globals.getProfileId(), "MOBP_QS_TRACKING").isChecked();
			Boolean qs_call_log       = ProfileKeyData.Get(this, Globals.getProfileId(), "MOBP_QS_CALL_LOG").isChecked();
			Boolean qs_call_lookup    = ProfileKeyData.Get(this, Globals.getProfileId(), "MOBP_QS_CALL_LOOKUP").isChecked();
			Boolean cs_changelog      = ProfileKeyData.Get(this, Globals.getProfileId(), "MOBP_CHANGELOG").isChecked();

			// A profile that disables tracking or the call log forces the stored preference off,
			// so an earlier user setting cannot keep it on. Disabling the call log also turns off
			// call lookup.
			if (!qs_tracking || !qs_call_log) {
				if (!qs_tracking) {
					Functions.setSharedBoolean(F5DrawerActivity.this, "Tracking", false);
				}
				if (!qs_call_log) {
					Functions.setSharedBoolean(F5DrawerActivity.this, "CallLog", false);
					Functions.setSharedBoolean(F5DrawerActivity.this, "CallLookup", false);
				}
			}

			// Stored preferences fall back to the Defaults constants when they were never written.
			// tracking is what isTrackingEnabled returns.
			tracking = Functions.getSharedBoolean(F5DrawerActivity.this, "Tracking", Defaults.Tracking_Default);
			callLog = Functions.getSharedBoolean(F5DrawerActivity.this, "CallLog", Defaults.CallLog_Default);
			callLookup = Functions.getSharedBoolean(F5DrawerActivity.this, "CallLookup", Defaults.CallLookup_Default);

			navigationView = (NavigationView) findViewById(R.id.navigation);

			navigationView.setNavigationItemSelectedListener(this);

			// The header views are looked up each time the drawer opens, so the username shown is
			// the current stored value. The settings icon closes the drawer first and then opens
			// Settings with request code 0.
			drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close) {
				@Override
				public void onDrawerOpened(View drawerView) {
					drawerUsername = (TextView) drawerView.findViewById(R.id.drawerUsername);
					drawerUsername.setText(Functions.getSharedString(getContext(), "Username"));

					imgSettings = (ImageView) drawerView.findViewById(R.id.imgSettings);
					imgSettings.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDrawerLayout.closeDrawers();
							Intent intnt = new Intent(getContext(), Settings.class);
							((Activity) getContext()).startActivityForResult(intnt, 0);
						}
					});
				}
			};

			mDrawerLayout.setDrawerListener(drawerToggle);

			// syncState aligns the toolbar indicator with the drawer's current open or closed
			// state.
			drawerToggle.syncState();

		}


		if (navigationView != null) {
			loadItems();
		}
	}

	public DrawerLayout getDrawer() {

		if (mDrawerLayout == null) {
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		}

		return mDrawerLayout;

	}


	/**
	 * Works in layers: hide everything, show entries whose id name matches a profile module, apply
	 * overrides for the object submodules and the mayor view, then set the checked entry and the
	 * calendar entry.
	 */
	private void loadItems() {

		String mod;

		if (!moduleOverwrite.equals("")) {
			mod = moduleOverwrite;
		} else {
			mod = module;
		}


		Menu m = navigationView.getMenu();

		if (Globals.getProfileId() != null) {

			List<String> modules = ProfileKeyData.GetModules(getContext(), Globals.getProfileId());


			// sm counts the object submodules the profile has, and hassingle records
			// facilitymanagement. Example: modules [objectcontrol, facilitymanagement] give sm =
			// 2, so those entries collapse into one objects entry.
			int sm = 0;
			boolean hassingle = false;

			if (modules.contains("nfctagtoobject")) {
				sm++;
			}

			if (modules.contains("objectcontrol")) {
				sm++;
			}

			if (modules.contains("controlinspection")) {
				sm++;
			}

			if (modules.contains("facilitymanagement")) {
				sm++;
				hassingle = true;
			}

			// search all items and check against user modules
			// set visible if needed
			hideAllItems(m);
			for (String moduleName: modules){

				for (int i = 0; i < m.size(); i++) {

					// E.g. R.id.dmen_objectcontrol resolves to
					// "at.selteria.icm5:id/dmen_objectcontrol"; the part after "/" minus "dmen_"
					// gives "objectcontrol".
					String name = getResources().getResourceName(m.getItem(i).getItemId()).split("\\/")[1].replace("dmen_", "");

					if (name.equals(moduleName)) {
						m.getItem(i).setVisible(true);
					}

				}

			}


			// if more than one submodule available set objects visible else the already visible submodule
			if (sm > 1 && (mod.equals("facilitymanagement") || mod.equals("controlinspection") || mod.equals("nfctagtoobject") || mod.equals("objectcontrol") || mod.equals("objects"))) {

				// Inside the objects area with two or more submodules, the menu shows only a back
				// entry plus each submodule the profile has.
				hideAllItems(m);

				m.findItem(R.id.dmen_facilitymanagement_single).setVisible(false);
				m.findItem(R.id.dmen_objects_back).setVisible(true);

				if (modules.contains("objectcontrol")) {
					m.findItem(R.id.dmen_objectcontrol).setVisible(true);
				}

				if (modules.contains("nfctagtoobject")) {
					m.findItem(R.id.dmen_nfctagtoobject).setVisible(true);
				}

				if (modules.contains("facilitymanagement")) {
					m.findItem(R.id.dmen_facilitymanagement).setVisible(true);
				}

				if (modules.contains("controlinspection")) {
					m.findItem(R.id.dmen_controlinspection).setVisible(true);
				}
			} else if (sm > 1) {
				// load menu item for overview
				m.findItem(R.id.dmen_objects).setVisible(true);

				// Outside the objects area, the submodules are hidden behind the single objects
				// entry, and tapping that entry opens this submenu.
				m.findItem(R.id.dmen_facilitymanagement_single).setVisible(false);
				m.findItem(R.id.dmen_objects_back).setVisible(false);
				m.findItem(R.id.dmen_facilitymanagement).setVisible(false);
				m.findItem(R.id.dmen_nfctagtoobject).setVisible(false);
				m.findItem(R.id.dmen_objectcontrol).setVisible(false);
				m.findItem(R.id.dmen_controlinspection).setVisible(false);

			} else if (sm == 1) {
				// With exactly one submodule, only facilitymanagement gets the dedicated single
				// entry. For any other lone submodule, the entry shown by the matching loop stays
				// as it is.
				if (hassingle) {
					m.findItem(R.id.dmen_facilitymanagement_single).setVisible(true);

					m.findItem(R.id.dmen_facilitymanagement).setVisible(false);
					m.findItem(R.id.dmen_objects_back).setVisible(false);
					m.findItem(R.id.dmen_objects).setVisible(false);
					m.findItem(R.id.dmen_nfctagtoobject).setVisible(false);
					m.findItem(R.id.dmen_objectcontrol).setVisible(false);
					m.findItem(R.id.dmen_controlinspection).setVisible(false);

				}

			}


			// Mayor Navigation
			if (mod.equals("mayorinfo") || module.contains("mayor")) {
				// The mayor view replaces the whole menu with a back entry and two mayor
				// sub-entries.
				hideAllItems(m);

				m.findItem(R.id.dmen_mayorinfo_back).setVisible(true);
				m.findItem(R.id.dmen_mayor_sub_events).setVisible(true);
				m.findItem(R.id.dmen_mayor_sub_citizen_statistics).setVisible(true);
			}


			// set checked on menu items
			for (int i = 0; i < m.size(); i++) {

				// An entry is checked when its name equals module or module plus _single. For
				// example, module facilitymanagement checks dmen_facilitymanagement_single.
				String name = getResources().getResourceName(m.getItem(i).getItemId()).split("\\/")[1].replace("dmen_", "");

				m.getItem(i).setChecked(module.equals(name) || (module +"_single").equals(name));
			}


			// Menus without a tracking entry skip the title update.
			if (m.findItem(R.id.dmen_tracking) != null) {
				m.findItem(R.id.dmen_tracking).setTitle(Functions.getString(getContext(), R.string.tracking));
			}

			boolean moduleOnlineManager = modules.contains("onlinemanager");
			boolean moduleServiceAssignments = modules.contains("serviceassignments");

			// Runs after the mayor block, so the calendar entry is shown whenever onlinemanager or
			// serviceassignments is in the profile, even in the mayor view.
			m.findItem(R.id.dmen_omandservicecalendar).setVisible(moduleOnlineManager || moduleServiceAssignments);

		}
	}

	/**
	 * Only the menu's top-level items are touched.
	 */
	private void hideAllItems(Menu m) {
		for (int i = 0; i < m.size(); i++) {
			m.getItem(i).setVisible(false);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {

		// Unlike loadItems, sm here does not count controlinspection, and any one of the three
		// counted submodules is enough for objects to open the submenu.
		List<String> modules = ProfileKeyData.GetModules(getContext(), Globals.getProfileId());

		int sm = 0;
		if (modules.contains("nfctagtoobject")) {
			sm++;
		}

		if (modules.contains("objectcontrol")) {
			sm++;
		}

		if (modules.contains("facilitymanagement")) {
			sm++;
		}


		String itm = getResources().getResourceName(menuItem.getItemId()).split("\\/")[1].replace("dmen_", "");

		// Any entry whose id name ends in back clears both fields and rebuilds the top-level menu.
		if (itm.endsWith("back")) {
			moduleOverwrite = "";
			module = "";
			loadItems();

		} else if (itm.equals("objects") && sm > 0) {
			moduleOverwrite = "objects";
			module = "";
			loadItems();
		} else if (itm.equals("mayorinfo")) {
			moduleOverwrite = "mayorinfo";
			module = "";
			loadItems();
		} else if (itm.equals("module")) {
			mDrawerLayout.closeDrawers();
		} else {
			// Other entries launch their module's screen. _single is stripped so the single
			// facilitymanagement entry starts the same module, and closeAllActivities(false)
			// follows.
			module = itm;

			Interface.StartIntent(itm.replace("_single",""), getContext(), true);
			closeAllActivities(false);
		}

		// Returning false tells NavigationView not to show the item as selected, which leaves
		// checked state to loadItems.
		return false;
	}


	/**
	 * Holds null until loadDrawerToggle has found a drawer layout.
	 */
	protected Boolean isTrackingEnabled() {

		return tracking;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//check to see if home is pressed
		if (item.getItemId() == R.id.home){
			//check to see if the drawer is not null
			if (drawerToggle != null) {
				return drawerToggle.onOptionsItemSelected(item);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and only leaves the screen when the drawer is already
		// closed.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results the updater does not handle, or all results when no updater exists yet, go to
		// the superclass.
		if (updater == null || !updater.handleActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	public void loadDrawerHeader() {

	}
}
