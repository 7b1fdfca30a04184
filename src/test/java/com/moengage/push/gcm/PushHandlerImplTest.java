/*
 * Robolectric tests that drive PushHandlerImpl against the stub Play services classes and check
 * its effects through shared state: the token and registered flag in ConfigurationProvider, the
 * retry counter in MoEUtils, the shadow AlarmManager's alarms, services started on the context,
 * posted notifications and the events MoEHelper stores. Background work runs by starting
 * MoEPushWorker with an intent the test captured and then idling every looper, so each step of a
 * broadcast, alarm or refresh flow runs in order.
 */
package com.moengage.push.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.moengage.config.ConfigurationProvider;
import com.moengage.core.MoEUtils;
import com.moengage.pushbase.push.MoEPushWorker;
import com.moengage.pushbase.push.PushMessageListener;
import com.moengage.receiver.MoEInstanceIDListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerImplTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ConfigurationProvider provider = ConfigurationProvider.getInstance(context);
    private final Bundle metaData = new Bundle();
    private PushHandlerImpl handler;

    @Before
    public void setUp() {
        // The test's own Bundle becomes the app's meta-data, so a later put such as SENDER_ID is
        // seen by ConfigurationProvider, which rereads the meta-data on every query.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        // replaces the shared handler and a listener that an earlier test set
        handler = new PushHandlerImpl();
    }

    @Test
    public void registrationStoresAndReturnsTheToken() {
        metaData.putString("SENDER_ID", "1234");
        String token = handler.registerForPushToken(context);
        assertNotNull(token);
        assertEquals(token, provider.getGCMToken());
        assertTrue(provider.isDeviceRegistered());
    }

    @Test
    public void aFailedRegistrationSchedulesARetryAndRecordsTheFailure() throws Exception {
        // INVALID_SENDER matches the message of the IOException the InstanceID stub throws when it
        // gets no sender, and the first retry comes after 1 s.
        assertNull(handler.registerForPushToken(context));
        assertAlarm("MOE_REG_REQ", 1);
        JSONObject event = lastEvent();
        assertEquals("PUSH_FAILURE", event.getString("name"));
        assertEquals("INVALID_SENDER", event.getJSONObject("attributes").getString("reason"));
    }

    @Test
    public void theFiredRetryClearsItsFlagSoTheNextFailureDoublesTheDelay() {
        // Firing the alarm starts the worker with MOE_REG_REQ, which clears the scheduled flag and
        // registers again. That attempt also fails and, with the flag clear, schedules the next
        // retry at twice the delay.
        handler.registerForPushToken(context);
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(assertAlarm("MOE_REG_REQ", 1));
        runWorker(shadowOf(context).getNextStartedService());
        assertAlarm("MOE_REG_REQ", 2);
    }

    @Test
    public void theBackOffEndsAt512() {
        // At a counter of 512 no further retry is scheduled, and the counter is reset to 1 for the
        // next series.
        MoEUtils.saveCurrentExponentialCounter(context, 512);
        handler.registerForPushToken(context);
        assertNull(nextAlarm());
        assertEquals(1, MoEUtils.getCurrentExponentialCounter(context));
    }

    @Test
    public void anEmptyTokenGivesNullWithoutStoringOrRetrying() {
        metaData.putString("SENDER_ID", "1234");
        // The stub returns a stored empty token as it is, since only a missing entry gets a new
        // UUID; commit writes it before registration reads it.
        context.getSharedPreferences("com.google.android.gms.iid", 0).edit().putString("1234|GCM", "").commit();
        assertNull(handler.registerForPushToken(context));
        assertFalse(provider.isDeviceRegistered());
        assertNull(nextAlarm());
    }

    @Test
    public void theFallbackAlarmIsSetOnlyWhenEnabledAndNoTokenIsStored() {
        // Each case changes one condition, and the meta-data keys stay set for the rest of this
        // test; when the fallback alarm is set, it fires after 2 s.
        provider.setGCMToken("stored");
        handler.setPushRegistrationFallback(context);
        assertNull(nextAlarm());
        provider.setGCMToken(null);
        metaData.putBoolean("GCM_REGISTRATION_ENABLED", false);
        handler.setPushRegistrationFallback(context);
        assertNull(nextAlarm());
        metaData.putBoolean("GCM_REGISTRATION_ENABLED", true);
        handler.setPushRegistrationFallback(context);
        assertAlarm("PUSH_REG_FALLBACK", 2);
    }

    @Test
    public void deleteClearsTheTokenHereAndAtInstanceID() {
        metaData.putString("SENDER_ID", "1234");
        String token = handler.registerForPushToken(context);
        // The check accepts any value other than the old token, including null.
        handler.deleteToken(context, null);
        assertNull(provider.getGCMToken());
        assertNotEquals(token, handler.getPushToken(context));
    }

    @Test
    public void aPushBroadcastIsShownAsANotification() {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Sale").putExtra("message", "Half price"));
        // Idling the main looper delivers the broadcast, which starts the worker. The worker's
        // completeWakefulIntent releases the wake lock, which the next assertion checks.
        shadowOf(Looper.getMainLooper()).idle();
        runWorker(shadowOf(context).getNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = notifications().get(0);
        assertEquals("Sale", shadowOf(notification).getContentTitle().toString());
        assertEquals("Half price", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void aMessageOfAnotherTypeIsDropped() {
        // The stub's getMessageType returns the message_type extra, and deleted_messages is not
        // the gcm type, so no notification is posted.
        runWorker(new Intent(context, MoEPushWorker.class).setAction("SHOW_NOTIFICATION")
                .putExtra("message_type", "deleted_messages"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aRegistrationIntentGetsItsTokenStored() {
        // The registration intent reaches the worker with no action and a registration_id extra,
        // the branch that hands the token to refreshTokenInternal.
        handler.handlePushPayload(context, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "abc"));
        runWorker(shadowOf(context).getNextStartedService());
        assertEquals("abc", provider.getGCMToken());
    }

    @Test
    public void aTokenRefreshRegistersThroughTheWorker() {
        metaData.putString("SENDER_ID", "1234");
        // The InstanceID action makes the stub base service call onTokenRefresh, which is expected
        // to start the worker with MOE_REG_REFRESH.
        Robolectric.buildService(MoEInstanceIDListener.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        Intent work = shadowOf(context).getNextStartedService();
        assertEquals("MOE_REG_REFRESH", work.getAction());
        runWorker(work);
        assertNotNull(provider.getGCMToken());
    }

    @Test
    public void offLoadToWorkerStartsTheWorkerWithTheAction() {
        handler.offLoadToWorker(context, "PUSH_REG_FALLBACK");
        assertEquals("PUSH_REG_FALLBACK", shadowOf(context).getNextStartedService().getAction());
    }

    @Test
    public void aCustomListenerGetsTheMessagesAndAnythingElseIsIgnored() {
        List<Bundle> received = new ArrayList<>();
        handler.setMessageListener(new PushMessageListener() {
            @Override
            public void onMessagereceived(Context context, Bundle payload) {
                received.add(payload);
            }
        });
        // A non-listener argument is ignored, so the anonymous listener set just above still gets
        // the payload.
        handler.setMessageListener("not a listener");
        Bundle payload = new Bundle();
        payload.putString("title", "Hi");
        handler.handlePushPayload(context, payload);
        runWorker(shadowOf(context).getNextStartedService());
        assertEquals("Hi", received.get(0).getString("title"));
    }

    @Test
    public void aNotificationClickIsRecorded() throws Exception {
        // The intent's extras become the attributes of the event that MoEHelper stores.
        handler.logNotificationClicked(context, new Intent().putExtra("title", "Sale"));
        JSONObject event = lastEvent();
        assertEquals("NOTIFICATION_CLICKED", event.getString("name"));
        assertEquals("Sale", event.getJSONObject("attributes").getString("title"));
    }

    /** Runs the worker as the host does, on the service's own thread. */
    private void runWorker(Intent intent) {
        Robolectric.buildService(MoEPushWorker.class, intent).create().startCommand(0, 1);
        // IntentService runs onHandleIntent on its own thread's looper, so every looper is idled,
        // not just the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private ScheduledAlarm nextAlarm() {
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    private ScheduledAlarm assertAlarm(String action, int delaySeconds) {
        ScheduledAlarm alarm = nextAlarm();
        assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The window allows up to 500 ms between scheduling and this check; e.g. for 2 s it
        // accepts a delay from 1501 to 2000 ms.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(delay > delaySeconds * 1000L - 500 && delay <= delaySeconds * 1000L);
        return alarm;
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private JSONObject lastEvent() throws Exception {
        // Mode 0 is MODE_PRIVATE; the last entry is the newest, since trackEvent appends.
        JSONArray events = new JSONArray(context.getSharedPreferences("push_events", 0).getString("events", "[]"));
        return events.getJSONObject(events.length() - 1);
    }
}
