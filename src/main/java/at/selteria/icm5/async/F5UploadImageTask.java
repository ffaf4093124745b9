/*
 * Uploads one image file to the web service as a Base64 field inside the JSON request and passes
 * the server reply to a listener on the main thread. doInBackground reads the whole file into
 * memory and skips files that are too large. It builds the JSON from a SyncParameter plus an added
 * "image" key, posts it and records the upload time in shared preferences. onPostExecute only
 * forwards the result. The listener gets the response text, an empty string for an oversized file,
 * or "ERROR" when anything throws.
 */
package at.selteria.icm5.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import at.selteria.icm5.classes.ImageData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.SyncParameter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class F5UploadImageTask extends AsyncTask<String, Void, String> {

    private Context context;
    private ImageData imageData;
    private IOnTaskFinishedListener taskFinishedListener;

    public F5UploadImageTask(Context context, ImageData imageData, IOnTaskFinishedListener taskFinishedListener){
        this.context = context;
        this.imageData = imageData;
        this.taskFinishedListener = taskFinishedListener;
    }

    @Override
    protected String doInBackground(String... params) {
        URL url;
        HttpsURLConnection urlConnection = null;

        try {
            // Initialised here on the worker thread because the constructor does not do it, and
            // WSURL and the timeouts below depend on it.
            if (Globals.Uninitialized()){
                Globals.init(context);
            }

            url = new URL(Globals.ServerSetting.WSURL);
            urlConnection = (HttpsURLConnection ) url.openConnection();
            urlConnection.setConnectTimeout(Globals.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Globals.SOCKET_TIMEOUT);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Load the Image
            InputStream inputStream = new FileInputStream(imageData.getFilePath());
            byte[] imageByte;
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output =  new ByteArrayOutputStream();


            // A read error ends the task with "ERROR"; the file is closed either way.
            try {
                // Copies the file in 8192-byte chunks, so the whole image sits in memory as one
                // byte array before encoding.
                while ((bytesRead=inputStream.read(buffer))!=-1){
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                inputStream.close();
            }

            imageByte =  output.toByteArray();
            // Files of 12582912 bytes or more are not sent: the method returns "" without writing
            // a request body or updating LAST_IMAGE_UPLOAD.
            if(imageByte.length < 12582912) {

                // DEFAULT flags insert line breaks, and Base64 grows the data by about a third, so
                // a 3,000,000-byte file becomes roughly 4,000,000 characters plus newlines.
                String encodedImage = Base64.encodeToString(imageByte, Base64.DEFAULT);

                inputStream.close();

                SyncParameter sp = new SyncParameter();
                sp.add("method", "UploadImage");
                sp.add("filename", imageData.getFileName());
                sp.add("filepath", imageData.getFilePath());
                sp.add("module", imageData.getModule());
                sp.add("refid", imageData.getRefId());
                sp.add("comment", imageData.getComment());

                String json = sp.GetJson(context);

                // The SyncParameter output is parsed back into a JSONObject so the large image
                // string can be added as one more key before it is serialised again.
                JSONObject jObject = new JSONObject(json);
                jObject.put("image", encodedImage);
                json = jObject.toString();

                // Logs the length of the Base64 text in characters, not the size of the original
                // file.
                Log.d("ICM5", "F5UploadImage Task, size: " + encodedImage.length() + " bytes");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(json.toString().getBytes());
                out.flush();


                StringBuffer result = new StringBuffer();

                InputStream in = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line + "\r\n");
                }

                in.close();
                urlConnection.disconnect();

                String resultString = result.toString();

                // Set Last-Upload-Date
                Functions.setSharedLong(context, "LAST_IMAGE_UPLOAD", DF.ToLong());

                return resultString;
            }

            return "";

        } catch (Exception e) {
            // Covers a missing file, read errors rethrown above, JSON errors and network failures,
            // all of which become "ERROR".
            Log.e("ICM5", "F5UploadImageTask/do", e );
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return "ERROR";
    }

    @Override
    protected void onPostExecute(String result) {
        if (taskFinishedListener != null){
            taskFinishedListener.onTaskFinished(result);
        }
    }

}
