/*
 * Combines two providers. Interstitials go to the Admob provider, while banners, rewarded ads and
 * adListener go to the Appodeal provider. Setup and teardown run on both, so initialize2 passes
 * the same callback to each and it can run twice.
 */
package com.bravolor.mainmodel.ad

import android.app.Activity
import android.view.View

class AdmobInterstitialAppodealBannerAdProvider(var context: Activity) :AdProvider(){
    /**
     * Both providers are built from the same Activity when this object is created.
     */
    private val admobAdProvider = AdmobAdProvider(context)
    private val appodealAdProvider = AppodealAdProvider(context)

    init {
        sourceType = AdSourceType.InterstitialAdmobBannerAppodeal
    }

    override fun initialize() {
        admobAdProvider.initialize()
        appodealAdProvider.initialize()
    }

    /**
     * Reads and writes only the Appodeal provider's listener. The Admob provider keeps its own
     * listener, which receives its destroy notification.
     */
    override fun getAdListener(): AdListener = appodealAdProvider.adListener

    override fun setAdListener(value: AdListener) {
        appodealAdProvider.adListener = value
    }

    override fun initialize2(callback: () -> Unit) {
        admobAdProvider.initialize2(callback)
        appodealAdProvider.initialize2(callback)
    }

    override fun loadBannerAd() {
        appodealAdProvider.loadBannerAd()
    }

    override fun bannerAdIsShown(): Boolean {
        return appodealAdProvider.bannerAdIsShown()
    }

    override fun destroy() {
        admobAdProvider.destroy()
        appodealAdProvider.destroy()
    }

    override fun initBannerAd() {
        appodealAdProvider.initBannerAd()
    }

    override fun getBannerAdView(): View? {
        return appodealAdProvider.getBannerAdView()
    }

    override fun showInterstitialAd(event: InterstitialAdEvent?) {
        admobAdProvider.showInterstitialAd(event)
    }

    override fun loadInterstitialAd() {
        admobAdProvider.loadInterstitialAd()
    }

    override fun showRewardedAd(event: RewardedAdEvent?) {
        appodealAdProvider.showRewardedAd(event)
    }
}
