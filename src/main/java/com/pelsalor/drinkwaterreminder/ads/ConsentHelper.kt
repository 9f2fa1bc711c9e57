/*
 * Runs the Google consent SDK flow for one activity. checkConsent requests a consent info update,
 * and only when the stored status is still UNKNOWN and the request location is in the EEA or
 * unknown does it call changeConsent to load the form. The form is built lazily on first use. Its
 * load callback shows it unless the activity is finishing, and its close callback records the
 * user's choice in prefs.adsConsentGiven. The checkInProgress flag blocks overlapping checks until
 * one of the update listener's callbacks fires.
 */
package com.pelsalor.drinkwaterreminder.ads

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.pelsalor.drinkwaterreminder.R
import com.pelsalor.drinkwaterreminder.app.prefs
import java.net.URL

class ConsentHelper(val activity: AppCompatActivity) {

    private val consentForm: ConsentForm by lazy {
        val privacyUrl = URL(activity.getString(R.string.privacy_url))
        ConsentForm.Builder(activity, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    // Showing a dialog for a finishing activity, or one whose window token is
                    // gone, raises BadTokenException, so that case is skipped or swallowed rather
                    // than crashing.
                    if (!activity.isFinishing) {
                        try {
                            showConsentForm()
                        }
                        catch (ignored: WindowManager.BadTokenException){}
                    }
                }
                override fun onConsentFormOpened() {}
                override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                    // Only PERSONALIZED and NON_PERSONALIZED change the stored flag; UNKNOWN
                    // leaves the previous preference untouched.
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> prefs.adsConsentGiven = true
                        ConsentStatus.NON_PERSONALIZED -> prefs.adsConsentGiven = false
                        else -> {}
                    }
                }
                override fun onConsentFormError(errorDescription: String?) {}
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
    }

    /**
     * Loading is asynchronous: the form appears later through onConsentFormLoaded, not here, and
     * any RuntimeException from load is swallowed.
     */
    fun changeConsent() {
        try {
            consentForm.load()
        } catch (ignored: RuntimeException) {
        }
    }

    /**
     * Stops a second update request while one is pending; every listener path resets it, including
     * failure.
     */
    private var checkInProgress = false

    fun checkConsent() {
        if (checkInProgress) return
        checkInProgress = true
        val consentInformation = ConsentInformation.getInstance(activity)
        val publisherIds = arrayOf(activity.getString(R.string.admob_publisher_id))
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // Reads the status held by ConsentInformation rather than the callback argument;
                // any known status means no form is needed.
                if (consentInformation.consentStatus != ConsentStatus.UNKNOWN) {
                    checkInProgress = false
                    return
                }
                if (consentInformation.isRequestLocationInEeaOrUnknown) {
                    changeConsent()
                }
                checkInProgress = false
            }
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                checkInProgress = false
            }
        })
    }

    /**
     * Same EEA-or-unknown condition checkConsent uses before loading the form, read from the
     * latest known consent information.
     */
    fun shouldShowConsentSetting(): Boolean {
        val consentInformation = ConsentInformation.getInstance(activity)
        return consentInformation.isRequestLocationInEeaOrUnknown
    }

    /** Shows the loaded consent form. */
    internal fun showConsentForm() {
        consentForm.show()
    }
}
