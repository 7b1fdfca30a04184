/*
 * Holds a lazily created shared instance that stores a newly received push token as the device's
 * registration. It also declares the PushHandler contract: register for, fetch or delete a token,
 * hand work to a background worker by action, accept a push payload in any of four forms, and
 * manage the message listener, the registration fallback and click logging.
 */
package com.moengage.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moengage.config.ConfigurationProvider;
import com.moengage.pushbase.push.PushMessageListener;

import java.util.Map;

public class PushManager {

    private static PushManager _INSTANCE;

    public static PushManager getInstance() {
        if (null == _INSTANCE) {
            _INSTANCE = new PushManager();
        }
        return _INSTANCE;
    }

    /**
     * The registered flag is set to true whatever the token, even null.
     */
    public void refreshTokenInternal(Context context, String token, String registeredBy) {
        ConfigurationProvider provider = ConfigurationProvider.getInstance(context);
        provider.setGCMToken(token);
        provider.setDeviceRegistered(true);
    }

    public interface PushHandler {
        String registerForPushToken(Context context);

        String getPushToken(Context context);

        void deleteToken(Context context, String senderId);

        void offLoadToWorker(Context context, String action);

        void handlePushPayload(Context context, String payload);

        void handlePushPayload(Context context, Bundle payload);

        void handlePushPayload(Context context, Map<String, String> payload);

        void handlePushPayload(Context context, Intent payload);

        PushMessageListener getMessageListener();

        void setMessageListener(Object messageListener);

        void setPushRegistrationFallback(Context context);

        void logNotificationClicked(Context context, Intent intentToFire);
    }
}
