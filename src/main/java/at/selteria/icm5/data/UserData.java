package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.classes.OfflineProfile;
import at.selteria.icm5.global.Keys;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user who may sign in on this device without connection, kept in table "users" and loaded
 * under module "Users". PROFILES holds the user's profiles as GetUser sends them:
 * [{"ID", "TITLE", "KEYS":[{"KEY","VALUE"}]}].
 */
public class UserData extends BaseData {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserData createFromParcel(Parcel parcel) {
            return new UserData(parcel);
        }
        @Override
        public UserData[] newArray(int i) {
            return new UserData[i];
        }
    };
    private static final String MODULE_NAME = "Users";
    private static final String TABLE_NAME = "users";
    public static final String USERNAME = "username";
    public static final String HASH = "hash";
    public static final String PROFILES = "profiles";

    public UserData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public UserData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);
    }

    protected void init() {
        addField(USERNAME, String.class);
        addField(HASH, String.class);
        addField(PROFILES, String.class);
    }

    /**
     * The stored user with this login hash, or null.
     */
    public static UserData getUser(Context context, String hash) {
        Vector<UserData> users = getList(UserData.class, context, HASH + " = ?", new String[]{hash}, "");
        return users.size() > 0 ? users.get(0) : null;
    }

    /**
     * Each profile with the modules its MOBP_MODULE keys list; unreadable PROFILES give none.
     */
    public Vector<OfflineProfile> getProfiles(Context context) {
        Vector<OfflineProfile> result = new Vector<>();
        try {
            JSONArray profiles = new JSONArray((String)getValue(PROFILES));
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                List<String> modules = new Vector<>();
                JSONArray keys = profile.optJSONArray("KEYS");
                for (int j = 0; keys != null && j < keys.length(); j++) {
                    if (Keys.MODULE.equals(keys.getJSONObject(j).optString("KEY")))
                        ProfileKeyData.addModules(modules, keys.getJSONObject(j).optString("VALUE"));
                }
                result.add(new OfflineProfile(profile.getLong("ID"), profile.optString("TITLE"), modules));
            }
        } catch (Exception ex) {
            Log.e("ICM5", "UserData/getProfiles", ex);
        }
        return result;
    }
}
