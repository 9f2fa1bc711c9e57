/*
 * Loads and shows one interstitial ad for an activity and reports outcomes through InterCallback.
 * showInterstitial shows a loaded ad at once; otherwise it sets shouldShowInter and starts a load
 * or waits for the running one. The listener then shows the ad on load or reports failure,
 * clearing the flag either way, so a plain preload is never shown unasked. When prefs.areAdsOff is
 * set, loading is skipped and showInterstitial reports ready immediately. Without stored consent,
 * requests ask for non-personalized ads.
 */
package com.pelsalor.drinkwaterreminder.ads

import android.os.Bundle
import android.util.Log
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.app.TAGG
import com.pelsalor.drinkwaterreminder.app.prefs

class InterAdManager(
    private val activity: AppCompatActivity,
    private val callback: InterCallback,
    @StringRes private val interIdResId: Int = R.string.admob_inter_unit_id
) {
    private val interstitialAd: InterstitialAd = InterstitialAd(activity).apply {
        adUnitId = activity.getString(interIdResId)
        adListener = object : AdListener() {
            override fun onAdClosed() {
                Log.d(TAGG, "onAdClosed")
                callback.onInterClosed()
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(TAGG, "onAdFailedToLoad: $errorCode")
                // Failure is reported only for a load that a show request was waiting on; a failed
                // preload stays silent.
                if (shouldShowInter) {
                    callback.onInterFailedToLoad()
                    shouldShowInter = false
                }
            }
            override fun onAdLoaded() {
                Log.d(TAGG, "onAdLoaded")
                if (shouldShowInter) {
                    showInterstitial()
                    shouldShowInter = false
                }
            }
            // Uses the same ready callback that showInterstitial fires when ads are off, so
            // callers handle both paths alike.
            override fun onAdOpened() {
                callback.onInterReadyToShow()
            }
        }
    }

    /**
     * True while a show request waits for a pending or newly started load.
     */
    private var shouldShowInter = false

    fun isInterReady(): Boolean = interstitialAd.isLoaded

    fun loadInterstitial() {
        if (prefs.areAdsOff) return

        Log.d(TAGG, "loadInterstitial")
        // Skipping both loaded and loading states keeps at most one request in flight.
        if (interstitialAd.isLoaded) {
            // already loaded
        } else if (!interstitialAd.isLoading) {
            val adRequestBuilder = AdRequest.Builder()
            if (!prefs.adsConsentGiven) {
                // inform the AdMob SDK to create NON personalized ads.
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            interstitialAd.loadAd(adRequestBuilder.build())
        }
    }

    /** If ad is loaded shows it, otherwise starts loading it. */
    fun showInterstitial() {
        if (prefs.areAdsOff) {
            callback.onInterReadyToShow()
            return
        }
        Log.d(TAGG, "showInterstitial")
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
            // Cleared so a later reload's onAdLoaded does not show an ad nobody asked for.
            shouldShowInter = false
        } else if (interstitialAd.isLoading) {
            // onAdLoaded calls this method when shouldShowInter is set
            shouldShowInter = true
        } else {
            shouldShowInter = true
            loadInterstitial()
        }
    }
}
