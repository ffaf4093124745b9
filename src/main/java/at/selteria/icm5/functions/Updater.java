/*
 * Checks Google Play for an app update and, when an immediate update is allowed, starts Play's
 * full-screen update flow from the activity held as context. The IOnCallback passed to
 * checkForUpdate is kept in a field and fired when each path ends. That happens on lookup failure,
 * when no immediate update applies, when starting the flow fails, or when the activity forwards
 * the flow's result to handleActivityResult. The host activity therefore has to pass its
 * onActivityResult calls here for the end of the flow to reach the callback.
 */
package at.selteria.icm5.functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.interfaces.IOnCallback;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.hypertrack.hyperlog.HyperLog;

public class Updater {
    private Context context;
    final String LOG = "Updater";
    /**
     * Ties the started flow to handleActivityResult, so it must not clash with other request codes
     * used by the host activity.
     */
    final int UPDATE_REQ_CODE = 9090;

    private IOnCallback callback;

    public Updater(Context ctx){
        context = ctx;
    }

    public void checkForUpdate(IOnCallback cb) {
        // Kept in a field so the async listeners and handleActivityResult can reach it; a second
        // check replaces the first check's callback.
        callback = cb;

        try {
            int force = ProfileKeyData.GetIntValue(context, "APP_UPDATE_IMMEDIATE", -1);
            if (force == -1) {
            }

            // The lookup is asynchronous; the failure or the success listener below runs when the
            // task finishes.
            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    HyperLog.e(LOG, e.getMessage());

                    if (callback != null)
                        callback.onCallback();
                }
            });

            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    HyperLog.i(LOG,"requestUpdate");
                    requestUpdate(appUpdateManager, appUpdateInfo);
                }
            });
        }
        catch (Exception ex){
            // Handles failures raised while creating the manager or starting the lookup, before
            // either listener can run.
            HyperLog.e(LOG, ex.getMessage());

            if (callback != null)
                callback.onCallback();
        }
    }

    private void requestUpdate(AppUpdateManager manager, AppUpdateInfo info){
        try {
            HyperLog.e(LOG, "Update Check - appUpdateInfo availableVersionCode: " + info.availableVersionCode());

            // Both conditions must hold. For example, a positive version code with only FLEXIBLE
            // allowed goes to the else branch and fires the callback right away.
            if (info.availableVersionCode() > 0 && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // context must be an Activity for this cast. The callback is not fired here but
                // later, when the result comes back through handleActivityResult.
                manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, (Activity) context, UPDATE_REQ_CODE);
            } else {
                HyperLog.e(LOG, "Update not valid, versionCode: " + info.availableVersionCode());

                if (callback != null)
                    callback.onCallback();
            }
        } catch (IntentSender.SendIntentException e) {
            HyperLog.e(LOG, e.getMessage());

            if (callback != null)
                callback.onCallback();
        }
    }

    /**
     * Returns true when the result belongs to the update flow, so the caller can stop handling it.
     * Any result code, including a cancel, fires the callback.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == UPDATE_REQ_CODE){
            HyperLog.i(LOG, "handleRequest, resultCode: " + resultCode);

            if (callback != null)
                callback.onCallback();

            return true;
        }

        return false;
    }
}
