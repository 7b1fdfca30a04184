/*
 * Reroutes each received push broadcast to MoEPushWorker in this app's package through
 * startWakefulService, holding a wake lock while the service starts.
 */
package com.moengage.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.moengage.core.Logger;
import com.moengage.pushbase.push.MoEPushWorker;

public class MoEngagePushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("MoEngagePushReceiver:onReceive:handling notification");
        // Overwrites the broadcast's own action, so the worker sees only SHOW_NOTIFICATION.
        intent.setAction("SHOW_NOTIFICATION");
        ComponentName comp = new ComponentName(context.getPackageName(),
                MoEPushWorker.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
