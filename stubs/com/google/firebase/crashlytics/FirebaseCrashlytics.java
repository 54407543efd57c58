// Stand-in, in this project, for the Firebase crash-reporting service, which is not rebuilt: logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Only logs keys, user ids and exceptions; Crashlytics instead attaches them to its uploaded crash
 * reports.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + " = " + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, "setCustomKey " + key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "setCustomKey " + key + " = " + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }
}
