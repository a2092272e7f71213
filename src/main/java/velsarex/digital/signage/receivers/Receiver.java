package velsarex.digital.signage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns an incoming alarm into a FINISH_ACTIVITY broadcast that always carries index, requestCode
 * and zoneId.
 */
public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null) {
            // -1 marks a missing extra, so a requestCode of -1 that was actually sent is handled
            // the same as an absent one.
            int requestCode = intent.getIntExtra("requestCode", -1);

            // without a requestCode the exit falls back to requestCode 40
            if(requestCode!=-1){
                // request codes 40 and 41 exit without an index or zone

                if(requestCode==40|| requestCode==41) {
                    // this will exit the activity with index = -1 and the given requestCode
                   Intent in = new Intent("android.intent.action.FINISH_ACTIVITY");
                   in.putExtra("index", -1);
                   in.putExtra("requestCode", requestCode);
                   in.putExtra("zoneId", -1);
                   context.sendBroadcast(in);

                }else {
                    // otherwise pass on the index and zone Id posted as intent extras
                    int index = intent.getIntExtra("index", -1);
                    // A missing index or zoneId is forwarded as -1, just like the fixed exits.
                    int zoneId = intent.getIntExtra("zoneId", -1);

                    Intent in = new Intent("android.intent.action.FINISH_ACTIVITY");
                    in.putExtra("index", index);
                    in.putExtra("requestCode", requestCode);
                    in.putExtra("zoneId", zoneId);
                    context.sendBroadcast(in);
                }
            }

            else{
                // this will exit the activity with index = -1 and requestCode = 40
                Intent in = new Intent("android.intent.action.FINISH_ACTIVITY");
                // Same shape as the 40/41 case, with 40 filled in as the requestCode.
                in.putExtra("index", -1);
                in.putExtra("requestCode", 40);
                in.putExtra("zoneId", -1);
                context.sendBroadcast(in);
            }
            }
        }
}
