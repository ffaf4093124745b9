/*
 * Builds the JSON body of a sync request from an ordered list of key/value parameters. The
 * constructor seeds the list with the global hash, add appends, and GetJson writes one object: a
 * device block first, then every parameter in insertion order. Each value is dispatched through
 * SetData. JSONObject and JSONArray values go to their own writers and everything else goes to
 * SetValue, recursing into nested objects.
 */
package at.selteria.icm5.sync;

import android.content.Context;
import android.os.Build;
import android.util.JsonWriter;
import android.util.Log;

import at.selteria.icm5.global.Globals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 *
 * serialize parameters to json over add functions
 * "thereby check for data type and remove string boundaries
 *
 *************************************************************/
public class SyncParameter {

    /**
     * Insertion order is kept and duplicate keys are allowed.
     */
    private Vector<AbstractMap.SimpleEntry<String, Object>> parameters = new Vector<>();

    public SyncParameter(){
        parameters.add(new AbstractMap.SimpleEntry<String, Object>("hash", Globals.getHash()));
    }

    /**
     * Appends without replacing, so adding a key twice writes it twice and get returns the first
     * value.
     */
    public void add(String key, Object value){AbstractMap.SimpleEntry<String, Object> newItem = new AbstractMap.SimpleEntry<>(key, value); parameters.add(newItem);}
    /**
     * Linear search for the first matching key; returns null both when the key is absent and when
     * its value is null.
     */
    public Object get(String key){
        Object returnval = null;

        for(AbstractMap.SimpleEntry<String, Object> item : parameters){
            if(item.getKey().equals(key)){
                returnval = item.getValue();
                break;
            }
        }

        return returnval;
    }

    public String GetJson(Context ctx){
        String returnval = "";

        try{
            OutputStream stream = new ByteArrayOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.setIndent("  ");
            writer.beginObject();

            writer.name("device");
            writer.beginObject();
                writer.name("id").value(Globals.getDeviceId());
                writer.name("version").value(Globals.getVersion());
                writer.name("versionCode").value(Globals.getVersionCode());
                writer.name("model").value(android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND + " " + android.os.Build.MODEL);
                // Seconds since the epoch, truncated, e.g. 12345678 ms gives 12345.
                writer.name("timestamp").value(Calendar.getInstance().getTimeInMillis() / 1000);
                writer.name("battery").value(Globals.getLastBattery());
                writer.name("dm_id").value(Globals.getDeviceManagementId());
                writer.name("imei").value(Globals.getIMEI(ctx));
                writer.name("sdkLevel").value(Build.VERSION.SDK_INT);
            writer.endObject();


            for(AbstractMap.SimpleEntry<String, Object> item : parameters){
                SetData(writer, item.getKey(), item.getValue());
            }
            // The writer is closed before the stream is read because the OutputStreamWriter
            // buffers its output. Without the close, the byte array would miss text.
            writer.endObject();

            // close
            writer.close();

            //getString
            returnval = stream.toString();

            stream.close();
        }catch(Exception ex){Log.e("ICM5", "SyncParameter/GetJson", ex);}

        // Returns an empty string, after logging, when any step throws.
        return returnval;
    }

    /*
    * Helper to serialize the objectes
    * **********************************/
    private void SetData(JsonWriter writer, String key, Object value){
        try {
            if (value instanceof JSONObject) {
                SetObject(writer, key, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                SetArray(writer, key, (JSONArray) value);
            } else {
                SetValue(writer, key, value);
            }
        }catch(Exception ex){}
    }
    private void SetArray(JsonWriter writer,String key,  JSONArray value){
        try {
            writer.name(key);
            writer.beginArray();

            for (int index = 0; index < value.length(); index++) {
                // Object elements are passed with an empty key so SetObject writes no name for them.
                // Other elements are written as plain values.
                Object element = value.get(index);
                // Nested arrays fall through to toString, so an element [1,2] inside an array is
                // written as the string "[1,2]".
                if (element instanceof JSONObject) {
                    SetObject(writer, "", (JSONObject) element);
                } else if (element instanceof Number) {
                    writer.value((Number) element);
                } else if (element instanceof Boolean) {
                    writer.value((Boolean) element);
                } else if (element == null || JSONObject.NULL.equals(element)) {
                    writer.nullValue();
                } else {
                    writer.value(element.toString());
                }
            }

            writer.endArray();
        }catch(Exception ex){Log.e("ICM5", "SyncParameter/SetArray", ex);}
    }
    private void SetObject(JsonWriter writer, String key, JSONObject jsonObject){

        try {
            if(!key.isEmpty()){writer.name(key);}
            writer.beginObject();
            // Keys come from names(), and each value goes back through SetData, so objects and
            // arrays nest to any depth.
            for (int index = 0; index < jsonObject.length(); index++) {
                key = jsonObject.names().getString(index);
                SetData(writer, key, jsonObject.get(key));
            }
            writer.endObject();
        }catch(Exception ex){String errorMessage = ex.getMessage();}
    }
    private void SetValue(JsonWriter writer, String key, Object Value){

        try {
            writer.name(key);
            // Numbers and booleans keep their JSON type and null becomes JSON null. Any other
            // value, such as a Calendar, is written as its toString text.
            if (Value instanceof Number) {
                writer.value((Number)Value);
            } else if (Value instanceof Boolean) {
                writer.value((Boolean)Value);
            } else if (Value instanceof Long) {
                writer.value((Long)Value);
            } else if (Value instanceof Double) {
                writer.value((Double)Value);
            } else if(Value != null){
                writer.value(Value.toString());
            } else {
                writer.nullValue();
            }
        }catch(Exception ex){Log.e("ICM5", "SyncParameter/SetValue", ex);}
    }
}
