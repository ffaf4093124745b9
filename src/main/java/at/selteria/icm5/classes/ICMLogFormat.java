package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.global.Globals;

import com.hypertrack.hyperlog.LogFormat;

/**
 * Line format of the app's HyperLog logs: time, app version, Android version, level, tag and
 * message. Device and user travel as metadata of the upload (LH.pushLogs).
 */
public class ICMLogFormat extends LogFormat {

    public ICMLogFormat(Context context) {
        super(context);
    }

    @Override
    public String getFormattedLogMessage(String logLevelName, String tag, String message, String timeStamp,
                                         String senderName, String osVersion, String deviceUUID) {
        return timeStamp + " | " + Globals.getVersion() + " | Android " + osVersion + " | " + logLevelName + " | " + tag + " | " + message;
    }
}
