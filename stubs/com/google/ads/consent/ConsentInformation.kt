// Stand-in for Google's consent SDK, which no registry here serves. No location server answers, so
// every request counts as in the EEA or unknown; the status is kept on the device, and the update
// answers later, on the main looper, as the real service does.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

class ConsentInformation private constructor(context: Context) {

    private val sp = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(sp.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name)!!)
        set(value) = sp.edit().putString(KEY_STATUS, value.name).apply()

    val isRequestLocationInEeaOrUnknown = true

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        private const val KEY_STATUS = "consent_status"

        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}
