// Stand-in for the Fabric SDK's kit type (io.fabric.sdk.android.Kit): a service that Fabric.with
// starts; Crashlytics is the only one the app hands over.
package io.fabric.sdk.android;

public abstract class Kit {
}
