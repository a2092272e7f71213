/*
 * Exits the whole process with status 0 as soon as any broadcast reaches this receiver.
 */
package velsarex.digital.signage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        System.exit(0);
    }
}
