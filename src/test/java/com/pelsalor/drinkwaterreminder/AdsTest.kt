/*
 * Robolectric tests for ads and the remove-ads purchase. They drive real activities and read
 * InterstitialAd.log, a shared list of load and show entries. They cover banner requests under
 * consent and the ads-off flag, when interstitials load and show, and the consent dialog. They
 * also feed BillingViewModel callbacks with hand-built store JSON and check that the results reach
 * prefs and the screens.
 */
package com.pelsalor.drinkwaterreminder

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.pelsalor.drinkwaterreminder.activity.BannerActivity
import com.pelsalor.drinkwaterreminder.activity.ForrestActivity
import com.pelsalor.drinkwaterreminder.activity.MainActivity
import com.pelsalor.drinkwaterreminder.activity.SettingsActivity
import com.pelsalor.drinkwaterreminder.ads.ConsentHelper
import com.pelsalor.drinkwaterreminder.ads.InterAdManager
import com.pelsalor.drinkwaterreminder.ads.InterCallback
import com.pelsalor.drinkwaterreminder.app.prefs
import com.pelsalor.drinkwaterreminder.billing.BillingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * The log is cleared before each test, so assertions see only that test's entries.
     */
    private val log = InterstitialAd.log
    /**
     * A successful billing result, used to call the view model's listener callbacks directly.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    @Before
    fun clearLog() = log.clear()

    private fun BannerActivity.banner() = findViewById<AdView>(R.id.adBanner)
    /**
     * Each screen is launched anew, so banner state is read after every prefs change.
     */
    private fun allScreens() = listOf(launch<MainActivity>(), launch<ForrestActivity>(), launch<SettingsActivity>())
    /**
     * ViewModelProvider on the activity returns the instance scoped to that activity, so calling
     * its callbacks drives that screen.
     */
    private fun SettingsActivity.billing() = ViewModelProvider(this).get(BillingViewModel::class.java)

    @Test
    fun bannerAsksForNonPersonalisedAdsUntilConsent() {
        allScreens().forEach {
            assertEquals(View.VISIBLE, it.banner().visibility)
            // Before consent, the AdMob network extras carry npa set to 1, asking for
            // non-personalised ads.
            assertEquals("1", it.banner().request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        }
        prefs.adsConsentGiven = true
        // After consent, no AdMob extras bundle is attached at all.
        allScreens().forEach { assertNull(it.banner().request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)) }
        prefs.areAdsOff = true
        allScreens().forEach {
            assertEquals(View.GONE, it.banner().visibility)
            // With ads off, the banner is hidden and never gets a request.
            assertNull(it.banner().request)
        }
    }

    @Test
    fun interstitialShowsWhenLoadedOrAsSoonAsItLoads() {
        launch<MainActivity>().findViewById<View>(R.id.ibAds).performClick()
        // Clicking the ads button loads the screen's interstitial and a separate button
        // interstitial, and shows the button one.
        assertEquals(listOf("load:inter-unit", "load:button-inter-unit", "show:button-inter-unit"), log)

        log.clear()
        val settings = launch<SettingsActivity>()
        // not yet asked for, then still loading: each shows once it has loaded
        val manager = InterAdManager(settings, settings)
        manager.showInterstitial()
        assertEquals(listOf("load:inter-unit", "load:inter-unit"), log)
        // The show entry appears only once the main looper runs, so showing waits for the load to
        // finish.
        ShadowLooper.idleMainLooper()
        assertEquals("show:inter-unit", log.last())
        log.clear()
        manager.loadInterstitial()
        manager.showInterstitial()
        // Showing while a load is in progress adds no second load entry.
        assertEquals(listOf("load:inter-unit"), log)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("load:inter-unit", "show:inter-unit"), log)
        settings.onBackPressed()
        // Pressing back on settings also shows the loaded interstitial.
        assertEquals("show:inter-unit", log.last())
    }

    @Test
    fun noInterstitialWithAdsOff() {
        prefs.areAdsOff = true
        val main = launch<MainActivity>()
        main.findViewById<View>(R.id.ibAds).performClick()
        // With ads off, the ads button becomes INVISIBLE, keeping its layout space, while the
        // banner goes GONE.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.ibAds).visibility)
        var opened = false
        InterAdManager(main, object : InterCallback {
            override fun onInterFailedToLoad() {}
            override fun onInterReadyToShow() { opened = true }
            override fun onInterClosed() {}
        }).showInterstitial()
        ShadowLooper.idleMainLooper()
        // The callback still gets onInterReadyToShow, so callers carry on, while the empty log
        // shows nothing was loaded or shown.
        assertEquals(true, opened)
        assertEquals(emptyList<String>(), log)
    }

    /**
     * Returns null when no dialog has been shown.
     */
    private fun consentForm() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun choose(button: Int) {
        consentForm()!!.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun consentFormAsksOnceAndStoresTheChoice() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ConsentHelper(main).apply { checkConsent(); checkConsent() }
        ShadowLooper.idleMainLooper()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        // The positive button stores consent. After the shadow dialogs are reset, a new main
        // screen shows no form.
        choose(DialogInterface.BUTTON_POSITIVE)
        assertEquals(true, prefs.adsConsentGiven)
        ShadowDialog.reset()
        launch<MainActivity>()
        assertNull(consentForm())
    }

    @Test
    fun nonPersonalisedChoiceClearsConsent() {
        prefs.adsConsentGiven = true
        launch<MainActivity>()
        // A form does appear at this launch with consent already true, and the negative button
        // sets consent back to false.
        choose(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(false, prefs.adsConsentGiven)
    }

    @Test
    fun removeAdsShowsThePriceAndNeedsTheStore() {
        val settings = launch<SettingsActivity>()
        settings.findViewById<View>(R.id.bRemoveAds).performClick()
        // Before the store has described the item, the button starts nothing and ads stay on.
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals(false, prefs.areAdsOff)
        // Two responses with different prices check that each new details response replaces the
        // shown label.
        for ((micros, price) in listOf(1990000 to "1.99 USD", 2000000 to "2 USD")) {
            val json = """{"productId":"removeads","type":"inapp","price":"$price","price_amount_micros":$micros,"price_currency_code":"USD"}"""
            settings.billing().onSkuDetailsResponse(ok, mutableListOf(SkuDetails(json)))
            ShadowLooper.idleMainLooper()
            assertEquals(price, settings.findViewById<android.widget.TextView>(R.id.tvRemoveAdsPrice).text.toString())
        }
    }

    @Test
    fun purchasedRemoveAdsTurnsAdsOff() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val settings = launch<SettingsActivity>()
        // The purchase carries the removeads product id and is not yet acknowledged.
        val purchase = Purchase("""{"productId":"removeads","purchaseState":0,"purchaseToken":"token","acknowledged":false}""", "")
        settings.billing().onPurchasesUpdated(ok, mutableListOf(purchase))
        ShadowLooper.idleMainLooper()
        assertEquals(true, prefs.areAdsOff)
        assertEquals(View.GONE, settings.banner().visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.bRemoveAds).visibility)
        // The earlier main screen picks up the ads-off flag only after a pause and resume.
        main.pause().resume()
        assertEquals(View.GONE, main.get().banner().visibility)
        assertEquals(View.INVISIBLE, main.get().findViewById<View>(R.id.ibAds).visibility)
    }
}
