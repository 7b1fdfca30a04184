/*
 * Connects the app to Google Cloud Messaging. It obtains a push token, through InstanceID when the
 * Play services client library version reaches a threshold or through the older
 * GoogleCloudMessaging.register call otherwise, and passes each token to
 * PushManager.refreshTokenInternal. When getting a token fails, it retries with a doubling delay:
 * AlarmManager starts MoEPushWorker later, and MoEUtils stores the retry counter and a scheduled
 * flag. Incoming payloads that arrive on the main thread are handed to MoEPushWorker. Payloads on
 * other threads go straight to the shared PushMessageListener. Most calls read and write
 * registration state in ConfigurationProvider.
 */
package com.moengage.push.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.config.ConfigurationProvider;
import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.push.PushManager;
import com.moengage.pushbase.push.MoEPushWorker;
import com.moengage.pushbase.push.PushMessageListener;

import java.util.Map;

public class PushHandlerImpl implements PushManager.PushHandler {

    /**
     * Set by the constructor, not by getInstance, so any later new PushHandlerImpl() replaces what
     * getInstance returns.
     */
    private static PushHandlerImpl _INSTANCE;
    private static final long GOOGLE_PLAY_SERVICES_75 = 7500000;
    /**
     * Created on first use by getMessageListener, or replaced by setMessageListener.
     */
    private PushMessageListener pushMessageListener;

    public static PushHandlerImpl getInstance() {
        if (null == _INSTANCE) {
            // The result is not stored here because the constructor assigns _INSTANCE itself.
            new PushHandlerImpl();
        }

        return _INSTANCE;
    }

    @Override
    public void handlePushPayload(Context context, String payload) {
        Logger.e("PushHandlerImpl(GCM):This method should only be called from the baidu module");
    }

    public PushHandlerImpl() {
        _INSTANCE = this;
    }

    @Override
    public String registerForPushToken(Context context) {
        ConfigurationProvider provider = ConfigurationProvider.getInstance(context);

        // Reset the device registered flag
        provider.setDeviceRegistered(false);

        // With the flag cleared, scheduleDeviceRegistrationCall does not return early, so a
        // failure inside getPushToken can schedule a retry.
        return getPushToken(context);
    }

    @Override
    public void handlePushPayload(Context context, Bundle payload) {
        if (null == payload) {
            return;
        }
        // On the main thread, the payload goes to MoEPushWorker as a SHOW_NOTIFICATION intent
        // through startWakefulService, which takes a wake lock while the service starts. On any
        // other thread, the listener handles it directly on the caller's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Intent wakefulWorkerIntent = new Intent(context, MoEPushWorker.class);
            wakefulWorkerIntent.setAction("SHOW_NOTIFICATION");
            wakefulWorkerIntent.putExtras(payload);
            ComponentName comp = new ComponentName(context.getPackageName(),
                    MoEPushWorker.class.getName());
            WakefulBroadcastReceiver.startWakefulService(context, (wakefulWorkerIntent.setComponent(comp)));
        } else {
            getMessageListener().onMessagereceived(context, payload);
        }
    }

    @Override
    public void handlePushPayload(Context context, Map<String, String> payload) {
        Logger.e("PushHandlerImpl(GCM):handlePushPayload This method takes map as parameter should not be called in gcm module");
    }

    @Override
    public void deleteToken(Context context, String senderId) {
        ConfigurationProvider provider = ConfigurationProvider.getInstance(context);
        Logger.i("PushHandlerImpl(GCM):deleting token");
        // The InstanceID path deletes only the token for one sender id. The older path unregisters
        // the whole GCM registration.
        if (canUseInstanceID()) {
            InstanceID instanceID = InstanceID.getInstance(context);
            try {
                // A null senderId falls back to the sender id stored in ConfigurationProvider.
                if (senderId == null) {
                    senderId = provider.getSenderIdIfAny();
                }
                instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                Logger.e("PushHandlerImpl(GCM): delete GCM Token ", e);
            }
        } else {
            Logger.v("PushHandlerImpl(GCM): delete token is not using instance ID");
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                gcm.unregister();
            } catch (Exception e) {
                Logger.e("PushHandlerImpl(GCM):unregister() for GCM ", e);
            }
        }

        // The stored token is cleared even when deletion or unregistration threw, because both
        // exceptions are caught above.
        provider.setGCMToken(null);
    }

    @Override
    public void offLoadToWorker(Context context, String action) {
        if (context == null) {
            Logger.e("PushHandlerImpl(GCM):Context is null cannot call MoEPushWorker");
            return;
        }
        Intent regIntent = new Intent(context, MoEPushWorker.class);
        // A null or empty action leaves the intent with no action at all.
        if (!TextUtils.isEmpty(action)) {
            regIntent.setAction(action);
        }
        context.startService(regIntent);
    }

    @Override
    public void handlePushPayload(Context context, Intent payload) {
        if (null == payload) {
            return;
        }

        String action = payload.getAction();

        // Registration intents carry the new token in the registration_id extra. Any other intent
        // is treated as a possible incoming message.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            //new token generated
            String token = payload.getStringExtra("registration_id");

            // this can be called from background handler thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Redirect request to worker thread
                Intent regIntent = new Intent(context, MoEPushWorker.class);
                // No action is set on this intent, so the worker receives only the registration_id
                // extra.
                regIntent.putExtra("registration_id", token);
                context.startService(regIntent);
            } else {
                PushManager.getInstance().refreshTokenInternal(context, token, "MoE");
            }
        } else {
            Bundle payloadBundle = payload.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // Only MESSAGE_TYPE_MESSAGE intents with non-empty extras reach the Bundle overload.
            // Other message types and empty bundles are dropped without logging.
            String messageType = gcm.getMessageType(payload);
            if (payloadBundle != null && !payloadBundle.isEmpty()
                    && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // That overload checks the thread again and may hand the bundle to MoEPushWorker.
                handlePushPayload(context, payloadBundle);
            }
        }
    }

    public static boolean canUseInstanceID() {
        // Compares the Play services client library version code compiled into the app against the
        // threshold. The result is the same on every call.
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= GOOGLE_PLAY_SERVICES_75;
    }

    /**
     * gets the push token from the gcm for an app
     *
     * @param context :Application's context
     * @return : Push Token
     */
    @Override
    public String getPushToken(Context context) {
        ConfigurationProvider provider = ConfigurationProvider.getInstance(context);

        if (canUseInstanceID()) {
            Logger.i("PushHandlerImpl : registerForGCM will use instance ID");
            InstanceID instanceID = InstanceID.getInstance(context);
            try {
                String token = instanceID.getToken(provider.getSenderIdIfAny(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // An empty token returns null without refreshing it or scheduling a retry.
                if (TextUtils.isEmpty(token)) {
                    return null;
                }
                PushManager.getInstance().refreshTokenInternal(context, token, "MoE");
                return token;
            } catch (Exception e) {
                // A failure schedules a backed-off retry first, then logs the error and reports a
                // push failure event through MoEHelper's delegate.
                scheduleDeviceRegistrationCall(context);
                Logger.e("PushHandlerImpl(GCM):registerForGCM ", e);
                MoEHelper.getInstance(context).getDelegate().logPushFailureEvent(context, e.getMessage());
            }
        } else {
            Logger.i("PushHandlerImpl(GCM):registerForGCM is not using instance ID");
            try {
                String senderId = provider.getSenderIdIfAny();
                // A missing sender id returns null without scheduling a retry.
                if (TextUtils.isEmpty(senderId)) {
                    return null;
                }
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String token = gcm.register(senderId);
                PushManager.getInstance().refreshTokenInternal(context, token, "MoE");
                return token;
            } catch (Exception e) {
                scheduleDeviceRegistrationCall(context);
                Logger.e("PushHandlerImpl(GCM):registerForGCM ", e);
                MoEHelper.getInstance(context).getDelegate().logPushFailureEvent(context, e.getMessage());
            }
        }

        // Reached only when one of the two branches caught an exception.
        return null;
    }

    @Override
    public PushMessageListener getMessageListener() {
        if (pushMessageListener == null) {
            pushMessageListener = new PushMessageListener();
        }
        return pushMessageListener;
    }

    @Override
    public void setMessageListener(Object messageListener) {
        // A null or wrongly typed listener is rejected, and the current listener stays in place.
        if (!(messageListener instanceof PushMessageListener)) {
            Logger.e("PushHandlerImpl(GCM):setMessageListener Custom Listener does not extend PushMessageListener");
            return;
        }
        pushMessageListener = (PushMessageListener) messageListener;
    }

    @Override
    public void setPushRegistrationFallback(Context context) {
        ConfigurationProvider provider = ConfigurationProvider.getInstance(context);
        // Scheduled only when GCM registration is enabled and no token is stored yet. It fires
        // PUSH_REG_FALLBACK after 2 seconds.
        if (!(provider.isGCMRegistrationEnabled() && TextUtils.isEmpty(provider.getGCMToken()))) {
            return;
        }
        schedulePushRegistration(context, 2, "PUSH_REG_FALLBACK");
    }

    /**
     * schedules a retry of the push registration with exponential back-off
     *
     * @param context : Application's context
     */
    private void scheduleDeviceRegistrationCall(Context context) {
        if (context == null) {
            Logger.e("PushHandlerImpl(GCM):Context is null device cannot register for push");
            return;
        }

        Logger.v("PushHandlerImpl(GCM):scheduleDeviceRegistrationCall: ");

        ConfigurationProvider provider = ConfigurationProvider.getInstance(context);
        // No retry is scheduled if the device is already registered or another retry is already
        // pending.
        if (provider.isDeviceRegistered()) {
            return;
        }

        if (MoEUtils.isRegistrationScheduled(context)) {
            return;
        }

        // backOff is the retry delay in seconds and is doubled each time a retry is scheduled.
        // Starting from 1, the delays run 1, 2, 4 … 256 seconds. When the counter reaches 512, it
        // is reset to 1 and no retry is scheduled.
        int backOff = MoEUtils.getCurrentExponentialCounter(context);

        if (backOff >= 512) {
            MoEUtils.saveCurrentExponentialCounter(context, 1);
            Logger.e("GCM registration failed miserably so skipping it for now");
            MoEUtils.setRegistrationScheduled(context, false);
            return;
        }

        //schedule new registration
        MoEUtils.saveCurrentExponentialCounter(context, backOff * 2);
        schedulePushRegistration(context, backOff, "MOE_REG_REQ");
        // While this flag is set, isRegistrationScheduled makes later calls return early, so a
        // second retry is not stacked on the first.
        MoEUtils.setRegistrationScheduled(context, true);
    }

    private void schedulePushRegistration(Context context, int delay, String action){
        Intent intentToFire = new Intent(context, MoEPushWorker.class);
        intentToFire.setAction(action);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending intent that has the same
        // action and target. That keeps one alarm per action, so PUSH_REG_FALLBACK and MOE_REG_REQ
        // can both be pending.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device when the alarm fires. Multiplying by 1000L converts seconds
        // to milliseconds in long arithmetic.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L, pendingIntent);
    }

    @Override
    public void logNotificationClicked(Context context, Intent intentToFire) {
        // Goes to the current listener, or to a default one created on first use.
        getMessageListener().logNotificationClicked(context, intentToFire);
    }
}
