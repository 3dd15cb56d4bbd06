/*
 * Reads the Appodeal key and a mute flag from remote config, initializes the SDK against the given
 * Activity and adapts the SDK's load and show calls to the AdProvider contract. Initialize must
 * run before the banner view, banner callbacks or any show call are used. Banner results reach
 * adListener, while interstitial and rewarded results go to the event objects passed in. When
 * nothing is loaded yet, interstitial and rewarded shows retry once after a delay.
 */
package com.bravolor.mainmodel.ad

import android.app.Activity
import android.os.Handler
import android.view.View
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerView
import com.appodeal.ads.RewardedVideoCallbacks
import com.appodeal.ads.utils.Log
import com.bravolor.mainmodel.utilities.FirebaseRemoteConfigHelper
import timber.log.Timber

class AppodealAdProvider(var context: Activity) : AdProvider() {

    private var apiKey: String? = null
    /**
     * Set only by initialize when the key is non-empty and the activity is not finishing;
     * otherwise getBannerAdView returns null.
     */
    private var bannerView: BannerView? = null


    init {
        setSourceType(AdSourceType.Appodeal)
    }

    /**
     * The callback fires as soon as initialize returns, not when the SDK's own initialization
     * callback completes.
     */
    override fun initialize2(callback: () -> Unit) {
        initialize()
        callback()
    }

    override fun initialize() {
        apiKey = FirebaseRemoteConfigHelper.get(context).getString("appodeal_api_key")
        val muteSound =
            FirebaseRemoteConfigHelper.get(context).getBoolean("ad_sound_mute")
        Timber.v("API KEY: %s", apiKey)
        Timber.v("MUTE SOUND %s", muteSound)

        val apiKeyValue = apiKey
        // A missing or empty key returns early, leaving the SDK uninitialized and bannerView null.
        if (apiKeyValue.isNullOrEmpty()) {
            return
        }
        Appodeal.setLogLevel(Log.LogLevel.verbose)
        // The SDK is bound to this Activity, so nothing is set up once it is finishing.
        if (!context.isFinishing) {
            Appodeal.initialize(
                context,
                apiKeyValue,
                Appodeal.INTERSTITIAL or Appodeal.BANNER or Appodeal.REWARDED_VIDEO
            ) {

            }
            Appodeal.muteVideosIfCallsMuted(muteSound)
            Timber.v("hasanad: Appodeal initialize")
            bannerView = Appodeal.getBannerView(context)
        }

    }

    override fun getBannerAdView(): View? {
        return bannerView
    }

    /**
     * Banner load results are forwarded to adListener, and a failure is reported as code 10;
     * register these before loadBannerAd so results have somewhere to go.
     */
    override fun initBannerAd() {
        Appodeal.setBannerCallbacks(object : AppodealBannerCallbacks() {
            override fun onBannerFailedToLoad() {
                adListener.onAdLoadFailed(10)
                Timber.v("onBannerFailedToLoad")
            }

            override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
                adListener.onAdLoaded()
                Timber.v("onBannerLoaded")
            }
        })
    }


    /**
     * When the banner is not loaded, show is called; when it is already loaded, it is destroyed
     * and a failure with code 10 is reported.
     */
    override fun loadBannerAd() {
        Timber.v("hasanad: Appdeal loadBannerAd")
        if (!Appodeal.isLoaded(Appodeal.BANNER_VIEW)) {
            Appodeal.show(context, Appodeal.BANNER_VIEW)
            Timber.v("loadBannerAd")
        } else {
            Timber.v("hasanad: appodeal destroy")
            Appodeal.destroy(Appodeal.BANNER_VIEW)
            adListener.onAdLoadFailed(10)
        }

    }

    /**
     * onSuccess fires only when show returns true, and no event is sent when the ad is still not
     * loaded after the retry.
     */
    override fun showInterstitialAd(event: InterstitialAdEvent?) {
        try {
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                val result = Appodeal.show(context, Appodeal.INTERSTITIAL)
                if (result)
                    event?.onSuccess()
            } else {
                // Handler() posts to the calling thread's Looper, so the retry runs on that thread
                // 1000 ms later.
                Handler().postDelayed({

                    if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {

                        val result = Appodeal.show(
                            context,
                            Appodeal.INTERSTITIAL
                        )
                        if (result)
                            event?.onSuccess()

                    }
                }, 1000)

            }
        } catch (e: Exception) {

        }
    }

    /**
     * Each call replaces the previously registered callbacks, and only a finished video leads to
     * onRewarded.
     */
    override fun showRewardedAd(event: RewardedAdEvent?) {
        Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
            override fun onRewardedVideoShown() {

            }

            override fun onRewardedVideoFailedToLoad() {

            }

            override fun onRewardedVideoShowFailed() {
                event?.onError()
            }

            override fun onRewardedVideoFinished(amount: Double, currency: String) {
                event?.onRewarded()
            }

            override fun onRewardedVideoClosed(finished: Boolean) {

            }

            override fun onRewardedVideoExpired() {

            }

            override fun onRewardedVideoClicked() {

            }

            override fun onRewardedVideoLoaded(isPrecache: Boolean) {

            }
        })
        showRewardedAd { success ->
            if (!success) {
                event?.onError()
            }
        }

    }

    /**
     * The helper only ever reports false: the ad is still not loaded after 3000 ms, or the
     * immediate or delayed show fails.
     */
    private fun showRewardedAd(event: (Boolean) -> Unit) {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            if (!Appodeal.show(context, Appodeal.REWARDED_VIDEO)) event(false)
        } else {
            //wait for ad loading
            Handler().postDelayed({
                if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    val result = Appodeal.show(
                        context,
                        Appodeal.REWARDED_VIDEO
                    )
                    if (!result) event(false)
                } else {
                    event(false)
                }
            }, 3000)

        }

    }

    /**
     * Always returns false, whatever the banner's state.
     */
    override fun bannerAdIsShown(): Boolean {

        return false
    }

}
