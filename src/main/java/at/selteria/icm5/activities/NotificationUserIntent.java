/*
 * Handles a tap on a notification answer. It reads the notification id, answer id and wf value
 * from the launching intent's extras, then dismisses that notification. It records the current
 * user's answer with the current time, closes itself and starts a notification sync whose result
 * is ignored; the activity shows no content of its own.
 */
package at.selteria.icm5.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.NotificationUserData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;
import java.util.Vector;

public class NotificationUserIntent extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle bundle=getIntent().getExtras();
        long userId= Globals.getUserId(this);
        long notificationId=bundle.getLong("notificationId");
        long answerId=bundle.getLong("answerId");
        int wf=bundle.getInt("wf");
        Calendar answerDate= DF.Now();

        // The notification id is narrowed to int for the cancel call, so it must match the int id
        // the notification was posted with.
        mNotificationManager.cancel((int) notificationId);

        // Looks up an existing answer row for this notification and user so a repeated tap updates
        // it; when none exists, a new record is created for the save.
        Vector<NotificationUserData> v= BaseData.getList(NotificationUserData.class,this,"notification_id=? AND recipient_user_id=?",new String[]{Long.toString(notificationId),Long.toString(userId)},"");
        NotificationUserData d;
        if(v.size()==0){
            d= BaseData.newForDb(NotificationUserData.class);
        }else{
            d=v.get(0);
        }
        d.Save(this,wf,notificationId,userId,answerId,answerDate, 1);
        // finish() only schedules the close, so the sync below is still started; its callback is
        // empty.
        finish();
        MultiSyncer.SyncNotifications(this, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return r) {
            }
        });
    }
}
