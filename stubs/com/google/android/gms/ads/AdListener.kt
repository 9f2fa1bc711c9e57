// Stand-in for Google Mobile Ads, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}
