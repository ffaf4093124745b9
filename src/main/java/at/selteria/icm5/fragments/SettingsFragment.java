/*
 * Builds and drives the settings screen on the older PreferenceFragment API. onCreate calls
 * setupSimplePreferencesScreen, which inflates several preference resources, inserts category
 * headers and drops entries the current profile, build or device state does not allow. Each
 * remaining entry gets the shared click listener, which writes toggles to shared storage or starts
 * actions. It also gets the shared change listener, which is fired once at bind time with the
 * value from getKeyValue, so summaries and checkbox states mirror shared storage. Ringtone and
 * profile picker results reach the fragment only when the host activity forwards them to
 * setActivityResult.
 */
package at.selteria.icm5.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.R;
import at.selteria.icm5.activities.Changelog;
import at.selteria.icm5.activities.SyncStatusActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.ProfileData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.services.SignalQualityService;
import at.selteria.icm5.sync.SyncStatus;
import at.selteria.icm5.sync.Syncer;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    /**
     * Set on attach to this fragment's host activity. The
     * listeners and dialogs rely on it being an Activity.
     */
    private Context context = null ;

    /**
     * Static hook shared by every instance and set from outside this class. When it is non-null,
     * logout and data deletion run it first and continue only from its callback, so an
     * implementation that never calls back blocks both actions.
     */
    public static IOnExit onExit = null ;
    public static IOnTrackingChanged onTrackingChanged = null ;

    /**
     * Dispatches on the preference key and always returns true, marking the click as handled. For
     * checkbox entries the framework toggles the box before this listener runs, so isChecked()
     * already holds the new value that gets written to shared storage.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference pref) {

            if(pref.getKey().equals("version")) {
                // The changelog opens only when the current profile has MOBP_CHANGELOG checked;
                // otherwise the click does nothing.
                ProfileKeyData profileKeyData = ProfileKeyData.Get(pref.getContext(), Globals.getProfileId(), "MOBP_CHANGELOG");
                if(profileKeyData.isChecked()) {
                    Intent intent = new Intent(pref.getContext(), Changelog.class);
                    pref.getContext().startActivity(intent);
                }
            } else if(pref.getKey().equals("syncstatus")) {
                Intent intent = new Intent(SettingsFragment.this.getActivity(), SyncStatusActivity.class);
                SettingsFragment.this.startActivity(intent);
            } else if(pref.getKey().equals("logout")) {
                if(onExit!=null) {
                    // Logout waits for the onExit callback and ignores the F5Return it receives;
                    // without a hook it logs out at once.
                    onExit.onExit(context, new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return f5Return) {
                            doLogout();
                        }
                    });
                } else {
                    doLogout();
                }

            } else if(pref.getKey().equals("deletedata")) {

                // In both branches the prompt closes the host with CLOSE_ALL whatever the answer,
                // and only OK deletes the data first.
                if (onExit != null) {
                    onExit.onExit(context, new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return f5Return) {
                            Interface.OpenPrompt(context, context.getResources().getString(R.string.delete_all_data), true, new IOnPromptCallback() {
                                @Override
                                public void onPromptCallback(boolean pressedOK) {
                                    if (pressedOK) {
                                        Globals.deleteData(pref.getContext());
                                    }

                                    ((Activity) context).setResult(Codes.CLOSE_ALL.intValue());
                                    ((Activity) context).finish();
                                }
                            });
                        }
                    });
                } else {
                    Interface.OpenPrompt(context, context.getResources().getString(R.string.delete_all_data), true, new IOnPromptCallback() {
                        @Override
                        public void onPromptCallback(boolean pressedOK) {
                            if (pressedOK) {
                                Globals.deleteData(pref.getContext());
                            }

                            ((Activity) context).setResult(Codes.CLOSE_ALL.intValue());
                            ((Activity) context).finish();
                        }
                    });
                }
            } else if(pref.getKey().equals("sendlogs")) {
                LH.pushLogs(context);
            } else if(pref.getKey().equals("profile")) {
                // The picker is offered only when more than one profile exists. The parameter id
                // passes the "profiles" tag to the catalog screen, and the choice comes back
                // through setActivityResult with CATALOG_CHOOSEN.
                if(ProfileData.Count(pref.getContext())>1) {
                    String parameterId = Parameter.SetParameter("profiles");
                    Interface.StartIntent("catalog", pref.getContext(), parameterId);
                }
            } else if(pref.getKey().equals("gps")) {
                Functions.setSharedBoolean(context, "Tracking", ((CheckBoxPreference) pref).isChecked());
            } else if(pref.getKey().equals("tracking_wakelock")) {
                Functions.setSharedBoolean(context, "Tracking_Wakelock", ((CheckBoxPreference) pref).isChecked());
            }
            else if(pref.getKey().equals("calllog")) {
				Functions.setSharedBoolean(context, "CallLog", ((CheckBoxPreference) pref).isChecked());
            } else if(pref.getKey().equals("calllog2")) {
                Functions.setSharedBoolean(context, "CallLog2", ((CheckBoxPreference) pref).isChecked());
			} else if(pref.getKey().equals("calllookup")) {
				// Turning call lookup off also greys out the position choice, which is the same
				// rule getKeyValue applies when the screen is built.
				boolean newValue = ((CheckBoxPreference) pref).isChecked() ;
                Functions.setSharedBoolean(context, "CallLookup", newValue);
				Preference pref2 = findPreference("calllookupposition");
				pref2.setEnabled(newValue);
            } else if(pref.getKey().equals("nfc_objectcontrol")) {
                Functions.setSharedBoolean(context, "PREF_NFC_OBJECTCONTROL", ((CheckBoxPreference) pref).isChecked());
            } else if(pref.getKey().equals("nfc_timerecording")) {
                Functions.setSharedBoolean(context, "PREF_NFC_CHECKIN", ((CheckBoxPreference) pref).isChecked());
            } else if(pref.getKey().equals("nfc_bookings")) {
                Functions.setSharedBoolean(context, "PREF_NFC_BOOKINGS", ((CheckBoxPreference) pref).isChecked());
            } else if(pref.getKey().equals("tone")) {
                openRingTonePicker();
            } else if(pref.getKey().equals("volume")) {
                openVolumePicker(new IOnCallback() {
                    @Override
                    public void onCallback(Object... objects) {
                        Integer volume = (Integer) objects[0];
                        Functions.setSharedInteger(context, "NOTIFICATION_VOLUME", volume);
                        // Re-runs the change listener with the freshly stored value, because
                        // getKeyValue now reads the new volume and the summary percent must follow
                        // it.
                        sBindPreferenceSummaryToValueListener.onPreferenceChange(pref, getKeyValue(pref));
                    }
                });
            } else if (pref.getKey().equals("dps")) {
                // Opens the privacy statement address in whatever app handles ACTION_VIEW for that
                // URI.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.ServerSetting.DATA_PRIVACY_STATEMENT_URL));
                startActivity(i);
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after onAttach in the fragment lifecycle, so the context field is already set when
        // setup reads shared storage through it.
        setupSimplePreferencesScreen();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity() ;
    }

    /**
     * Builds the settings screen from the preference resources and removes
     * the entries that the current profile and build do not allow.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        ProfileKeyData profileKeyDataTracking = ProfileKeyData.Get(getActivity(), Globals.getProfileId(), "MOBP_QS_TRACKING");
		ProfileKeyData profileKeyDataCallLog = ProfileKeyData.Get(getActivity(), Globals.getProfileId(), "MOBP_QS_CALL_LOG");

		// Tracking and call log entries depend on profile keys, the wake lock entry on a build
		// flag, and the sync status entry on SyncStatus.
		boolean showTracking = profileKeyDataTracking.isChecked();
        boolean showCallLog = profileKeyDataCallLog.isChecked();
        boolean showTrackingWakeLock = BuildConfig.IS_MR ;
        boolean showSyncStatus = SyncStatus.ShowSettingsEntry(getActivity()) ;

        int defaultValue = 1 ;
        boolean showNFCOptionCheckIn = Functions.getSharedBoolean(context, "PREF_NFC_CHECKIN", defaultValue == 1) ;
        boolean showNFCOptionObjectControl = Functions.getSharedBoolean(context, "PREF_NFC_OBJECTCONTROL", defaultValue == 1) ;
        boolean showNFCOptionBookings = Functions.getSharedBoolean(context, "PREF_NFC_BOOKINGS", defaultValue == 1) ;

        addPreferencesFromResource(R.xml.pref_version);

		// Add 'header' preferences, followed by a 'fake' header.
        PreferenceCategory fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.pref_header_credentials);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_credentials);

        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.notification);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_tone);
        addPreferencesFromResource(R.xml.pref_volume);

        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.pref_header_device);
        // The device header is added only if at least one of its entries will survive, but
        // pref_device is always inflated and its unwanted entries are removed further down.
        if(showTracking || showCallLog || showTrackingWakeLock) {
            getPreferenceScreen().addPreference(fakeHeader);
        }
        addPreferencesFromResource(R.xml.pref_device);

		ProfileKeyData profileKeyDataNFC = ProfileKeyData.Get(getActivity(), Globals.getProfileId(), "MOBP_NFC");
		// NFC settings appear only when the profile key's value is exactly "-1"; a null value
		// hides them.
		boolean showNFC = profileKeyDataNFC.getValue()!=null && profileKeyDataNFC.getValue().equals ("-1") ;
		if (showNFC) {
            List<String> allowedModules = ProfileKeyData.GetModules(getActivity(), Globals.getProfileId()) ;
            boolean showNFCObjectControl = allowedModules.contains("objectcontrol") ;
            boolean showNFCTimeRecording = allowedModules.contains("nfcterminal");
            boolean showNFCBookings = allowedModules.contains("bookings") ;

            // The NFC header and resource are added only if at least one NFC module is allowed,
            // and each entry whose module is missing is then removed.
            if(showNFCObjectControl || showNFCTimeRecording || showNFCBookings) {
                fakeHeader = new PreferenceCategory(getActivity());
                fakeHeader.setTitle(R.string.pref_header_nfc);
                getPreferenceScreen().addPreference(fakeHeader);
                addPreferencesFromResource(R.xml.pref_nfc);

                if (!showNFCObjectControl) {
                    getPreferenceScreen().removePreference(findPreference("nfc_objectcontrol"));
                }
                if (!showNFCTimeRecording) {
                    getPreferenceScreen().removePreference(findPreference("nfc_timerecording"));
                }
                if (!showNFCBookings) {
                    getPreferenceScreen().removePreference(findPreference("nfc_bookings"));
                }
            }
		}

        // Removed before binding; bindPreferenceSummaryToValue skips the resulting null, as it
        // does for NFC entries that were never added or were removed.
        if(!showSyncStatus) {
            getPreferenceScreen().removePreference(findPreference("syncstatus"));
        }

        // Binding happens before the gps, wake lock and call log entries are removed. Binding
        // calllookup makes getKeyValue look up calllookupposition, which must still be on the
        // screen at that moment.
        bindPreferenceSummaryToValue(findPreference("version"));
        bindPreferenceSummaryToValue(findPreference("user"));
        bindPreferenceSummaryToValue(findPreference("profile"));
        bindPreferenceSummaryToValue(findPreference("syncstatus"));
        bindPreferenceSummaryToValue(findPreference("logout"));
        bindPreferenceSummaryToValue(findPreference("deletedata"));
        bindPreferenceSummaryToValue(findPreference("sendlogs"));

        bindPreferenceSummaryToValue(findPreference("gps"));
        bindPreferenceSummaryToValue(findPreference("tracking_wakelock"));

        bindPreferenceSummaryToValue(findPreference("calllog"));
        bindPreferenceSummaryToValue(findPreference("calllog2"));
		bindPreferenceSummaryToValue(findPreference("calllookup"));
		bindPreferenceSummaryToValue(findPreference("calllookupposition"));

        bindPreferenceSummaryToValue(findPreference("nfc_objectcontrol"));
        bindPreferenceSummaryToValue(findPreference("nfc_timerecording"));
        bindPreferenceSummaryToValue(findPreference("nfc_bookings"));

        bindPreferenceSummaryToValue(findPreference("tone"));
        bindPreferenceSummaryToValue(findPreference("volume"));

        if(!showTracking) {
            getPreferenceScreen().removePreference(findPreference("gps"));
        }

        if(!showTrackingWakeLock) {
            getPreferenceScreen().removePreference(findPreference("tracking_wakelock"));
        }

        if(!showCallLog) {
            getPreferenceScreen().removePreference(findPreference("calllog"));
            getPreferenceScreen().removePreference(findPreference("calllookup"));
            getPreferenceScreen().removePreference(findPreference("calllookupposition"));
        }

		// The second call log entry is always removed after binding, whatever the profile allows.
		getPreferenceScreen().removePreference(findPreference("calllog2"));

        // Data deletion is offered only in debuggable builds.
        if(!Functions.isDebuggable(context)) {
            getPreferenceScreen().removePreference(findPreference("deletedata"));
        }

        if(!LH.logsToSend(context)) {
            getPreferenceScreen().removePreference(findPreference("sendlogs"));
        }

		// Inflated last so the privacy statement entry sits at the end of the screen, and bound
		// separately for the same reason.
		addPreferencesFromResource(R.xml.pref_dps);
		bindPreferenceSummaryToValue(findPreference("dps"));
    }

    @SuppressWarnings("deprecation")
    private boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them with the extra-large size
        // constant, so XLARGE and any larger size class count as true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @SuppressWarnings("deprecation")
    private boolean isSimplePreferences(Context context) {
        // True when the constant is set or the device runs an API level below Honeycomb.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Stops the signal quality service first if recording was switched on. Then it logs out and
     * closes the host with CLOSE_ALL once logout reports back.
     */
    private void doLogout() {
        if (Functions.getSharedBoolean(getActivity(), "RECORD_SIGNAL_QUALITY", false)) {
            getActivity().stopService(new Intent(getActivity(), SignalQualityService.class));
        }

        Globals.logout(context, true, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return f5Return) {
                ((Activity) context).setResult(Codes.CLOSE_ALL.intValue());
                ((Activity) context).finish();
            }
        });
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Shared by every bound entry and called both by the framework and directly at bind time.
        // Returning true lets the framework accept each change.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            if (preference.getKey().equals("volume")) {
                // Worked example: a stored step of 15 gives 15 × 6.6666666666 = 99.99…, rounded to
                // 100%; a step of 7 gives 46.67, shown as 47%.
                double volume = ((Integer) value).intValue();
                // Volume steps 0..15 shown as percent
                long summary = Math.round(volume * 6.6666666666);
                preference.setSummary(String.valueOf(summary) + "%");
                return true;
            } else if (preference instanceof ListPreference) {
				// Treats every ListPreference as the call lookup position entry. The value must be
				// one of calllookupoptions_values, because its index selects both the label and
				// the list position.
				String[] calllookUpValues = getResources().getStringArray(R.array.calllookupoptions_values);
				String[] calllookUpLables = getResources().getStringArray(R.array.calllookupoptions_entries);
				int foundAt = Arrays.asList(calllookUpValues).indexOf(value);
				String selectedValueDescription = calllookUpLables[foundAt];

				// Look up the display value in the call lookup entries list.
                ListPreference listPreference = (ListPreference) preference;


				// Writes the position back to shared storage even on the initial bind, so an unset
				// position becomes the stored default "CENTER".
				listPreference.setValueIndex(foundAt);
				value = listPreference.getValue();
				Functions.setSharedString(context, "CallLookupPosition", (String) value);
				preference.setSummary(selectedValueDescription);

            } else if (preference instanceof CheckBoxPreference) {
                // The check state comes from shared storage through getKeyValue, not from the
                // preference's own saved value, so shared storage decides what the box shows.
                Boolean checked = (Boolean) value;
                ((CheckBoxPreference) preference).setChecked(checked);

            } else if (preference instanceof Preference) {
                // Keys for which getKeyValue returns null, such as logout or dps, keep the summary
                // defined in their XML.
                if (value != null) {
                    // For other preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(value.toString());
                }
            }

            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Null comes from findPreference for entries that were removed or never inflated, so
        // callers may pass it freely.
        if(preference!=null) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceClickListener(preferenceClickListener);
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, getKeyValue(preference));
        }
    }

    /**
     * Maps each key to the value shown for it, reading shared storage with per-key defaults. It
     * returns null for keys that carry no value.
     */
    private Object getKeyValue(Preference preference) {
        if(preference.getKey().equals("version")) {
            PackageInfo pInfo = null;
            String version = Globals.getVersion() + Globals.ServerSetting.VERSION_SUFFIX;
            // If the package lookup fails, the version keeps only the version name and server
            // suffix, without the version code in parentheses; the fixed text below is appended
            // either way.
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version += " (" + String.valueOf(pInfo.versionCode) + ")" ;
            } catch(Exception ex) {

            }
            version = version + " - 04.11.2021";
            return version;
        } else if(preference.getKey().equals("user")) {
            return Functions.getSharedString(preference.getContext(), "Username");
        } else if(preference.getKey().equals("profile")) {
            return Functions.getSharedString(preference.getContext(), "ProfileName");
        } else if(preference.getKey().equals("gps")) {
            return Functions.getSharedBoolean(preference.getContext(), "Tracking", Defaults.Tracking_Default);
        } else if(preference.getKey().equals("tracking_wakelock")) {
            return Functions.getSharedBoolean(preference.getContext(), "Tracking_Wakelock", Defaults.Tracking_WakeLock_Default);
        } else if (preference.getKey().equals("calllog")) {
			return Functions.getSharedBoolean(preference.getContext(), "CallLog", Defaults.CallLog_Default);
        } else if (preference.getKey().equals("calllog2")) {
            return Functions.getSharedBoolean(preference.getContext(), "CallLog2", Defaults.CallLog_Default);
		} else if (preference.getKey().equals("calllookup")) {
			// Side effect: enables or disables the position entry while the value is read, so
			// calllookupposition must be on the screen whenever calllookup is bound.
			boolean newValue = Functions.getSharedBoolean(preference.getContext(), "CallLookup", Defaults.CallLookup_Default);
            Preference pref2 = findPreference("calllookupposition");
            pref2.setEnabled(newValue);
			return newValue;
		} else if (preference.getKey().equals("calllookupposition")) {
			return Functions.getSharedString(preference.getContext(), "CallLookupPosition", "CENTER");
        } else if (preference.getKey().equals("nfc_objectcontrol")) {
            // The three NFC toggles default to true, the same default setup uses when it reads
            // these keys.
            return Functions.getSharedBoolean(preference.getContext(), "PREF_NFC_OBJECTCONTROL", true);
        } else if (preference.getKey().equals("nfc_timerecording")) {
            return Functions.getSharedBoolean(preference.getContext(), "PREF_NFC_CHECKIN", true);
        } else if (preference.getKey().equals("nfc_bookings")) {
            return Functions.getSharedBoolean(preference.getContext(), "PREF_NFC_BOOKINGS", true);
        } else if (preference.getKey().equals("tone")) {
            // Falls back to the system default notification sound URI when no tone is stored, and
            // returns the ringtone's display title rather than its URI.
            String tone = Functions.getSharedString(preference.getContext(), "NOTIFICATION_TONE", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            Uri ringtoneUri = Uri.parse(tone);
            Ringtone selectedRingtone = RingtoneManager.getRingtone(context, ringtoneUri);

            return selectedRingtone.getTitle(context);
        } else if (preference.getKey().equals("volume")) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Without a stored value, the device's current notification stream volume is shown.
            int defaultVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            return Functions.getSharedInteger(preference.getContext(), "NOTIFICATION_VOLUME", defaultVolume);
        }
        return null;
    }

    /**
     * Called by the host activity with forwarded results. Result code CATALOG_CHOOSEN carries a parameterId
     * whose stored object is checked for a ProfileData selection.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {

        // A profile choice made in the catalog started from the profile entry returns here. The
        // stored object is looked up by parameterId, and anything other than ProfileData is
        // ignored.
        if(resultCode == Codes.CATALOG_CHOOSEN) {
            Object parameterizationObject = Parameter.GetParameter(data.getStringExtra("parameterId"));
            if (parameterizationObject instanceof ProfileData) {
                // Choosing the profile that is already active changes nothing and keeps the screen
                // open.
                if(!Globals.getProfileId().equals(((ProfileData) parameterizationObject).getIdForReturn())) {
                    Functions.setSharedLong(context, "ProfileId", ((ProfileData) parameterizationObject).getId());
                    Functions.setSharedString(context, "ProfileName", ((ProfileData) parameterizationObject).getTitle());
                    Globals.setProfileId(((ProfileData) parameterizationObject).getId(), context);

                    List<String> modules = ProfileKeyData.GetModules(context, Globals.getProfileId());
                    // Keeps LastModule valid for the new profile. If it is blank or not among the
                    // profile's modules, the first module is used; with no modules it is left
                    // untouched.
                    if (modules.size() > 0) {
                        String module = Functions.getSharedString(context, "LastModule");
                        if (module == null || module.trim().equals("") || !modules.contains(module)) {
                            module = modules.get(0);
                            Functions.setSharedString(context, "LastModule", module);
                        }
                    }
                    // Closes with CLOSE_ALL so the rest of the app restarts under the new profile.
                    getActivity().setResult(Codes.CLOSE_ALL.intValue());
                    getActivity().finish();
                }
            }
        }

        // Matches the request code used in openRingTonePicker. The picker was started from the
        // host activity, so this result arrives only if that activity forwards it.
        if (requestCode == 1100 /* Ringtone picker */) {
            if (data != null) {
                // A null picked URI means the user chose silence, so the silent string resource is
                // stored in place of a URI.
                if (data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI") != null) {
                    Functions.setSharedString(context, "NOTIFICATION_TONE", data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI").toString());
                } else {
                    Functions.setSharedString(context, "NOTIFICATION_TONE", getResources().getString(R.string.silent));
                }

                Preference tonePreference = findPreference("tone");
                sBindPreferenceSummaryToValueListener.onPreferenceChange(tonePreference, getKeyValue(tonePreference));
            }
        } else if (requestCode == 1101 /* Volume picker */) {
            // Stores the integer extra when data is present, falling back to 7 when that extra is
            // absent.
            if (data != null) {
                Functions.setSharedInteger(context, "NOTIFICATION_VOLUME", data.getIntExtra("", 7));
            }
        }
    }

    public interface IOnTrackingChanged {
        void onTrackingChanged();
    }

    /**
     * Implementations receive the host context and must call onCallback to let logout or data
     * deletion continue.
     */
    public interface IOnExit {
        void onExit(Context context, Syncer.OnCallback onCallback) ;
    }
    /**
     * The request code must stay equal to the one checked in setActivityResult. The picker opens
     * preselected on the stored tone or the system default notification sound.
     */
    private void openRingTonePicker() {
        final int RINGTONE_PICKER_REQUEST_CODE = 1100;

        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choose_notification_tone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Functions.getSharedString(context, "NOTIFICATION_TONE", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));

        // Started on the host activity, not the fragment, which is why the result has to be
        // forwarded through setActivityResult.
        getActivity().startActivityForResult(intent, RINGTONE_PICKER_REQUEST_CODE);
    }

    /**
     * Shows a dialog holding a seek bar and reports the chosen step only through the callback.
     * Closing the dialog without Save leaves the stored volume unchanged.
     */
    private void openVolumePicker(IOnCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_volumepicker, null);
        builder.setView(alertView);

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int defaultVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // Preloads the bar with the stored volume, or the current notification stream volume when
        // nothing is stored, matching what getKeyValue shows.
        int storedVolume = Functions.getSharedInteger(context, "NOTIFICATION_VOLUME", defaultVolume);
        final SeekBar seekBar = (SeekBar) alertView.findViewById(R.id.bar_volume);
        seekBar.setProgress(storedVolume);

        builder.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the raw seek bar step as an Integer, which the click listener casts back,
                // stores and turns into a percent summary.
                callback.onCallback(seekBar.getProgress());

                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.notification_volume);
        builder.create().show();

    }
}
