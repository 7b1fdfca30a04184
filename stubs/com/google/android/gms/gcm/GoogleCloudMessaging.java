// Stand-in for Google Play services' GoogleCloudMessaging, which no reachable registry serves. It
// registers through the same token store as the InstanceID stand-in.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final InstanceID instanceID;

    private GoogleCloudMessaging(Context context) {
        instanceID = InstanceID.getInstance(context);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * This stub reads message_type whatever the intent's action; Play services' version gives null
     * unless the action is com.google.android.c2dm.intent.RECEIVE.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }

    public String register(String... senderIds) throws IOException {
        return instanceID.getToken(String.join(",", senderIds), INSTANCE_ID_SCOPE, null);
    }

    public void unregister() throws IOException {
        instanceID.deleteInstanceID();
    }
}
