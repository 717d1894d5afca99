package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (not served here): keeps the user properties the app sets and
 * logs them; nothing is sent anywhere.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean mCollectionEnabled;
    private final Map<String, String> mUserProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
        Log.d("FirebaseAnalytics", "user property " + name + "=" + value + (mCollectionEnabled ? "" : " (collection off)"));
    }
}
