/*
 * Receives Instance ID token-refresh callbacks and hands each one to MoEPushWorker as a
 * MOE_REG_REFRESH service start, so re-registration runs in the worker.
 */
package com.moengage.receiver;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.moengage.core.Logger;
import com.moengage.pushbase.push.MoEPushWorker;

public class MoEInstanceIDListener extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Logger.v("MoEInstanceIDListener inside onTokenRefresh");
        Intent regIntent = new Intent(getApplicationContext(), MoEPushWorker.class);
        regIntent.setAction("MOE_REG_REFRESH");
        startService(regIntent);
    }
}
