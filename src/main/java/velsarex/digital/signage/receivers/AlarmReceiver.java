/*
 * Relays each non-null broadcast it receives as a new "reInit" broadcast through the same context,
 * without copying any extras from the incoming intent.
 */
package velsarex.digital.signage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null) {
            // ask the player to re-initialise
            Intent i = new Intent("reInit");
            context.sendBroadcast(i);
        }
    }
}
