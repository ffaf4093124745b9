/*
 * Serves as a base for fragments that show a loading indicator while data loads on a background
 * thread and pass results to a host through a callback. loadDataAsync can show the imageLoading
 * view, then runs loadDataFunction off the main thread via LoaderAsyncTask. In onPostExecute the
 * task hides the indicator and calls dataLoaded. showLoading and hideLoading share hiddenView and
 * loadingAnimation, so a hide undoes the last show. The context is kept in its own field, set on
 * attach and start and cleared on detach, and getContext returns it.
 */
package at.selteria.icm5.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;

import java.util.List;

public abstract class F5Fragment extends Fragment {

    public interface IFragmentResult {
        void sendResult(Integer action, Object... values);
    }

    /**
     * Lets a host forward results into Fragment's own onActivityResult.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by the host. While it is null, SendResult drops results.
     */
    public IFragmentResult handleResult = null;

    protected View rootView;

    public abstract void SendAction(Integer action, Object... values);

    public void SendResult(Integer action, Object... values) {

        if (handleResult != null){
            handleResult.sendResult(action, values);
        }

    }

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on start as well as on attach.
        this.context = this.getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

    }


    @Override
    public void onDetach() {
        super.onDetach();

        this.context = null;
    }


    /**
     * The content view hidden by the last showLoading and restored by hideLoading. A second show
     * before a hide overwrites it.
     */
    private View hiddenView;
    private AnimationDrawable loadingAnimation;

    public void showLoading() {

        showLoading(null, rootView);
    }

    public void showLoading(Object fab) {

        showLoading(fab, rootView);
    }

    public void showLoading(Object fab, View view) {

        if (view != null) {
            View loading = view.findViewById(R.id.imageLoading);

            if (loading != null) {
                loading.setVisibility(View.VISIBLE);

                // The sibling directly after the indicator is treated as the content view and
                // hidden.
                hiddenView = getNextView(loading);

                if (hiddenView != null) {
                    hiddenView.setVisibility(View.GONE);
                }

                // Only an ImageView indicator is expected to carry an AnimationDrawable
                // background.
                if (loading instanceof ImageView) {

                    // Get the background, which has been compiled to an AnimationDrawable object.
                    loadingAnimation = (AnimationDrawable) loading.getBackground();

                    // Start the animation
                    loadingAnimation.start();
                }

            }


            // Either FloatingActionButton type is hidden, and any other object is ignored.
            if (fab != null && fab instanceof FloatingActionButton){
                ((FloatingActionButton)fab).hide();
            }
            else if (fab != null && fab instanceof com.melnykov.fab.FloatingActionButton) {
                ((com.melnykov.fab.FloatingActionButton) fab).hide();
            }
        }



    }

    public void hideLoading() {

        hideLoading(null, rootView);
    }

    public void hideLoading(Object fab) {

        hideLoading(fab, rootView);
    }

    public void hideLoading(Object fab, View view) {

        if (view != null) {
            View loading = view.findViewById(R.id.imageLoading);

            if (loading != null) {

                // Errors from stop are swallowed so that the indicator is still hidden.
                if (loadingAnimation != null) {
                    try {
                        loadingAnimation.stop();
                    }
                    catch (Exception e) {

                    }
                }


                loading.setVisibility(View.GONE);

                if (hiddenView != null) {
                    try {
                        hiddenView.setVisibility(View.VISIBLE);
                        hiddenView = null;
                    }
                    catch (Exception e) {

                    }
                }
            }

            if (fab != null && fab instanceof FloatingActionButton){
                ((FloatingActionButton)fab).show();
            }
            else if (fab != null && fab instanceof com.melnykov.fab.FloatingActionButton) {
                ((com.melnykov.fab.FloatingActionButton) fab).show();
            }
        }


    }

    public void setContext(Context value) {
        this.context = value;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Returns the next sibling in the same parent. It returns null when v is last, when v has no
     * parent, or when the lookup throws.
     */
    protected View getNextView(View v) {

        try {

            ViewGroup parentView = (ViewGroup) v.getParent();

            int nextIndex = parentView.indexOfChild(v) + 1;   //get index of next view

            View view = parentView.getChildAt(nextIndex);

            if (view != v) {
                return view;
            }

        } catch (Exception e) {

        }

        return null;
    }

    protected void toggleNoEntriesFound(List items) {
        if (getContext() != null && rootView != null) {
            TextView noEntriesFound = (TextView) rootView.findViewById(R.id.textNoEntriesFound);

            if (noEntriesFound != null) {
                // The "no entries" text is shown for a null or empty list.
                noEntriesFound.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void loadDataFunction() {

    }

    /**
     * The loading flag only controls whether the indicator is shown first; onPostExecute hides it
     * either way.
     */
    protected void loadDataAsync(boolean loading) {

        if (loading) {
            showLoading();
        }

        new LoaderAsyncTask().execute();
    }

    protected void loadDataAsync() {
        loadDataAsync(false);
    }

    protected void dataLoaded(boolean loading) {

        if (loading) {
            hideLoading();
        }
    }

    protected void dataLoaded() {
        dataLoaded(false);
    }

    protected class LoaderAsyncTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            // loadDataFunction runs on a background thread, so it must not touch views. It is
            // skipped while no context is held.
            if (getContext() != null) {
                loadDataFunction();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Hides the indicator whatever flag started the load, then calls dataLoaded(false) as
            // the hook for subclasses.
            hideLoading();
            dataLoaded();
        }


    }
}
