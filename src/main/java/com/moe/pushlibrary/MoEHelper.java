/*
 * Records analytics events as one growing JSON array in the push_events SharedPreferences file.
 * The Delegate builds each entry from a name, a Bundle of attributes and the current time, and
 * logPushFailureEvent is a shorthand for a PUSH_FAILURE event with a single reason attribute.
 */
package com.moe.pushlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.moengage.core.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoEHelper {

    private static final MoEHelper INSTANCE = new MoEHelper();
    private final Delegate delegate = new Delegate();

    /**
     * The context is not used; every call returns the one instance created when the class loads.
     */
    public static MoEHelper getInstance(Context context) {
        return INSTANCE;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Records events as a JSON array of {name, attributes, time} in SharedPreferences.
     */
    public static class Delegate {

        public void logPushFailureEvent(Context context, String reason) {
            Bundle attributes = new Bundle();
            attributes.putString("reason", reason);
            trackEvent(context, "PUSH_FAILURE", attributes);
        }

        public void trackEvent(Context context, String name, Bundle attributes) {
            SharedPreferences store = context.getSharedPreferences("push_events", Context.MODE_PRIVATE);
            try {
                JSONObject attributesJson = new JSONObject();
                for (String key : attributes.keySet()) {
                    attributesJson.put(key, JSONObject.wrap(attributes.get(key)));
                }
                // Each call reads the whole stored array, appends one entry and writes it all
                // back, so an empty store starts from "[]"; e.g. a first failure gives
                // [{"name":"PUSH_FAILURE","attributes":{"reason":"INVALID_SENDER"},"time":...}].
                JSONArray events = new JSONArray(store.getString("events", "[]"));
                events.put(new JSONObject().put("name", name).put("attributes", attributesJson)
                        .put("time", System.currentTimeMillis()));
                store.edit().putString("events", events.toString()).apply();
            } catch (JSONException e) {
                Logger.e("MoEHelper:trackEvent", e);
            }
        }
    }
}
