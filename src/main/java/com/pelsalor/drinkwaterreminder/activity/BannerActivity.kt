/*
 * Base activity that sets the subclass's layout and then shows or hides the banner ad in it. Every
 * subclass layout must therefore contain an AdView with id adBanner.
 */
package com.pelsalor.drinkwaterreminder.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.app.prefs

abstract class BannerActivity : AppCompatActivity() {
    abstract var layoutId: Int

    fun hideBanner() {
        findViewById<AdView>(R.id.adBanner).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before the findViewById calls below, which look up adBanner in this
        // layout.
        setContentView(layoutId)

        // When ads are off, the banner is hidden and no ad request is built or loaded.
        if (prefs.areAdsOff) {
            findViewById<AdView>(R.id.adBanner).visibility = View.GONE
        } else {
            // Show banner and build the ad request
            findViewById<AdView>(R.id.adBanner).visibility = View.VISIBLE
            val adBuilder = AdRequest.Builder()
            // Without consent, the request carries the AdMob extra npa=1, which asks for
            // non-personalized ads.
            if (prefs.adsConsentGiven.not()) {
                adBuilder.addNetworkExtrasBundle(
                    AdMobAdapter::class.java,
                    Bundle().apply { putString("npa", "1") }
                )
            }
            findViewById<AdView>(R.id.adBanner).loadAd(adBuilder.build())
        }
    }
}
