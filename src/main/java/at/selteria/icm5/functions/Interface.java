/*
 * Static helpers that connect app-level module identifiers with Android screens, dialogs and
 * views. A module ident string is the common key: GetTitle, GetIcon and getClass each map it
 * through an ordered chain of equality checks. GetAvailableModules builds the navigation menu from
 * the profile's module list, keeping only idents that GetTitle knows, and the StartIntent
 * overloads launch the activity that getClass returns. The other helpers wrap action bar setup,
 * picker and alert dialogs, dialer and navigation intents, broadcast receivers, and measuring list
 * views so they can be sized to their full content. Many helpers cast the passed Context to
 * Activity or FragmentActivity, so callers must pass one.
 */
package at.selteria.icm5.functions;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.PagerTitleStrip;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.R;
import at.selteria.icm5.activities.Absence;
import at.selteria.icm5.activities.Assignment;
import at.selteria.icm5.activities.AssignmentSignature;
import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.AssignmentsPopup;
import at.selteria.icm5.activities.AsylumWeb;
import at.selteria.icm5.activities.Booking;
import at.selteria.icm5.activities.BookingSignature;
import at.selteria.icm5.activities.Bookings;
import at.selteria.icm5.activities.CashRegisterArticles;
import at.selteria.icm5.activities.CashRegisterSale;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.activities.Contacts;
import at.selteria.icm5.activities.Defect;
import at.selteria.icm5.activities.DefectReporter;
import at.selteria.icm5.activities.DriversLog;
import at.selteria.icm5.activities.EffortBookingsActivity;
import at.selteria.icm5.activities.FacilityChooser;
import at.selteria.icm5.activities.FacilityManagement;
import at.selteria.icm5.activities.FacilityManagement_ControlInspectionActivity;
import at.selteria.icm5.activities.Finance;
import at.selteria.icm5.activities.Inventory;
import at.selteria.icm5.activities.InventoryItem;
import at.selteria.icm5.activities.InventoryScan;
import at.selteria.icm5.activities.MayorInfo_Events;
import at.selteria.icm5.activities.MayorInfo_Statistics;
import at.selteria.icm5.activities.MyICM;
import at.selteria.icm5.activities.NFCEmployee2;
import at.selteria.icm5.activities.NFCNewTag;
import at.selteria.icm5.activities.NFCObjectControl;
import at.selteria.icm5.activities.NFCTagToObject;
import at.selteria.icm5.activities.NFCTerminal;
import at.selteria.icm5.activities.NFCTerminalInvalid;
import at.selteria.icm5.activities.NFCVehicle;
import at.selteria.icm5.activities.Notice;
import at.selteria.icm5.activities.Notice2;
import at.selteria.icm5.activities.OMActivity;
import at.selteria.icm5.activities.OMAndServiceCalendarActivity;
import at.selteria.icm5.activities.ObjectControl;
import at.selteria.icm5.activities.Person;
import at.selteria.icm5.activities.Projects;
import at.selteria.icm5.activities.ServiceAssignmentsActivity;
import at.selteria.icm5.activities.SyncScreen;
import at.selteria.icm5.activities.TrackingActivity;
import at.selteria.icm5.activities.Trip;
import at.selteria.icm5.activities.Trips2Activity;
import at.selteria.icm5.classes.Module;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.dialogs.TimePickerFragment;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Interface functions between App and Android
 */
public class Interface
{
	/**
	 * Load UI for module
	 */
	public static void ActionBarForModule(String ident, Context context)
	{
		// Context must be an Activity, because the action bar and findViewById are reached through
		// it; any other Context type fails here with a ClassCastException.
		Activity act = (Activity)context;
		ActionBar ac = act.getActionBar();

		// The catalog screen keeps the standard action bar with a title and an up arrow but no
		// icon; every other module gets the custom title layout.
		if (ident.equals("catalog"))
		{
			SetIconAndTitle(ident, ac);
			// SetIconAndTitle has just set the module icon; clearing it here leaves only the title
			// text.
			ac.setIcon(null);

			ac.setDisplayHomeAsUpEnabled(true);
			ac.setDisplayUseLogoEnabled(false);
			ac.setDisplayShowHomeEnabled(false);
		}
		else
		{
			// The blank drawable replaces the home icon while DISPLAY_SHOW_HOME stays on, so the
			// up arrow still has its home area.
			ac.setIcon(context.getResources().getDrawable(R.drawable.blank)); // Disable icon
			ac.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
			// The custom layout must contain a TextView with id actionbar_text, which is filled in
			// below.
			ac.setCustomView(R.layout.actionbar_title);

			// GetTitle returns -1 for an unmapped ident, and getString rejects that with a
			// Resources.NotFoundException, so only idents known to GetTitle can reach this branch.
			String title = context.getResources().getString(GetTitle(ident));
			TextView tv = (TextView)act.findViewById(R.id.actionbar_text);
			tv.setText(title);

			act.findViewById(android.R.id.home);
		}

		// Runs for both branches, so the overflow menu button is forced on every screen set up
		// here.
		getOverflowMenu(context);
	}

	/**
	 * Get list of modules for menu
	 */
	@SuppressLint("DefaultLocale")
	public static Vector<Module> GetAvailableModules(Context context)
	{
		// Stays empty until the profile modules load; if loading throws, the caller gets this
		// empty vector.
		Vector<Module> result = new Vector<Module>();

		try
		{
			List<String> sysModules;
			// Ident strings enabled for the current profile; their order sets the order of the
			// menu entries built below.
			sysModules = ProfileKeyData.GetModules(context, Globals.getProfileId());
			result = new Vector<Module>();

			// Counts the object-related modules in the profile; two or more are collapsed under
			// one "objects" parent. Matching uses contains, so any ident holding one of the four
			// substrings adds to the count, while the grouping checks below use exact equality.
			int cntOM = 0;
			// Are there modules for OM available?
			for (String ident : sysModules)
			{
				if (ident.contains("facilitymanagement")) cntOM++;
				if (ident.contains("nfctagtoobject")) cntOM++;
				if (ident.contains("objectcontrol")) cntOM++;
				if (ident.contains("controlinspection")) cntOM++;
			}

			for (String ident : sysModules)
			{
				// nfcnewtag has a title mapping but is never shown as a menu entry.
				if (ident.equals("nfcnewtag")) continue;

				// Each ident is handled in its own try, so an exception for one ident skips only
				// that entry and the loop goes on.
				try
				{
					// Idents without a title resource, for which GetTitle returns -1, are left out
					// of the menu.
					int key = GetTitle(ident);
					if (key != -1)
					{
						// Show only Title? Else loop through a second time and print all modules
						if (cntOM > 1 && (ident.equals("facilitymanagement") || ident.equals("nfctagtoobject") || ident.equals("objectcontrol") || ident
								.equals("controlinspection"))) continue;

						// Ordinary modules reach this line. The four object modules reach it only
						// when cntOM is at most 1; otherwise they are added later as children.
						// Example: with [notice, objectcontrol, controlinspection], cntOM is 2, so
						// this loop adds only notice, and the block below adds objects with
						// objectcontrol and controlinspection beneath it.
						Module m = new Module(ident);
						result.add(m);

						// mayorinfo always expands into five fixed sub-entries that follow it
						// directly in the list, each built with the parent module passed in; they
						// are added without checking the profile list.
						if (ident.equals("mayorinfo"))
						{
							m.setHasChilds(true);
							result.add(new Module("mayor_sub_events", m));
							result.add(new Module("mayor_sub_citizens", m));
							result.add(new Module("mayor_sub_citizen_statistics", m));
							result.add(new Module("mayor_sub_industry", m));
							result.add(new Module("mayor_sub_financial", m));
						}
					}
				}
				catch (Exception ex)
				{

				}
			}

			// Is there a second module for OM? If yes, then add parent
			if (cntOM > 1)
			{
				// The parent entry is appended after all other modules and is followed by its
				// children in profile order, so the group sits just before settings and quit.
				Module m = new Module("objects");
				m.setHasChilds(true);
				result.add(m);

				for (String ident : sysModules)
				{
					// Exact matches only; idents counted above by substring that differ from these
					// four were already added as top-level entries.
					if (ident.equals("facilitymanagement") || ident.equals("nfctagtoobject") || ident.equals("objectcontrol") || ident.equals("controlinspection"))
						result.add(new Module(ident, m));
				}
			}

			// settings and quit close the list whenever the profile modules load without an
			// exception escaping the loops.
			result.add(new Module("settings"));
			result.add(new Module("quit"));
		}
		catch (Exception ex)
		{
			// The error is logged and the vector built so far is returned, so in that case the
			// menu may lack settings and quit.
			Log.e("ICM5", "Interface/GetAvailableModules", ex);
		}

		return result;
	}

	/**
	 * Rebuilds the whole menu list on every call. The check therefore covers synthetic entries
	 * such as objects, settings, quit and the mayor sub-entries, as well as grouped object modules
	 * as children; it is not a plain lookup in the profile's module list.
	 */
	public static boolean HasModule(Context context, String module)
	{
		for (Module m : GetAvailableModules(context))
		{
			if (m.getIdent().equals(module)) return true;
		}

		return false;
	}

	/**
	 * Get title ressource id
	 */
	public static int GetTitle(String ident)
	{
		// Checks run in order and the first equal ident wins. Several idents share a string, for
		// example booking and bookings, or assignmentsignature and bookingsignature. tracking
		// picks between two strings by BuildConfig.IS_MR, which is fixed at build time. Unknown
		// idents fall through to -1, the value GetAvailableModules treats as not a menu module.
		if (ident.equals("myicm")) return R.string.myicm;
		else if (ident.equals("notice")) return R.string.notice;
		else if (ident.equals("notice2")) return R.string.notice;
		else if (ident.equals("trip")) return R.string.trip;
		else if (ident.equals("trip2")) return R.string.trip;
		else if (ident.equals("driverslog")) return R.string.driverslog;
		else if (ident.equals("projects")) return R.string.projects;
		else if (ident.equals("finance")) return R.string.finance;
		else if (ident.equals("facilitymanagement")) return R.string.facilitymanagement;
		else if (ident.equals("nfcterminal")) return R.string.nfc_capture;
		else if (ident.equals("catalog")) return R.string.app_name;
		else if (ident.equals("facilitychooser")) return R.string.cat_facilities;
		else if (ident.equals("bookings")) return R.string.bookings;
		else if (ident.equals("booking")) return R.string.bookings;
		else if (ident.equals("absence")) return R.string.absence;
		else if (ident.equals("assignments")) return R.string.assignments;
		else if (ident.equals("assignmentsignature")) return R.string.assignment_sign;
		else if (ident.equals("bookingsignature")) return R.string.assignment_sign;
		else if (ident.equals("assignmentspopup")) return R.string.assignments;
		else if (ident.equals("assignment")) return R.string.assignments;
		else if (ident.equals("mayorinfo")) return R.string.mayorinfo;
		else if (ident.equals("mayor_sub_events")) return R.string.mayor_sub_events;
		else if (ident.equals("mayor_sub_citizens")) return R.string.mayor_sub_citizens;
		else if (ident.equals("mayor_sub_citizen_statistics")) return R.string.mayor_sub_citizen_statistics;
		else if (ident.equals("mayor_sub_industry")) return R.string.mayor_sub_industry;
		else if (ident.equals("mayor_sub_financial")) return R.string.mayor_sub_financial;
		else if (ident.equals("defectreporter")) return R.string.defectreporter;
		else if (ident.equals("defect")) return R.string.defect;
		else if (ident.equals("settings")) return R.string.title_activity_settings;
		else if (ident.equals("quit")) return R.string.drawer_quit;
		else if (ident.equals("nfc_capture")) return R.string.nfc_capture;
		else if (ident.equals("objects")) return R.string.objects;
		else if (ident.equals("nfctagtoobject")) return R.string.nfctagtoobject;
		else if (ident.equals("nfcobjectcontrol")) return R.string.object;
		else if (ident.equals("objectcontrol")) return R.string.objectcontrol;
		else if (ident.equals("controlinspection")) return R.string.controlinspection;
		else if (ident.equals("inventoryhandover")) return R.string.handover;
		else if (ident.equals("vehicletakeover")) return R.string.vehicle_takeover;
		else if (ident.equals("inventory")) return R.string.inventory;
		else if (ident.equals("inventoryitem")) return R.string.inventory;
		else if (ident.equals("contacts")) return R.string.contacts;
		else if (ident.equals("nfcnewtag")) return R.string.nfc_newtag;
		else if (ident.equals("asylum")) return R.string.asylum;
		else if (ident.equals("person")) return R.string.asylum;
		else if (ident.equals("person")) return R.string.persondata;
		else if (ident.equals("cashregister")) return R.string.cashregister;
		else if (ident.equals("cashregister_pay")) return R.string.cashregister_pay;
		else if (ident.equals("tracking") && !BuildConfig.IS_MR) return R.string.tracking;
		else if (ident.equals("tracking") && BuildConfig.IS_MR) return R.string.mrgis;
		else if (ident.equals("onlinemanager")) return R.string.onlinemanager;
		else if (ident.equals("omandservicecalendar")) return R.string.calendar;
		else if (ident.equals("serviceassignments")) return R.string.service_assignments;
		else if (ident.equals("effortbookings")) return R.string.effortrecording;
		// Generated resource ids are positive, so -1 serves as the no-title sentinel.
		return -1;
	}

	/**
	 * Get icon ressource id
	 */
	public static int GetIcon(String ident)
	{
		// Uses the same ordered first-match scheme as GetTitle, returning -1 for idents without an
		// icon. Unlike GetTitle, tracking has one icon regardless of the build flag, and some
		// titled idents, such as driverslog and the mayor sub-entries, have no icon.
		if (ident.equals("myicm")) return R.drawable.home;
		else if (ident.equals("notice")) return R.drawable.notice_white;
		else if (ident.equals("notice2")) return R.drawable.notice_white;
		else if (ident.equals("trip")) return R.drawable.trip;
		else if (ident.equals("trip2")) return R.drawable.trip;
		else if (ident.equals("projects")) return R.drawable.projects;
		else if (ident.equals("finance")) return R.drawable.finance;
		else if (ident.equals("facilitymanagement") || ident.equals("facilitychooser")) return R.drawable.boxes;
		else if (ident.equals("nfcterminal")) return R.drawable.nfc;
		else if (ident.equals("catalog")) return R.drawable.catalog;
		else if (ident.equals("inventoryhandover")) return R.drawable.catalog;
		else if (ident.equals("vehicletakeover")) return R.drawable.trip;
		else if (ident.equals("inventory")) return R.drawable.catalog;
		else if (ident.equals("inventoryitem")) return R.drawable.catalog;
		else if (ident.equals("bookings")) return R.drawable.clock;
		else if (ident.equals("booking")) return R.drawable.clock;
		else if (ident.equals("absence")) return R.drawable.ic_calendar;
		else if (ident.equals("assignments") || ident.equals("assignmentsignature") || ident.equals("bookingsignature")) return R.drawable.assignments;
		else if (ident.equals("assignmentspopup")) return R.drawable.assignments;
		else if (ident.equals("assignment")) return R.drawable.assignments;
		else if (ident.equals("settings")) return R.drawable.ic_settings;
		else if (ident.equals("mayorinfo")) return R.drawable.star;
		else if (ident.equals("defectreporter")) return R.drawable.defect;
		else if (ident.equals("defect")) return R.drawable.defect;
		else if (ident.equals("nfctagtoobject")) return R.drawable.ic_nfcphonetotag;
		else if (ident.equals("nfcobjectcontrol")) return R.drawable.ic_nfcphonetotag;
		else if (ident.equals("objectcontrol")) return R.drawable.facilitymanagement;
		else if (ident.equals("controlinspection")) return R.drawable.facilitymanagement;
		else if (ident.equals("objects")) return R.drawable.facilitymanagement;
		else if (ident.equals("quit")) return R.drawable.quit;
		else if (ident.equals("contacts")) return R.drawable.ic_contacts;
		else if (ident.equals("asylum")) return R.drawable.ic_room;
		else if (ident.equals("person")) return R.drawable.ic_room;
		else if (ident.equals("person")) return R.drawable.ic_contacts;
		else if (ident.equals("cashregister")) return R.drawable.ic_cash_register;
		else if (ident.equals("cashregister_pay")) return R.drawable.ic_pay;
		else if (ident.equals("tracking")) return R.drawable.ic_new_gps;
		else if (ident.equals("onlinemanager")) return R.drawable.ic_calendar;
		else if (ident.equals("omandservicecalendar")) return R.drawable.ic_calendar2;
		else if (ident.equals("serviceassignments")) return R.drawable.ic_storage;
		else if (ident.equals("effortbookings")) return R.drawable.clock;

		// No match yields -1, so check for it before using the value as a drawable id.
		return -1;
	}

	// Intents
	public static boolean StartIntent(String ident, Context context) { return StartIntent(ident, context, false,""); }

	/**
	 * The Fragment overloads launch from the fragment's host activity, so results arrive in that
	 * activity's onActivityResult.
	 */
	public static boolean StartIntent(String ident, Fragment context) { return StartIntent(ident, context, false,""); }

	public static boolean StartIntent(String ident, Context context, boolean clean) { return StartIntent(ident, context, clean,""); }

	/**
	 * An empty parameterId means no extra is added; a null one fails at the equals check in the
	 * full overload.
	 */
	public static boolean StartIntent(String ident, Context context, String parameterId) { return StartIntent(ident, context, false, parameterId); }

	public static boolean StartIntent(String ident, Fragment context, String parameterId) { return StartIntent(ident, context, false, parameterId); }

	public static boolean StartIntent(String ident, Context context, boolean clean, String parameterId)
	{
		return StartIntent(ident,context,clean, parameterId,0);
	}

	/**
	 * Core launcher. It returns false without starting anything when getClass has no class for
	 * ident, which is the case for menu-only idents such as settings, quit, objects and mayorinfo.
	 * startForResult is passed on as the request code; the shorter overloads use 0.
	 */
	public static boolean StartIntent(String ident, Context context, boolean clean, String parameterId,int startForResult)
	{
		Class<?> cls = getClass(ident);

        if(cls != null)
		{
			Intent intent = new Intent(context, cls);

			// Passed under the key "parameterId", and left out entirely when empty.
			if (!parameterId.equals("")) intent.putExtra("parameterId", parameterId);
			// clean combines CLEAR_TOP with NEW_TASK, so an existing instance of the target in the
			// task is brought forward and the activities above it are finished.
			if (clean) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			// The NFC screens open without a transition animation.
			if (ident.equals("nfcemployee") || ident.equals("nfcterminal"))
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			// nfcemployee is also kept out of the back stack, and an existing instance is brought
			// to the front instead of a new one being stacked.
			if (ident.equals("nfcemployee"))
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			// SINGLE_TOP makes a booking launch reuse a Booking activity already at the top, which
			// then receives the intent through onNewIntent instead of being recreated.
			if (ident.equals("booking"))
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Only an Activity can start another activity for a result, so the Context must be one
            // here.
            Activity act = (Activity) context;
			act.startActivityForResult(intent,startForResult);

			return true;
		}
		else
			return false;
	}

	/**
	 * Differs from the Context variant: clean adds only CLEAR_TOP, none of the ident-specific
	 * flags are set, and the request code is always 0. getActivity must be non-null, so the
	 * fragment has to be attached.
	 */
	public static boolean StartIntent(String ident, Fragment context, boolean clean, String parameterId)
	{
		Class<?> cls = getClass(ident);

		if(cls != null)
		{
			Intent intent = new Intent(context.getActivity(), cls);

			if (!parameterId.equals("")) intent.putExtra("parameterId", parameterId);
			if (clean) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			context.getActivity().startActivityForResult(intent,0);

			return true;
		}
		else
			return false;
	}

	public static void StartIntent(Intent intent, Context context) { StartIntent(intent,context,""); }

	/**
	 * Starts a prebuilt intent; a null intent is silently ignored, and parameterId is added under
	 * the same key as in the ident-based overloads.
	 */
	public static void StartIntent(Intent intent, Context context, String parameterId)
	{
		if (intent != null)
		{ 
			if (!parameterId.equals("")) intent.putExtra("parameterId", parameterId);
			((Activity) context).startActivityForResult(intent,0);
		}
	}

	/**
	 * Same ordered mapping, from ident to activity class. Null means the ident opens no screen,
	 * which makes StartIntent return false. Some idents here, such as syncscreen, nfcemployee and
	 * nfcterminalinvalid, have no title, so they never appear in the menu and can only be started
	 * by calling StartIntent with the ident.
	 */
	public static Class<?> getClass(String ident)
	{
		if (ident.equals("myicm")) return MyICM.class;
		else if (ident.equals("notice")) return Notice.class;
		else if (ident.equals("notice2")) return Notice2.class;
		else if (ident.equals("trip")) return Trip.class;
		else if (ident.equals("trip2")) return Trips2Activity.class;
		else if (ident.equals("driverslog")) return DriversLog.class;
		else if (ident.equals("projects")) return Projects.class;
		else if (ident.equals("finance")) return Finance.class;
		else if (ident.equals("facilitymanagement")) return FacilityManagement.class;
		else if (ident.equals("nfcterminal")) return NFCTerminal.class;
		else if (ident.equals("nfcterminalinvalid")) return NFCTerminalInvalid.class;
		else if (ident.equals("syncscreen")) return SyncScreen.class;
		else if (ident.equals("catalog")) return Catalog.class;
		else if (ident.equals("facilitychooser")) return FacilityChooser.class;
		else if (ident.equals("bookings")) return Bookings.class;
		else if (ident.equals("booking")) return Booking.class;
		else if (ident.equals("absence")) return Absence.class;
		else if (ident.equals("assignments")) return AssignmentsDrawer.class;
		else if (ident.equals("assignmentsignature")) return AssignmentSignature.class;
		else if (ident.equals("bookingsignature")) return BookingSignature.class;
		else if (ident.equals("assignmentspopup")) return AssignmentsPopup.class;
		else if (ident.equals("assignment")) return Assignment.class;
		else if (ident.equals("mayor_sub_events")) return MayorInfo_Events.class;
		else if (ident.equals("mayor_sub_citizen_statistics")) return MayorInfo_Statistics.class;
		else if (ident.equals("defectreporter")) return DefectReporter.class;
		else if (ident.equals("nfctagtoobject")) return NFCTagToObject.class;
		else if (ident.equals("defect")) return Defect.class;
		else if (ident.equals("nfcemployee")) return NFCEmployee2.class;
		else if (ident.equals("nfcobjectcontrol")) return NFCObjectControl.class;
		else if (ident.equals("objectcontrol")) return ObjectControl.class;
		else if (ident.equals("controlinspection")) return FacilityManagement_ControlInspectionActivity.class;
		else if (ident.equals("inventoryhandover")) return InventoryScan.class;
		else if (ident.equals("vehicletakeover")) return NFCVehicle.class;
		else if (ident.equals("inventory")) return Inventory.class;
		else if (ident.equals("inventoryitem")) return InventoryItem.class;
		else if (ident.equals("contacts")) return Contacts.class;
		else if (ident.equals("nfcnewtag")) return NFCNewTag.class;
		else if (ident.equals("asylum")) return AsylumWeb.class;
		else if (ident.equals("person")) return Person.class;
		else if (ident.equals("cashregister")) return CashRegisterArticles.class;
		else if (ident.equals("cashregister_pay")) return CashRegisterSale.class;
		else if (ident.equals("tracking")) return TrackingActivity.class;
		else if (ident.equals("onlinemanager")) return OMActivity.class;
		else if (ident.equals("omandservicecalendar")) return OMAndServiceCalendarActivity.class;
		else if (ident.equals("serviceassignments")) return ServiceAssignmentsActivity.class;
		else if (ident.equals("effortbookings")) return EffortBookingsActivity.class;

        return null;
	}

	/**
	 * Hides each TextView whose text is empty, using GONE so it takes no layout space, and shows
	 * it otherwise. Unlike the helpers below it has no null check, so every argument must be
	 * non-null.
	 */
	public static void hideIfEmptyText(TextView... components)
	{
		for (TextView c : components)
		{
			boolean hasText = c.getText().length() > 0;
			c.setVisibility(hasText ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Null entries are skipped, so results of findViewById can be passed directly even when a view
	 * is absent.
	 */
	public static void setVisibility(int visibility, View... components)
	{
		for (View c : components)
			if (c != null) c.setVisibility(visibility);
	}

	public static void setOnClickListener(View.OnClickListener listener, View... components)
	{
		for (View c : components)
			if (c != null) c.setOnClickListener(listener);
	}

	/**
	 * Locking disables each view. EditTexts also swap their text color, text_locked when locked
	 * and text_input when unlocked, so unlocking restores the input color.
	 */
	public static void setLockStatus(boolean locked, View... components)
	{
		for (View c : components)
		{
			if (c != null)
			{
				c.setEnabled(!locked);	

				if(c instanceof EditText)
				{	   
					if(locked)
						((EditText)c).setTextColor(c.getResources().getColor(R.color.text_locked));
					else
						((EditText)c).setTextColor(c.getResources().getColor(R.color.text_input));
				}
			}
		}
	}

	/**
	 * Set Icon and Title for ActionBar of first level fragments
	 * 
	 * @param ident
	 *            Current Module
	 * @param ac
	 *            ActionBar
	 */
	private static void SetIconAndTitle(String ident, ActionBar ac)
	{
		// The resource ids from GetTitle and GetIcon go straight to the action bar, so both
		// lookups must succeed for the ident.
		ac.setTitle(GetTitle(ident));
		ac.setIcon(GetIcon(ident));
	}

	/**
	 * Time Picker
	 * 
	 * @param context Actvity
	 * @param actTime Current preselected time
	 * @param callback Return Time
	 * @return TimePickerDialog
	 */
	public static TimePickerDialog OpenTimepicker(Context context, final Calendar actTime, final TimePickerFragment.OnCallback callback)
	{
		// The picker opens on the hour and minute of actTime and follows the device's 24-hour
		// setting. On confirm, actTime itself is changed and the same instance goes to the
		// callback, so the caller's Calendar changes too; other fields, such as the date and
		// seconds, keep their values.
		TimePickerDialog tp = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
			{
				actTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				actTime.set(Calendar.MINUTE, minute);
				
				callback.onCallback(actTime);
			}
		}, actTime.get(Calendar.HOUR_OF_DAY), actTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));

		// Shown through the support fragment manager, so context must be a FragmentActivity.
		tp.show(((FragmentActivity)context).getSupportFragmentManager(), "timePicker");
		
		return tp;
	}

	/**
	 * Date Picker
	 * 
	 * @param context Activity
	 * @param actDate Current preselected date
	 * @param callback Return New Date
	 * @return DatePickerDialog
	 */
	public static DatePickerDialog OpenDatepicker(Context context, Calendar actDate, final DatePickerFragment.OnCallback callback)
	{
		return OpenDatepicker(context,actDate,null,callback);
	}

	public static DatePickerDialog OpenDatepicker(Context context, Calendar actDate, List<DatePickerDialog.Marker> markers, final DatePickerFragment.OnCallback callback)
	{
		// The picker opens on actDate's day. The result is a new Calendar from
		// Calendar.getInstance with only year, month and day replaced, so actDate stays unchanged
		// and the time of day is that of the moment of selection. The month is zero-based, as in
		// Calendar.
		DatePickerDialog dp = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day)
			{
				Calendar c = Calendar.getInstance();
				c.set(year,month,day);
				callback.onCallback(c);
			}
		}, actDate.get(Calendar.YEAR), actDate.get(Calendar.MONTH), actDate.get(Calendar.DAY_OF_MONTH), true);

		// Years outside this fixed range cannot be picked.
		dp.setYearRange(1985,2028);

		// Markers are optional; null adds none.
		if (markers != null)
			dp.addMarkers(markers);

		dp.show(((FragmentActivity)context).getSupportFragmentManager(), "datePicker");
		return dp;
	}

	/**
	 * Open Alert Dialog
	 * 
	 * @param context Activity
	 * @param Message Message
	 * @param YesNo YesNo buttons or only ok 
	 * @param Callback Callback
	 */
	public static void OpenPrompt(Context context, String Message, boolean YesNo, final IOnPromptCallback Callback)
	{
		// Delegates with an empty title.
		OpenPrompt(context, "", Message, YesNo, Callback);
	}

	/**
	 * Open Alert Dialog
	 * 
	 * @param context Activity
	 * @param Title Title
	 * @param Message Message
	 * @param YesNo YesNo buttons or only ok 
	 * @param Callback Callback
	 */
	public static void OpenPrompt(Context context, String Title, String Message, boolean YesNo, final IOnPromptCallback Callback)
	{
		// Yes/No uses the four-text overload with localized labels, and that path calls Callback
		// from either button, so it requires a non-null callback; only the OK-only dialog accepts
		// null.
		if (YesNo)
			Interface.OpenPrompt(context, Title, Message, context.getResources().getString(R.string.dlg_yes),
					context.getResources().getString(R.string.dlg_no), Callback);
		else
		{
			// The OK-only dialog always reports true; dismissing it with back reports nothing.
			new AlertDialog.Builder(context).setTitle(Title)
					.setMessage(Message)
					.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (Callback != null) Callback.onPromptCallback(true);
						}
					}).show();
		}
	}

	/**
	 * Open Alert Dialog
	 * 
	 * @param context Activity
	 * @param Message Message
	 * @param PositiveText Positive Answer
	 * @param NegativeText Negative Answer
	 * @param Callback true = positive, false = negative
	 */
	public static void OpenPrompt(Context context, String Title, String Message, String PositiveText, String NegativeText,
			final IOnPromptCallback Callback)
	{
		// Positive reports true and negative reports false. The dialog stays cancelable, and
		// cancelling it calls neither listener, so the callback may never fire.
		new AlertDialog.Builder(context).setTitle(Title)
				.setMessage(Message)
				.setPositiveButton(PositiveText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Callback.onPromptCallback(true);
					}
				}).setNegativeButton(NegativeText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Callback.onPromptCallback(false);
					}
				}).show();
	}

	/**
	 * Open Spinner Dialog
	 * 
	 * @param context App Context
	 * @param Title ToolTip for Spinner
	 * @param Elements Spinner Items
	 * @param Callback Return the selected item
	 */
	public static void OpenSpinner(Context context, String Title, final CharSequence[] Elements, final IOnCallback Callback)
	{
		// autoSelectSingle is off here, so a dialog is shown even for a single element.
		OpenSpinner(context, Title, Elements, Callback, false);
	}

	/**
	 * Open Spinner Dialog
	 * 
	 * @param context App Context
	 * @param Title ToolTip for Spinner
	 * @param Elements Spinner Items
	 * @param Callback Return the selected item
	 * @param autoSelectSingle Automatic selection of an item when it found only one element
	 */
	public static void OpenSpinner(Context context, String Title, final CharSequence[] Elements, final IOnCallback Callback, boolean autoSelectSingle)
	{
		// With exactly one element and autoSelectSingle set, the callback gets index 0 at once,
		// before this method returns, and no dialog appears. Elements must be non-null.
		if (Elements.length == 1 && autoSelectSingle)
			Callback.onCallback(0);
		else
		{
			new AlertDialog.Builder(context).setTitle(Title)
					.setItems(Elements, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int element)
						{
							// element is the index into Elements of the tapped entry; the dialog
							// closes after one tap.
							Callback.onCallback(element);
						}
					})
					.show();
		}
	}

	/**
	 * Open Spinner Dialog
	 *
	 * @param context App Context
	 * @param Title ToolTip for Spinner
	 * @param Elements Spinner Items
	 * @param Callback Return the selected item
	 */
	public static void OpenMultipleChoiceSpinner(Context context, String Title, final CharSequence[] Elements, final IOnCallback Callback)
	{
		// All items start unchecked because no checked array is passed. The callback gets three
		// kinds of calls: the index and new state on each toggle, true on OK, and null on cancel.
		// Checked state is not collected here, so the caller has to track the toggles to know the
		// final selection.
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMultiChoiceItems(Elements, null, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface dialog, int element, boolean isChecked)
			{
				if (Callback != null)
					Callback.onCallback(element, isChecked);
			}
		});
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (Callback != null)
					Callback.onCallback(true);
			}
		});
		// Cancelling with back or an outside touch is reported as null, which lets the caller tell
		// a cancel from OK.
		ad.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (Callback != null)
					Callback.onCallback(null);
			}
		});
		ad.show();
	}

	/**
	 * Do the phone call
	 */
	public static void Call(Context context, String number)
	{
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call, so no call permission is needed. The number is trimmed and must be non-null. No
		// NEW_TASK flag is added, so pass an Activity context.
		String phoneNum = "tel:" + number.trim(); 
		Intent dialIntent = new Intent("android.intent.action.DIAL");
		dialIntent.setData(Uri.parse(phoneNum));
		context.startActivity(dialIntent);
	}

	/**
	 * Open Google Navigation
	 */
	public static void Navigate(Context context, double geoLon, double geoLat)
	{
		try
		{
			// Builds a google.navigation URI from the two values joined by a comma in parameter
			// order, geoLon first. NEW_TASK lets any Context start it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + geoLon + "," + geoLat));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			// Thrown when no app handles the google.navigation scheme; the user gets a toast
			// instead of a crash.
			Toast.makeText(context, context.getResources().getString(R.string.no_nav), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Open Google Navigation with location
	 */
	public static void Navigate(Context context, String location)
	{
		try
		{
			// Same as the coordinate overload, but the location text is appended to the query
			// unchanged.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + location));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(context, context.getResources().getString(R.string.no_nav), Toast.LENGTH_LONG).show();
		}
	}
	// animaion loading in Iconview
	@SuppressLint("NewApi")
	public static final AnimationDrawable startAnimation(Context context, View view)
	{
		// Swaps the given view for the activity's imageView, whose background must be an
		// AnimationDrawable. Keep the returned drawable and pass it to stopAnimation, which
		// reverses the swap.
		view.setVisibility(View.GONE);
		ImageView iv = ((ImageView) ((Activity)context).findViewById(R.id.imageView));
		iv.setVisibility(View.VISIBLE);
		
		AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
		frameAnimation.start();
		
		return frameAnimation;
	}	
	
	public static void stopAnimation(Context context, AnimationDrawable frameAnimation, View view)
	{
		// Stops the drawable first, then hides imageView and shows the original view again.
		frameAnimation.stop();
		((ImageView) ((Activity)context).findViewById(R.id.imageView)).setVisibility(
				View.GONE);
		view.setVisibility(View.VISIBLE);
	
	}

	public static void SetTitleStripStyle(Context context, PagerTitleStrip strip)
	{
		// Both strip styles apply the same pager_foreground color, 20sp text and 100 pixels of
		// spacing between titles.
		strip.setTextColor(context.getResources().getColor(R.color.pager_foreground));
		strip.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		strip.setTextSpacing(100);
	}

	public static void SetTabStripStyle(Context context, PagerTabStrip strip)
	{
		strip.setTextColor(context.getResources().getColor(R.color.pager_foreground));
		strip.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		strip.setTextSpacing(100);
	}

	public static int getAccentColor(Context context)
	{
		TypedValue typedValue = new TypedValue();

		// Resolves colorAccent from the context's theme; if the attribute is missing, the default
		// 0 is returned, which is a fully transparent color.
		TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
		int color = a.getColor(0, 0);

		// TypedArray instances are pooled and must be recycled after reading.
		a.recycle();

		return color;
	}

	/**
	 * Returns the on-screen row view when pos is visible, and otherwise asks the adapter for a
	 * fresh, unattached view. Example: with first visible position 5 and 4 children, the last
	 * visible position is 8; pos 7 gives child index 2, while pos 10 goes to the adapter.
	 */
	public static View getViewByPosition(int pos, ListView listView)
	{
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition)
		{
			// A null convertView forces a new view that is not part of the list, so changes made
			// to it do not show on screen.
			return listView.getAdapter().getView(pos, null, listView);
		}
		else
		{
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@SuppressLint("NewApi")
	public static void getOverflowMenu(Context context)
	{
		try
		{
			// On devices with a hardware menu key, the framework hides the action bar overflow
			// button. Setting the private sHasPermanentMenuKey flag to false on the shared
			// ViewConfiguration makes the button appear. Any reflection failure leaves the default
			// behavior in place.
			ViewConfiguration config = ViewConfiguration.get(context);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ignored) { }
	}

	/**
	 * Registers a receiver for one action and forwards each received Intent to the callback, which
	 * runs on the main thread. Keep the returned receiver and pass it to removeReceiver, or the
	 * context keeps it registered.
	 */
	public static BroadcastReceiver addReceiver(Context context, String intent, final IOnCallback callback)
	{
		IntentFilter intentFilter = new IntentFilter(intent);
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				callback.onCallback(intent);
			}
		};
		context.registerReceiver(broadcastReceiver, intentFilter);

		return broadcastReceiver;
	}

	public static void removeReceiver(Context context, BroadcastReceiver broadcastReceiver)
	{
		try
		{
			// Unregistering a receiver that was never registered, or was already removed, throws
			// IllegalArgumentException; the exception is swallowed, so this can safely run more
			// than once.
			context.unregisterReceiver(broadcastReceiver);
		}
		catch(Exception ex) {}
	}

	/**
	 * Builds an implicit broadcast with the action string and one Serializable extra per entry; a
	 * later entry with the same key overwrites an earlier one, and no entries sends the bare
	 * action.
	 */
	public static void sendBroadcast(Context applicationContext, String intent, AbstractMap.SimpleEntry<String, Serializable>... data)
	{
		Intent send = new Intent(intent);
		for(AbstractMap.SimpleEntry<String, Serializable> entry : data)
			send.putExtra(entry.getKey(), entry.getValue());

		applicationContext.sendBroadcast(send);
	}

	public static String makeAddress(String street, String streetNo, String location)
	{
		// Street and number are joined and then trimmed, so a missing part leaves no stray space.
		// Example: street "A", number "5" and location "B" give "B, A 5"; both empty gives just
		// "B"; only the number missing gives "B, A".
		if ((street + " " + streetNo).trim().isEmpty()) return location;
		else return location + ", " + (street + " " + streetNo).trim();
	}

	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		// Defaults: the first row gets the measuring width, heights are unconstrained, and the
		// width is 100 percent of the list.
		setListViewHeightBasedOnChildren(listView, true, View.MeasureSpec.UNSPECIFIED);
	}

	public static void setListViewHeightBasedOnChildren(final ListView listView, boolean listViewMatchComplete, int measureSpec)
	{
		// Measures at 100 percent of the list width.
		setListViewHeightBasedOnChildren(listView, listViewMatchComplete, measureSpec, 100);
	}

	/**
	 * @param listView	    listView to setup
	 * @param setWidth      the first child gets the measured width as its layout width
	 * @param measureSpec   used when measure of child is performed, use UNSPECIFIED or AT_MOST
	 * @param percentWidth  use only if child view matches parent
	 *                      if you want to set the listview wider as the screen use a percent
	 *                      higher than 100
	 */
	public static void setListViewHeightBasedOnChildren(final ListView listView, boolean setWidth,
														int measureSpec, int percentWidth) {
		// Without an adapter there is nothing to measure, and the list keeps its current height.
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			// pre-condition
			return;
		}

		// The measuring width is the list's current width scaled by percentWidth, so the list must
		// already be laid out; at width 0, every row is measured at width 0. Example: width 1200
		// at 100 percent gives 1200, and at 150 percent gives 1800. The division by 100 is integer
		// and runs first. The width mode is the same measureSpec mode used for heights.
		int matchParentWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth() / 100 * percentWidth, measureSpec);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// The previous row view is passed back as convertView, so the adapter may reuse one
			// view for every row; each height is read before the next iteration rebinds it.
			view = adapter.getView(i, view, listView);
			int diff = 0;

			// A row can mark an inner view with the tag "measure". That view is measured once at a
			// wide unconstrained width and again at an exact width taken from
			// matchParentWidthMeasureSpec. Any growth in height, as when its text wraps, is added
			// to the row as diff; a smaller height adds nothing.
			View measure = view.findViewWithTag("measure");
			if (measure != null)
			{
				measure.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.UNSPECIFIED), measureSpec);
				int beforeMeasure = measure.getMeasuredHeight();
				measure.measure(View.MeasureSpec.makeMeasureSpec(matchParentWidthMeasureSpec, View.MeasureSpec.EXACTLY), measureSpec);
				int afterMeasure = measure.getMeasuredHeight();
				if (afterMeasure > beforeMeasure)
					diff += (afterMeasure - beforeMeasure);
			}


			// Only the first row gets fixed layout params, with the measuring width and a wrapped
			// height, and only when setWidth is true.
			if (i == 0 && setWidth) {
				view.setLayoutParams(new ViewGroup.LayoutParams(View.MeasureSpec.getSize(matchParentWidthMeasureSpec), ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			view.measure(matchParentWidthMeasureSpec, measureSpec);
			// diff is added on top of the row's own measured height.
			totalHeight += view.getMeasuredHeight() + diff;
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit between rows, so there is one fewer divider than rows; Math.max keeps an
		// empty adapter at 0. Example: four rows of 50 pixels with 2-pixel dividers give 200 + 6 =
		// 206.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Measures how tall the text becomes when wrapped at deviceWidth with the given pixel text
	 * size, using a throwaway TextView. The height is left unconstrained so every wrapped line
	 * counts.
	 */
	public static int getTextHeight(Context context, String text, int textSize, int deviceWidth) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,textSize);
		textView.measure(View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return textView.getMeasuredHeight();
	}

	/**
	 * Each adapter view must be a TextView, since it is cast. Rows are sized from their own text
	 * wrapped at the list width rather than from the row's measured height.
	 */
	public static void setListViewHeightBasedOnFullText(final ListView listView)
	{
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		TextView view = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passed back as convertView, as in setListViewHeightBasedOnChildren.
			view = (TextView) adapter.getView(i, view, listView);

			String remark = view.getText().toString();
			// The height of a single "A" serves as the height of one line for the comparison
			// below.
			int textLineHeight = getTextHeight(listView.getContext(), "A", (int) view.getTextSize(), listView.getWidth());
			int textHeight = getTextHeight(listView.getContext(), remark, (int) view.getTextSize(), listView.getWidth());
			totalHeight += view.getPaddingTop() + textHeight + view.getPaddingBottom();

			// Text longer than one line gets one extra line of height. Example: padding of 8 at
			// top and bottom, a line height of 40 and a three-line remark of 120 give 8 + 120 + 8
			// + 40 = 176.
			if (textHeight > textLineHeight)
				totalHeight += textLineHeight;
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds 10 pixels beyond each divider. Example: three rows of 56 with dividers of 1 give
		// 168 + 11 × 2 = 190.
		params.height = totalHeight + ((listView.getDividerHeight() + 10) * Math.max(0, adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	@SuppressWarnings("deprecation")
	public static void toast(Context context, int id)
	{
		// Shows a long toast for a string resource id; an invalid id throws
		// Resources.NotFoundException.
		Toast.makeText(context, context.getResources().getString(id), Toast.LENGTH_LONG).show();
	}
}
