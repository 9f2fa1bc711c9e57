// Stand-in for Google Mobile Ads, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}
