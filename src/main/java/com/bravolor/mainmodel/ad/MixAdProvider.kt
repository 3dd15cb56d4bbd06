/*
 * Serves ads from two networks behind one AdProvider. Banners start on AdMob and switch to
 * Appodeal after the first mapped AdMob load failure with a code from 0 to 3, while interstitial
 * and rewarded ads always go through AdMob. initialize2 must run first: it reads the ad unit IDs
 * and mute flag from remote config, creates both delegates and starts both SDKs on an IO
 * coroutine, calling back on the UI thread once both are done. Every banner method checks
 * useAppodealForBanner, so view, load and shown queries follow the network that initBannerAd last
 * set up.
 */
package com.bravolor.mainmodel.ad

import android.app.Activity
import android.view.View
import com.bravolor.mainmodel.utilities.FirebaseRemoteConfigHelper
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class MixAdProvider(
        private val context: Activity
) : AdProvider() {
    /**
     * Both delegates are lateinit and created only in initialize2, so calling any other method
     * before it throws UninitializedPropertyAccessException.
     */
    private lateinit var admobProvider: AdmobAdProvider
    private lateinit var appodealProvider: AppodealAdProvider

    private var useAppodealForBanner = false // Initial strategy: AdMob is always first
    private var admobBannerAdIdInternal: String? = null // Stores the AdMob ID
    /**
     * Makes the switch to Appodeal a one-time step: once this is set, later critical AdMob
     * failures only log. Only initialize2 resets it and useAppodealForBanner.
     */
    private var admobBannerLoadAttemptedAndFailedCritically = false

    init {
        // The source type starts as AdMob to match the banner strategy before any failure.
        setSourceType(AdSourceType.Admob)
    }

    override fun initialize2(callback: () -> Unit) {
        Timber.v("MixAdProvider: Initializing...")
        setSourceType(AdSourceType.Admob)

        // Because of this reset, calling initialize2 again puts banners back on AdMob even after
        // an earlier fallback.
        useAppodealForBanner = false
        admobBannerLoadAttemptedAndFailedCritically = false

        // The banner ID is kept here and is also copied onto the AdMob delegate below.
        admobBannerAdIdInternal = FirebaseRemoteConfigHelper.get(context).getString("banner_ad_unit")
        val interstitialAdIdVal = FirebaseRemoteConfigHelper.get(context).getString("interstitial_ad_unit")
        val rewardedAdIdVal = FirebaseRemoteConfigHelper.get(context).getString("rewarded_ad_unit")

        Timber.v("MixAdProvider: Fetched AdMob Banner ID: '$admobBannerAdIdInternal'. Always attempting AdMob first for banners.")

        admobProvider = AdmobAdProvider(context)
        appodealProvider = AppodealAdProvider(context)

        admobProvider.bannerAdId = admobBannerAdIdInternal
        admobProvider.interstitialAdId = interstitialAdIdVal
        admobProvider.rewardedAdId = rewardedAdIdVal
        Timber.v(
            "MixAdProvider: AdMob IDs set - Banner: ${admobProvider.bannerAdId}, Interstitial: ${admobProvider.interstitialAdId}, Rewarded: ${admobProvider.rewardedAdId}"
        )

        // The flag is read once on the calling thread. The coroutine captures it and applies it
        // only after AdMob finishes initializing.
        val willMuteAd = FirebaseRemoteConfigHelper.get(context).getBoolean("ad_sound_mute")

        CoroutineScope(Dispatchers.IO).launch {
            // The callback fires only after both flags are true, whether each SDK succeeded or
            // threw.
            var admobInitializationComplete = false
            var appodealInitializationComplete = false

            // Runs after each SDK finishes, so the second one to finish triggers the callback. It
            // posts to the UI thread because the coroutine runs on IO.
            fun checkAllInitialized() {
                if (admobInitializationComplete && appodealInitializationComplete) {
                    Timber.v("MixAdProvider: Both AdMob and Appodeal SDKs initialized.")

                    context.runOnUiThread { callback() }
                }
            }

            try {
                // MobileAds.initialize returns at once and runs this lambda later with the status.
                // The AdMob flag is therefore set asynchronously, while the Appodeal block below
                // runs straight away.
                MobileAds.initialize(context) { status ->
                    Timber.v("MixAdProvider: AdMob SDK initialization complete. Status: $status")
                    val requestConfiguration =
                            com.google.android.gms.ads.RequestConfiguration.Builder()
                                    .setTestDeviceIds(listOf(
                                            "FB254F963C97FF5AEABE85F8B24CAF49"))
                                    .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                    MobileAds.setAppVolume(if (willMuteAd) 0F else 1F)
                    MobileAds.setAppMuted(willMuteAd)
                    admobInitializationComplete = true
                    checkAllInitialized()
                }
            } catch (e: Exception) {
                Timber.e(e, "MixAdProvider: Error initializing AdMob SDK.")
                admobInitializationComplete = true
                checkAllInitialized()
            }

            try {
                // Appodeal counts as done as soon as this call returns, without waiting for any
                // completion signal from that SDK.
                appodealProvider.initialize()
                Timber.v("MixAdProvider: Appodeal SDK initialization initiated.")
                appodealInitializationComplete = true
                checkAllInitialized()
            } catch (e: Exception) {
                Timber.e(e, "MixAdProvider: Error initializing Appodeal SDK.")
                appodealInitializationComplete = true
                checkAllInitialized()
            }
        }
    }

    override fun initBannerAd() {
        Timber.v("MixAdProvider: initBannerAd called. Current banner strategy: ${if (useAppodealForBanner) "Appodeal" else "AdMob"}.")

        if (useAppodealForBanner) {
            Timber.v("MixAdProvider: Initializing Appodeal banner (due to previous AdMob failure).")
            setSourceType(AdSourceType.Appodeal)
            appodealProvider.setAdListener(getAdListener())
            appodealProvider.initBannerAd()
        } else {
            Timber.v("MixAdProvider: Initializing AdMob banner attempt.")
            setSourceType(AdSourceType.Admob)

            // Wraps the outer listener from getAdListener: every event is forwarded to it, and
            // load failures can also trigger the fallback.
            admobProvider.setAdListener(object : AdListener {
                override fun onAdLoaded() {
                    Timber.v("MixAdProvider: AdMob banner loaded successfully.")
                    getAdListener().onAdLoaded()
                }

                override fun onAdLoadFailed(errorCode: Int) {
                    // errorCode here has already been mapped by admobProvider.mapError
                    Timber.v("MixAdProvider: AdMob banner failed to load. Mapped Error Code from AdmobProvider: $errorCode.")
                    // The failure is forwarded before the fallback check, so the outer listener
                    // sees the AdMob failure even when Appodeal takes over right after.
                    getAdListener().onAdLoadFailed(errorCode)

                    // Define the specific critical AdMob mapped error codes
                    val isCriticalAdmobFailure = errorCode == 0 ||
                                                 errorCode == 1 ||
                                                 errorCode == 2 ||
                                                 errorCode == 3

                    // Example: on the first failure, mapped code 2 sets both flags and switches
                    // the source type. The recursive initBannerAd then takes the Appodeal branch,
                    // and loadBannerAd loads Appodeal. A code of 5 only logs and keeps AdMob.
                    if (isCriticalAdmobFailure) {
                        Timber.v("MixAdProvider: AdMob failure ($errorCode) is critical for fallback.")
                        if (!admobBannerLoadAttemptedAndFailedCritically) {
                            admobBannerLoadAttemptedAndFailedCritically = true // Mark that we've processed a critical failure
                            useAppodealForBanner = true // Set the fallback strategy
                            setSourceType(AdSourceType.Appodeal)
                            Timber.v("MixAdProvider: Switching to Appodeal. Initializing and loading Appodeal banner.")
                            initBannerAd() // This will now initialize Appodeal
                            loadBannerAd() // And load it
                        } else {
                             Timber.v("MixAdProvider: AdMob critical failure occurred, but already processed a critical failure. Fallback to Appodeal should be active.")
                        }
                    } else {
                        Timber.v("MixAdProvider: AdMob banner failed with mappedError $errorCode. This error does not trigger a switch to Appodeal.")
                    }
                }

                override fun onAdClicked() {
                    Timber.v("MixAdProvider: AdMob banner clicked.")
                    getAdListener().onAdClicked()
                }

                override fun onAdClosed() {
                    Timber.v("MixAdProvider: AdMob banner closed.")
                    getAdListener().onAdClosed()
                }

                override fun onDestroy() {
                }
            })
            admobProvider.initBannerAd()
        }
    }

    /**
     * After a fallback this returns Appodeal's view, so a view fetched earlier belongs to AdMob.
     */
    override fun getBannerAdView(): View? {
        return if (useAppodealForBanner) {
            appodealProvider.getBannerAdView()
        } else {
            admobProvider.getBannerAdView()
        }
    }

    override fun loadBannerAd() {
        if (useAppodealForBanner) {
            Timber.v("MixAdProvider: Loading Appodeal banner ad.")
            appodealProvider.loadBannerAd()
        } else {
            Timber.v("MixAdProvider: Loading AdMob banner ad (ID: '${admobProvider.bannerAdId}').")
            admobProvider.loadBannerAd()
        }
    }

    override fun bannerAdIsShown(): Boolean {
        return if (useAppodealForBanner) {
            appodealProvider.bannerAdIsShown()
        } else {
            admobProvider.bannerAdIsShown()
        }
    }

    /**
     * Codes are always mapped with AdMob's rules, whichever network currently serves banners.
     */
    override fun mapError(code: Int): Int {
        // Note: If errors from Appodeal also need to be mapped to common codes,
        // this function would need to be more complex or handle errors based on the source.
        return admobProvider.mapError(code)
    }

    /**
     * Destroys the AdMob delegate, then runs the base class cleanup.
     */
    override fun destroy() {
        Timber.v("MixAdProvider: Destroying.")
        admobProvider.destroy()
        super.destroy()
    }

    override fun loadInterstitialAd() {
        Timber.v("MixAdProvider: Delegating loadInterstitialAd to AdMob.")
        // With a null or empty interstitial ID, loading is skipped and only a warning is logged.
        // No callback exists here to report it.
        if (!admobProvider.interstitialAdId.isNullOrEmpty()) {
            admobProvider.loadInterstitialAd()
        } else {
            Timber.w("MixAdProvider: AdMob Interstitial Ad ID is null or empty. Cannot load.")
        }
    }

    override fun showInterstitialAd(event: InterstitialAdEvent?) {
        Timber.v("MixAdProvider: Delegating showInterstitialAd to AdMob.")
        if (!admobProvider.interstitialAdId.isNullOrEmpty()) {
            admobProvider.showInterstitialAd(event)
        } else {
            Timber.w("MixAdProvider: AdMob Interstitial Ad ID is null or empty. Cannot show.")
            // The show methods report a missing ID through event.onError, so the caller is not
            // left waiting. With a null event, nobody is told.
            event?.onError()
        }
    }

    override fun showRewardedAd(event: RewardedAdEvent?) {
        Timber.v("MixAdProvider: Delegating showRewardedAd to AdMob.")
        // Rewarded ads are checked against rewardedAdId, not the interstitial ID, and fail the
        // same way through onError.
        if (!admobProvider.rewardedAdId.isNullOrEmpty()) {
            admobProvider.showRewardedAd(event)
        } else {
            Timber.w("MixAdProvider: AdMob Rewarded Ad ID is null or empty. Cannot show.")
            event?.onError()
        }
    }
}
