// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): there is no service
// behind it, so starting the kits only logs which ones the app asked for.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
