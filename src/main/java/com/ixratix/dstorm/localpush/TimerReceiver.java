/*
 * Starts TimerService each time a broadcast reaches this receiver, so local-push polling can be
 * relaunched.
 */
package com.ixratix.dstorm.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("TimerService", "========= OnReceive start");
        Intent s = new Intent(context, TimerService.class);
        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(s);
    }
}
