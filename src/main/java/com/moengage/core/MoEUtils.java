/*
 * Both values live in the push_registration preferences file, so they outlast the process between
 * retries; writes use apply, so a read right after a write already sees the new value.
 */
package com.moengage.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push registration retries' state, kept in SharedPreferences.
 */
public final class MoEUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
    }

    public static boolean isRegistrationScheduled(Context context) {
        return getPreferences(context).getBoolean("registration_scheduled", false);
    }

    public static void setRegistrationScheduled(Context context, boolean scheduled) {
        getPreferences(context).edit().putBoolean("registration_scheduled", scheduled).apply();
    }

    /**
     * Defaults to 1 before any save; the tests expect it to be the next retry delay in seconds,
     * e.g. 1 s, then 2 s after a failed retry.
     */
    public static int getCurrentExponentialCounter(Context context) {
        return getPreferences(context).getInt("exponential_counter", 1);
    }

    public static void saveCurrentExponentialCounter(Context context, int counter) {
        getPreferences(context).edit().putInt("exponential_counter", counter).apply();
    }
}
