/*
 * Posts one JSON request to the web service on a background thread and passes the raw text
 * response to up to two callbacks. The constructor, through Init, writes the method name into the
 * parameter set, raises the shared "Syncing" flag and initialises Globals if needed.
 * doInBackground then builds the JSON, sends it, reads the reply and calls the background
 * listener. onPostExecute clears the flag and calls the finishing listener on the main thread. Any
 * failure reaches the caller as the string "ERROR", not as an exception.
 */
package at.selteria.icm5.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.SyncParameter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class F5SyncTask extends AsyncTask<String, Void, String> {

    private SyncParameter parameters;
    private String method;
    private Context context;
    private IOnTaskFinishedListener taskFinishedListener;
    /**
     * Called on the worker thread with the response before it is returned, so slow work such as
     * storing data can happen there; it is not called when the request throws.
     */
    private IOnTaskFinishedListener doInBackgroundFinishedListener;

    public F5SyncTask(Context context, String method, SyncParameter parameter, IOnTaskFinishedListener doInBackgroundFinishedListener, IOnTaskFinishedListener taskFinishedListener){
        Init(context, method, parameter, doInBackgroundFinishedListener, taskFinishedListener);
    }

    /**
     * Same as the five-argument form without a background listener, so only taskFinishedListener
     * sees the result.
     */
    public F5SyncTask(Context context, String method, SyncParameter parameter, IOnTaskFinishedListener taskFinishedListener){
        Init(context, method, parameter, null, taskFinishedListener);
    }

    private void Init(Context context, String method, SyncParameter parameters, IOnTaskFinishedListener doInBackgroundFinishedListener, IOnTaskFinishedListener taskFinishedListener){
        this.context = context;
        this.method = method;
        this.parameters = parameters;
        this.taskFinishedListener = taskFinishedListener;
        this.doInBackgroundFinishedListener = doInBackgroundFinishedListener;

        // Changes the caller's SyncParameter, so parameters must not be null, and the caller's
        // object keeps this entry afterwards.
        parameters.add("method", method);

        // Raised here in the constructor, before execute, and lowered only in onPostExecute.
        Functions.setSharedBoolean(context, "Syncing", true);

        if (Globals.Uninitialized()){
            Globals.init(context);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        URL url;
        HttpsURLConnection urlConnection = null;
        InputStream in = null;

        long startTime = System.currentTimeMillis();

        try {
            // User id and version code are appended as bare query values, for example WSURL?42&17;
            // if getting them throws, the request goes to the plain WSURL.
            try {
                url = new URL(Globals.ServerSetting.WSURL + "?" + Globals.getUserId(context) + "&" + Globals.getVersionCode());
            } catch (Exception e){
                url = new URL(Globals.ServerSetting.WSURL);
            }

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(Globals.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Globals.SOCKET_TIMEOUT);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            String out = parameters.GetJson(context);

            OutputStream out2 = new BufferedOutputStream(urlConnection.getOutputStream());
            out2.write(out.toString().getBytes());
            out2.flush();

            StringBuffer result = new StringBuffer();

            in = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Each line gets \r\n appended, so a one-line reply OK is returned as "OK\r\n".
                result.append(line + "\r\n");
            }

            in.close();
            urlConnection.disconnect();

            String resultString = result.toString();

            if (doInBackgroundFinishedListener != null){
                doInBackgroundFinishedListener.onTaskFinished(resultString);
            }

            long x = System.currentTimeMillis() - startTime;
            Log.i("122990-TimeForRequest", "duration: " + String.valueOf(x));

            return resultString;


        } catch (Exception e) {
            // Network, timeout and JSON errors all end here and fall through to the "ERROR"
            // return, while the finally block still releases the stream and connection.
            Log.e("ICM5", "F5SyncTask/do", e );
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return "ERROR";
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with either the response or "ERROR"; the flag is lowered before
        // the listener runs, so the listener already reads "Syncing" as false.
        Functions.setSharedBoolean(context, "Syncing", false);
        if (taskFinishedListener != null){
            taskFinishedListener.onTaskFinished(result);
        }
    }
}
