// Stand-in for Google Mobile Ads, which no registry here serves: an interstitial that "loads" on the
// next pass of the main looper and "shows" by calling its listener, with no network and no real ads.
// The log of loads and shows, by ad unit id, lets a test see what the app asked for.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {

    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(adRequest: AdRequest) {
        isLoading = true
        log.add("load:$adUnitId")
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            isLoaded = true
            adListener.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        log.add("show:$adUnitId")
        adListener.onAdOpened()
        adListener.onAdClosed()
    }

    companion object {
        val log = mutableListOf<String>()
    }
}
