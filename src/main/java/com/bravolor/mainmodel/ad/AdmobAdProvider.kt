/*
 * Wraps the Google Mobile Ads SDK behind the AdProvider contract. Ad unit ids and the mute flag
 * come from remote config, the SDK is set up on an IO coroutine, and control then goes back to the
 * UI thread. A single adaptive banner view is created lazily, and its SDK events are forwarded to
 * adListener. Interstitial and rewarded ads are loaded into nullable fields that are cleared on
 * load failure, on a failed show or on dismissal, so null means nothing is ready to show.
 */
package com.bravolor.mainmodel.ad

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import com.bravolor.mainmodel.utilities.FirebaseRemoteConfigHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Holds the Activity for its whole lifetime and uses it for SDK setup, the banner view, display
 * metrics and showing full-screen ads.
 */
class AdmobAdProvider(var context: Activity) : AdProvider() {
    private var adView: AdView? = null
    /**
     * Ad unit ids read from remote config by initialize or initialize2. They are null until then,
     * and the load calls fall back to an empty string.
     */
    var bannerAdId: String? = null
    var interstitialAdId: String? = null
    var rewardedAdId: String? = null

    /**
     * Cached full-screen ads. The load callbacks set them, and they are reset to null on load
     * failure, on a failed show or on dismissal.
     */
    private var interstitialAd: InterstitialAd? = null
    private var interstitialAdListener: InterstitialAdListener? = null
    private var rewardedAd: RewardedAd? = null
    private var rewardedAdEvent: ((Boolean) -> Unit)? = null

    init {
        sourceType = AdSourceType.Admob
    }

    /**
     * Does the same setup as initialize, but hands control to callback on the UI thread instead of
     * building the banner. The callback runs even when SDK setup throws, because the catch
     * swallows the exception.
     */
    override fun initialize2(callback: ()->Unit) {
        // Remote config is read on the calling thread before the coroutine starts, so the ids are
        // already set when this method returns.
        bannerAdId = FirebaseRemoteConfigHelper.get(context).getString("banner_ad_unit")
        interstitialAdId = FirebaseRemoteConfigHelper.get(context).getString("interstitial_ad_unit")
        rewardedAdId = FirebaseRemoteConfigHelper.get(context).getString("rewarded_ad_unit")
        val muteSound = FirebaseRemoteConfigHelper.get(context).getBoolean("ad_sound_mute")
        Timber.v("ADMOB MUTE SOUND %s", muteSound)

        // SDK setup runs off the main thread, and a fresh CoroutineScope is not cancelled together
        // with the Activity.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                MobileAds.initialize(context)
                val requestConfiguration = RequestConfiguration.Builder()
                    .setTestDeviceIds(listOf("EFCF8E52260C9589D5511D481E4D186A"))
                    .build()
                MobileAds.setRequestConfiguration(requestConfiguration)

                // When ad_sound_mute is true the volume is 0 and the app is muted; otherwise the
                // volume is full and the app is unmuted.
                MobileAds.setAppVolume(if (muteSound) 0f else 1f)
                MobileAds.setAppMuted(muteSound)
            } catch (ex: Exception) {

            }

            // runOnUiThread posts to the Activity's main thread, so callback never runs on the IO
            // thread.
            context.runOnUiThread {
                callback()
            }
        }
    }

    /**
     * Prepares the banner straight after SDK setup. initBannerAd is posted to the UI thread
     * because it constructs a View.
     */
    override fun initialize() {
        bannerAdId = FirebaseRemoteConfigHelper.get(context).getString("banner_ad_unit")
        interstitialAdId = FirebaseRemoteConfigHelper.get(context).getString("interstitial_ad_unit")
        rewardedAdId = FirebaseRemoteConfigHelper.get(context).getString("rewarded_ad_unit")
        val muteSound = FirebaseRemoteConfigHelper.get(context).getBoolean("ad_sound_mute")
        Timber.v("ADMOB MUTE SOUND %s", muteSound)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                MobileAds.initialize(context)
                val requestConfiguration = RequestConfiguration.Builder()
                    .setTestDeviceIds(listOf("FBB007968B1E289E0F4A95C1A51BFD8B"))
                    .build()

                MobileAds.setRequestConfiguration(requestConfiguration)

                MobileAds.setAppVolume(if (muteSound) 0f else 1f)
                MobileAds.setAppMuted(muteSound)
            } catch (ex: Exception) {

            }

            context.runOnUiThread {
                initBannerAd()
            }
        }
    }

    /**
     * Destroys the banner view if one was created and then notifies adListener. The cached
     * full-screen ads are left untouched.
     */
    override fun destroy() {
        adView?.destroy()

        adListener.onDestroy()
    }

    override fun initBannerAd() {
        Timber.v("initBannerAd")
        // Creates the banner only once; later calls keep the existing view and its listener.
        if (adView == null) {
            Timber.v("initBannerAd 2")
            adView = AdView(context)
            // The size must be set before the first load; see getAdSize.
            adView?.adSize = getAdSize()

            // If setting the unit id throws, the exception is ignored and the view is kept.
            try {
                adView?.adUnitId = bannerAdId ?: ""
            } catch (ex: Exception) {

            }

            // Relays SDK banner events to the provider's adListener.
            adView?.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()

                    adListener.onAdClosed()
                }

                override fun onAdClicked() {
                    super.onAdClicked()

                    adListener.onAdClicked()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    Timber.v("aderror: $adError : " + adError.message + " : " + adError.code)

                    // The SDK error code goes through mapError before it is reported.
                    adListener.onAdLoadFailed(mapError(adError.code))
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Timber.v("onAdLoaded")

                    adListener.onAdLoaded()
                }
            }
        }
    }

    override fun bannerAdIsShown(): Boolean {
        // isShown is true only when the view is attached and visible through its parent chain;
        // with no view the result is false.
        return adView != null && adView?.isShown ?: false
    }

    override fun loadBannerAd() {
        Timber.v("loadBannerAd")
        try {
            // Does nothing until initBannerAd has created the view. Each call builds a fresh
            // request.
            adView?.loadAd(AdRequest.Builder().build())
        } catch (ex : Exception){

        }
    }

    override fun getBannerAdView(): View? {
        return adView
    }

    // Determine the screen width (less decorations) to use for the ad width.
    private fun getAdSize(): AdSize {
        // The width is converted from pixels to dp and truncated. For example, 1080 px at density
        // 2.75 gives 392.7, so a 392 dp anchored adaptive banner for the current orientation.
        val display = context.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels = outMetrics.widthPixels.toFloat()

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    /**
     * Shows a cached ad at once. Otherwise listener1 loads and shows one, and on load failure
     * retries once through listener2, whose onError ends the chain. At most two loads are
     * attempted, and event gets no error callback.
     */
    override fun showInterstitialAd(event: InterstitialAdEvent?) {
        val listener2 = object : InterstitialAdListener {
            override fun onLoadSuccess() {
                showInterstitialAd()
            }

            override fun onShowSuccess() {
                event?.onSuccess()
            }

            override fun onError() {
            }
        }

        val listener1 = object : InterstitialAdListener {
            override fun onLoadSuccess() {
                showInterstitialAd()
            }

            override fun onShowSuccess() {
                event?.onSuccess()
            }

            override fun onError() {
                loadInterstitialAd(listener2)
            }
        }

        // A cached ad, even one preloaded by loadInterstitialAd(), reports to this call's listener.
        if (interstitialAd != null) {
            Timber.v("interstitial: ad loaded. showing...")
            interstitialAdListener = listener1
            showInterstitialAd()
        } else {
            Timber.v("interstitial: ad not loaded. after loading will show...")
            loadInterstitialAd(listener1)
        }


    }

    /**
     * Show errors are logged and dropped; with no cached ad the call does nothing.
     */
    private fun showInterstitialAd() {
        try {
            interstitialAd?.show(context)
        } catch (ex : Exception){
            Timber.v("Alex: showInterstitialAd: " + ex.message)
        }
    }

    /**
     * Preloads without a listener and skips the request when an ad is already cached.
     */
    override fun loadInterstitialAd() {
        if (interstitialAd == null) {
            Timber.v("interstitial: Ad not loaded. loading...")
            loadInterstitialAd(null)
        } else {
            Timber.v("interstitial: Ad already loaded. waiting to show")
        }
    }

    /**
     * Stores the loaded ad and attaches callbacks that clear it once it is dismissed or fails to
     * show, so each ad is shown at most once. The listener, when given, hears of load failure,
     * load success and the ad appearing on screen.
     */
    fun loadInterstitialAd(listener: InterstitialAdListener?) {
        interstitialAdListener = listener
        InterstitialAd.load(
            context,
            interstitialAdId ?: "",
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    listener?.onError()
                }

                override fun onAdLoaded(interstitialAdL: InterstitialAd) {
                    interstitialAd = interstitialAdL

                    interstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdShowedFullScreenContent() {
                                interstitialAdListener?.onShowSuccess()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                interstitialAd = null
                            }

                            override fun onAdDismissedFullScreenContent() {
                                interstitialAd = null
                            }
                        }

                    // onLoadSuccess runs after the field and callbacks are set, so
                    // showInterstitialAd sees the new ad.
                    listener?.onLoadSuccess()
                }
            })
    }

    /**
     * Always loads a fresh rewarded ad instead of reusing a cached one. On failure it retries once
     * through listener2, whose onError reports event.onError. A shown ad reports onRewarded when
     * the user earns the reward, and onError when it is closed early or fails to show.
     */
    override fun showRewardedAd(event: RewardedAdEvent?) {
        val listener2 = object : InterstitialAdListener {
            override fun onLoadSuccess() {
                showRewardedAd { status ->
                    if (status)
                        event?.onRewarded()
                    else
                        event?.onError()
                }
            }

            override fun onShowSuccess() {

            }

            override fun onError() {
                event?.onError()
            }
        }

        val listener1 = object : InterstitialAdListener {
            override fun onLoadSuccess() {
                showRewardedAd { status ->
                    if (status)
                        event?.onRewarded()
                    else
                        event?.onError()
                }
            }

            override fun onShowSuccess() {

            }

            override fun onError() {
                loadRewardedAd(listener2)
            }
        }

        loadRewardedAd(listener1)
    }

    /**
     * The lambda passed to show is the SDK's reward callback, so event(true) comes only when the
     * reward is earned; closing early or a failed show sends event(false). With no ad,
     * event(false) is sent at once.
     */
    private fun showRewardedAd(event: (Boolean) -> Unit) {
        if (rewardedAd != null) {
            rewardedAdEvent = event
            rewardedAd?.show(context) {
                rewardedAdEvent = null
                event(true)
            }
        } else {
            event(false)
        }
    }

    /**
     * Works like the interstitial loader, except that listener is required.
     */
    private fun loadRewardedAd(listener: InterstitialAdListener) {
        RewardedAd.load(
            context,
            rewardedAdId ?: "",
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error.
                    Timber.v("add error: " + adError.message)
                    rewardedAd = null
                    listener.onError()
                }

                override fun onAdLoaded(rewardedAdL: RewardedAd) {
                    Timber.v("Ad was loaded.")
                    rewardedAd = rewardedAdL
                    rewardedAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Timber.v("rewarded: Ad was shown.")
                                listener.onShowSuccess()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when ad fails to show.
                                Timber.v("rewarded: Ad failed to show. " + adError.message)
                                rewardedAd = null
                                rewardedAdEvent?.invoke(false)
                                rewardedAdEvent = null
                            }

                            override fun onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Timber.v("rewarded: Ad was dismissed.")
                                rewardedAd = null
                                rewardedAdEvent?.invoke(false)
                                rewardedAdEvent = null
                            }
                        }

                    listener.onLoadSuccess()
                }
            })
    }

    /**
     * Codes 0, 1, 2, 3 and 8 pass through unchanged; any other code, such as 5, becomes 10.
     */
    override fun mapError(code: Int): Int {
        return when (code) {
            0 -> 0    //INTERNAL_ERROR
            1 -> 1    //INVALID_REQUEST
            3 -> 3    //NO_FILL
            2 -> 2    //NETWORK_ERROR
            8 -> 8
            else -> 10 //Unknown error
        }
    }

    /**
     * Internal hooks used to chain load retries and showing. onShowSuccess fires when full-screen
     * content appears.
     */
    interface InterstitialAdListener{
        fun onLoadSuccess()
        fun onShowSuccess()
        fun onError()
    }
}
