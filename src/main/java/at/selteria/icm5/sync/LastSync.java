/*
 * Keeps last-sync times as long values through the Functions shared-value helpers, each under a
 * key built from an identifier and optional key/value qualifiers. Set and Get build the key the
 * same way. A value is found again only with the same identifier and the same qualifiers in the
 * same order.
 */
package at.selteria.icm5.sync;

import android.content.Context;

import at.selteria.icm5.functions.Functions;

public class LastSync {

    /*
     * Getter/Setter
    * **************/
    public static void Set(Context ctx, long value, String small_identifier, Qualifier ...qualifiers){
        String what_indentifier = buildQualifierString(small_identifier, qualifiers);
        Functions.setSharedLong(ctx, what_indentifier, value);
    }
    public static long Get(Context ctx, String small_identifier, Qualifier ...qualifiers){
        long val = 0;
        try {
            String what_indentifier = buildQualifierString(small_identifier, qualifiers);
            // Any failure while building the key or reading leaves the result at 0.
            val = Functions.getSharedLong(ctx, what_indentifier);
        }catch(Exception ex){}
        return val;
    }

    /*
    * helper for String, to search the db key for
    * ********************************************/
    private static String buildQualifierString(String small_identifier, Qualifier ...qualifiers){
        String what_indentifier = "LAST_SYNC:" + small_identifier + "|";
        for(Qualifier q : qualifiers){
            what_indentifier +=  q.getKey() + ":" + q.getValue() + "|";
        }
        // Drops the final bar: identifier order with Qualifier user/5 gives
        // LAST_SYNC:order|user:5, and with no qualifiers LAST_SYNC:order.
        what_indentifier = what_indentifier.substring(0, what_indentifier.length() - 1);
        return what_indentifier;
    }




    /*
     *
     * simple helper to fill qualifiers
     *
     **********************************/
    public static class Qualifier{

        String key, value;
        public Qualifier(String key, String value){
            this.key = key;
            this.value = value;
        }
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }
}
