/*
 * Collects named sequences of timestamped text marks in one static map and writes each sequence as
 * a single Android log message. Callers add marks under a name, then call print, which lists every
 * mark with the gap since the previous one, adds a total for three or more marks, and then clears
 * that name's list.
 */
package at.selteria.icm5.functions;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class DurationLogger {
    /**
     * The timestamp is taken when the item is built, so it records the moment add was called.
     */
    static class DurationLoggerItem {
        Calendar timestamp;
        String text;
        DurationLoggerItem(String text) {
            this.text = text;
            this.timestamp = Calendar.getInstance();
        }
    }

    /**
     * Lists are cleared but never removed, so a name stays as a key after reset.
     */
    static HashMap<String, Vector<DurationLoggerItem>> loggers = new HashMap<>();

    public static void add(String name, String text) {
        if (!name.isEmpty()) {
            DurationLoggerItem item = new DurationLoggerItem(text);
            if (!loggers.containsKey(name)) {
                loggers.put(name, new Vector<DurationLoggerItem>());
            }
            Vector<DurationLoggerItem> loggerVec = loggers.get(name);
            loggerVec.add(item);
        }
    }

    public static void print(String name) {
        if (loggers.containsKey(name)) {
            Vector<DurationLoggerItem> loggerVec = loggers.get(name);
            if (loggerVec.size() > 0) {
                String msg = "---------- Start DurationLogger "+name+" ----------\n";
                msg += DF.CalendarToString(loggerVec.get(0).timestamp, "dd.MM.yyyy HH:mm:ss")+": " +loggerVec.get(0).text+"\n";
                for (int i=1; i<loggerVec.size(); i++) {
                    // The DF.GetHours result is scaled by 3,600,000 and rounded, so 0.0005 prints
                    // as 1800.0ms.
                    double took = (double) Math.round(DF.GetHours(loggerVec.get(i-1).timestamp, loggerVec.get(i).timestamp) * 60l * 60 * 1000);
                    msg += DF.CalendarToString(loggerVec.get(i).timestamp, "dd.MM.yyyy HH:mm:ss")+": " +loggerVec.get(i).text+"  |   "+took+"ms\n";
                }
                // With only two marks, the single gap already equals the total.
                if (loggerVec.size() > 2) {
                    double total = (double) Math.round(DF.GetHours(loggerVec.get(0).timestamp, loggerVec.get(loggerVec.size()-1).timestamp) * 60l * 60 * 1000);
                    msg += "DurationLogger "+name+": Took "+total+"ms\n";
                }
                msg += "---------- End DurationLogger "+name+" ----------";
                Log.i("ICM5", msg);
            }
            reset(name);
        }
    }

    public static void reset(String name) {
        if (loggers.containsKey(name)) {
            loggers.get(name).clear();
        }
    }
}
