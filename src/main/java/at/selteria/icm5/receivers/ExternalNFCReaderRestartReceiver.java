package at.selteria.icm5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ExternalNFCReaderRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only writes an info log entry. Nothing is restarted here.
        Log.i(ExternalNFCReaderRestartReceiver.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!");
    }
}
