/*
 * Each getInstance call makes a new object over the application context, yet all of them share
 * state, because it lives in the one push_config preferences file and in the manifest meta-data.
 */
package com.moengage.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Push state in SharedPreferences, and the app's SENDER_ID and GCM_REGISTRATION_ENABLED meta-data.
 */
public class ConfigurationProvider {

    private final Context context;
    private final SharedPreferences preferences;

    private ConfigurationProvider(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("push_config", Context.MODE_PRIVATE);
    }

    public static ConfigurationProvider getInstance(Context context) {
        return new ConfigurationProvider(context.getApplicationContext());
    }

    public String getGCMToken() {
        return preferences.getString("gcm_token", null);
    }

    public void setGCMToken(String token) {
        preferences.edit().putString("gcm_token", token).apply();
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean("device_registered", false);
    }

    public void setDeviceRegistered(boolean registered) {
        preferences.edit().putBoolean("device_registered", registered).apply();
    }

    /**
     * Bundle.get is used rather than getString because a numeric manifest value such as 1234 is
     * stored as an Integer, for which getString would give null; String.valueOf turns it into
     * "1234".
     */
    public String getSenderIdIfAny() {
        Object senderId = getMetaData().get("SENDER_ID");
        return senderId == null ? null : String.valueOf(senderId);
    }

    public boolean isGCMRegistrationEnabled() {
        // A missing key counts as enabled.
        return getMetaData().getBoolean("GCM_REGISTRATION_ENABLED", true);
    }

    private Bundle getMetaData() {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // Bundle.EMPTY stands in when the app declares no meta-data or its package can't be
            // found, so both callers look up keys without a null check.
            return metaData == null ? Bundle.EMPTY : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }
}
