/*
 * Holds one typed value of a record and converts it between a SQLite cursor, ContentValues, a
 * Bundle, org.json and Gson objects. The declared class (Integer, String, Long, Boolean, Double or
 * Calendar) picks the branch in every conversion method. Database access uses dbName, Bundle keys
 * use name as written, and JSON keys use name in upper case. Booleans go to Bundle and JSON as -1
 * or 0 and Calendars as the long from DF.ToLong, and the matching readers turn these back into the
 * declared type.
 */
package at.selteria.icm5.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;

import com.google.gson.JsonObject;

import java.util.Calendar;

import org.json.JSONObject;

public class BaseDataField {

    private String name;
    private String dbName;
    private Class<?> cls;
    private boolean send;
    /**
     * Read only by setValueFromCursor to map SQL NULL to null; setValue and the writers accept
     * null regardless.
     */
    private boolean nullable = false;
    /**
     * Starts null and changes only through setValue, so it holds null or an instance of cls or a
     * direct subclass of it.
     */
    private Object value;

    /**
     * Leaves dbName and cls null, so setValue accepts only null and the type-dispatching methods
     * take none of their typed branches.
     */
    public BaseDataField(String name) {
        this.name = name;
    }

    public BaseDataField(String name, String dbName, boolean send, Class<?> cls, boolean nullable) {
        this.name = name;
        this.dbName = dbName;
        this.cls = cls;
        this.send = send;
        this.nullable = nullable;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * Calendar counts as NUMBER because it is stored as the long from DF.ToLong; String and any
     * other class fall back to TEXT.
     */
    public String getDbType() {
        if (cls == Integer.class ||
                cls == Long.class ||
                cls == Double.class ||
                cls == Boolean.class ||
                cls == Calendar.class) {
            return "NUMBER";
        }

        return "TEXT";
    }

    public boolean isSend() {
        return send;
    }

    public boolean isNullable() {
        return nullable;
    }
    public BaseDataField setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    /**
     * Exact class or direct subclass passes, so a GregorianCalendar is accepted for a Calendar
     * field, but an Integer for a Long field throws "type incorrect".
     */
    public void setValue(Object value) throws Exception {
        if (value == null || value.getClass() == cls || value.getClass().getSuperclass() == cls)
            this.value = value;
        else
            throw new Exception("type incorrect");
    }

    public void setValueFromCursor(Cursor cursor, int index) {
        try {
            // Only nullable fields check for SQL NULL; a non-nullable field reads the column
            // through the typed getter whatever it holds.
            if (isNullable() && cursor.isNull(index)) {
                setValue(null);
            } else {
                if (Integer.class == cls) {
                    setValue(cursor.getInt(index));
                } else if (String.class == cls) {
                    setValue(cursor.getString(index));
                } else if (Long.class == cls) {
                    setValue(cursor.getLong(index));
                } else if (Boolean.class == cls) {
                    try {
                        // A nonzero integer becomes true; if getInt throws, the column is read as
                        // a double and only 0.0 gives false.
                        setValue(cursor.getInt(index) != 0);
                    } catch (Exception e) {
                        setValue(cursor.getDouble(index) == 0 ? false : true);
                    }
                } else if (Double.class == cls) {
                    setValue(cursor.getDouble(index));
                } else if (Calendar.class == cls) {
                    setValue(DF.FromLong(cursor.getLong(index)));
                }
            }
        } catch (Exception e) {
            // A failing getter or a rejected type is logged here, and the previous value stays.
            Log.e("ICM5", "Error on loading value from cursor", e);
        }
    }

    public void setValueFromJSONObject(JSONObject jsonObject) {
        try {
            // Keys are the upper-cased name, for example "orderId" looks up "ORDERID"; optInt,
            // optLong and optDouble give 0, 0 and NaN for a missing key, so an absent key
            // overwrites the old value.
            if (Integer.class == cls) {
                setValue(jsonObject.optInt(name.toUpperCase()));
            } else if (String.class == cls) {
                setValue(Functions.optString(jsonObject, name.toUpperCase(), ""));
            } else if (Long.class == cls) {
                setValue(jsonObject.optLong(name.toUpperCase()));
            } else if (Boolean.class == cls) {
                try {
                    setValue(jsonObject.optInt(name.toUpperCase()) != 0);
                } catch (Exception e) {
                    setValue(jsonObject.optDouble(name.toUpperCase()) == 0 ? false : true);
                }
            } else if (Double.class == cls) {
                setValue(jsonObject.optDouble(name.toUpperCase()));
            } else if (Calendar.class == cls) {
                setValue(DF.FromLong(jsonObject.optLong(name.toUpperCase())));
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Unlike the org.json overload, a missing key makes get return null and the call throw; that
     * exception is swallowed, so the field keeps its previous value.
     */
    public void setValueFromJSONObject(JsonObject jsonObject) {
        try {
            if (Integer.class == cls) {
                setValue(jsonObject.get(name.toUpperCase()).getAsInt());
            } else if (String.class == cls) {
                setValue(Functions.optString(jsonObject, name.toUpperCase(), ""));
            } else if (Long.class == cls) {
                setValue(jsonObject.get(name.toUpperCase()).getAsLong());
            } else if (Boolean.class == cls) {
                try {
                    setValue(jsonObject.get(name.toUpperCase()).getAsInt() != 0);
                } catch (Exception e) {
                    setValue(jsonObject.get(name.toUpperCase()).getAsDouble() == 0 ? false : true);
                }
            } else if (Double.class == cls) {
                setValue(jsonObject.get(name.toUpperCase()).getAsDouble());
            } else if (Calendar.class == cls) {
                setValue(DF.FromLong(jsonObject.get(name.toUpperCase()).getAsLong()));
            }
        }
        catch (Exception e){

        }
    }

    public <T> T getValue() {
        try {
            // A stored value is returned as is; for null the class's no-argument constructor is
            // tried, which gives "" for String, while Integer, Long, Double, Boolean and the
            // abstract Calendar fail and null is returned.
            T obj = (T) cls.cast(value);
            if (obj != null)
                return obj;
            obj = (T) cls.newInstance();
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    public void writeToContentValues(ContentValues contentValues) {
        // Because getValue turns a null String into "", a String field never reaches putNull;
        // other types write NULL when unset.
        if (getValue() != null) {
            if (Integer.class == cls) {
                contentValues.put(dbName, (Integer) getValue());
            } else if (String.class == cls) {
                contentValues.put(dbName, (String) getValue());
            } else if (Long.class == cls) {
                contentValues.put(dbName, (Long) getValue());
            } else if (Boolean.class == cls) {
                contentValues.put(dbName, (Boolean) getValue());
            } else if (Double.class == cls) {
                contentValues.put(dbName, (Double) getValue());
            } else if (Calendar.class == cls) {
                // Stored as the DF.ToLong value, matching the DF.FromLong read in
                // setValueFromCursor.
                contentValues.put(dbName, DF.ToLong((Calendar) getValue()));
            }
        } else {
            contentValues.putNull(dbName);
        }
    }

    /**
     * Null Integer, Long, Double and Boolean values are stored as a null entry, which
     * writeFromBundle reads back as null.
     */
    public void writeToBundle(Bundle bundle) {
        Object value = getValue();
        // Calendar is kept out of the null branch, so a null Calendar is passed on to DF.ToLong.
        if (value == null && Calendar.class != cls) {
            bundle.putString(name, null);
        } else if (Integer.class == cls) {
            bundle.putInt(name, (Integer) getValue());
        } else if (String.class == cls) {
            bundle.putString(name, (String) getValue());
        } else if (Long.class == cls) {
            bundle.putLong(name, (Long) getValue());
        } else if (Boolean.class == cls) {
            bundle.putInt(name, (Boolean) getValue() ? -1 : 0);
        } else if (Double.class == cls) {
            bundle.putDouble(name, (Double) getValue());
        } else if (Calendar.class == cls) {
            bundle.putLong(name, DF.ToLong((Calendar) getValue()));
        }
    }

    public void writeToJSONObject(JSONObject jsonObject) {
        try {
            if (getValue() != null) {

                if (Integer.class == cls) {
                    jsonObject.put(name.toUpperCase(), (Integer) getValue());
                } else if (String.class == cls) {
                    jsonObject.put(name.toUpperCase(), (String) getValue());
                } else if (Long.class == cls) {
                    jsonObject.put(name.toUpperCase(), (Long) getValue());
                } else if (Boolean.class == cls) {
                    // Booleans travel in JSON as -1 or 0, and setValueFromJSONObject reads any
                    // nonzero int back as true.
                    jsonObject.put(name.toUpperCase(), (Boolean) getValue() ? -1 : 0);
                } else if (Double.class == cls) {
                    jsonObject.put(name.toUpperCase(), (Double) getValue());
                } else if (Calendar.class == cls) {
                    jsonObject.put(name.toUpperCase(), DF.ToLong((Calendar) getValue()));
                }

            } else {
                // Passing null to put removes any existing mapping, so an unset field ends up
                // absent from the object, not as JSON null.
                jsonObject.put(name.toUpperCase(), (Object)null);
            }
        } catch (Exception e){
            // put throws for a NaN or infinite Double, such as one optDouble read from a missing
            // key; that is logged here and the key is not written.
            Log.e("ICM5", "BaseDataField/writeToJSONObject", e);
        }
    }

    public void writeFromBundle(Bundle bundle) {
        // Only keys present in the Bundle are read, so a missing key keeps the current value, and
        // a null stored by writeToBundle reaches setValue as null.
        if (bundle.containsKey(name)) {
            try {
                Object bundleValue = bundle.get(name);
                if (Calendar.class == cls){
                    // Expects the Long written by writeToBundle; any other type throws
                    // ClassCastException, which is swallowed.
                    setValue(DF.FromLong((Long) bundleValue));
                } else if (Boolean.class == cls && bundleValue instanceof Integer) {
                    // writeToBundle stores booleans as -1/0
                    setValue(((Integer) bundleValue) != 0);
                } else {
                    // Integer, Long, Double and String come back as their boxed types and pass the
                    // class check in setValue; an unexpected type throws and the value stays
                    // unchanged.
                    setValue(bundleValue);
                }
            } catch (Exception e) {
            }
        }
    }
}
