// Stand-in of the HyperLog library (com.hypertrack:hyperlog, served by no registry): a static
// logger that writes each line to android.util.Log and keeps the lines at or above the log level
// in memory (formatted by the LogFormat given to initialize). pushLogs POSTs the kept lines to the
// URL set with setURL (HttpURLConnection, optionally gzip, metadata as request headers), removes
// the sent lines on success and reports to the callback on the main thread. No database, no
// persistence across app restarts, no retry scheduling.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hypertrack.hyperlog.error.HLErrorResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Lines live only in the static list, which every caller shares and which is guarded by locking on
 * that list. pushLogs sends a snapshot taken when it is called, and on a 2xx answer it removes
 * just those strings. Lines logged while the request runs therefore stay for the next push, but
 * any kept line equal to a sent one is removed with it.
 */
public class HyperLog {
    private static final List<String> lines = new ArrayList<>();
    private static LogFormat logFormat = new LogFormat(null);
    private static int logLevel = Log.WARN;
    private static String url;

    public static void initialize(Context context, LogFormat format) {
        logFormat = format != null ? format : new LogFormat(context);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setURL(String u) {
        url = u;
    }

    public static String getURL() {
        return url;
    }

    public static void d(String tag, String message) { log(Log.DEBUG, "DEBUG", tag, message); }
    public static void i(String tag, String message) { log(Log.INFO, "INFO", tag, message); }
    public static void e(String tag, String message) { log(Log.ERROR, "ERROR", tag, message); }

    public static void e(String tag, String message, Throwable t) {
        log(Log.ERROR, "ERROR", tag, message + '\n' + Log.getStackTraceString(t));
    }

    public static void exception(String tag, String message, Exception e) {
        log(Log.ERROR, "EXCEPTION", tag, message + '\n' + Log.getStackTraceString(e));
    }

    private static void log(int level, String levelName, String tag, String message) {
        Log.println(level, tag, String.valueOf(message));
        // Every message reaches android.util.Log whatever its level, and only the kept copy is
        // filtered. With the default WARN, d and i lines are printed but never kept or pushed.
        if (level < logLevel)
            return;
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
        String line = logFormat.format(levelName, tag, String.valueOf(message), time);
        synchronized (lines) {
            lines.add(line);
        }
    }

    public static List<String> getDeviceLogsAsStringList(boolean deleteLogs) {
        synchronized (lines) {
            List<String> copy = new ArrayList<>(lines);
            if (deleteLogs)
                lines.clear();
            return copy;
        }
    }

    public static void deleteLogs() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Sends the kept lines (one per text line) to the URL in the background. */
    public static void pushLogs(Context context, final HashMap<String, String> additionalHeaders, final boolean compress, final HLCallback callback) {
        final List<String> sent = getDeviceLogsAsStringList(false);
        final String target = url;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (target == null)
                        throw new IllegalStateException("HyperLog URL is not set");
                    StringBuilder body = new StringBuilder();
                    for (String l : sent)
                        body.append(l).append('\n');
                    byte[] data = body.toString().getBytes("UTF-8");
                    HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    if (additionalHeaders != null)
                        for (Map.Entry<String, String> h : additionalHeaders.entrySet())
                            con.setRequestProperty(h.getKey(), h.getValue());
                    if (compress)
                        con.setRequestProperty("Content-Encoding", "gzip");
                    OutputStream out = con.getOutputStream();
                    if (compress) {
                        GZIPOutputStream gz = new GZIPOutputStream(out);
                        gz.write(data);
                        gz.finish();
                    } else {
                        out.write(data);
                    }
                    out.close();
                    int code = con.getResponseCode();
                    InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; )
                            answer.write(buf, 0, n);
                        in.close();
                    }
                    con.disconnect();
                    final String text = answer.toString("UTF-8");
                    if (code < 200 || code >= 300)
                        throw new IllegalStateException("HTTP " + code + " " + text);
                    synchronized (lines) {
                        lines.removeAll(sent);
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onSuccess(text);
                        }
                    });
                } catch (final Exception ex) {
                    final HLErrorResponse err = new HLErrorResponse(String.valueOf(ex.getMessage()));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onError(err);
                        }
                    });
                }
            }
        }).start();
    }
}
