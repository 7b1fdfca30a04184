/*
 * Sends every message to android.util.Log under the single tag PushBackEnd, at verbose, info or
 * error level, optionally with a throwable's stack trace.
 */
package com.moengage.core;

import android.util.Log;

public final class Logger {

    private static final String TAG = "PushBackEnd";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
