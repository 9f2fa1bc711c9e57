/*
 * Base activity that adds an interstitial ad on top of the banner: the manager, built lazily with
 * this activity as context and callback, loads on every resume and is shown when a subclass calls
 * showInter.
 */
package com.pelsalor.drinkwaterreminder.activity

import android.os.Bundle
import com.pelsalor.drinkwaterreminder.ads.InterAdManager
import com.pelsalor.drinkwaterreminder.ads.InterCallback

abstract class AdsActivity : BannerActivity(), InterCallback {
    private val interManager by lazy {
        InterAdManager(this, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        interManager.loadInterstitial()
    }

    fun showInter() {
        interManager.showInterstitial()
    }

    /** --------------------------------------------------------[InterCallback] */
    override fun onInterReadyToShow() {}
    /**
     * Empty callbacks; subclasses may override any of them.
     */
    override fun onInterClosed() {}
    override fun onInterFailedToLoad() {}
    /** -----------------------------------------------------[InterCallback].end */
}
