/*
 * onMessagereceived posts one auto-cancelling notification built from the payload's title and
 * message, and logNotificationClicked records a NOTIFICATION_CLICKED event through MoEHelper with
 * the clicked intent's extras.
 */
package com.moengage.pushbase.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moe.pushlibrary.MoEHelper;

/**
 * Shows push messages as notifications. Apps may extend it and hand it to
 * PushHandlerImpl.setMessageListener.
 */
public class PushMessageListener {

    public void onMessagereceived(Context context, Bundle payload) {
        // The millisecond clock, truncated to int, serves as both the notification id and the
        // PendingIntent request code. Each message therefore gets its own notification, and
        // FLAG_UPDATE_CURRENT does not overwrite another notification's extras.
        int notificationId = (int) System.currentTimeMillis();
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(payload.getString("title"))
                .setContentText(payload.getString("message"))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true);
        // a tap opens the launch activity with the payload, the intent for logNotificationClicked
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launcher activity the notification is still posted, just without a tap action.
        if (launchIntent != null) {
            launchIntent.putExtras(payload);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }

    public void logNotificationClicked(Context context, Intent intent) {
        // Extras are null for an intent that has none; Bundle.EMPTY keeps trackEvent's keySet loop
        // from failing.
        Bundle payload = intent.getExtras();
        MoEHelper.getInstance(context).getDelegate().trackEvent(context, "NOTIFICATION_CLICKED",
                payload == null ? Bundle.EMPTY : payload);
    }
}
