package com.moengage.pushbase.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.moengage.core.MoEUtils;
import com.moengage.push.PushManager;
import com.moengage.push.gcm.PushHandlerImpl;

/**
 * Handles on its own thread the intents that the receivers, alarms and push handler start it with.
 */
public class MoEPushWorker extends IntentService {

    public MoEPushWorker() {
        super("MoEPushWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if ("SHOW_NOTIFICATION".equals(action)) {
            PushHandlerImpl.getInstance().handlePushPayload(this, intent);
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } else if (null == action && intent.hasExtra("registration_id")) {
            PushManager.getInstance().refreshTokenInternal(this, intent.getStringExtra("registration_id"), "MoE");
        } else if ("MOE_REG_REQ".equals(action)) {
            // the retry alarm has fired, so the next failure may schedule another
            MoEUtils.setRegistrationScheduled(this, false);
            PushHandlerImpl.getInstance().registerForPushToken(this);
        } else if ("MOE_REG_REFRESH".equals(action) || "PUSH_REG_FALLBACK".equals(action)) {
            PushHandlerImpl.getInstance().registerForPushToken(this);
        }
    }
}
