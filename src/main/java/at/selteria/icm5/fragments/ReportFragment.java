/*
 * Builds and edits a single report: it shows the report's title, comment, place and attached
 * photos, finds the device position, turns coordinates into zip, street and city, and embeds a map
 * whose camera moves update the report's place. onCreate resolves the "parameterId" argument into
 * an existing ReportData, or into a new one made for a TagsData or an inventory id. onStart then
 * either loads that report into the views or creates a blank one, and may start GPS. The
 * reportData field is shared by the UI thread, the location callback and the geocoding threads,
 * and Save, Delete and Recreate all work on it. onStart relies on onCreateView having bound the
 * views first, because Load and GetLocation write to them.
 */
package at.selteria.icm5.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.CustomMapFragment;
import at.selteria.icm5.data.InventoryData;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.ReportData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.BitmapHelper;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.MyLocation;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The photo row, the voice button and the floating button all use this one click handler. The
 * OnMapReadyListener callback fires once the child CustomMapFragment created in MakeMap is ready.
 */
public class ReportFragment extends F5Fragment implements View.OnClickListener, CustomMapFragment.OnMapReadyListener {

    // define the UI objects
    private LinearLayout layoutMap;
    /**
     * The place row has three looks: light italic text with an icon at alpha 120 while locating,
     * normal text with a blue pin once a place is known, and a red pin when location failed.
     */
    private TextView textPlace;
    private ImageView imagePlace;
    private TextView textPhoto;
    private LinearLayout layoutPhotos;
    private LinearLayout layoutPhoto;
    private ImageView imagePhoto;
    private EditText textComment;
    private ImageButton buttonVoice;
    private LinearLayout layoutTitle;
    private TextView textTitle;

    /**
     * Starts hidden and GONE, and only Load shows it, so a blank report created in onStart has no
     * floating save button and is saved through the menu instead.
     */
    FloatingActionButton fab;

    /**
     * Replaced in Recreate so that each new report gets its own location request.
     */
    private MyLocation myLocation=new MyLocation();
    private Object objAddressSync = new Object();
    /**
     * Set on the first non-null fix in gotLocation. It makes later fixes ignored and ends the dots
     * animation loop.
     */
    private boolean locationDetermined=false;
    /**
     * Written on the UI thread and read by the dots thread's loop, hence volatile.
     */
    private volatile boolean locationFailed=false;

    private String currentFotoPath = "";

    private CustomMapFragment mapFragment;

    /**
     * Holds the report being edited. It is replaced by Recreate after a save or delete, and it is
     * written by ResolveCoordinates from both the UI thread and background threads.
     */
    private ReportData reportData = null;
    /**
     * Set by MakeMap and read later in onMapReady to place the camera. A value of 0 in either
     * field means no starting position.
     */
    private double initLat=0;
    private double initLong=0;
    Context context;
    /**
     * Makes the setup in onStart run only once per instance, so returning from the camera or the
     * voice recognizer does not reload the report or restart GPS.
     */
    private boolean first=true;
    private TagsData tagsData=null;
    /**
     * True only when the report was created here from a TagsData or an inventory id. Such a report
     * is displayed and also located again in onStart.
     */
    private boolean isNew=false;
    /**
     * Built with the report id as its folder name, so attachments are stored per report. It is
     * rebuilt whenever reportData is replaced.
     */
    CameraHelper cameraHelper;

    /**
     * The report is stored through Parameter, and only the returned id string goes into the
     * arguments. A null report leaves the arguments unset, so onCreate does nothing and onStart
     * creates a blank report.
     */
    public static ReportFragment newInstance(ReportData reportData) {
        ReportFragment fragment = new ReportFragment();
        if(reportData!=null) {
            Bundle args = new Bundle();
            args.putString("parameterId", Parameter.SetParameter(reportData));
            fragment.setArguments(args);
        }
        return fragment;
    }
    /**
     * The id should resolve to a ReportData, a TagsData or a Long inventory id. Any other type
     * leaves reportData null, so onStart falls back to a blank report.
     */
    public static ReportFragment newInstance(String parameterId) {
        ReportFragment fragment = new ReportFragment();
            Bundle args = new Bundle();
            args.putString("parameterId", parameterId);
            fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the activity here. onCreateView replaces it with the inflated view's context.
        context=getActivity();
        try{
            if (getArguments() != null) {
                // take the passed report or create a new one for the given inventory item
                String parameterId=getArguments().getString("parameterId");
                Object data= Parameter.GetParameter(parameterId);

                if (data instanceof ReportData) {
                    reportData=(ReportData)data;
                }
                else if((data instanceof TagsData || data instanceof Long)) {
                    reportData = new ReportData();
                    reportData.initNew(context);
                    isNew=true;

                    InventoryData inventoryData = new InventoryData();
                    if (data instanceof TagsData) {
                        tagsData = ((TagsData) data);
                        // The tag's refId is used as the inventory id to load.
                        inventoryData.loadFromDb(context, Long.valueOf(tagsData.getRefId()));
                    }
                    else {
                        inventoryData.loadFromDb(context, (long)data);
                    }

                    // The inventory's own title is used when it is non-empty, otherwise its
                    // article title. The chosen name is put into the reparation_assignment_for
                    // resource string with String.format to give the report title.
                    String name = "";
                    if (!inventoryData.getTitle().equals(""))
                        name = inventoryData.getTitle();
                    else
                        name = inventoryData.getArticleTitle();
                    String reportTitle = String.format(context.getResources().getString(R.string.reparation_assignment_for), name);

                    reportData.setTitle(reportTitle);
                    if(tagsData!=null)
                        reportData.setTagId(tagsData.getTagId());
                    reportData.setInventoryId(inventoryData.getId());
                }

                // Built here both for a passed report and for a newly made one. The no-arguments
                // case builds it in onStart instead.
                cameraHelper = new CameraHelper(getContext(), "ICM5/Attachments/Reports", String.valueOf(reportData.getId()));
            }
        }
        catch (Exception ex) {
            // Failures are only logged. Whatever fields were already set stay as they are, and
            // onStart handles a null reportData.
            LogData.e(context, "ReportFragment", ex.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_report, container, false);

        // get references from layout
        layoutMap=(LinearLayout)v.findViewById(R.id.layout_map);
        textPlace=(TextView)v.findViewById(R.id.text_place);
        imagePlace=(ImageView)v.findViewById(R.id.image_place);
        // The dimmed alpha of 120 marks an empty slot. Load and ResolveCoordinates raise the place
        // icon to 255, and Load raises the photo icon to 255.
        imagePlace.setImageAlpha(120);
        layoutPhoto =(LinearLayout)v.findViewById(R.id.layout_take_picture);
        layoutPhotos=(LinearLayout)v.findViewById(R.id.layout_photos);
        textPhoto=(TextView)v.findViewById(R.id.text_photo);
        imagePhoto=(ImageView)v.findViewById(R.id.image_photo);
        imagePhoto.setImageAlpha(120);
        textComment =(EditText)v.findViewById(R.id.text_comment);
        buttonVoice=(ImageButton)v.findViewById(R.id.button_voice);

        // attach listeners
        layoutPhoto.setOnClickListener(this);

        layoutTitle =(LinearLayout)v.findViewById(R.id.layoutTitle);
        textTitle=(TextView)v.findViewById(R.id.textTitle);

        fab=(FloatingActionButton)v.findViewById(R.id.fabbutton);
        // Hidden with and without animation so it stays out of the layout until Load calls show.
        fab.hide(true);
        fab.setOnClickListener(this);
        fab.setVisibility(View.GONE);

        context=v.getContext();

        // return view, which is our variable here
        return v;
    }
    @Override
    public void onStart() {
        super.onStart();

        if(first) {
            first=false;

            // An existing report without a tag is only displayed, and GPS is not started, so its
            // stored place is kept. A new report built from a tag or an inventory id is displayed
            // and also re-located. With no arguments a blank report is created and located.
            if (reportData != null && !isNew) Load(null);
            else {
                if (reportData == null) {
                    reportData = new ReportData();
                    reportData.initNew(context);
                    cameraHelper = new CameraHelper(getContext(), "ICM5/Attachments/Reports", String.valueOf(reportData.getId()));
                } else Load(null);

                // GetLocation has already shown the failure state when it returns false, so the
                // dots animation starts only for a request that actually began.
                if (GetLocation())
                    StartLocationDotsThread();
            }

            // Runs once, inside the first-start block, because getActivity must be non-null here.
            CheckVoiceRecognition();
        }
    }
    /**
     * Public methods
     */
    public void Recreate() {
        //recreate report data object
        reportData = new ReportData();
        reportData.initNew(context);
        cameraHelper = new CameraHelper(getContext(), "ICM5/Attachments/Reports", String.valueOf(reportData.getId()));

        // clear the resources
        textComment.setText("");
        layoutTitle.setVisibility(View.GONE);
        textTitle.setText("");

        imagePlace.setImageAlpha(120);
        textPlace.setTextColor(context.getResources().getColor(R.color.text_light));
        textPlace.setTypeface(null, Typeface.ITALIC);
        textPlace.setText(context.getResources().getString(R.string.gps_determination));

        textPhoto.setTextColor(context.getResources().getColor(R.color.text_light));
        textPhoto.setTypeface(null, Typeface.ITALIC);
        imagePhoto.setImageAlpha(120);

        // Removes the thumbnails that Load added for the previous report.
        layoutPhotos.removeAllViews();

        layoutMap.setVisibility(View.GONE);
        myLocation=new MyLocation();

        getChildFragmentManager().beginTransaction().remove(mapFragment);
        // With mapFragment null, onMapReady ignores callbacks until MakeMap creates a new map
        // fragment.
        mapFragment=null;

        // Both flags must be cleared before GetLocation, or the new dots loop would exit at once
        // and gotLocation would ignore the first fix.
        locationDetermined=false;
        locationFailed=false;
        if (GetLocation())
            StartLocationDotsThread();

    }

    /**
     * Private methods
     */
    private void StartLocationDotsThread() {
        final String placeText = getResources().getString(R.string.gps_determination);

        // start the location progress animation
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The loop ends once gotLocation sets locationDetermined or shows the failure,
                    // or when the thread is interrupted.
                    while (!isInterrupted() && !locationDetermined && !locationFailed) {
                        // While the fragment is detached the tick is skipped, but the loop keeps
                        // sleeping and checking its flags.
                        if(getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because the failure may
                                    // arrive between posting and running, and the dots must not
                                    // overwrite the failure message.
                                    if (locationFailed) return;
                                    String _text=textPlace.getText().toString();
                                    // Counts the dots in the current text. With a base text that
                                    // has no dots, the cycle is " ." then " .." then " ..." then
                                    // the bare text, so one full cycle takes 4 ticks, or 2
                                    // seconds.
                                    int countOfDots=_text.length() - _text.replace(".", "").length();

                                    if(countOfDots==0)  textPlace.setText(placeText + " .");
                                    else if(countOfDots==1)  textPlace.setText(placeText + " ..");
                                    else if(countOfDots==2)  textPlace.setText(placeText + " ...");
                                    else   textPlace.setText(placeText);
                                }
                            });
                        }
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        t.start();
    }

    @Override
    public void onMapReady() {
        try {
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        final LatLng startLocation;
                        // Both coordinates must be non-zero, so a stored position at latitude 0 or
                        // longitude 0 is treated as unknown and the camera is not moved.
                        if (initLat != 0 && initLong != 0)
                            startLocation = new LatLng(initLat, initLong);
                        else
                            startLocation = null;

                        try {
                            MapsInitializer.initialize(context);
                            // The zoom is capped at 18. A map with a maximum of 21 zooms to 18,
                            // and one with a maximum of 17 zooms to 17.
                            final float maxZoom = googleMap.getMaxZoomLevel() > 18 ? 18 : googleMap.getMaxZoomLevel();

                            if (startLocation != null)
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startLocation, maxZoom));
                            // Throws a SecurityException without location permission. That
                            // exception is caught and logged below, and then the listeners are not
                            // set.
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                @Override
                                public boolean onMyLocationButtonClick() {
                                    if (googleMap != null && context != null)
                                        try {
                                            // Writes the device's current position into the report
                                            // and zooms to it. Returning false also lets the map
                                            // run its default my-location behaviour.
                                            ResolveCoordinates(context, googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude());
                                            LatLng latLng = new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude());
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, maxZoom));
                                        } catch (Exception ex) {
                                        }
                                    return false;
                                }
                            });

                            // Every camera move starts a new thread, because
                            // Geocoder.getFromLocation blocks on I/O and must not run on the UI
                            // thread. The report therefore follows the map centre, and the last
                            // thread to finish decides the stored place.
                            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(final CameraPosition cameraPosition) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            ResolveCoordinates(context, cameraPosition.target.latitude, cameraPosition.target.longitude);
                                        }
                                    }.start();
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("ICM5", "Defect/MapsInitializer", ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("ICM5", "Defect/MapsInitializer", ex);
        }
    }
    /**
     * Shows the map only when Google Play services report SUCCESS; otherwise the map row stays
     * hidden. The coordinates are saved for onMapReady, and replace swaps out any map fragment
     * added before.
     */
    private void MakeMap(double lat,double lng) {
        int Code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (Code != ConnectionResult.SUCCESS) {
        } else {
            layoutMap.setVisibility(View.VISIBLE);

            try {
                initLat = lat;
                initLong=lng;
                mapFragment = CustomMapFragment.newInstance();
                // commitAllowingStateLoss lets this run from the location callback even after the
                // activity has saved its state, without an IllegalStateException.
                getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commitAllowingStateLoss();
            } catch (Exception ex) {

            }
        }
    }
    /**
     * Starts a MyLocation request and returns whether it could start. In the callback, the first
     * non-null fix resolves the address and builds the map on the UI thread, a null result
     * switches the place row to failed, and any later fixes are ignored.
     */
    private boolean GetLocation() {
        boolean result = myLocation.getLocation(context, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location loc) {
                if(getActivity() != null) {
                    try {
                        // The flag is set before posting, so a second fix that arrives while the
                        // first is still queued is ignored.
                        if (loc != null && !locationDetermined) {
                            locationDetermined = true;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ResolveCoordinates(context, loc.getLatitude(), loc.getLongitude());

                                    MakeMap(loc.getLatitude(), loc.getLongitude());
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("ICM5", "Defect/GotLocation", e);
                    }

                    try {
                        // This block runs after the one above on every callback. It acts only when
                        // no fix has been accepted, for example when loc is null on the first
                        // call.
                        if (!locationDetermined) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Setting this ends the dots thread at its next check.
                                    locationFailed = true;
                                    textPlace.setText(getResources().getString(R.string.gps_determination_failed));
                                    imagePlace.setImageAlpha(255);
                                    imagePlace.setImageDrawable(getResources().getDrawable(R.drawable.place_red));
                                }
                            });
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });
        // The request could not start, so the failure state is shown right away and no callback
        // result is expected.
        if (!result) {
            textPlace.setText(getResources().getString(R.string.gps_determination_failed));
            imagePlace.setImageAlpha(255);
            imagePlace.setImageDrawable(getResources().getDrawable(R.drawable.place_red));
        }
        return result;
    }

    /**
     * Called from the UI thread by the location callback and the my-location button, and from
     * background threads on camera moves. For that reason, view changes are posted through
     * textPlace.post.
     */
    private void ResolveCoordinates(final Context context, double lat, double lng) {
        // The coordinates are stored before geocoding, so the report keeps its position even when
        // geocoding throws or finds no address.
        reportData.setLatitude(lat);
        reportData.setLongitude(lng);

        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Asks for at most one address. An I/O failure is caught below and leaves zip, street
            // and city unchanged.
            addresses = gcd.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                // An absent or empty postal code clears the zip, so no value is kept from an
                // earlier place.
                if (address.getPostalCode() != null && !address.getPostalCode().isEmpty())
                    reportData.setZip(address.getPostalCode());
                else
                    reportData.setZip("");

                // The street is the thoroughfare followed by the feature name, separated by a
                // space. Thoroughfare T with feature F gives "T F", and F alone gives "F".
                String street = "";
                if (address.getThoroughfare() != null && !address.getThoroughfare().isEmpty())
                    street = address.getThoroughfare();
                if (address.getFeatureName() != null && !address.getFeatureName().isEmpty()) {
                    if (!street.equals(""))
                        street += " ";
                    street += address.getFeatureName();
                }
                reportData.setStreet(street);

                if (address.getLocality() != null && !address.getLocality().isEmpty()) {
                    reportData.setCity(address.getLocality());
                    // Only the displayed text gets the city appended, for example "T F, C". The
                    // stored street stays without the city, and a place with only a city is shown
                    // as empty text.
                    if (street != "") street += ", " + address.getLocality();
                }
                else
                    reportData.setCity("");

                final String placeText = street;
                textPlace.post(new Runnable() {
                    @Override
                    public void run() {
                        textPlace.setTextColor(context.getResources().getColor(R.color.text_standard));
                        textPlace.setTypeface(null, Typeface.NORMAL);
                        textPlace.setText(placeText);
                        imagePlace.setImageAlpha(255);
                        imagePlace.setImageDrawable(context.getResources().getDrawable(R.drawable.place_blue));
                    }
                });
            }

        } catch (Exception ex) {
            Log.e("ICM5", "Defect/ResolveCoordinates", ex);
        }
    }

    /**
     * Asks the package manager for activities that handle ACTION_RECOGNIZE_SPEECH. With none, the
     * voice button is hidden and never gets a listener.
     */
    private void CheckVoiceRecognition() {
        // Check to see if a recognition activity is present
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            buttonVoice.setVisibility(View.GONE);
        } else {
            buttonVoice.setOnClickListener(this);
        }
    }
    private void startVoiceRecognitionActivity()
    {
        // Uses the free-form language model. The request is started from the activity, so the
        // activity must pass the REPORT_VOICE result on to handleOnActivityResult.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,context.getResources().getString(R.string.speak_comment));
        getActivity().startActivityForResult(intent, Codes.REPORT_VOICE);
    }
    /**
     * Copies reportData into the views and shows the floating save button. It then builds the map
     * at the stored coordinates and, in an F5SimpleTask, loads the attached images and adds them
     * to the photo row.
     */
    public void Load(Object predata) {
        try {
            if (reportData != null) {
                textComment.setText(reportData.getComment());
                if(!reportData.getTitle().isEmpty()) {
                    layoutTitle.setVisibility(View.VISIBLE);
                    textTitle.setText(reportData.getTitle());
                }
                else
                    layoutTitle.setVisibility(View.GONE);

                fab.setVisibility(View.VISIBLE);
                fab.show(true);

                String text="";
                if (reportData.getStreet() != null && !reportData.getStreet().isEmpty())
                    text = reportData.getStreet();
                // The city is added only after a non-empty street, so a report with only a city
                // shows an empty place text.
                if (reportData.getCity() != null && !reportData.getCity().isEmpty() && text!="")
                    text += ", " + reportData.getCity();

                textPlace.setText(text);
                textPlace.setTextColor(context.getResources().getColor(R.color.text_standard));
                textPlace.setTypeface(null, Typeface.NORMAL);
                imagePlace.setImageAlpha(255);
                imagePlace.setImageDrawable(context.getResources().getDrawable(R.drawable.place_blue));
                // A report stored with zero coordinates still gets a map, but onMapReady leaves
                // its camera unmoved.
                MakeMap(reportData.getLatitude(), reportData.getLongitude());

                new F5SimpleTask(context, new IOnTaskFinishedListener() {
                    @Override
                    public void onTaskFinished(String message) {
                        if (reportData.getAttachmentIds() != null && !reportData.getAttachmentIds().isEmpty()) {
                            // The attachment ids are separated by commas, and each one names a
                            // file <files dir>/ICM5/Images/<id>.jpg. Ids whose file is missing or
                            // cannot be decoded are skipped.
                            String[] ids = reportData.getAttachmentIds().split(",");
                            boolean one = false;

                            for (String id : ids) {
                                // the path where the unique pictureId is stored as a file name
                                String pathImages = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
                                String _fileName = pathImages + "/" + id.toString() + ".jpg";

                                File imgFile = new File(_fileName);
                                if (imgFile.exists()) {
                                    Bitmap bm = BitmapHelper.GetBitmap(imgFile.getAbsolutePath(), 800, 800);
                                    if (bm != null) {
                                        // Records whether at least one image was shown. Only then
                                        // does the photo row switch to its active look.
                                        one = true;

                                        final Bitmap scaled = BitmapHelper.Scale(bm, 800);

                                        // The views are added on the UI thread, and the step is
                                        // skipped if the fragment has been detached in the
                                        // meantime.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ImageView iv = new ImageView(context);
                                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                                    iv.setImageBitmap(scaled);
                                                    iv.setLayoutParams(lp);
                                                    layoutPhotos.addView(iv);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            if (one && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textPhoto.setTextColor(context.getResources().getColor(R.color.text_standard));
                                        textPhoto.setTypeface(null, Typeface.NORMAL);
                                        imagePhoto.setImageAlpha(255);

                                    }
                                });
                            }
                        }
                    }
                }).execute(new String[0]);
            }

        }
        catch (Exception ex) {
            LogData.e(context, "ReportFragment", ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * The typed comment lives only in the EditText until this point. Title, place and attachments
     * are already held in reportData, so only the comment and the local flag are set before
     * ReportData.Save persists the report.
     */
    public void Save() {
        reportData.setLocal(-1);
        reportData.setComment(textComment.getText().toString());
        reportData.Save(context);
    }
    /**
     * Asks for confirmation first. A report with a negative id is deleted outright, while any
     * other report is saved with its remove flag set to -1. In both cases the form is reset and
     * REPORT_SAVED is sent.
     */
    public void Delete() {
        Interface.OpenPrompt(context, getString(R.string.delete_report), true, new IOnPromptCallback() {
            @Override
            public void onPromptCallback(boolean result) {
                if (result) {
                    if (reportData.getId() < 0)
                        reportData.Delete(context);
                    else {
                        reportData.setRemove(-1);
                        reportData.Save(context);
                    }
                    Recreate();
                    SendResult(Codes.REPORT_SAVED);
                }
            }
        });
    }



    /**
     * Overwritable methods
     */
    @Override
    public void SendAction(Integer actionCode, Object... parameter) {

    }
    /**
     * Action listener and Menu listener
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the delete and done items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.delete_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onClick(View v) {
        // The photo row is passed to the camera helper, which chooses the image source. It has no
        // effect while cameraHelper is null.
        if (v==layoutPhoto)  {
            if (cameraHelper!=null)
                cameraHelper.chooseSource();
        }
        else if (v==buttonVoice) {
            startVoiceRecognitionActivity();
        }
        else if(v==fab){
            // Save must come before Recreate, because Recreate replaces reportData and clears the
            // comment field that Save reads.
            Save();
            Recreate();
            SendResult(Codes.REPORT_SAVED);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Sends a null result, leaving the screen without saving.
                SendResult(null);
                return true;
            case R.id.menu_delete:
                Delete();
                return true;
            // Does the same as the floating button: save, reset the form and report REPORT_SAVED.
            case R.id.menu_done:
                Save();
                Recreate();
                SendResult(Codes.REPORT_SAVED);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        boolean handled=false;

        // The camera helper gets the result first and returns whether it consumed it. Only results
        // it did not consume are checked for the voice request.
        if (cameraHelper!=null)
            handled=cameraHelper.handleActivityResult(requestCode, resultCode, data);

        if (!handled) {
            if (requestCode == Codes.REPORT_VOICE) {
                if (resultCode == getActivity().RESULT_OK) {
                    try {
                        // populate the words
                        ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Only the first recognition hypothesis is used, and it replaces any
                        // comment already typed. Missing data or an empty list throws, and the
                        // catch then clears the comment.
                        textComment.setText(thingsYouSaid.get(0));
                    } catch (Exception ex) {
                        textComment.setText("");
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] intResults) {
        //---------------------------------------------------------------------------------------------
        // must be extended in every Fragment and called in order to make it possible to handle
        // that, when the CameraHelper makes permission-requests
        if (cameraHelper != null)
            cameraHelper.handleRequestPermissionResult(code, permissions, intResults);
        //---------------------------------------------------------------------------------------------
    }
}
