/*
 * Writes the live-controller values into their own private preferences file, one key per call.
 * Each setter opens a fresh editor and applies it, so the values are separate writes rather than
 * one update.
 */
package com.bravolor.mainmodel.helper.livecontroller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the "live_controller" part of the cross-promotion version answer: whether it is on, and
 * the package, version, version code, url and cancelable flag it names.
 */
public class LiveController {

    /**
     * Name of the preferences file; all the keys below are stored only in it.
     */
    private static final String SHARED_PREFERENCES = "live_controller_preferences";
    private static final String KEY_STATUS = "key_live_status";
    private static final String KEY_PACKAGE_ID = "key_live_package_id";
    private static final String KEY_VERSION = "key_live_version";
    private static final String KEY_VERSION_CODE = "key_live_version_code";
    private static final String KEY_URL = "key_live_url";
    private static final String KEY_CANCELABLE = "key_live_cancelable";

    /**
     * Every setter goes through here, so all keys land in the same private file.
     */
    private static SharedPreferences.Editor edit(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
    }

    public static void setControllerStatus(Context context, boolean status) {
        // apply updates the in-memory values at once and writes the file in the background, so the
        // call neither blocks nor reports a failure.
        edit(context).putBoolean(KEY_STATUS, status).apply();
    }

    public static void setLivePackageId(Context context, String packageId) {
        edit(context).putString(KEY_PACKAGE_ID, packageId).apply();
    }

    public static void setLiveVersion(Context context, String version) {
        edit(context).putString(KEY_VERSION, version).apply();
    }

    public static void setLiveVersionCode(Context context, int versionCode) {
        edit(context).putInt(KEY_VERSION_CODE, versionCode).apply();
    }

    public static void setLiveUrl(Context context, String url) {
        edit(context).putString(KEY_URL, url).apply();
    }

    public static void setCancelable(Context context, boolean cancelable) {
        edit(context).putBoolean(KEY_CANCELABLE, cancelable).apply();
    }
}
