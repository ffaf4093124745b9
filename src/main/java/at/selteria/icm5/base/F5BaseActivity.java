/*
 * Base activity for the app's screens. onCreate sets up Globals and registers a receiver, so one
 * FINISH_ALL broadcast sent by closeAllActivities finishes every registered subclass instance.
 * Lifecycle steps are logged through HyperLog, and onRestart triggers an upload. Toolbar helpers,
 * a loading indicator that swaps places with the view right after it, and an AsyncTask loader are
 * shared with subclasses. The loader runs loadDataFunction in the background, then on the UI
 * thread calls hideLoading and then dataLoaded.
 */
package at.selteria.icm5.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.Login;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.receivers.UploadReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hypertrack.hyperlog.HyperLog;

import java.util.List;

public class F5BaseActivity extends AppCompatActivity {

    /**
     * Static and rebuilt in every onCreate from the current action name.
     */
    public static IntentFilter INTENT_FILTER;
    /**
     * onCreate overwrites this with a value prefixed by the package name; the filter and
     * closeAllActivities both read this field, so they match.
     */
    public static String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "at.selteria.icm5.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";


    GoogleCloudMessaging gcm;

    /**
     * GCM sender ID.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String PROPERTY_REG_ID = "registration_id";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Context context;

    String regId = "";

    /**
     * Each activity instance has its own receiver, registered in onCreate and unregistered in
     * onDestroy.
     */
    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();

    /**
     * loadingAnimation and hiddenView carry state from showLoading to hideLoading.
     */
    AnimationDrawable loadingAnimation;
    private View hiddenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        // Must run before createIntentFilter, which reads this field.
        FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = getPackageName() + ".FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
        INTENT_FILTER = createIntentFilter();

        // Globals.init runs only when a stored user hash exists and Globals is not yet set up;
        // initProfile runs on every create.
        if (!Functions.getSharedUserHash(this).equalsIgnoreCase("") && Globals.Uninitialized()) {
            Globals.init(this);
        }
        Globals.initProfile(this);

        context = this;
        super.onCreate(savedInstanceState);
        registerBaseActivityReceiver();
    }

    @Override
    protected void onRestart() {
        log("onRestart");
        // Each return to a stopped activity starts an upload through UploadReceiver.
        UploadReceiver.Upload(this);
        super.onRestart();
    }

    @Override
    protected void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        log("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        log("onStop");
        super.onStop();
    }



    /**
     * Produces lines such as "onStart <class name>, pid: 1234".
     */
    private void log(String method) {
        HyperLog.d("Activity", method + " " + getClass().getName() + ", pid: " + android.os.Process.myPid());
    }

    /**
     * doInBackground runs off the UI thread, so loadDataFunction should not touch views;
     * onPostExecute runs on the UI thread.
     */
    protected class LoaderAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            loadDataFunction();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideLoading();
            dataLoaded();
        }
    }

    /**
     * Empty by default; subclasses put their loading work here.
     */
    protected void loadDataFunction() {

    }

    /**
     *  This method is executed when the AsyncTask has finished
     */
    protected void dataLoaded() {

    }

    /**
     * Passes an empty title, so the current title is kept. Any error from hideLoading is ignored.
     */
    public void loadToolBar() {
        loadToolBar("");
        try {
            hideLoading();
        } catch (Exception ex){}
    }

    /**
     * An empty title keeps the action bar's existing title; any other title goes through
     * Interface.GetTitle first.
     */
    public void loadToolBar(String title) {
        Toolbar toolbar = getToolbar();

        if (toolbar != null) {

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if(!title.equals("")) {
                getSupportActionBar().setTitle(Interface.GetTitle(title));
            }
        }
    }

    /**
     * Uses the action bar installed by loadToolBar.
     */
    public void hideToolBarIcon() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    public void hideToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            getSupportActionBar().hide();
        }
    }

    public Context getContext() {
        return context;
    }

    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Returns the sibling right after the given view in its parent. It returns null when the view
     * is the last child, because getChildAt is out of range, or when the parent is not a
     * ViewGroup.
     */
    private View getNextView(View _view) {
        try {
            ViewGroup vg = (ViewGroup) _view.getParent();
            int iPosition = vg.indexOfChild(_view) + 1;
            View nextChild = vg.getChildAt(iPosition);
            if (nextChild != _view)
                return nextChild;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Shows R.id.imageLoading, hides the view right after it, and remembers that view in
     * hiddenView so hideLoading can restore it. When the indicator is an ImageView, its background
     * is cast to AnimationDrawable and started.
     */
    public void showLoading() {
        View loadingView = findViewById(R.id.imageLoading);
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            hiddenView = getNextView(loadingView);
            if(hiddenView != null){
                hiddenView.setVisibility(View.GONE);
            }

            if (loadingView instanceof ImageView) {
                loadingAnimation = (AnimationDrawable) loadingView.getBackground();
                loadingAnimation.start();
            }
        }
    }

    /**
     * Same as showLoading(), and also hides a floating button from either of the two FAB
     * libraries; null or any other type is ignored.
     */
    public void showLoading(Object _floatingButton) {
        View loadingView = findViewById(R.id.imageLoading);
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            hiddenView = getNextView(loadingView);
            if(hiddenView != null){
                hiddenView.setVisibility(View.GONE);
            }

            if (loadingView instanceof ImageView) {
                loadingAnimation = (AnimationDrawable) loadingView.getBackground();
                loadingAnimation.start();
            }
        }

        if (_floatingButton == null){
        } else if (_floatingButton instanceof FloatingActionButton) {
            ((FloatingActionButton) _floatingButton).hide();
        } else if (_floatingButton instanceof com.melnykov.fab.FloatingActionButton) {
            ((com.melnykov.fab.FloatingActionButton) _floatingButton).hide();
        }
    }

    /**
     * Stops the animation, hides the indicator and shows the saved view again. hiddenView is
     * cleared, so a second call does not touch that view again.
     */
    public void hideLoading() {
        View loadingView = findViewById(R.id.imageLoading);
        if(loadingView != null) {

            if (loadingAnimation != null) {
                try {
                    loadingAnimation.stop();
                } catch (Exception ex) {
                }
            }
            loadingView.setVisibility(View.GONE);

            if (hiddenView != null) {
                try {
                    hiddenView.setVisibility(View.VISIBLE);
                    hiddenView = null;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Same as hideLoading(), and also shows the floating button again.
     */
    public void hideLoading(Object _floatingButton) {
        View loadingView = findViewById(R.id.imageLoading);
        if(loadingView != null) {
            if (loadingAnimation != null) {
                try {
                    loadingAnimation.stop();
                } catch (Exception ex) {
                }
            }
            loadingView.setVisibility(View.GONE);

            if (hiddenView != null) {
                try {
                    hiddenView.setVisibility(View.VISIBLE);
                    hiddenView = null;
                } catch (Exception ex) {
                }
            }
        }

        if (_floatingButton == null){
        } else if (_floatingButton instanceof FloatingActionButton) {
            ((FloatingActionButton) _floatingButton).show();
        } else if (_floatingButton instanceof com.melnykov.fab.FloatingActionButton) {
            ((com.melnykov.fab.FloatingActionButton) _floatingButton).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up/Home button just closes this activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unRegisterBaseActivityReceiver();
    }

    private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
        return filter;
    }

    protected void registerBaseActivityReceiver() {
        registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver() {
        unregisterReceiver(baseActivityReceiver);
    }

    /**
     * Every registered subclass instance, this one included, finishes when the broadcast arrives;
     * Login is started only on request.
     */
    protected void closeAllActivities(boolean redirectToLoginActivity) {
        sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
        if (redirectToLoginActivity)
            startActivity(new Intent(this, Login.class));
    }

    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION))
                finish();
        }
    }

    /**
     * Shows textNoEntriesFound when the list is null or empty and hides it otherwise; nothing
     * happens if the layout has no such view.
     */
    protected void toggleNoEntriesFound(List entries) {

        if (getContext() != null) {

            TextView textNoEntriesFound = (TextView) findViewById(R.id.textNoEntriesFound);

            if (textNoEntriesFound != null)
                textNoEntriesFound.setVisibility((entries == null || entries.size() == 0) ? View.VISIBLE : View.GONE);
        }
    }



    protected void loadDataAsync(){
        loadDataAsync(false);
    }

    /**
     * When useLoading is true the indicator shows before the task starts. onPostExecute calls
     * hideLoading either way.
     */
    protected void loadDataAsync(boolean useLoading){
        if(useLoading) {
            showLoading();
        }
        new LoaderAsyncTask().execute();
    }
}
