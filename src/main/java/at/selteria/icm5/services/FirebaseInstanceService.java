package at.selteria.icm5.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.HandlePush;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.hypertrack.hyperlog.HyperLog;

/**
 * Push token of the device: registerFcmId tells the server (function "RegisterFcmId", parameter
 * "fcm_id"; user and device travel with every call) which token reaches this user on this device.
 * Started when the token was renewed, it registers the current token. Started with a push message
 * (action MESSAGING_EVENT, the message's data as extras), it hands the message to HandlePush.
 */
public class FirebaseInstanceService extends Service {

    private static final String TAG = "FirebaseInstanceService";
    public static final String SHARED_FCM_ID = "FcmId";
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            if (Globals.Uninitialized())
                Globals.init(this);
            new HandlePush().Handle(this, intent.getExtras());
        } else {
            if (Globals.Uninitialized())
                Globals.init(this);
            registerFcmId(FirebaseInstanceId.getInstance().getToken(), this);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Without a token (push not available) nothing is sent.
     */
    public static void registerFcmId(final String token, final Context context) {
        if (token == null || token.isEmpty())
            return;

        SyncParameter parameter = new SyncParameter();
        parameter.add("fcm_id", token);
        Syncer.QueryOrFunction(context, "", "RegisterFcmId", parameter, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                if (ret.isError()) {
                    HyperLog.e(TAG, "registerFcmId failed: " + ret.getResponse());
                } else {
                    Functions.setSharedString(context, SHARED_FCM_ID, token);
                    HyperLog.i(TAG, "registerFcmId ok");
                }
            }
        });
    }
}
