// Stand-in of the HyperLog library (com.hypertrack:hyperlog is served by no registry): the line
// format HyperLog uses for the lines it keeps. Subclasses (the app's ICMLogFormat) override
// getFormattedLogMessage. No device/UUID lookup beyond Android's own settings.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class LogFormat {
    private final Context context;

    public LogFormat(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /** Builds the kept line from its parts. */
    public String getFormattedLogMessage(String logLevelName, String tag, String message, String timeStamp,
                                         String senderName, String osVersion, String deviceUUID) {
        return timeStamp + " | " + senderName + " : " + osVersion + " | " + deviceUUID + " | [" + logLevelName + "/" + tag + "]: " + message;
    }

    String format(String logLevelName, String tag, String message, String timeStamp) {
        String sender = context != null ? context.getPackageName() : "";
        String uuid = null;
        try {
            uuid = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        } catch (Exception ignore) {}
        return getFormattedLogMessage(logLevelName, tag, message, timeStamp, sender, Build.VERSION.RELEASE, uuid);
    }
}
