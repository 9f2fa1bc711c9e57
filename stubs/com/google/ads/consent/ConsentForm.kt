// Stand-in for Google's consent SDK, which no registry here serves: the form is a plain dialog with
// the two ad options, and the choice is stored as the consent status.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import java.net.URL

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(errorDescription: String?) {}
}

class ConsentForm private constructor(private val builder: Builder) {

    /**
     * Calls onConsentFormLoaded at once, on the calling thread, unlike the real SDK, which first
     * loads the form's web page and reports later.
     */
    fun load() {
        builder.listener?.onConsentFormLoaded()
    }

    fun show() {
        val dialog = AlertDialog.Builder(builder.context)
            .setMessage(builder.privacyUrl.toString())
            .setCancelable(false)
        if (builder.personalizedOption) dialog.setPositiveButton("Personalized ads") { _, _ -> close(ConsentStatus.PERSONALIZED) }
        if (builder.nonPersonalizedOption) dialog.setNegativeButton("Non-personalized ads") { _, _ -> close(ConsentStatus.NON_PERSONALIZED) }
        dialog.show()
        builder.listener?.onConsentFormOpened()
    }

    private fun close(status: ConsentStatus) {
        ConsentInformation.getInstance(builder.context).consentStatus = status
        // userPrefersAdFree is always false in this stub, unlike the real form.
        builder.listener?.onConsentFormClosed(status, false)
    }

    class Builder(internal val context: Context, internal val privacyUrl: URL) {
        internal var listener: ConsentFormListener? = null
        internal var personalizedOption = false
        internal var nonPersonalizedOption = false

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { personalizedOption = true }
        fun withNonPersonalizedAdsOption() = apply { nonPersonalizedOption = true }
        fun build() = ConsentForm(this)
    }
}
