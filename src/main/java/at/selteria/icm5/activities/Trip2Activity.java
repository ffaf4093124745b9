/*
 * Shows one trip record passed in through the launching intent, lets the user edit it, and drives
 * its lifecycle: stopping a GPS-tracked trip, saving or committing it, deleting it, or resuming a
 * stopped one. The Trip2Data instance is the shared model: tripToUI copies it into the form,
 * UIToTrip copies the form back and throws NumberFormatException on numbers that don't parse, and
 * state changes are followed by save and loadUI, which clears the form, refills it and recomputes
 * which buttons and fields are active. Address fields can be filled from the current location
 * after a disclosure prompt and the runtime location permission request, and a granted request
 * also binds the location service. Saving runs validateKM and the time checks before the model is
 * written, so bad input shows as a toast and the form stays open.
 */
package at.selteria.icm5.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.ChooseHelper;
import at.selteria.icm5.classes.LocationUtils;
import at.selteria.icm5.data.Trip2Data;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.dialogs.TimePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.GPSHelper;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.services.LocationUpdatesService;
import at.selteria.icm5.views.CustomTextInputLayout;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;

/**
 * Taps on the registered views all arrive in onClick, which tells them apart by comparing view
 * references.
 */
public class Trip2Activity extends F5BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    private static final String TAG = "Trip2Activity";

    // The BroadcastReceiver used to listen from broadcasts from the service.
    private MyReceiver myReceiver;

    // A reference to the service used to get location updates.
    private LocationUpdatesService mService = null;

    // Tracks the bound state of the service.
    private boolean mBound = false;
    /**
     * True only when the launching intent carries the extra "fromNew"; it gates the one-time
     * filling of start address and start kilometres in the first loadUI pass.
     */
    private boolean fromNew = false;
    private boolean alreadyAskedForPermissions = false;
    private FloatingActionButton fabStop, fabDone;
    private Button buttonOpenLocationSettings;
    private TextView txtGps, txtAddress;
    private LinearLayout layoutGpsStatus;

    /**
     * Callback of the most recent permission request. onRequestPermissionsResult calls it with
     * true on grant and false on cancel or denial; a new request replaces it, so only the latest
     * caller hears the outcome.
     */
    private IOnCallback lastRQPCallback;

    /**
     * The trip being edited. onCreate finishes the activity when the intent carries no Trip2Data,
     * so the other methods use it without null checks.
     */
    private Trip2Data trip2Data;
    /**
     * The date field holds "dd.MM.yyyy" text and the time fields "HH:mm"; start and stop times
     * share the single date field when they are merged back in UIToTrip.
     */
    private EditText textDateFrom, textTimeFrom, textTimeTo, textKmFrom, textKmTo, textAddressFrom, textAddressTo, textPassengerCount, textPassengerNames, textPurpose, textKmUnpaved, textLiter, textCost;
    private RadioButton radioBusiness, radioPrivate;
    /**
     * Each opens a small menu that fills the matching address field from the current location.
     */
    private ImageButton overflowFrom, overflowTo;

    //Location Tracking
    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mService.setActivityClassForNotification(Trip2Activity.class);
            mBound = true;
            // The flag is read from storage, so a rebind continues updates that were on before the
            // connection was lost.
            if (LocationUtils.requestingLocationUpdates(getContext()))
                mService.requestLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference keeps later code from calling into a service that is gone.
            mService = null;
            mBound = false;
        }
    };

    /**
     * Cleared in the first loadUI so the start address and start kilometre fill runs once, not
     * again after stopTrip or continiueTrip reload the form.
     */
    private boolean first = true;
    Handler timerHandler = new Handler();

    /**
     * Passed with each permission request and checked in onRequestPermissionsResult, so results
     * for other request codes are ignored.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static int TIMER_MS = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "Trip");
        HyperLog.d(TAG, new LH.Builder(this, "onCreate").build());
        super.onCreate(savedInstanceState);

        // commit() writes synchronously, so the flag is stored before the rest of onCreate runs.
        SharedPreferences prefs = getContext().getSharedPreferences("F5TrackerSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("InsertIntoDb", true);
        editor.commit();

        myReceiver = new MyReceiver();

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_trip2);
        loadToolBar();
        txtGps = findViewById(R.id.txt_gps);
        txtAddress = findViewById(R.id.txt_address);
        layoutGpsStatus = (LinearLayout)findViewById(R.id.gps_layout);

        fabStop = (FloatingActionButton)findViewById(R.id.fabStop);
        fabDone = (FloatingActionButton)findViewById(R.id.fabDone);
        buttonOpenLocationSettings = findViewById(R.id.buttonOpenLocationSettings);

        textDateFrom = findViewById(R.id.textDateFrom);
        textTimeFrom = findViewById(R.id.textTimeFrom);
        textTimeTo = findViewById(R.id.textTimeTo);
        textKmFrom = findViewById(R.id.textKmFrom);
        textKmTo = findViewById(R.id.textKmTo);
        textAddressFrom = findViewById(R.id.textAddressFrom);
        textAddressTo = findViewById(R.id.textAddressTo);
        textPurpose = findViewById(R.id.textPurpose);
        textPassengerCount = findViewById(R.id.textPassengerCount);
        textPassengerNames = findViewById(R.id.textPassengerNames);
        textKmUnpaved = findViewById(R.id.textKmUnpaved);
        textLiter = findViewById(R.id.textLiter);
        textCost = findViewById(R.id.textCost);
        radioPrivate = findViewById(R.id.radioPrivate);
        radioBusiness = findViewById(R.id.radioBusiness);
        overflowFrom = findViewById(R.id.overflowFrom);
        overflowTo = findViewById(R.id.overflowTo);

        Interface.setOnClickListener(this,
                fabStop,
                fabDone,
                layoutGpsStatus,
                textDateFrom,
                textTimeFrom,
                textTimeTo,
                overflowFrom,
                overflowTo);

        // Each listener unchecks the other radio when it becomes checked, so checking one clears
        // the other.
        radioPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) radioBusiness.setChecked(false);
            }
        });
        radioBusiness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) radioPrivate.setChecked(false);
            }
        });

        if (getIntent() != null) {
            // Without the extra, fromNew stays false and no automatic address or kilometre fill
            // happens.
            fromNew = getIntent().getBooleanExtra("fromNew", false);
        }

        // Only a Trip2Data parameter is accepted; null or any other type finishes the activity
        // without loading the form.
        Object param = Parameter.GetParameter(getIntent());
        if (param != null && param instanceof Trip2Data) {
            trip2Data = (Trip2Data) param;
            loadUI();
            controlTracking();
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        HyperLog.d(TAG, new LH.Builder(this, "onStart").build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        HyperLog.d(TAG, new LH.Builder(this, "onResume").build());

        // Runs on every return to the foreground, in addition to the call at the end of onCreate.
        controlTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HyperLog.d(TAG, new LH.Builder(this, "onPause").build());
    }

    @Override
    protected void onStop() {
        HyperLog.d(TAG, new LH.Builder(this, "onStop").build());
        super.onStop();
    }

    /**
     * Returns the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // API 29 split background location into its own permission, so from there both permissions
        // are required; on 28 and below fine location alone is enough. On an API 30 device with
        // only fine location granted this returns false and the callers start requestPermissions.
        if (Build.VERSION.SDK_INT <= 28) {
            return (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Shows the disclosure prompt first; the system request is sent from the prompt's callback,
     * whose answer is not read, so it follows either answer.
     */
    private void requestPermissions(IOnCallback onCallback) {
        alreadyAskedForPermissions = true;
        lastRQPCallback = onCallback;
        // Kept in a local so the anonymous callbacks below can hand the activity to
        // ActivityCompat.
        Activity activity = this;
        Interface.OpenPrompt(getContext(), getResources().getString(R.string.gps_disclosure),false,new IOnPromptCallback() {
            @Override
            public void onPromptCallback(boolean answer) {

                boolean shouldProvideRationale;
                if (Build.VERSION.SDK_INT <= 28) {
                    shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    // On API 29 and up, a rationale for either permission is enough to show the
                    // snackbar first.
                    shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                String[] permissions;
                // The requested set matches what checkPermissions tests, so a full grant makes the
                // retry in the address helpers pass the check.
                if (Build.VERSION.SDK_INT <= 28) {
                    permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                } else {
                    permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                }
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (shouldProvideRationale) {
                    HyperLog.i(TAG, new LH.Builder(this, "requestPermissions").build("Displaying permission rationale to provide additional context."));
                    Log.i(TAG, "Displaying permission rationale to provide additional context.");
                    // With the rationale path the system request, and so the stored callback,
                    // waits until the user taps OK on the snackbar.
                    Snackbar.make(
                            findViewById(R.id.coordinator),
                            R.string.permission_rationale,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Request permission
                                    ActivityCompat.requestPermissions(Trip2Activity.this,
                                            permissions,
                                            REQUEST_PERMISSIONS_REQUEST_CODE);
                                }
                            }).show();
                } else {
                    HyperLog.i(TAG, new LH.Builder(this, "requestPermissions").build("Requesting permission"));
                    Log.i(TAG, "Requesting permission");
                        // Request permission. It's possible this can be auto answered if device policy
                        // sets the permission in a given state or the user denied the permission
                        // previously and checked "Never ask again".
                        ActivityCompat.requestPermissions(Trip2Activity.this,
                                permissions,
                                REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // grantResults[0] is the fine location result, since fine location is the first entry in
        // both request arrays.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                HyperLog.i(TAG, new LH.Builder(this, "onRequestPermissionsResult").build("User interaction was cancelled"));
                Log.i(TAG, "User interaction was cancelled.");
                // Reporting false keeps the address helpers from retrying.
                if (lastRQPCallback != null) lastRQPCallback.onCallback(false);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                HyperLog.i(TAG, new LH.Builder(this, "onRequestPermissionsResult").build("Permission was granted"));
                // BIND_AUTO_CREATE starts the service if it isn't running; mServiceConnection then
                // fills mService once the binding is up.
                Intent intent = new Intent(this, LocationUpdatesService.class);
                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                // True makes the waiting address helper run again, which now passes
                // checkPermissions and goes on to setAddress.
                if (lastRQPCallback != null) lastRQPCallback.onCallback(true);
            } else {
                // Permission denied: offer a shortcut to the app settings.
                HyperLog.i(TAG, new LH.Builder(this, "onRequestPermissionsResult").build("Permission denied"));
                Snackbar.make(
                        findViewById(R.id.coordinator),
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.tracking_open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getPackageName(), null);
                                intent.setData(uri);
                                // The settings screen is started in its own task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
                // False ends the flow without a retry; the user has to grant the permission in
                // settings and tap the address action again.
                if (lastRQPCallback != null) lastRQPCallback.onCallback(false);
            }
        }
    }

    /**
     * Receiver for broadcasts sent by {@link LocationUpdatesService}.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with a location goes to the Location overload; one without it is read as
            // an availability update, with "available" defaulting to false when the extra is
            // missing.
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            if (location != null) {
                setTrackingState(location);
            }
            else
            {
                boolean available = intent.getBooleanExtra("available", false);
                setTrackingState(available);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public void onClick(View v) {
        // The branches are tested in order and the first match wins; a date, time or overflow tap
        // whose editability check fails matches no branch and does nothing.
        if (v == fabStop) {
            HyperLog.i(TAG, new LH.Builder(this, "onClick").build("stop"));
            stopTrip();
        } else if (v == fabDone) {
            HyperLog.i(TAG, new LH.Builder(this, "onClick").build("done"));
            // "save" stores the trip without marking it done, while "save_and_done" asks for
            // confirmation first and saves with done set; either way the activity closes only when
            // saveTrip succeeds, so a validation error keeps the form open.
            final ChooseHelper chooseHelper = new ChooseHelper();
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("save", getContext().getResources().getString(R.string.save)));
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("save_and_done", getContext().getResources().getString(R.string.notice_commit)));
            Interface.OpenSpinner(getContext(), "", chooseHelper.getCharSequence(), new IOnCallback() {
                @Override
                public void onCallback(Object... params) {
                    // params[0] is the chosen position, mapped back to the item so the choice is
                    // matched by identifier, not by position.
                    int selectedindex = (int) params[0];
                    if (chooseHelper.getItem(selectedindex).getIdent().equals("save_and_done")) {
                        Interface.OpenPrompt(getContext(), getContext().getResources().getString(R.string.ask_trip_commit), true, new IOnPromptCallback() {
                            @Override
                            public void onPromptCallback(boolean answer1) {
                                if (answer1) {
                                    if (saveTrip(true)) finish();
                                }
                            }
                        });
                    } else {
                        if (saveTrip(false)) finish();
                    }
                }
            });
        } else if (v == layoutGpsStatus) {
            GPSHelper.OpenSettings(getContext());
        } else if (v == buttonOpenLocationSettings) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (v == textDateFrom && areMainFieldsEditable() && areAllFieldsEditable()) {
            // The picker opens on now unless the field has text, which is parsed with the same
            // pattern it is written with, so reopening shows the date chosen before.
            Calendar defaultCalendar = DF.Now();
            if (!((EditText) v).getText().toString().isEmpty())
                defaultCalendar = DF.StringToCalendar(((EditText) v).getText().toString(), "dd.MM.yyyy");

            Interface.OpenDatepicker(getContext(), defaultCalendar, new DatePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar value) {
                    ((EditText) v).setText(DF.CalendarToString(value, "dd.MM.yyyy"));
                }
            });
        } else if ((v == textTimeFrom || v == textTimeTo) && areMainFieldsEditable() && areAllFieldsEditable()) {
            // Same rule as the date field, with the "HH:mm" pattern used for both start and stop
            // time.
            Calendar defaultCalendar = DF.Now();
            if (!((EditText) v).getText().toString().isEmpty())
                defaultCalendar = DF.StringToCalendar(((EditText) v).getText().toString(), "HH:mm");

            Interface.OpenTimepicker(getContext(), defaultCalendar, new TimePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar value) {
                    ((EditText) v).setText(DF.CalendarToString(value, "HH:mm"));
                }
            });

        } else if ((v == overflowFrom || v == overflowTo) && areAllFieldsEditable()) {
            final ChooseHelper chooseHelper = new ChooseHelper();
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("address", getContext().getResources().getString(R.string.get_current_address)));
            Interface.OpenSpinner(getContext(), "", chooseHelper.getCharSequence(), new IOnCallback() {
                @Override
                public void onCallback(Object... params) {
                    int selectedindex = (int) params[0];
                    if (chooseHelper.getItem(selectedindex).getIdent().equals("address")) {
                        // The captured view decides whether the start or the stop address is
                        // filled.
                        if (v == overflowFrom)
                            setStartAddressFromLocation();
                        else
                            setStopAddressFromLocation();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is offered only for trips not yet done; true is returned either way so the menu
        // is shown.
        if (trip2Data != null && !trip2Data.isDone()) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.delete, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            Interface.OpenPrompt(getContext(), getString(R.string.delete_entry), true, new IOnPromptCallback() {
                @Override
                public void onPromptCallback(boolean answer) {
                    if (answer) {
                        // The delete runs only after confirmation, then RESULT_OK is returned to
                        // the caller and the activity closes.
                        trip2Data.delete(getContext());
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
            return true;

        } else return super.onOptionsItemSelected(item);
    }


    /**
     * Resets the status row and returns the stored tracking flag. The GPS check runs last, so with
     * both tracking and GPS off the text reads "tracking off" in the alert colour and the settings
     * button is visible.
     */
    private boolean setTrackingState()
    {
        boolean gpsEnabled = LocationUtils.isGpsEnabled(this);
        boolean requestingLocationUpdates = LocationUtils.requestingLocationUpdates(this);
        txtAddress.setVisibility(View.GONE);
        if (!requestingLocationUpdates) {
            txtGps.setText(getResources().getString(R.string.gps_trackingoff));
            txtGps.setTextColor(getResources().getColor(R.color.text_light));
        }
        if (!gpsEnabled) {
            buttonOpenLocationSettings.setVisibility(View.VISIBLE);
            txtGps.setText(getResources().getString(R.string.gps_trackingoff));
            txtGps.setTextColor(getResources().getColor(R.color.text_alert));
        } else {
            buttonOpenLocationSettings.setVisibility(View.GONE);
        }
        return requestingLocationUpdates;
    }

    /**
     * The text set here replaces the one from the base call: with tracking on it shows gps_ok in
     * the OK colour, with tracking off gps_nosignal in the alert colour.
     */
    private void setTrackingState(boolean available) {

        boolean trackingOn = setTrackingState();

        if (trackingOn) {
            txtGps.setText(getString(R.string.gps_ok));
            txtGps.setTextColor(getResources().getColor(R.color.text_ok));
        } else {
            txtGps.setText(getResources().getString(R.string.gps_nosignal));
            txtGps.setTextColor(getResources().getColor(R.color.text_alert));
        }
    }

    private void setTrackingState(Location location) {
    }

    private void loadUI()
    {
        // The stop button appears only for a running tracked trip, and the done button only when
        // the stop button is hidden and the trip is not done, so at most one of them is visible.
        fabStop.setVisibility(canStopTrip()?View.VISIBLE:View.GONE);
        fabDone.setVisibility(fabStop.getVisibility() != View.VISIBLE && !trip2Data.isDone()?View.VISIBLE:View.GONE);
        // Fields are cleared before refilling because tripToUI leaves a field untouched when its
        // value is null.
        resetFields();
        tripToUI();
        if (this.first) {
            this.first = false;
            checkStartAddress();
            checkStartKM();
        }

        // The kilometre-to field needs both editability checks, that is a manual or stopped trip
        // that isn't done; the other fields only need the trip not to be done. On a running
        // tracked trip the purpose stays editable while kilometre-to is locked.
        View[] mainViews = {
                radioBusiness,
                radioPrivate,
                textKmFrom,
                textAddressFrom,
                textAddressTo,
                textCost,
                textKmUnpaved,
                textLiter,
                textPassengerCount,
                textPassengerNames,
                textPurpose,
                textKmTo
        };

        for (View v : mainViews) {
            if (v == textKmTo){
                textKmTo.setFocusable(areMainFieldsEditable() && areAllFieldsEditable());
                textKmTo.setFocusableInTouchMode(areMainFieldsEditable() && areAllFieldsEditable());
            }  else {
                v.setClickable(areAllFieldsEditable());
                v.setFocusable(areAllFieldsEditable());
            }
        }
    }

    /**
     * Needed before tripToUI: after continiueTrip clears the stop kilometres, the old value would
     * otherwise stay visible in textKmTo.
     */
    private void resetFields()
    {
        textDateFrom.setText("");
        textTimeFrom.setText("");
        textTimeTo.setText("");
        textKmFrom.setText("");
        textKmTo.setText("");
        textAddressFrom.setText("");
        textAddressTo.setText("");
        textPurpose.setText("");
        textPassengerCount.setText("");
        textPassengerNames.setText("");
        textKmUnpaved.setText("");
        textLiter.setText("");
        textCost.setText("");
    }

    private void tripToUI()
    {
        // The date field is taken from the start time only; the stop time contributes just its
        // clock time.
        if (trip2Data.getStartTime() != null) {
            textDateFrom.setText(DF.CalendarToString(trip2Data.getStartTime(), "dd.MM.yyyy"));
            if (!trip2Data.isManual() || DF.CalendarToString(trip2Data.getStartTime(), "HH:mm") != "00:00") textTimeFrom.setText(DF.CalendarToString(trip2Data.getStartTime(), "HH:mm"));
        }
        if (trip2Data.getStopTime() != null) {
            textTimeTo.setText(DF.CalendarToString(trip2Data.getStopTime(), "HH:mm"));
        }

        // Null numbers leave the field empty, which UIToTrip reads back as null again.
        if (trip2Data.getStartKM() != null) textKmFrom.setText(trip2Data.getStartKM().toString());
        if (trip2Data.getStopKM() != null)  textKmTo.setText(trip2Data.getStopKM().toString());

        textAddressFrom.setText(trip2Data.getStartAddress());
        textAddressTo.setText(trip2Data.getStopAddress());
        // Business is checked exactly when the trip is not private.
        radioBusiness.setChecked(!trip2Data.isPrivate());
        radioPrivate.setChecked(trip2Data.isPrivate());
        if (trip2Data.getPassengerCount() != null) textPassengerCount.setText(trip2Data.getPassengerCount().toString());
        textPassengerNames.setText(trip2Data.getPassengerNames());
        textPurpose.setText(trip2Data.getPurpose());
        if (trip2Data.getUnpavedKM() != null) textKmUnpaved.setText(trip2Data.getUnpavedKM().toString());
        if (trip2Data.getLiters() != null) textLiter.setText(trip2Data.getLiters().toString());
        if (trip2Data.getCosts() != null) textCost.setText(trip2Data.getCosts().toString());
    }

    /**
     * Copies the form into the trip, mapping empty fields to null. Parse errors surface as
     * NumberFormatException, which stopTrip and onBackPressed catch directly and validate catches
     * through its general handler.
     */
    private void UIToTrip()
    {
        // The start time must be written first, because the stop time branch below compares
        // against it.
        if (textDateFrom.getText().toString().isEmpty() || textTimeFrom.getText().toString().isEmpty())
            trip2Data.setStartTime(null);
        else trip2Data.setStartTime(DF.MergeDateAndTime(textDateFrom.getText().toString(), textTimeFrom.getText().toString()));

        if (textDateFrom.getText().toString().isEmpty() || textTimeTo.getText().toString().isEmpty()) {
            trip2Data.setStopTime(null);
        }
        else {
            // For a start of 23:30 and a stop of 00:45 on the same date field, the merged stop
            // lies before the start, so one day is added and the trip spans midnight.
            Calendar newStop = DF.MergeDateAndTime(textDateFrom.getText().toString(), textTimeTo.getText().toString());
            // A stop time before the start time means the trip ended on the next day
            if (trip2Data.getStartTime() != null && DF.CompareCalendarDate(
                    trip2Data.getStartTime(), newStop) > 0)
            {
                newStop.add(Calendar.DAY_OF_MONTH, 1);
            }
            trip2Data.setStopTime(newStop);
        }

        if (textKmFrom.getText().toString().isEmpty()) {
            trip2Data.setStartKM(null);
        } else {
            // Long.parseLong throws on non-digit text, including a decimal such as "12.5".
            trip2Data.setStartKM(Long.parseLong(textKmFrom.getText().toString()));
        }

        if (textKmTo.getText().toString().isEmpty()) {
            trip2Data.setStopKM(null);
        } else {
            trip2Data.setStopKM(Long.parseLong(textKmTo.getText().toString()));
        }

        trip2Data.setStartAddress(textAddressFrom.getText().toString());
        trip2Data.setStopAddress(textAddressTo.getText().toString());
        trip2Data.setPrivate(radioPrivate.isChecked());
        trip2Data.setPurpose(textPurpose.getText().toString());
        if (textPassengerCount.getText().toString().isEmpty()) {
            trip2Data.setPassengerCount(null);
        } else {
            // Integer.parseInt throws when the count is not a whole number.
            trip2Data.setPassengerCount(Integer.parseInt(textPassengerCount.getText().toString()));
        }

        trip2Data.setPassengerNames(textPassengerNames.getText().toString());

        if (textKmUnpaved.getText().toString().isEmpty()) {
            trip2Data.setUnpavedKM(null);
        } else {
            // Unpaved kilometres, litres and costs are parsed with Double.parseDouble, so these
            // three accept decimals with a dot.
            trip2Data.setUnpavedKM(Double.parseDouble(textKmUnpaved.getText().toString()));
        }

        if (textLiter.getText().toString().isEmpty()) {
            trip2Data.setLiters(null);
        } else {
            trip2Data.setLiters(Double.parseDouble(textLiter.getText().toString()));
        }

        if (textCost.getText().toString().isEmpty()) {
            trip2Data.setCosts(null);
        } else {
            trip2Data.setCosts(Double.parseDouble(textCost.getText().toString()));
        }
    }

    private void checkStartAddress()
    {
        // Only a newly created trip gets its start address from the current location.
        if (fromNew)
        {
            setStartAddressFromLocation();
        }
    }

    /**
     * Starts from the vehicle's stored kilometres, cut to int, then scans the vehicle's trips and
     * takes the first other trip whose stop kilometres exceed that value, ending the scan there.
     * With 12000 stored and stop values 11800, 12350, 12500 in list order, 11800 is skipped and
     * 12350 becomes the start. The result is saved at once and shown.
     */
    private void checkStartKM()
    {
        if (fromNew)
        {
            VehicleData vehicleData = VehicleData.Get(getContext(), trip2Data.getVehicleId().longValue());
            Long kmRest = (long) vehicleData.getKilometers().intValue();
            for (Trip2Data td : Trip2Data.getList(getContext(), null, trip2Data.getVehicleId().longValue(), 0L))
            {
                if (td.getId() != trip2Data.getId() && td.getStopKM() != null && td.getStopKM() > kmRest) {kmRest = td.getStopKM();break;}
            }
            if (kmRest != null) {
                trip2Data.setStartKM(kmRest);
                trip2Data.save(getContext());
                textKmFrom.setText(kmRest.toString());
            }
        }
    }

    /**
     * Keeps the old text, clears the field and shows a wait hint while the lookup runs; the
     * callback restores the hint and handles the result on the UI thread.
     */
    private void setAddress(EditText editText, boolean isStart) {

        final String addressBefore = editText.getText().toString();
        editText.setText("");
        CustomTextInputLayout cti = (CustomTextInputLayout)findViewById(isStart?R.id.textAddressFromCTI:R.id.textAddressToCTI);
        cti.setHint(getContext().getString(R.string.please_wait));
        final GPSHelper gpsHelper = new GPSHelper();
        gpsHelper.DetermineCurrentAddress(getContext(), new IOnCallback() {
            @Override
            public void onCallback(Object... params) {
                cti.setHint(getContext().getString(isStart?R.string.start_address:R.string.destination_address));
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null parameter array or a null first entry counts as a failed lookup:
                        // with no earlier text a toast is shown, otherwise the user is asked
                        // whether to restore the previous address.
                        if (params == null || params[0] == null) {
                            if (addressBefore.isEmpty()) {
                                Toast.makeText(getContext(), getString(R.string.address_cannot_be_resolved), Toast.LENGTH_LONG).show();
                            } else {
                                Interface.OpenPrompt(getContext(), getString(R.string.address_cannot_be_resolved_ask), true, new IOnPromptCallback() {
                                    @Override
                                    public void onPromptCallback(boolean answer) {
                                        if (answer) editText.setText(addressBefore);
                                    }
                                });
                            }
                        } else {
                            GPSHelper.Address address = (GPSHelper.Address) params[0];
                            // A resolved address is written into the trip and saved at once,
                            // without waiting for a save from the form.
                            editText.setText(address.getAddress());
                            if (isStart) trip2Data.setStartAddress(editText.getText().toString());
                            else trip2Data.setStopAddress(editText.getText().toString());
                            trip2Data.save(getContext());
                        }
                    }
                });


            }
        });
    }

    private void setStartAddressFromLocation() {
        // With permissions missing, the request flow runs and this method calls itself again on a
        // grant; the retry checks the permissions again before it looks up an address.
        if (!checkPermissions()) {
            requestPermissions(new IOnCallback() {
                @Override
                public void onCallback(Object... params) {
                    // This start variant also retries when the callback gets no parameters.
                    if (params == null || (params != null && params[0] instanceof Boolean && (boolean)params[0])) setStartAddressFromLocation();
                }
            });
        }
        else
            setAddress(textAddressFrom, true);
    }

    private void setStopAddressFromLocation() {
        if (!checkPermissions()) {
            requestPermissions(new IOnCallback() {
                @Override
                public void onCallback(Object... params) {
                    // The stop variant retries only on an explicit true.
                    if (params != null && params[0] instanceof Boolean && (boolean)params[0]) setStopAddressFromLocation();
                }
            });
        }
        else
            setAddress(textAddressTo, false);
    }

    private void stopTrip()
    {
        // Copy pending form edits into the trip first, so stopping does not lose them. Text that
        // doesn't parse is shown, as in validate(), and the trip keeps running.
        try {
            UIToTrip();
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The stop time is now. With a GPS distance, the stop kilometres are the start plus whole
        // kilometres, since integer division drops the rest: 12,700 m over a start of 15000 gives
        // 15012. Without a GPS distance the stop equals the start.
        trip2Data.setStopTime(DF.Now());
        if (trip2Data.getStartKM() != null) {
            long distance = 0;
            if (trip2Data.getGpsDistanceMeter() != null) {
                distance = trip2Data.getGpsDistanceMeter().longValue() / 1000L;
            }
            trip2Data.setStopKM(trip2Data.getStartKM() + distance);
        }
        // The address lookup finishes later and saves the trip again with the stop address.
        setStopAddressFromLocation();
        trip2Data.save(getContext());
        // With the stop time set, loadUI hides the stop button and makes the main fields editable.
        loadUI();
        controlTracking();
    }

    private boolean canStopTrip()
    {
        // Only tracked trips that are running and not done can be stopped.
        return !trip2Data.isManual() && trip2Data.isRunning() && !trip2Data.isDone();
    }

    private Boolean canContiniueTrip()
    {
        // A tracked trip that has been stopped but not committed can be continued.
        return (!trip2Data.isDone() && trip2Data.getStopTime() != null && !trip2Data.isManual());
    }

    private void continiueTrip()
    {
        if (!canContiniueTrip()) return;
        // All stop fields are cleared and saved, which returns the trip to its unstopped state;
        // loadUI then recomputes buttons and editability from that state.
        trip2Data.setStopTime(null);
        trip2Data.setStopAddress("");
        trip2Data.setStopKM(null);
        trip2Data.setStopLatitude(null);
        trip2Data.setStopLongitude(null);
        trip2Data.save(getContext());
        loadUI();
        controlTracking();
    }

    /**
     * Reads the text fields directly, before UIToTrip, and throws on the first broken rule: stop
     * below start, a distance over 1000, unpaved kilometres over the distance, or a start below
     * Trip2Data.getMaxTripKm. A start of 15000 and a stop of 16200 gives 1200 and fails the
     * distance check. A stop without a start is rejected, while a start without a stop passes.
     */
    private void validateKM() throws Exception {
        if (!textKmFrom.getText().toString().isEmpty() && !textKmTo.getText().toString().isEmpty()) {
            // Unparsable text throws NumberFormatException here, which validate shows as a toast
            // like the other failures.
            Long kmFrom = Long.parseLong(textKmFrom.getText().toString());
            Long kmTo = Long.parseLong(textKmTo.getText().toString());
            if (kmTo < kmFrom){
                HyperLog.i(TAG, new LH.Builder(this, "trip_km_error1").build("kmStart: " + kmFrom + ", kmStop: " + kmTo));
                throw new Exception(getResources().getString(R.string.trip_km_error1));
            }
            Long distance = kmTo - kmFrom;

            if (distance > 1000L) {
                HyperLog.i(TAG, new LH.Builder(this, "trip_km_error2").build("kmStart: " + kmFrom + ", kmStop: " + kmTo));
                throw new Exception(getResources().getString(R.string.trip_km_error2));
            }

            if (!textKmUnpaved.getText().toString().isEmpty() && Double.valueOf(textKmUnpaved.getText().toString()) > distance)
            {
                throw new Exception(getResources().getString(R.string.trip_km_error2));
            }

            Long maxTripKm = Trip2Data.getMaxTripKm(getContext(), trip2Data);
            if (kmFrom < maxTripKm) {
                HyperLog.i(TAG, new LH.Builder(this, "trip_km_error3").build("kmStart: " + kmFrom + ", kmMax: " + maxTripKm));
                throw new Exception(getResources().getString(R.string.trip_km_error5));
            }

        }

        if (textKmFrom.getText().toString().isEmpty() && !textKmTo.getText().toString().isEmpty())
        {
            throw new Exception(getResources().getString(R.string.trip_km_error4));
        }

    }

    private boolean validate(boolean bDone){
        try {
            // validateKM runs before UIToTrip so kilometre rules are checked on the raw text; when
            // committing, both start and stop time must exist after the copy.
            validateKM();

            UIToTrip();

            if (bDone)
            {
                if (trip2Data.getStartTime() == null || trip2Data.getStopTime() == null) {
                    Toast.makeText(getContext(), R.string.trip_done_time, Toast.LENGTH_LONG).show();
                    return false;
                }
            }

        } catch (Exception e) {
             // Every failure, rule break or parse error, is shown with its message and reported as
             // false.
             Toast.makeText(getContext(),e.getMessage(), Toast.LENGTH_LONG).show();
             return false;
        }
        return true;
    }

    private boolean saveTrip(boolean done) {
        // validate has already copied the form; UIToTrip runs again with the same field values.
        if (!validate(done)) return false;

        UIToTrip();
        setResult(RESULT_OK);
        // The done and local flags change only when both times exist; otherwise the trip is saved
        // with its flags as they were.
        if (trip2Data.getStartTime() != null && trip2Data.getStopTime() != null) {
            trip2Data.setDone(done);
            trip2Data.setLocal(true);
        }
        trip2Data.save(getContext());
        return true;
    }

    private Boolean areMainFieldsEditable()
    {
        // Manual trips, and tracked trips once stopped, allow editing of dates, times and stop
        // kilometres, unless the trip is done.
        return ((trip2Data.isManual() || trip2Data.getStopTime() != null) && !trip2Data.isDone());
    }

    private Boolean areAllFieldsEditable()
    {
        // A done trip locks every field.
        return !trip2Data.isDone();
    }

    @Override
    public void onBackPressed() {

        // A stopped tracked trip first asks whether to continue: yes resumes it and keeps the
        // activity open, no finishes with RESULT_OK without copying the form into the trip.
        if (canContiniueTrip())
        {
            Interface.OpenPrompt(getContext(),getResources().getString(R.string.continiue_trip), true, new IOnPromptCallback() {
                @Override
                public void onPromptCallback(boolean answer) {
                    if (answer) {
                        continiueTrip();
                    } else
                    {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
        else
        {
            // Otherwise, an unfinished trip keeps the form's current values on back. A done trip
            // is left unchanged. Text that doesn't parse is shown, and the form stays open.
            if (!trip2Data.isDone()) {
                setResult(RESULT_OK);
                try {
                    UIToTrip();
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                trip2Data.save(getContext());
            }
            finish();
        }
    }

    private void controlTracking()
    {
        if (trip2Data.isManual() && trip2Data.isRunning()) {
            trip2Data.isDone();
        }
        // Hides the GPS status row; it runs after loading, after stopping or continuing, and on
        // each resume.
        layoutGpsStatus.setVisibility(View.GONE);
    }
}
