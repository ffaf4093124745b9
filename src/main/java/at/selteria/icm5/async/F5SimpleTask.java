package at.selteria.icm5.async;

import android.content.Context;
import android.os.AsyncTask;

import at.selteria.icm5.interfaces.IOnTaskFinishedListener;

/**
 * Runs the listener once on a background thread (e.g. to wait and retry without blocking the UI).
 * The listener gets the first parameter of execute, or "" without one.
 */
public class F5SimpleTask extends AsyncTask<String, Void, String> {

    private IOnTaskFinishedListener taskFinishedListener;

    public F5SimpleTask(Context context, IOnTaskFinishedListener taskFinishedListener) {
        this.taskFinishedListener = taskFinishedListener;
    }

    @Override
    protected String doInBackground(String... params) {
        String param = params != null && params.length > 0 ? params[0] : "";
        if (taskFinishedListener != null)
            taskFinishedListener.onTaskFinished(param);
        return param;
    }
}
