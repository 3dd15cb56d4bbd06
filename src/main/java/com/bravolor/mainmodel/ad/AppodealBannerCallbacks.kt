/*
 * Logs every Appodeal banner event and does nothing else, so subclasses override only the events
 * they act on, as AppodealAdProvider does for load and load failure.
 */
package com.bravolor.mainmodel.ad

import com.appodeal.ads.BannerCallbacks
import timber.log.Timber

abstract class AppodealBannerCallbacks:BannerCallbacks {
    override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
        Timber.v("onBannerLoaded")

    }

    override fun onBannerFailedToLoad() {
        Timber.v("onBannerFailedToLoad")

    }

    override fun onBannerShown() {
        Timber.v("onBannerShown")

    }

    override fun onBannerShowFailed() {
        Timber.v("onBannerShowFailed")

    }

    override fun onBannerClicked() {
        Timber.v("onBannerClicked")

    }

    override fun onBannerExpired() {
        Timber.v("onBannerExpired")

    }
}
