/*
 * Restarts ExternalNFCReaderService whenever this receiver gets a broadcast, logging the event
 * first.
 */
package at.selteria.icm5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.selteria.icm5.services.ExternalNFCReaderService;

public class ExternalNFCReaderRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(ExternalNFCReaderRestartReceiver.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!");
        // Calling startService on a running service does not create a second instance. It delivers
        // another start command to the existing one.
        context.startService(new Intent(context, ExternalNFCReaderService.class));
    }
}
