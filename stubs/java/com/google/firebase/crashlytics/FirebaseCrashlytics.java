/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), a crash reporting
 * service of Google's that cannot be had here: recorded exceptions go to the device log and
 * nowhere else. Only the members the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Исключение записано в журнал (отчёты не отправляются)", throwable);
    }
}
