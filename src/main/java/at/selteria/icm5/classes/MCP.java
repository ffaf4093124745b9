/*
 * Asks a remote service whether this app may run on this device and reacts to its answer. check()
 * gathers app, build, date and device identifiers into a JSON object via buildCall, then runs this
 * AsyncTask, whose doInBackground POSTs that JSON over HTTPS and returns the body text.
 * onPostExecute, on the UI thread, either hands the raw text to an IOnStatus listener or parses it
 * as a JSON array and turns each element's status into dialogs and IOnAction callbacks. Callers
 * set listeners, texts, URL and hash, username and profile before check(); as an AsyncTask, an
 * instance can be executed only once.
 */
package at.selteria.icm5.classes;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.functions.Functions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCP extends AsyncTask<String, Void, String> {

    /**
     * Values are matched against each response element's "status" string through name(), so the
     * server must send these exact upper-case names; any other status is silently ignored.
     */
    public enum Status {
        OK,
        MESSAGE,
        MODEL_WARNING,
        MODEL_NOTOK,
        APPROVAL_PENDING,
        APPROVAL_BLOCKED,
        LOGIN,
        CLEAR_APP_DATA,
        CONFIGCHANGE,
        EXIT
    }

    /**
     * Receives the decisions drawn from the response; every call is guarded by a null check, so
     * with no listener set the response is still parsed and dialogs still appear, but nothing else
     * happens.
     */
    public interface IOnAction {
        void onContinue();

        void onConfigChange(JSONObject JsonObject);

        void onLogin(JSONObject JsonObject);

        void onClearAppData();

        /**
         * Gets the raw response text when it cannot be handled as the expected JSON array, which
         * includes the exception message returned by doInBackground on a network failure.
         */
        void onConnectionError(String p_sData);

        void onExitApplication();
    }

    /**
     * When set, replaces all parsing: the raw response goes here and no IOnAction callback or
     * dialog is produced.
     */
    public interface IOnStatus {
        void onStatus(String p_sData);
    }

    /**
     * Called first in onPostExecute, before the response is handed on, whatever the outcome.
     */
    public interface IOnWebRequestDone {
        void onWebRequestDone();
    }

    /**
     * Default endpoint, used whenever urlOverwrite is empty.
     */
    private final String MCPURL = "https://mcp.example/Service/MCP.ashx";
    private Context context;
    private IOnAction onAction;
    private IOnStatus onStatus;
    private IOnWebRequestDone onWebRequestDone;
    private String hash;
    private String username;
    private String profile;
    private JSONObject additional;

    /**
     * Fallback dialog texts, used only when a response element has no "message" field.
     */
    private String textModelwarning = "Achtung, Ihr Gerätemodell wird zur Zeit nicht unterstützt, die Verwendung der Applikation erfolg auf eigene Gefahr";
    private String textModelNotOk = "Achtung, Ihr Gerätemodell wird zur Zeit nicht unterstützt, die Applikation kann nicht verwendet werden";
    /**
     * Contains one %s that String.format fills with the element's "pin", or with an empty string
     * if the server sent none.
     */
    private String textApprovalPending = "Ihr Gerät muss freigeschalten werden, bitte kontaktieren Sie die hotline und nennen Sie folgenden PIN: %s";
    private String textApprovalBlocked = "Ihr Gerät wurde gesperrt";

    /**
     * An empty string selects MCPURL in check(); any other value replaces it.
     */
    private String urlOverwrite = "";

    public MCP(Context p_context) {
        context = p_context;
    }

    public void setMCPUrl(String p_sUrl) {
        urlOverwrite = p_sUrl;
    }

    public void setOnAction(IOnAction p_onAction) {
        onAction = p_onAction;
    }

    public void setOnStatus(IOnStatus p_onStatus) {
        onStatus = p_onStatus;
    }

    public void setOnWebRequestDone(IOnWebRequestDone p_onWebRequestDone) {
        onWebRequestDone = p_onWebRequestDone;
    }


    /**
     * hash, username and profile must be non-null before check(), because buildCall calls
     * isEmpty() on each; an empty string leaves that field out of the request.
     */
    public void setHash(String p_sHash) {
        hash = p_sHash;
    }

    public void setUsername(String p_sUsername) {
        username = p_sUsername;
    }

    public void setProfile(String pProfile) {
        profile = pProfile;
    }

    public void setAdditional(JSONObject pAddtional) {
        additional = pAddtional;
    }

    public void setTextModelwarning(String p_sTextModelwarning) {
        textModelwarning = p_sTextModelwarning;
    }

    public void setTextModelNotOk(String p_sTextModelNotOk) {
        textModelNotOk = p_sTextModelNotOk;
    }

    public void setTextApprovalPending(String p_sTextApprovalPending) {
        textApprovalPending = p_sTextApprovalPending;
    }

    public void setTextApprovalBlocked(String p_sTextApprovalBlocked) {
        textApprovalBlocked = p_sTextApprovalBlocked;
    }

    @Override
    protected String doInBackground(String... params) {
        String responseString = "";
        // params[0] is the URL and params[1] the JSON body, as passed by sendRequest.
        String urlStr = params[0];
        String pParams = params[1];

        Log.d("MCP", "url: " + urlStr);
        Log.d("MCP", "data: " + pParams);

        URL url;
        try {
            url = new URL(urlStr);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // Waits up to 5 s to connect and 30 s between reads before failing into the catch
            // below.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            // The body is encoded with the platform default charset.
            os.write(pParams.toString().getBytes());

            os.flush();
            StringBuffer result = new StringBuffer();
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                // Every line, including the last, gets "\r\n" appended, so the returned text ends
                // with a line break; JSON parsing tolerates it.
                result.append(line + "\r\n");
            }
            is.close();
            urlConnection.disconnect();

            responseString = result.toString();

        } catch (Exception e2) {
            // Any failure, including a 4xx or 5xx status that makes getInputStream throw, returns
            // the exception message instead of a body, which onPostExecute then normally fails to
            // parse and reports through onConnectionError.
            responseString = e2.getMessage();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String responseString) {
        if (onWebRequestDone != null)
            onWebRequestDone.onWebRequestDone();

        if (onStatus != null)
            onStatus.onStatus(responseString);
        else {
            try {
                // The response must be a JSON array of objects each holding "status"; invalid
                // JSON, a non-object element or a missing "status" throws and sends the whole raw
                // text to onConnectionError, even if earlier elements were already handled.
                JSONArray JsonArray = new JSONArray(responseString);
                // Elements are handled in order and the loop does not wait for dialogs, so a
                // response with MESSAGE then OK shows the dialog, calls onContinue at once for OK,
                // and calls onContinue again when the dialog closes.
                for (int i = 0; i < JsonArray.length(); i++) {
                    JSONObject JsonObject = JsonArray.getJSONObject(i);
                    String sMCPStatus = JsonObject.getString("status");

                    if (Status.OK.name().equals(sMCPStatus)) {
                        if (onAction != null)
                            onAction.onContinue();
                    } else if (Status.MESSAGE.name().equals(sMCPStatus)) {
                        // MESSAGE requires a "message" field, since getString throws without it;
                        // the app continues only after the dialog is dismissed.
                        createDialog(JsonObject.getString("message"), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (onAction != null)
                                    onAction.onContinue();
                            }
                        });
                    } else if (Status.MODEL_WARNING.name().equals(sMCPStatus)) {
                        // MODEL_WARNING lets the user proceed after dismissing, while MODEL_NOTOK,
                        // APPROVAL_PENDING and APPROVAL_BLOCKED end in onExitApplication.
                        createDialog(JsonObject.optString("message", textModelwarning), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (onAction != null)
                                    onAction.onContinue();
                            }
                        });
                    } else if (Status.MODEL_NOTOK.name().equals(sMCPStatus)) {
                        createDialog(JsonObject.optString("message", textModelNotOk), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (onAction != null)
                                    onAction.onExitApplication();
                            }
                        });
                    } else if (Status.APPROVAL_PENDING.name().equals(sMCPStatus)) {
                        // Example: with the default text and "pin":"1234" the dialog ends in
                        // "folgenden PIN: 1234"; a server message without %s shows no pin.
                        createDialog(String.format(JsonObject.optString("message", textApprovalPending), JsonObject.optString("pin", "")), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (onAction != null)
                                    onAction.onExitApplication();
                            }
                        });
                    } else if (Status.APPROVAL_BLOCKED.name().equals(sMCPStatus)) {
                        createDialog(JsonObject.optString("message", textApprovalBlocked), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (onAction != null)
                                    onAction.onExitApplication();
                            }
                        });
                    } else if (Status.LOGIN.name().equals(sMCPStatus)) {
                        // LOGIN and CONFIGCHANGE pass the whole element so the listener can read
                        // any further fields the server sent.
                        if (onAction != null)
                            onAction.onLogin(JsonObject);
                    } else if (Status.CLEAR_APP_DATA.name().equals(sMCPStatus)) {
                        if (onAction != null)
                            onAction.onClearAppData();
                    } else if (Status.CONFIGCHANGE.name().equals(sMCPStatus)) {
                        if (onAction != null)
                            onAction.onConfigChange(JsonObject);
                    } else if (Status.EXIT.name().equals(sMCPStatus)) {
                        if (onAction != null)
                            onAction.onExitApplication();
                    }
                }
            } catch (Exception p_exc) {
                if (onAction != null)
                    onAction.onConnectionError(responseString);
            }
        }

        // remember that mcp was checked
        Functions.setSharedBoolean(context, "mcpChecked", true);
    }

    /**
     * With BuildConfig.USE_MCP off, no request is made and onContinue is called synchronously;
     * "mcpChecked" is then not set, because onPostExecute never runs.
     */
    public void check() {
        if (BuildConfig.USE_MCP) {
            // buildCall runs on the calling thread, so all device lookups happen there before the
            // background task starts.
            JSONObject pParams = this.buildCall();
            sendRequest(urlOverwrite.isEmpty() ? MCPURL : urlOverwrite, pParams);
        } else {
            if (onAction != null) onAction.onContinue();
        }
    }

    private void sendRequest(String p_sUrl, JSONObject p_JsonObject) {
        // AsyncTask.execute throws if this instance was already executed, so a second check()
        // needs a new MCP.
        this.execute(p_sUrl, p_JsonObject.toString());
    }

    /**
     * Each group of fields sits in its own try so one failing lookup only drops its own keys; a
     * failure mid-group drops the keys after it in that group, e.g. a null hash leaves out
     * username, profile and additional while timestamp is already set.
     */
    private JSONObject buildCall() {
        JSONObject JsonResult = new JSONObject();

        try {
            JsonResult.put("appName", getAppLable(context));
            JsonResult.put("package", context.getPackageName());
            JsonResult.put("versionName", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            JsonResult.put("versionCode", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            JsonResult.put("model", Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL);
        } catch (Exception exc) { }

        try {
            // installDate is the package's last update time; buildDate is the timestamp of
            // classes.dex inside the APK, or the epoch formatted in local time when getBuildDate
            // returns 0.
            String installDate = getDate("dd.MM.yyyy hh:mm:ss", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
            String buildDate = getDate("dd.MM.yyyy hh:mm:ss", getBuildDate());
            JsonResult.put("installDate", installDate);
            JsonResult.put("buildDate", buildDate);
        } catch (Exception exc) { }

        try {
            JsonResult.put("deviceId", getDeviceId());
        } catch (Exception exc) { }

        try {
            JsonResult.put("deviceManagementId", getDeviceManagementId());
        } catch (Exception exc) { }

        try {
            JsonResult.put("imei", getIMEI());
        } catch (Exception exc) { }

        try {
            String sTimeStamp = getDate("dd.MM.yyyy hh:mm:ss", Calendar.getInstance().getTimeInMillis());
            JsonResult.put("timestamp", sTimeStamp);
            if (!hash.isEmpty())
                JsonResult.put("hash", hash);
            if (!username.isEmpty())
                JsonResult.put("username", username);
            if (!profile.isEmpty())
                JsonResult.put("profile", profile);
            if (additional != null)
                JsonResult.put("additional", additional);
        } catch (Exception exc) { }

        return JsonResult;
    }

    private String getDeviceId() {
        ContentResolver cr = context.getContentResolver();
        String m_sAndroid_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        return m_sAndroid_id;
    }

    /**
     * Tries /system/guid, then dm/guid under the app's files directory, then a generated id. Only
     * a read exception moves on to the next file: an existing but empty /system/guid yields ""
     * without trying the second file and goes straight to generateGUID.
     */
    private String getDeviceManagementId() {
        String sGUID = "";
        String strDMGuidFile = "/system/guid";

        try {
            sGUID = readGuid(strDMGuidFile);
        } catch (Exception exception1) {
            try {
                sGUID = readGuid(BaseApplication.getAppContext().getFilesDir().toString() + "/dm/guid");
            } catch (Exception exception2) {
                sGUID = "";
            }
        }
        try {
            // A failure while generating leaves the result empty instead of propagating.
            if (sGUID.equals(""))
                sGUID = generateGUID(context);
        } catch (Exception exc) {
        }

        return sGUID;
    }


    /**
     * The id is computed once and cached in the default SharedPreferences under "deviceGuid";
     * later calls return the cached value even if the MAC has changed.
     */
    private String generateGUID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceGuid = null;

        deviceGuid = prefs.getString("deviceGuid", "");
        if (!deviceGuid.isEmpty())
            return deviceGuid;

        // Kept when no wlan0 interface is found on API 23 and above, so all such devices hash the
        // same input.
        String m_szWLANMAC = "02:00:00:00:00:00";
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();

        // Turns Wi-Fi on if it is off; this method does not turn it back off.
        if (!wm.isWifiEnabled())
            wm.setWifiEnabled(true);

        if (Build.VERSION.SDK_INT < 23)
            m_szWLANMAC = wi.getMacAddress();
        else {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0"))
                        continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    // With no hardware address the value is set to empty and the loop below throws
                    // on the null array; the outer catch absorbs that, so the empty string is what
                    // gets hashed.
                    if (macBytes == null)
                        m_szWLANMAC = "";

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes)
                        res1.append(Integer.toHexString(b & 0xFF) + ":");

                    if (res1.length() > 0)
                        res1.deleteCharAt(res1.length() - 1);

                    m_szWLANMAC =  res1.toString().toUpperCase();
                }
            } catch (Exception ex) { }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // md5 is deterministic, so the stored value and the returned value match.
        editor.putString("deviceGuid", md5(m_szWLANMAC));
        editor.commit();

        return md5(m_szWLANMAC);
    }

    /**
     * Returns 32 lowercase hex digits, two per digest byte; a byte 0x0F gives "f" from toHexString
     * and is padded to "0f". Returns an empty string if MD5 is unavailable.
     */
    private String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // Uses the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String getDate(String pFormat) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(pFormat, Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the long
     * is formatted directly in the default locale and time zone.
     */
    private String getDate(String pFormat, long pTimestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(pFormat, Locale.getDefault());
        return sdf.format(pTimestamp);
    }

    /**
     * Returns 0 if the APK or its classes.dex entry can't be read.
     */
    private long getBuildDate() {
        try {
            ApplicationInfo AppInfo = null;
            AppInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(AppInfo.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            return time;
        } catch (Exception exc) { }
        return 0;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    private String getAppLable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignore) {}
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
    }

    /**
     * Concatenates all lines with no separator, so line breaks are dropped; a missing file throws,
     * which getDeviceManagementId relies on to fall back.
     */
    private String readGuid(String strDMFile) throws Exception {
        BufferedReader buffreader = new BufferedReader(new FileReader(strDMFile));
        String strLine = buffreader.readLine();
        String strGuid = "";

        while (strLine != null) {
            strGuid += strLine;
            strLine = buffreader.readLine();
        }
        buffreader.close();
        return strGuid;
    }

    /**
     * context must be able to host a window, such as an Activity. The OK button only dismisses;
     * the supplied listener runs from the dismiss listener, so it fires however the dialog closes,
     * including a back-button cancel.
     */
    private void createDialog(String p_sMessage, DialogInterface.OnDismissListener p_listener) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
        AlertDialog alert = alt_bld.create();

        alert.setMessage(p_sMessage);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (p_listener != null)
                    p_listener.onDismiss(dialog);
            }
        });

        alert.show();
    }


    /**
     * Any exception, for example a SecurityException when the phone-state permission is missing,
     * gives an empty string.
     */
    public String getIMEI() {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();
        } catch(Exception exc) {
            return "";
        }
    }
}
