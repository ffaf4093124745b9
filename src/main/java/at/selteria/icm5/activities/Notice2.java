/*
 * Edits one stored notice, loaded by id: its comment text, an optional date, a location shown on a
 * map with a reverse-geocoded address, and photo attachments read from internal storage. onCreate
 * takes the id from the intent parameter or from saved state, builds the camera helper, binds the
 * views in initFields and then fills them in loadFields, which relies on the views initFields
 * looked up. Tapping the empty place area starts GetLocation; its callback resolves the address
 * and builds the map, while a background thread animates dots on the place label until a fix
 * arrives or stopDots is set. Save writes the notice locally, starts a sync and finishes with
 * NOTICE_SAVED once the sync calls back.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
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
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.CustomMapFragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AttachmentData;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.dialogs.AttachmentsDialog;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.functions.BitmapHelper;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.MyLocation;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Handles every click itself in onClick by comparing the clicked view with its fields, and
 * receives map readiness through onMapReady.
 */
public class Notice2 extends F5BaseActivity implements android.view.View.OnClickListener,
													   CustomMapFragment.OnMapReadyListener {
	
	private FloatingActionButton fab;
	
	private Button buttonOk;
	
	private Context context;
	
	/**
	 * Loaded once in loadFields and then changed in place by ResolveCoordinates, savedFoto, Save
	 * and Delete; most handlers dereference it directly, which requires a nonzero id that maps to
	 * a stored notice.
	 */
	private NoticeData noticeData;
	
	private MyLocation myLocation = new MyLocation();	
	
	private EditText textComment;
	private ImageButton buttonVoice;
	
	private EditText textDate;
	private CheckBox checkBoxDate;
	
	private LinearLayout layoutMap;
	private LinearLayout layoutMapClick;
	private TextView textPlace;
	private ImageView imagePlace;
	
	private LinearLayout layoutPhoto;
	private LinearLayout layoutPhotos;
	private TextView textPhoto;
	private ImageView imagePhoto;
	
	private CustomMapFragment mapFragment;
	
	private Object objAddressSync = new Object();
	/**
	 * Set by the first non-null location fix and never reset, so later fixes are ignored and the
	 * dots thread ends at its next loop check.
	 */
	private boolean locationDetermined = false;
	/**
	 * Ends the dots thread when the lookup fails or the activity is destroyed.
	 */
	private volatile boolean stopDots = false;
	
	/**
	 * Zero means no notice id was supplied; onCreate and onRestoreInstanceState only overwrite it
	 * with a nonzero saved value.
	 */
	private long noticeDataId;
	private String lastFotoPath = "";
	/**
	 * Start position passed from MakeMap to the async map callback, which moves the camera only
	 * when both values are nonzero.
	 */
	private double initLat = 0;
	private double initLong = 0;
	private boolean first = true;
	
	private boolean hasAttachments = false;
	
	/**
	 * Built in onCreate from the attachment directory and the notice id as text; it picks the
	 * photo source and decides which permission and activity results belong to it.
	 */
	CameraHelper cameraHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice2);
		
		loadToolBar();
		
		context = this;
		
		// The intent parameter wins over saved state; the cast assumes the parameter is a boxed
		// long.
		Object obj = Parameter.GetParameter(getIntent().getExtras());
		
		if (obj != null){
			noticeDataId = (long) obj;
		}
		else{
			if (savedInstanceState != null){
				if (savedInstanceState.getLong("noticeDataId") != 0){
					noticeDataId = savedInstanceState.getLong("noticeDataId");
				}
			}
		}
		
		// Built only after the id is resolved because it receives that id as text; with no id it
		// receives "0".
		cameraHelper = new CameraHelper(getContext(), "ICM5/Attachments/Notices", String.valueOf(noticeDataId));
		
		// initFields has to run before loadFields, which writes into the views it binds.
		initFields();
		
		loadFields();
	}
 
	
	
	/**
	 * Setting the flag makes the dots thread leave its loop at the next check, so it stops posting
	 * label updates after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		stopDots = true;
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("noticeDataId", noticeDataId);		
	}	
	
	/**
	 * Runs after onCreate has already loaded the fields, so a restored id here affects only later
	 * uses of noticeDataId, not the notice already shown.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null){
			if (savedInstanceState.getLong("noticeDataId") != 0){
				noticeDataId = savedInstanceState.getLong("noticeDataId");
			}
		}
	}	
	
	
	private void initFields()
	{
		layoutMap = (LinearLayout)findViewById(R.id.layout_map);
		layoutMapClick = (LinearLayout)findViewById(R.id.layout_map_click);
		textPlace = (TextView)findViewById(R.id.text_place);
		imagePlace = (ImageView)findViewById(R.id.image_place);
		// The place and photo icons start dimmed at alpha 120; they are raised to 255 once a place
		// or a photo exists.
		imagePlace.setImageAlpha(120);
		
		layoutPhoto = (LinearLayout)findViewById(R.id.layout_take_picture);
		layoutPhotos = (LinearLayout)findViewById(R.id.layout_photos);
		textPhoto = (TextView)findViewById(R.id.text_photo);
		imagePhoto = (ImageView)findViewById(R.id.image_photo);
		imagePhoto.setImageAlpha(120);		
		
		textComment = (EditText)findViewById(R.id.text_comment);
		buttonVoice = (ImageButton)findViewById(R.id.button_voice);
		// Called after buttonVoice is bound, because it hides or wires that button.
		CheckVoiceRecognition();
		
		textDate = (EditText)findViewById(R.id.text_date);
		textDate.setOnClickListener(this);
		
		checkBoxDate = (CheckBox)findViewById(R.id.checkbox_date);
		checkBoxDate.setOnClickListener(this);
		
		fab = (FloatingActionButton)findViewById(R.id.fab);
		fab.setOnClickListener(this);
		
		
		buttonOk = (Button)findViewById(R.id.button_commit);
		if (buttonOk != null){
			buttonOk.setOnClickListener(this);
		}
	}	
	
	private void loadFields()
	{		
		// Fetches only when nothing is loaded yet; when no notice is found, none of the views are
		// filled and the photo and map areas get no click listener.
		if (noticeData == null && noticeDataId != 0){
			noticeData = NoticeData.Get(context, noticeDataId);
		}
		if (noticeData != null){
			
			// The photo area is wired only when a notice exists, because savedFoto writes the new
			// attachment id into it.
			layoutPhoto.setOnClickListener(this);
			LoadPhotos();
			
			if (buttonOk != null){
				if (noticeData.isTodo() && !noticeData.isDone()){
					buttonOk.setVisibility(View.VISIBLE);
				}
				else{
					buttonOk.setVisibility(View.GONE);
				}
			}			
			
			textComment.setText(noticeData.getText());
			
			if (noticeData.getDate() != null){
				textDate.setText(DF.CalendarToString(noticeData.getDate()));
				checkBoxDate.setChecked(true);
			}
			
			// Builds the label from stored fields; for example, street "Main St" and city "Graz"
			// give "Main St, Graz", while a city with no street gives "".
			String addr = "";
			
			if (noticeData.getStreet() != null && !noticeData.getStreet().isEmpty()){
				addr = noticeData.getStreet();
			}				
			
			// the city is only appended to an existing street
			if (noticeData.getCity() != null && !noticeData.getCity().isEmpty() && addr != ""){
				addr += ", " + noticeData.getCity();
			}
			
			// With no coordinates and no address, the map stays hidden and a tap on the area
			// starts the location lookup; otherwise the map is built, and stored coordinates of
			// 0/0 leave the camera unmoved.
			if (noticeData.getLatitude() == 0 && noticeData.getLongitude() == 0 && addr.equals("")){
				layoutMapClick.setOnClickListener(this);
			}
			else
			{
				textPlace.setText(addr);
				textPlace.setTextColor(context.getResources().getColor(R.color.text_standard));
				textPlace.setTypeface(null, Typeface.NORMAL);
				
				imagePlace.setImageAlpha(255);
				imagePlace.setImageDrawable(context.getResources().getDrawable(R.drawable.place_blue));
				
				MakeMap(noticeData.getLatitude(), noticeData.getLongitude());
			}
		}
		
	}
	
	/**
	 * Runs the work through an F5SimpleTask; the finish callback decodes the images and hands each
	 * new view to runOnUiThread. Attachment ids are comma-separated and each maps to
	 * ICM5/Images/<id>.jpg under the app files directory; ids without a file are skipped. Java's
	 * split drops trailing empty strings, so "12,13," yields 12 and 13.
	 */
	private void LoadPhotos(){
		
		F5SimpleTask task = new F5SimpleTask(context, new IOnTaskFinishedListener() {
			
			@Override
			public void onTaskFinished(String output) {
				
				boolean next = false;
				
				if (!TextUtils.isEmpty(noticeData.getAttachmentIds())){
					String[] attachmentIds = noticeData.getAttachmentIds().split(",");
					for (String id: attachmentIds){
						Bitmap bitmap = null;
						
							String path = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
							path += "/" + id.toString() + ".jpg";
							File file = new File(path);
							if (file.exists()){		
								// Decoded within 800 by 800 bounds and then scaled to 800 for
								// display, which keeps large photos small in memory.
								bitmap = BitmapHelper.GetBitmap(file.getAbsolutePath(), 800, 800);
							}
		
						if (bitmap != null){
							final Bitmap finalBitmap = BitmapHelper.Scale(bitmap, 800);
							next = true;
							runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									ImageView imageView = new ImageView(context);
									imageView.setImageBitmap(finalBitmap);
									imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									layoutPhotos.addView(imageView);
								}
							});
						}				
					}
				}
							

				// True once at least one image loaded; only then is the photo icon raised to full
				// opacity and the list made visible.
				if (next){

						runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								imagePhoto.setImageAlpha(255);
								
								if (layoutPhotos.getVisibility() != View.VISIBLE){
									layoutPhotos.setVisibility(View.VISIBLE);
								}
							}					
						});
				}
			}
		});
		
		task.execute();
	}
	
	/**
	 * The chosen picture comes back through onActivityResult, which passes it on to savedFoto.
	 */
	private void TakePhoto(){
		cameraHelper.chooseSource();
	}
		
	/**
	 * The file name without ".jpg" becomes the attachment id and is appended to the comma list:
	 * "12,13" plus 14 gives "12,13,14", "12," gives "12,14," and an empty list gives "14". The
	 * notice is saved right away, separately from Save.
	 */
	private void savedFoto(CameraHelper camera){
		File file = new File(camera.getCurrentPhotoPath());
		if (file.exists()){
			
			String id = file.getName().replace(".jpg", "");
			String ids = noticeData.getAttachmentIds();
			
			if (!TextUtils.isEmpty(ids)){
				if (ids.endsWith(",")){
					ids = ids + id + ",";
				}
				else
				{
					ids = ids + "," + id;
				}
			}
			else{
				ids = id;
			}
			noticeData.setAttachmentIds(ids);			
			noticeData.Save(context);	
		
			// Compressed first, then scaled to 800 so the new view matches the ones LoadPhotos
			// creates.
			Bitmap bitmap = BitmapHelper.CompressFoto(camera.getCurrentPhotoPath());
			Bitmap scaledBitmap = BitmapHelper.Scale(bitmap, 800);
			
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(scaledBitmap);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutPhotos.addView(imageView);
			
			layoutPhotos.setVisibility(View.VISIBLE);
			imagePhoto.setImageAlpha(255);
		}
	}	
	
	/**
	 * Called directly by MakeMap once the fragment transaction has run, besides serving the
	 * fragment's listener interface; the GoogleMap itself arrives asynchronously.
	 */
	@Override
	public void onMapReady() 
	{
		try{
			if (mapFragment != null) 
			{	
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(final GoogleMap map) 
					{					
						LatLng current = null;
						if (initLat != 0 && initLong != 0){
							current = new LatLng(initLat, initLong);
						}
						
						try{
							MapsInitializer.initialize(context);
							
							// zoom to 18 at most
							float zoom = 18.0F;
							// Caps the zoom at 18: a map whose maximum is 16 uses 16, and one
							// whose maximum is 21 uses 18.
							if (!(map.getMaxZoomLevel() > 18.0F)) 
							{
								zoom = map.getMaxZoomLevel();
							}
							if (current != null){
								map.animateCamera(CameraUpdateFactory.newLatLngZoom(current, zoom));
							}
							
							map.setMyLocationEnabled(true);
							final float maxZoom = zoom;
							// The my-location button geocodes the device position and centers on
							// it; returning false lets the map's default handling run as well.
							map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener(){
								@Override
								public boolean onMyLocationButtonClick() {
									if (map != null && context != null && map.getMyLocation() != null){ 
										ResolveCoordinates(context, map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
										LatLng position = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
										map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, maxZoom));
									}
									return false;
								} 
							});	
							
							// Every camera move, including the initial animation and user drags,
							// geocodes the new center and overwrites the notice's coordinates and
							// address, so the saved place follows the map center.
							map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
								@Override
								public void onCameraChange(CameraPosition position) {
										ResolveCoordinates(context, position.target.latitude, position.target.longitude);
								}
				            });
						}
						catch (Exception ignore){
							Log.e("ICM5", "Notice/MapsInitializer", ignore);
						}
					}
				});
			}			
		}
		catch (Exception e){
			Log.e("ICM5", "Notice/MapsInitializer", e);
		}		
	}
	
	/**
	 * Does nothing unless Play Services report SUCCESS, so without them the map layout stays
	 * hidden. Each call replaces the container with a new fragment.
	 */
	private void MakeMap(double latitude, double longitude){		
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) ==  ConnectionResult.SUCCESS)
		{
			layoutMap.setVisibility(View.VISIBLE);
			try
			{
				// Stored before the fragment is created because the async map callback reads these
				// fields to position the camera.
				initLat = latitude;
				initLong = longitude;
				
				mapFragment = CustomMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commitAllowingStateLoss();
				// Forces the commit to run now so that the fragment is attached before onMapReady
				// requests its map.
				getSupportFragmentManager().executePendingTransactions();
				
				onMapReady();
				
			}
			catch(Exception ignore){}
		}
	}
	
	/**
	 * Returns whether MyLocation could start a lookup; when it cannot, the failure text and red
	 * icon are shown at once, and onClick then skips the dots thread.
	 */
	private boolean  GetLocation()	
	{
		boolean success = myLocation.getLocation(context, new MyLocation.LocationResult()
		{					
			@Override
			public void gotLocation(final Location loc)
			{	
				try{
					// Only the first non-null fix is used; it resolves the address and builds the
					// map on the UI thread.
					if (loc != null && !locationDetermined)
					{					
							locationDetermined = true;
							((Activity) context).runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									ResolveCoordinates(context, loc.getLatitude(), loc.getLongitude());
									MakeMap(loc.getLatitude(), loc.getLongitude());
								}
							});				
					}					
				}
				catch(Exception e){
					Log.e("ICM5", "Notice/GotLocation", e);
				}
				try{
					// Reached with locationDetermined still false only when the fix is null, and
					// only before any fix has been used; it shows the failure state and stops the
					// dots thread.
					if (!locationDetermined){
						((Activity) context).runOnUiThread(new Runnable() 
						{
							@Override
							public void run() {
								stopDots = true;
								textPlace.setText(getResources().getString(R.string.gps_determination_failed));
								imagePlace.setImageAlpha(255);
								imagePlace.setImageDrawable(getResources().getDrawable(R.drawable.place_red));							
							}						
						});						
					}
				}
				catch (Exception ignore){}						
			}		
		});
		
		if (!success)
		{
			textPlace.setText(getResources().getString(R.string.gps_determination_failed));
			imagePlace.setImageAlpha(255);
			imagePlace.setImageDrawable(getResources().getDrawable(R.drawable.place_red));
		}
		
		return success;
	}	
	
	/**
	 * Coordinates are stored before geocoding, so they are kept even when the lookup throws or
	 * returns nothing. getFromLocation asks for at most one address and runs on the calling
	 * thread.
	 */
	private void ResolveCoordinates(final Context context, final double latitude, final double longitude)
	{		
		noticeData.setLatitude(latitude);
		noticeData.setLongitude(longitude);
		
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
						
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);

				// Zip and city are reset to "" when missing, so values from an earlier lookup do
				// not remain after the location moves.
				if (address.getPostalCode() != null && !address.getPostalCode().isEmpty()){
					noticeData.setZip(address.getPostalCode());
				}
				else{
					noticeData.setZip("");
				}
				
				String str = "";
				// Street is thoroughfare plus feature name: "Main St" and "12" give "Main St 12",
				// and a feature name alone gives "12".
				if (address.getThoroughfare() != null && !address.getThoroughfare().isEmpty()){
					str = address.getThoroughfare();
				}
				
				if (address.getFeatureName() != null && !address.getFeatureName().isEmpty()){
					if (!str.equals("")){
						str += " ";
					}
					str += address.getFeatureName();
				}
				noticeData.setStreet(str);
				
				if (address.getLocality() != null && !address.getLocality().isEmpty()){
					noticeData.setCity(address.getLocality());
					// the city is only shown after an existing street
					if (str != ""){
						str += ", " + address.getLocality();
					}				
				}
				else{
					noticeData.setCity("");
				}
				
				textPlace.setTextColor(context.getResources().getColor(R.color.text_standard));
				textPlace.setTypeface(null, Typeface.NORMAL);
				textPlace.setText(str);
				
				imagePlace.setImageAlpha(255);
				imagePlace.setImageDrawable(context.getResources().getDrawable(R.drawable.place_blue));
			}
		} 
		catch (Exception e) 
		{
			Log.e("ICM5", "Notice/ResolveCoordinates", e);
		}
	}
	
	private void CheckVoiceRecognition() 
	{
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// The voice button stays only when some installed activity handles
		// ACTION_RECOGNIZE_SPEECH.
		if (activities.size() == 0)
		{
			buttonVoice.setVisibility(View.GONE);
		}
		else
		{		
			buttonVoice.setOnClickListener(this);
		}
		buttonVoice.setOnClickListener(this);
	}
	
	/**
	 * The answer arrives in onActivityResult under NOTICE_VOICE, where the first recognized phrase
	 * replaces the comment text.
	 */
	private void startVoiceRecognitionActivity() 
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getResources().getString(R.string.speak_comment));
		startActivityForResult(intent, Codes.NOTICE_VOICE.intValue());
	}
	
	/**
	 * Opens the catalog screen with the parameter "employees"; this activity handles no result
	 * from it.
	 */
	private void Delegate(){
		String param = Parameter.SetParameter("employees");
		Interface.StartIntent("catalog", context, param);
	}
	
	/**
	 * A non-empty comment is required; otherwise a prompt asks for text and focuses the field. The
	 * date field is parsed as dd.MM.yyyy, and an empty field stores a null date.
	 */
	private void Save(){
		
		if (!TextUtils.isEmpty(textComment.getText())){
			noticeData.setText(textComment.getText().toString());
			if (!textDate.getText().toString().equals("")){
				Calendar date = DF.StringToCalendar(textDate.getText().toString(), "dd.MM.yyyy");
				noticeData.setDate(date);
			}
			else{
				noticeData.setDate(null);
			}
			noticeData.generateModifiedTime();
			noticeData.setLocal(-1);
			noticeData.Save(context);
			
			// The activity finishes only inside the sync callback, whatever F5Return it receives;
			// until then the fab shows a loading state.
			showLoading(fab);
			
			MultiSyncer.SyncAssignments(context, false, new Syncer.OnCallback() {
			
				@Override
				public void onCallback(F5Return ret) {					
					hideLoading(fab);
					// NOTICE_SAVED is also the result used by Delete, so the caller gets the same
					// code for either change.
					setResult(Codes.NOTICE_SAVED.intValue());
					((Activity)getContext()).finish();
				}
			});
		}
		else{
			Interface.OpenPrompt(context, getString(R.string.notice_enter_text), false, new IOnPromptCallback() {
				@Override
				public void onPromptCallback(boolean ok) {
					textComment.requestFocus();
				}
			});
		}
	}
	
	private void Delete(){
		
		Interface.OpenPrompt(context, getString(R.string.notice_delete), true, new IOnPromptCallback() {
			@Override
			public void onPromptCallback(boolean ok) {
				if (ok){
					// Notices with a negative id are deleted outright; all others are kept,
					// flagged through setRemove(-1) and saved.
					if (noticeData.getId() < 0){
						noticeData.Delete(context);
					}
					else{
						noticeData.setRemove(-1);
						noticeData.Save(context);
					}
					((Activity)context).setResult(Codes.NOTICE_SAVED.intValue());
					((Activity)context).finish();
				}
			}
		});
	}

	
	/**
	 * Every 500 ms, posts a label update that counts all the dots in the current text and cycles
	 * it: 0 dots give " .", 1 gives " ..", 2 gives " ...", and 3 or more reset to the bare text.
	 * Dots inside the base string itself are counted too.
	 */
	private void StartLocationDotsThread()
	{		
		final String placeText = getResources().getString(R.string.gps_determination);
		stopDots = false;
		
		Thread th = new Thread()
		{
			 @Override
			 public void run()
			 {
			     try 
			     {
			         // Ends when the thread is interrupted, a fix has been used or stopDots is set
			         // by failure or onDestroy.
			         while (!this.isInterrupted() && !locationDetermined && !stopDots)
			         {
			        		 if ((Activity) context != null){
			        			 ((Activity) context).runOnUiThread(new Runnable() 
					        	 {
					        		 @Override
					        		 public void run() 
					        		 {
						        		 // Checked again on the UI thread because an update posted
						        		 // before a failure could otherwise overwrite the failure
						        		 // message.
						        		 if (stopDots){
						        			 return;
						        		 }
						        		 String text = textPlace.getText().toString();
						        		 int count = text.length() - text.replace(".", "").length();
						        		 
						        		 if (count == 0){
						        			 textPlace.setText(placeText + " .");
						        		 }
						        		 else if (count == 1){
						        			 textPlace.setText(placeText + " ..");
						        		 }
						        		 else if (count == 2){
						        			 textPlace.setText(placeText + " ...");
						        		 }
						        		 else {
						        			 textPlace.setText(placeText);
						        		 }
					        		 }
					        	 });				        			 
			        		 Thread.sleep(500);
			        	 }
			         }
			     } 
			     catch (InterruptedException ex) {}
			 }
	  };
	  th.start();
	}	
	
	private void OpenDatepicker(){				
		// Starts from today, or from the date in the field when one is set, and writes the picked
		// date back as dd.MM.yyyy.
		Calendar thisDate = Calendar.getInstance();
		if (!textDate.getText().toString().equals("")){
			thisDate = DF.StringToCalendar(textDate.getText().toString(), "dd.MM.yyyy");
		}
		Interface.OpenDatepicker(context, thisDate, new DatePickerFragment.OnCallback() {
			@Override
			public void onCallback(Calendar thisCalendar) {
				textDate.setText(DF.CalendarToString(thisCalendar, "dd.MM.yyyy"));
			}
		});
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notice, menu);
		// Forces the attachments entry visible whatever the menu resource declares.
		menu.findItem(R.id.menu_attachments).setVisible(true);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		
		if (v == layoutPhoto){		
			TakePhoto();	
		}
		else if (v == buttonVoice){	
			startVoiceRecognitionActivity();
		}
		else if (v == layoutMapClick){
			// The listener is removed first so the lookup starts only once; the dots thread starts
			// only when GetLocation could begin a lookup.
			textPlace.setText(getResources().getString(R.string.gps_determination));
			layoutMapClick.setOnClickListener(null);
			
			boolean gotLocation = GetLocation();
			
			if (gotLocation){
				StartLocationDotsThread();
			}
		}
		else if (v == textDate){
			// The date field opens the picker only while the checkbox is checked; unchecking the
			// box clears the field, which Save then stores as a null date.
			if (checkBoxDate.isChecked()){
				OpenDatepicker();
			}
		}
		else if (v == checkBoxDate){
			if (checkBoxDate.isChecked()){
				OpenDatepicker();
			}
			else{
				textDate.setText("");
			}
		}
		else if (v == buttonOk){

			// Marks the notice done before Save; if the comment is empty, Save only prompts, so
			// the done flag stays unsaved.
			noticeData.setDone(true);
			Save();			
			
		}
		else if (v == fab){
			Save();
		}
	}
	
	/**
	 * Deletes a notice with a negative id and an empty comment when the user leaves by back or
	 * home, so no empty record is kept.
	 */
	private void CheckDelete(){
		if (noticeData.getId() < 0 && textComment.getText().toString().equals("")){
			noticeData.Delete(context);
		}
	}
	
	@Override
	public void onBackPressed() {
		CheckDelete();
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id){
			case R.id.menu_delegate:{
				Delegate();
				return true;
			}
			case R.id.menu_commit:{
				noticeData.setDone(true);
				Save();			
				return true;
			}
			case R.id.menu_delete:{
				Delete();
				return true;
			}
			// Unlike the other entries, this case returns no value of its own and reaches the call
			// to super after opening the dialog.
			case R.id.menu_attachments:{
          openAttachmentsDialog();
					break;
        }
            
            
			case android.R.id.home:{
				CheckDelete();
				finish();
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Permission results go to the camera helper, which made the requests.
		if(cameraHelper != null) {
			cameraHelper.handleRequestPermissionResult(requestCode, permissions, results);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The camera helper gets the result first; when it claims it, the picture is added as an
		// attachment. Otherwise a successful voice result replaces the comment with its first
		// match, and an empty or missing result list clears the comment.
		if(cameraHelper != null && cameraHelper.handleActivityResult(requestCode, resultCode, data)) {
		
			savedFoto(cameraHelper);
		}
		else if ((cameraHelper == null || !cameraHelper.handleActivityResult(requestCode, resultCode, data))
				&& requestCode == Codes.NOTICE_VOICE.intValue() && resultCode == RESULT_OK)
		{
			try
			{
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				textComment.setText(text.get(0));
			}
			catch(Exception ex)
			{
				textComment.setText("");
			}
		}
  }
  
  /**
   * Passes the notice reference type, the notice id and the same local directory given to
   * CameraHelper, so the dialog works on this notice's attachment files.
   */
  private void openAttachmentsDialog() {
    Bundle args = new Bundle();
    args.putSerializable("ATTACHMENTS_REF", AttachmentData.REFS.NOTICE);
    args.putLong("REF_ID", noticeData.getId());
    args.putString("LOCAL_DIRECTORY", "ICM5/Attachments/Notices");
    
    AttachmentsDialog dialog = new AttachmentsDialog();
    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), "ATTACHMENTSDIALOG");
  }
}
