/*
 * Records one vehicle trip at a time, from choosing an employee and vehicle through starting,
 * stopping and finishing it, and can also edit a trip that was already saved. A Status value
 * drives the screen: start buttons move it from NONE to BUSINESS_STARTED or PRIVATE_STARTED, the
 * stop button moves it to STOPPED, and Done saves the trip and returns it to NONE. A trip opened
 * by id starts in EXISTING and is saved with its own button. In new-trip mode the activity first
 * syncs trip data, then restores the last opened trip or picks defaults for a new one. While a
 * trip runs with tracking enabled, a location service broadcasts GPS status and fixes, which add
 * up into the trip's GPS distance and stop kilometres. The fields trip, status, vehicle and
 * employee are shared by the click handlers, the sync callback, the broadcast receiver and the
 * timer.
 */
package at.selteria.icm5.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.Coordinate;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TripData;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.data.VehicleEmployeeData;
import at.selteria.icm5.dialogs.TimePickerFragment;
import at.selteria.icm5.fragments.SettingsFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.services.Tracking;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handles clicks and key events on its own views through the two implemented listener interfaces;
 * onCreate registers it on the fields and buttons.
 */
public class Trip extends F5DrawerActivity implements View.OnClickListener, View.OnKeyListener
{
    //region enumeration

    /**
     * enumeration only for known Trip status
     */
    private enum Status { NONE, BUSINESS_STARTED, PRIVATE_STARTED, STOPPED, EXISTING }
    //endregion

    //region fields

    public static final int PERM_REQUEST = 1778;
    /**
     * Non-null only between registerStatusBroadcast and a successful unregisterStatusBroadcast,
     * which sets it back to null.
     */
    private BroadcastReceiver statusReceiver = null;
    /**
     * Remembers whether the running or last trip was business, so back() can reopen a STOPPED trip
     * in the matching started state.
     */
    private boolean lastTypeBusiness = true;
    private LinearLayout trip_layout;
    private TextView txt_vehicle;
    private TextView txt_employee;
    private EditText txt_start_time;
    private EditText txt_stop_time;
    private EditText txt_start_km;
    private EditText txt_stop_km;
    private Button btn_savetrip;
    private Button btn_business ;
    private Button btn_private ;
    private Button btn_driverslog ;
    private Button btn_done ;
    private LinearLayout layout_data;
    private TextView txt_gps;
    private ImageView img_gps;

    private EditText txt_unpaved;
    private EditText txt_purpose;
    private EditText txt_liters;
    private EditText txt_costs;
    private EditText txt_count;
    private EditText txt_passengers;


    /**
     * The trip on screen. It stays null until init loads one or a start button creates one, and
     * most handlers below dereference it.
     */
    private TripData trip = null;
    private EmployeeData employee = null;
    private VehicleData vehicle = null;
    /**
     * True when the activity was launched with a TRIP_ID extra. In that mode onCreate skips the
     * sync, the tracking listeners, the handlers and the timer.
     */
    private boolean existingTripOpened = false;
    /**
     * Read by refreshLayout to choose visibility and locks, and by onClick to decide what a button
     * means.
     */
    private Status status = Status.NONE;

    /**
     * Set to this in onCreate and used by the anonymous callbacks below.
     */
    private Context context;

    private ScrollView tripDataScrollView;

    private LinearLayout layout_unpaved;

    /**
     * Kept so onDestroy can shut the timer threads down.
     */
    private ScheduledExecutorService scheduledService = null;

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ICM5", "Trip/onCreate");

        setModule("trip");
        Functions.setSharedString(this, "LastModule", "trip");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);

        // -1 is the "no id" sentinel, so any other value, including 0, opens the activity in edit
        // mode.
        existingTripOpened = (getIntent().getLongExtra("TRIP_ID", -1) != -1);

        if(existingTripOpened)
        {
            // Edit mode loads the trip directly, and EXISTING makes refreshLayout show the save
            // button instead of start buttons.
            trip = TripData.Get(getContext(),getIntent().getLongExtra("TRIP_ID", -1));
            status = Status.EXISTING;
        }

        loadDrawerToggle("trip");

        //finds
        trip_layout = (LinearLayout)findViewById(R.id.trip_layout);

        txt_vehicle = (TextView)findViewById(R.id.txt_vehicle);
        txt_employee = (TextView)findViewById(R.id.txt_employee);

        txt_start_time = (EditText) findViewById(R.id.txt_start_time);
        txt_stop_time = (EditText) findViewById(R.id.txt_stop_time);

        txt_start_km = (EditText) findViewById(R.id.txt_start_km);
        txt_stop_km = (EditText) findViewById(R.id.txt_stop_km);
        btn_savetrip = (Button) findViewById(R.id.btn_savetrip);

        btn_business = (Button) findViewById(R.id.btn_business);
        btn_private =  (Button) findViewById(R.id.btn_private);
        btn_driverslog =  (Button) findViewById(R.id.btn_driverslog);
        btn_done =  (Button) findViewById(R.id.btn_done);
        layout_data =  (LinearLayout) findViewById(R.id.layout_data);

        txt_gps = (TextView) findViewById(R.id.txt_gps);
        img_gps = (ImageView) findViewById(R.id.img_gps);

        txt_unpaved = (EditText) findViewById(R.id.txt_unpaved);
        txt_purpose = (EditText) findViewById(R.id.txt_purpose);
        txt_liters = (EditText) findViewById(R.id.txt_liters);
        txt_costs = (EditText) findViewById(R.id.txt_costs);
        txt_count = (EditText) findViewById(R.id.txt_count);
        txt_passengers = (EditText) findViewById(R.id.txt_passengers);

        tripDataScrollView  = (ScrollView) findViewById(R.id.tripdata_scrollView);

        layout_unpaved = (LinearLayout) findViewById(R.id.layout_unpaved);

        //listeners
        txt_start_km.setOnKeyListener(this);

        Interface.setOnClickListener(this,
                txt_vehicle,
                txt_employee,
                txt_start_time,
                txt_stop_time,
                btn_business,
                btn_private,
                btn_driverslog,
                btn_done,
                btn_savetrip);

        //init
        context = this;

        if(!existingTripOpened)
        {
            // A static hook that the settings screen calls when tracking is toggled. It starts or
            // stops the service and redraws the GPS indicator, and each new-trip activity replaces
            // the previous hook.
            SettingsFragment.onTrackingChanged = new SettingsFragment.IOnTrackingChanged()
            {
                @Override
                public void onTrackingChanged()
                {
                    if(!isTrackingEnabled())
                    {
                        stopTracking();
                    }
                    else
                    {
                        startTracking();
                    }

                    setGPSStatus(null);
                }
            };

            // Syncs with initialization, so init runs only in the sync callback, and trip, vehicle
            // and employee stay unset until the sync finishes.
            sync(true,false, false);

            // Created in onCreate, so the handler is bound to the main thread's looper and can
            // touch views. It writes the current HH:mm as the stop-time hint, but only when that
            // text changed.
            uiTimeCallback = new Handler(){
                @Override
                public void handleMessage(Message msg)
                {
                    String newTime = DF.CalendarToString(Calendar.getInstance(), "HH:mm");

                    if(txt_stop_time != null && (txt_stop_time.getHint() == null || !newTime.equals(txt_stop_time.getHint().toString())))
                    {
                        txt_stop_time.setHint(newTime);
                    }
                }
            };

            // Sent by setCoordinate after each GPS step to show the trip's current stop kilometres
            // as the stop-km hint.
            uiGpsCallback = new Handler(){
                @Override
                public void handleMessage(Message msg)
                {
                    String newGps = trip.getStopKm().toString();

                    if(txt_stop_km != null && (txt_stop_km.getHint() == null || !newGps.equals(txt_stop_km.getHint().toString())))
                    {
                        txt_stop_km.setHint(newGps);
                    }
                }
            };

            // Fires immediately and then every 5 seconds. The task only posts a message, so the
            // view update itself runs on the main thread.
            ScheduledExecutorService service = Executors.newScheduledThreadPool(5);
            scheduledService = service;
            service.scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    // The catch matters because scheduleAtFixedRate cancels all later runs once a
                    // run throws. The id and status checks restrict the ticks to a saved trip that
                    // is running.
                    try
                    {
                        if (trip != null && trip.getId() != 0 && status != Status.STOPPED && status != Status.NONE)
                        {
                            uiTimeCallback.sendEmptyMessage(0);
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("ICM5", "Trip/scheduled", e);
                    }
                }
            }, 0,5,TimeUnit.SECONDS);

            // On exit from settings, tracking is stopped before the callback is told to continue.
            SettingsFragment.onExit = new SettingsFragment.IOnExit()
            {
                @Override
                public void onExit(Context context, Syncer.OnCallback callback)
                {
                    stopTracking();
                    callback.onCallback(null);
                }
            };
        }
        else
        {
            // Edit mode needs no sync, so it fills the screen right away from the trip loaded
            // above.
            init();
        }
    }

    /**
     * Only delegates. No field of this activity is restored from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows a busy animation over the trip layout while MultiSyncer syncs the TRIP source, passing
     * force through. The callback stops the animation, then runs init when withInitialization is
     * set or otherwise only refreshLayout.
     */
    private void sync(final Boolean withInitialization, final Boolean withReload, boolean force)
    {
        Log.d("ICM5", "Trip/sync");

        final AnimationDrawable animation = Interface.startAnimation(context, trip_layout);

        MultiSyncer.SyncSource syncSource = MultiSyncer.SyncSource.TRIP;

        MultiSyncer.SyncFromSource(context, syncSource,force, null, new Syncer.OnCallback()
        {
            @Override
            public void onCallback(F5Return result)
            {
                Interface.stopAnimation(context, animation, trip_layout);

                if(withInitialization)
                {
                    init();
                }
                else
                {
                    refreshLayout();
                }

                Log.d("ICM5", "Trip/sync - done");
            }
        });
    }

    //region methods

    /**
     * init activity function
     */
    private void init()
    {
        // In new-trip mode the last opened trip is reloaded from storage on every init; edit mode
        // keeps the trip loaded in onCreate.
        if(!existingTripOpened)
        {
            trip = TripData.GetLastOpened(context);
        }

        if(trip != null)
        {
            if(!existingTripOpened)
            {
                // privateTrip 0 means business; onClick stores -1 for private trips.
                lastTypeBusiness = trip.getPrivateTrip()==0;

                // A trip that already has a stop time resumes as STOPPED and waits for Done.
                // Without one it resumes as running, with its business or private type.
                if(trip.getStopTime()!=null)
                {
                    status = Status.STOPPED;
                }
                else
                {
                    if (trip.getPrivateTrip() == 0)
                    {
                        status = Status.BUSINESS_STARTED;
                    }
                    else
                    {
                        status = Status.PRIVATE_STARTED;
                    }
                }


                // Resuming a running trip restarts the location service so that distance keeps
                // accumulating.
                if(isTrackingEnabled() && (status == Status.BUSINESS_STARTED || status == Status.PRIVATE_STARTED))
                {
                    startTracking();
                }
            }

            employee = trip.getEmployee();
            vehicle = trip.getVehicle();

            txt_start_km.setText(trip.getStartKm().toString());
            txt_start_time.setText(DF.CalendarToString(trip.getStartTime(), "HH:mm"));

            // The hint is the saved stop km when it is positive, otherwise start km plus whole GPS
            // kilometres. Example: start 12000 and 2750 m gives 2750/1000 = 2, so the hint is
            // 12002, because integer division drops the remaining 750 m.
            if(trip.getStopKm() != null && trip.getStopKm().intValue() > 0)
            {
                txt_stop_km.setHint(trip.getStopKm().toString());
            }
            else
            {
                Integer distanceMeter = trip.getGpsDistanceMeter();

                if(distanceMeter != null && distanceMeter > 0)
                {
                    String km = String.valueOf(trip.getStartKm() + (distanceMeter / 1000));
                    txt_stop_km.setHint(km);
                }
            }

            if(trip.getPurpose()!=null && trip.getPurpose() != null)
            {
                txt_purpose.setText(trip.getPurpose());
            }
            else
            {
                txt_purpose.setText("");
            }

            if(trip.getLiters()!=null)
            {
                txt_liters.setText(trip.getLiters().toString());
            }

            if(trip.getCosts()!=null)
            {
                txt_costs.setText(trip.getCosts().toString());
            }

            if(trip.getPassengerCount() != null)
            {
                txt_count.setText(trip.getPassengerCount().toString());
            }

            if(trip.getPassengerName()!=null && trip.getPassengerName()!="")
            {
                txt_passengers.setText(trip.getPassengerName().toString());
            }
            else
            {
                txt_passengers.setText("");
            }

            if(trip.getUnpavedKm()!=null)
            {
                txt_unpaved.setText(trip.getUnpavedKm().toString());
            }
        }
        else
        {
            // With no trip to resume, only the employee and vehicle are preset and status stays
            // NONE.
            loadNewTrip();
        }

        // A null status makes the indicator show "no signal" when tracking is enabled, until the
        // first broadcast arrives.
        refreshLayout();
        setGPSStatus(null);
    }

    /**
     * Preselects the employee and vehicle for a new trip. The employee comes from the stored
     * UserId. With the ONLY_OWN_VEHICLES profile key, a vehicle is set only when exactly one is
     * assigned; with zero or several, vehicle is left as it was. Without the key, the employee's
     * own vehicle is used. Any exception, such as a missing or non-numeric UserId, is logged and
     * leaves the fields unchanged.
     */
    private void loadNewTrip()
    {
        try
        {
            long userId = Long.parseLong(Functions.getSharedString(this, "UserId"));
            employee = EmployeeData.Get(this.context, userId);

            if(ProfileKeyData.IsKeySet(this.context, "ONLY_OWN_VEHICLES"))
            {
                Vector<VehicleEmployeeData> vehicleEmployees = VehicleEmployeeData.getUserVehicles(this.context, Globals.getUserId(this.context));

                if(vehicleEmployees.size() == 1)
                {
                    long vehicleId = vehicleEmployees.get(0).getVehicleId();
                    vehicle = VehicleData.Get(this.context, vehicleId);
                }
            }
            else
            {
                vehicle = employee.getVehicle();
            }
        }
        catch(Exception e)
        {
            Log.e("ICM5", "Trip/loadNewTrip", e);
        }
    }

    //endregion

    private void refreshLayout()
    {
        // The unpaved-km row is shown only when the TRIP_UNPAVED profile key is set.
        if(ProfileKeyData.IsKeySet(context, "TRIP_UNPAVED"))
        {
            layout_unpaved.setVisibility(View.VISIBLE);
        }
        else
        {
            layout_unpaved.setVisibility(View.GONE);
        }

        if(vehicle != null)
        {
            txt_vehicle.setText(vehicle.getTitleWLP());
        }
        else
        {
            txt_vehicle.setText(null);
        }

        if(employee != null)
        {
            txt_employee.setText(employee.getName());
        }
        else
        {
            txt_employee.setText(null);
        }

        // Idle: employee and vehicle stay selectable, and both start buttons and the drivers-log
        // button need an employee and a vehicle before they appear. All stop and extra fields are
        // emptied.
        if(status==Status.NONE)
        {
            Interface.setVisibility(View.GONE, btn_done);
            Interface.setVisibility(View.INVISIBLE, layout_data);

            if(employee != null && vehicle != null)
            {
                Interface.setVisibility(View.VISIBLE,  btn_business, btn_private, btn_driverslog);
            }
            else
            {
                Interface.setVisibility(View.GONE, btn_business, btn_private, btn_driverslog);
            }

            Interface.setLockStatus(false, txt_employee, txt_vehicle);

            btn_business.setText(getString(R.string.start_business_trip));
            btn_private.setText(getString(R.string.start_private_trip));

            txt_stop_km.setText(null);
            txt_stop_time.setText(null);
            txt_purpose.setText(null);
            txt_liters.setText(null);
            txt_costs.setText(null);
            txt_count.setText(null);
            txt_passengers.setText(null);
            txt_unpaved.setText(null);
        }
        else if(status==Status.BUSINESS_STARTED)
        {
            lastTypeBusiness = true;

            Interface.setVisibility(View.GONE, btn_private, btn_driverslog, btn_done );
            Interface.setVisibility(View.VISIBLE, btn_business, layout_data );
            Interface.setLockStatus(true, txt_stop_km, txt_stop_time, txt_employee, txt_vehicle, txt_unpaved);

            btn_business.setText(getString(R.string.stop_business_trip));

            txt_start_km.setText(trip.getStartKm().toString());
            txt_start_time.setText(DF.CalendarToString(trip.getStartTime(), "HH:mm"));
            txt_stop_km.setText(null);
            txt_stop_time.setText(null);
            txt_purpose.setText(null);
            txt_liters.setText(null);
            txt_costs.setText(null);
            txt_count.setText(null);
            txt_passengers.setText(null);
            txt_unpaved.setText(null);
        }
        else if(status==Status.PRIVATE_STARTED)
        {
            lastTypeBusiness = false;

            Interface.setVisibility(View.GONE, btn_business, btn_driverslog,btn_done );
            Interface.setVisibility(View.VISIBLE, btn_private, layout_data );
            Interface.setLockStatus(true, txt_stop_km, txt_stop_time, txt_employee, txt_vehicle, txt_unpaved);

            btn_private.setText(getString(R.string.stop_private_trip));

            txt_start_km.setText(trip.getStartKm().toString());
            txt_start_time.setText(DF.CalendarToString(trip.getStartTime(), "HH:mm"));
            txt_stop_km.setText(null);
            txt_stop_time.setText(null);
            txt_purpose.setText(null);
            txt_liters.setText(null);
            txt_costs.setText(null);
            txt_count.setText(null);
            txt_passengers.setText(null);
            txt_unpaved.setText(null);
        }
        else if(status==Status.STOPPED)
        {
            Interface.setVisibility(View.GONE, btn_private, btn_business, btn_driverslog);
            Interface.setVisibility(View.VISIBLE, btn_done, layout_data);
            Interface.setLockStatus(false, txt_stop_time, txt_stop_km, txt_unpaved);

            if(trip.getStopKm() != 0) txt_stop_km.setText(trip.getStopKm().toString());
            txt_stop_time.setText(DF.CalendarToString(trip.getStopTime(), "HH:mm"));
        }
        else if(status==Status.EXISTING)
        {
            Interface.setVisibility(View.GONE, btn_private, btn_business, btn_driverslog);
            Interface.setVisibility(View.VISIBLE, btn_savetrip, layout_data);
            Interface.setLockStatus(false, txt_stop_km, txt_stop_time);

            if(trip.getStopKm() != 0) txt_stop_km.setText(trip.getStopKm().toString());
            txt_start_time.setText(DF.CalendarToString(trip.getStartTime(), "HH:mm"));
            txt_stop_time.setText(DF.CalendarToString(trip.getStopTime(), "HH:mm"));

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txt_unpaved.getWindowToken(), 0);
        }
    }

    //region methods

    private boolean back()
    {
        boolean returnValue = true;

        if(status!=Status.NONE && status!=Status.EXISTING)
        {
            returnValue = false;

            if(status==Status.BUSINESS_STARTED || status==Status.PRIVATE_STARTED)
            {
                Interface.OpenPrompt(context, getString(R.string.trip_msg_removestarted), true, new IOnPromptCallback() {
                    @Override
                    public void onPromptCallback(boolean success)
                    {
                        if(success)
                        {
                            status = Status.NONE;
                            trip.Delete(context);
                            trip = new TripData();

                            if (isTrackingEnabled())
                            {
                                stopTracking();
                            }

                            // Without initialization the sync callback only calls refreshLayout,
                            // so init does not reload the trip that was just deleted.
                            sync(false, false, false);
                            loadNewTrip();

                            refreshLayout();
                        }
                        else
                        {
                            ((Activity)context).finish();
                        }
                    }
                });
            }
            else if(status==Status.STOPPED)
            {
                if(lastTypeBusiness)
                {
                    // Only status changes; the stop time and km set by the stop button remain on
                    // the trip object.
                    status = Status.BUSINESS_STARTED;
                }
                else
                {
                    status = Status.PRIVATE_STARTED;
                }

                refreshLayout();
            }
        }
        else
        {
            stopTracking();
        }

        return returnValue;
    }

    //endregion

    //region listeners

    @Override
    public boolean onKey(View v, int arg1, KeyEvent arg2)
    {
        if(v == txt_start_km)
        {
            try
            {
                if(!txt_start_km.getText().toString().equals(""))
                {
                    Integer number = Integer.parseInt(txt_start_km.getText().toString());
                    trip.setStartKm(number);
                    trip.Save(context);
                }
            }
            catch(Exception e)
            {

            }
        }
        return false;
    }

    /**
     * Dispatches on the clicked view and the current status, so a button counts only in the state
     * whose layout shows it. Every click ends with refreshLayout.
     */
    @Override
    public void onClick(View v)
    {
        // Builds and saves a new trip at once, with start km taken from the vehicle's kilometres.
        // The timer and setCoordinate act only once trip.getId() is nonzero.
        if(v == btn_business && status==Status.NONE)
        {
            //start trip
            status = Status.BUSINESS_STARTED;
            trip = new TripData();
            trip.setLocal(-1);
            trip.setStartTime(Calendar.getInstance());
            trip.setVehicle(vehicle);
            trip.setEmployee(employee);
            trip.setStartKm(vehicle.getKilometers(context));
            trip.setStopKm(null);
            trip.setStopTime(null);
            trip.setPurpose(null);
            trip.setLiters(null);
            trip.setCosts(null);
            trip.setPassengerCount(null);
            trip.setPassengerName(null);
            trip.setUnpavedKm(null);
            // 0 marks business here; the private branch stores -1.
            trip.setPrivateTrip(0);
            trip.setDone(0);

            trip.Save(context);

            if(isTrackingEnabled())
            {
                startTracking();
            }
        }
        else if(v == btn_private && status==Status.NONE)
        {
            //start trip
            status = Status.PRIVATE_STARTED;
            trip = new TripData();
            trip.setLocal(-1);
            trip.setStartTime(Calendar.getInstance());
            trip.setVehicle(vehicle);
            trip.setEmployee(employee);
            trip.setStartKm(vehicle.getKilometers(context));
            trip.setStopKm(null);
            trip.setStopTime(null);
            trip.setPurpose(null);
            trip.setLiters(null);
            trip.setCosts(null);
            trip.setPassengerCount(null);
            trip.setPassengerName(null);
            trip.setUnpavedKm(null);
            trip.setPrivateTrip(-1);
            trip.setDone(0);

            trip.Save(context);

            if(isTrackingEnabled())
            {
                startTracking();
            }
        }
        else if(v == btn_business && status==Status.BUSINESS_STARTED)
        {
            //stop trip
            status = Status.STOPPED;
            trip.setStopTime(Calendar.getInstance());

            trip.setStopKm(trip.getStartKm() + trip.getGpsDistanceKm());
            trip.setDone(0);
        }
        else if(v == btn_private && status==Status.PRIVATE_STARTED)
        {
            //stop trip
            status = Status.STOPPED;
            trip.setStopTime(Calendar.getInstance());
            trip.setStopKm(trip.getStartKm() + trip.getGpsDistanceKm());
            trip.setDone(0);
        }
        else if(v == btn_done)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            status = Status.NONE;
            SaveFields();
            trip.setDone(-1);
            trip.setLocal(-1);

            Coordinate c = trip.getLastCoordinate();

            if(c != null)
            {
                if (c.getLatitude() != 0 && c.getLongitude() != 0)
                {
                    trip.setStopAddress(c.getAddress(context));
                }
            }
            tripDataScrollView.fullScroll(ScrollView.FOCUS_UP);

            trip.Save(context);
            stopTracking();
            sync(false,true,false);
        }
        else if(v == btn_savetrip)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            status = Status.NONE;
            SaveFields();
            trip.setLocal(-1);

            tripDataScrollView.fullScroll(ScrollView.FOCUS_UP);
            trip.Save(context);

            Interface.setVisibility(View.GONE, btn_savetrip);
            sync(false,true,false);

            String param = Parameter.SetParameter(vehicle);
            Interface.StartIntent("driverslog", context, param);
        }
        else if(v == txt_vehicle && status==Status.NONE)
        {
            OpenVehicles();
        }
        else if(v == txt_employee && status==Status.NONE)
        {
            OpenEmployees();
        }
        else if(v == txt_start_time)
        {
            Interface.OpenTimepicker(context, trip.getStartTime(), new TimePickerFragment.OnCallback()
            {
                @Override
                public void onCallback(Calendar time)
                {
                    trip.setStartTime(time);
                    refreshLayout();
                }
            });
        }
        else if(v == txt_stop_time)
        {
            Interface.OpenTimepicker(context, trip.getStopTime(), new TimePickerFragment.OnCallback()
            {
                @Override
                public void onCallback(Calendar time)
                {
                    trip.setStopTime(time);
                    refreshLayout();
                }
            });
        }
        else if(v == btn_driverslog)
        {
            String param = Parameter.SetParameter(vehicle);
            Interface.StartIntent("driverslog", context, param);
        }
        refreshLayout();
    }

    /**
     * Copies the text fields into the trip. Empty fields leave the trip value unchanged rather
     * than clearing it. Times are split on ':' and only the hour and minute of the existing
     * Calendar are set, so "07:45" sets hour 7 and minute 45 and keeps the date. A value that does
     * not parse throws out of here after the earlier fields were applied.
     */
    private void SaveFields()
    {
        String starttime = txt_start_time.getText().toString();
        String stoptime = txt_stop_time.getText().toString();
        String startkm = txt_start_km.getText().toString();
        String stopkm = txt_stop_km.getText().toString();
        String purpose = txt_purpose.getText().toString();
        String liters = txt_liters.getText().toString();
        String costs = txt_costs.getText().toString();
        String count = txt_count.getText().toString();
        String pasname = txt_passengers.getText().toString();
        String unpaved = txt_unpaved.getText().toString();

        if(!starttime.equals("")) { trip.getStartTime().set(Calendar.HOUR_OF_DAY, Integer.parseInt(starttime.split(":")[0])); trip.getStartTime().set(Calendar.MINUTE,  Integer.parseInt(starttime.split(":")[1]));}
        if(!stoptime.equals("")) { trip.getStopTime().set(Calendar.HOUR_OF_DAY, Integer.parseInt(stoptime.split(":")[0])); trip.getStopTime().set(Calendar.MINUTE,  Integer.parseInt(stoptime.split(":")[1]));}
        if(!startkm.equals("")) trip.setStartKm(Integer.parseInt(startkm));
        if(!stopkm.equals("")) trip.setStopKm(Integer.parseInt(stopkm));
        if(!purpose.equals("")) trip.setPurpose(purpose);
        if(!liters.equals("")) trip.setLiters(Double.parseDouble(liters));
        if(!costs.equals("")) trip.setCosts(Double.parseDouble(costs));
        if(!count.equals("")) trip.setPassengerCount(Integer.parseInt(count));
        if(!pasname.equals("")) trip.setPassengerName(pasname);
        if(!unpaved.equals("")) trip.setUnpavedKm(Integer.parseInt(unpaved));
    }

    /**
     * Opens the catalog in vehicle mode. The choice returns as CATALOG_CHOOSEN in
     * onActivityResult.
     */
    private void OpenVehicles()
    {
        String param = Parameter.SetParameter("vehicles");
        Interface.StartIntent("catalog", context, param);
    }

    private void OpenEmployees()
    {
        String param = Parameter.SetParameter("employees");
        Interface.StartIntent("catalog", context, param);
    }

    //endregion

    //region tracking

    private void startTracking()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,  new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERM_REQUEST);
        }
        else
        {
            Tracking.startService(this);
            registerStatusBroadcast();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because exactly one permission is requested. A denial
        // leaves tracking off without further notice.
        if (requestCode == PERM_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startTracking();
        }
    }

    /**
     * The receiver is removed before the service stops, so later broadcasts no longer reach
     * setCoordinate.
     */
    private void stopTracking()
    {
        unregisterStatusBroadcast();
        Tracking.stopService(this);
    }

    /**
     * Maps a GPS status to the indicator text and pin colour. null counts as no signal, and any
     * status other than NOSIGNAL, INACCURATE or OK shows red "off". With tracking disabled, the
     * indicator shows "tracking off" whatever the status.
     */
    private void setGPSStatus(Tracking.GPSStatus status)
    {
        if(isTrackingEnabled())
        {
            if(status == null || status == Tracking.GPSStatus.NOSIGNAL)
            {
                txt_gps.setText(getString(R.string.gps_nosignal));
                img_gps.setImageDrawable(getResources().getDrawable(R.drawable.place));
            }
            else if(status == Tracking.GPSStatus.INACCURATE)
            {
                txt_gps.setText(getString(R.string.gps_inaccurate));
                img_gps.setImageDrawable(getResources().getDrawable(R.drawable.place_blue));
            }
            else if(status == Tracking.GPSStatus.OK)
            {
                txt_gps.setText(getString(R.string.gps_ok));
                img_gps.setImageDrawable(getResources().getDrawable(R.drawable.place_green));
            }
            else
            {
                txt_gps.setText(getString(R.string.gps_off));
                img_gps.setImageDrawable(getResources().getDrawable(R.drawable.place_red));
            }
        }
        else
        {
            txt_gps.setText(getString(R.string.gps_trackingoff));
            img_gps.setImageDrawable(getResources().getDrawable(R.drawable.place_red));
        }
    }

    /**
     * Both handlers are created only in new-trip mode in onCreate.
     */
    private Handler uiTimeCallback;
    private Handler uiGpsCallback;

    /**
     * Applies a GPS fix to a saved, running trip. The first usable fix sets the start coordinate
     * and address, and a 0/0 start counts as unset. Later fixes add the distance from the last
     * coordinate to the stored meters and record the fix as the stop coordinate.
     */
    private void setCoordinate(final Double latitude, final Double longitude)
    {
        if(status == Status.BUSINESS_STARTED || status == Status.PRIVATE_STARTED)
        {
            Coordinate startCoordinate = trip.getStartCoordinate();

            if(trip != null && trip.getId() != 0 && status != Status.NONE && status != Status.STOPPED)
            {
                if(startCoordinate == null || (startCoordinate.getLatitude() == 0 && startCoordinate.getLongitude() == 0))
                {
                    Coordinate sCoordinate = new Coordinate(latitude, longitude);
                    trip.setStartCoordinate(sCoordinate);
                    trip.setStartAddress(sCoordinate.getAddress(context));
                }
                else
                {
                    Coordinate lastCoordinate = trip.getLastCoordinate();

                    Double metersBetween = Functions.DistanceMeter(lastCoordinate.getLatitude(), lastCoordinate.getLongitude(), latitude, longitude);

                    if(trip.getGpsDistanceMeter() != null)
                    {
                        metersBetween += trip.getGpsDistanceMeter();
                    }

                    // intValue truncates each step. Example: stored 1980 m plus a step of 35.4 m
                    // gives 2015.4, which is stored as 2015.
                    trip.setGpsDistanceMeter(metersBetween.intValue());
                    trip.setStopCoordinate(new Coordinate(latitude, longitude));

                    // Stop km = start km plus whole kilometres. With start 12000 and 2015 m this
                    // gives 12000 + 2 = 12002, and the trip is saved only when this differs from
                    // the current stop km.
                    Integer stopKm = trip.getStartKm() + metersBetween.intValue() / 1000;

                    try
                    {
                        if (trip.getStopKm().intValue() != stopKm.intValue())
                        {
                            trip.setStopKm(stopKm);
                            trip.Save(context);
                        }
                    }
                    catch(Exception e)
                    {
                        trip.setStopKm(stopKm);
                        trip.Save(context);
                    }

                    uiGpsCallback.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Listens for the tracking service's broadcast. STATUS is read as an index into GPSStatus, and
     * an out-of-range index becomes null, which shows as no signal. Missing coordinates default to
     * 0.0, so any fix with a zero latitude or longitude is not applied.
     */
    private void registerStatusBroadcast()
    {
        statusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Tracking.GPSStatus[] statusValues = Tracking.GPSStatus.values();
                int statusIndex = intent.getIntExtra("STATUS", 0);
                Tracking.GPSStatus status = (statusIndex >= 0 && statusIndex < statusValues.length) ? statusValues[statusIndex] : null;
                setGPSStatus(status);

                try
                {
                    Double latitude = intent.getDoubleExtra("LATITUDE", 0.0);
                    Double longitude = intent.getDoubleExtra("LONGITUDE", 0.0);

                    if(latitude != 0.0 && longitude != 0.0)
                    {
                        setCoordinate(latitude, longitude);
                    }
                }
                catch(Exception e)
                {
                    Log.e("ICM5", "Trip/registerStatusBroadcast", e);
                }
            }
        };

        IntentFilter filter = new IntentFilter("at.selteria.icm.trackingstatus");
        registerReceiver(statusReceiver, filter);
    }

    /**
     * If unregistering throws, the error is logged and the field keeps its receiver.
     */
    private void unregisterStatusBroadcast()
    {
        if(statusReceiver != null)
        {
            try
            {
                unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
            catch (Exception e)
            {
                Log.e("ICM5", "Trip/unregisterStatusBroadcast", e);
            }
        }
    }

    /**
     * Removes the receiver and interrupts the timer threads before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        unregisterStatusBroadcast();

        if(scheduledService != null)
        {
            scheduledService.shutdownNow();
        }

        super.onDestroy();
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if(resultCode == Codes.CLOSE_ALL.intValue())
        {
            finish();
            closeAllActivities(true);
        }
        else if(resultCode == Codes.CATALOG_CHOOSEN)
        {
            String parameterId = intent.getStringExtra("parameterId");
            Object ent = Parameter.GetParameter(parameterId);

            if(ent instanceof VehicleData)
            {
                vehicle = (VehicleData) ent;
            }
            else if(ent instanceof EmployeeData)
            {
                employee = (EmployeeData) ent;

                if(employee.getVehicleId() != 0)
                {
                    VehicleData vehicle = employee.getVehicle();

                    if(vehicle != null && vehicle.getId() != 0)
                    {
                        this.vehicle = vehicle;
                    }
                }
            }

            refreshLayout();
        }
    }

    /**
     * When back() returns false, super.onKeyDown is skipped, so the default back handling does not
     * run while the prompt or the state change handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(!back())
            {
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
