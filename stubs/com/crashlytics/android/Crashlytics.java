// Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics): there is no
// reporting service here, so an exception handed to it is written to the log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
