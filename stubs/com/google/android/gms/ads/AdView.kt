// Stand-in for Google Mobile Ads, which no registry here serves: a plain banner area that keeps the
// request it was asked to load, with no network and no real ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var request: AdRequest? = null
        private set

    fun loadAd(adRequest: AdRequest) {
        request = adRequest
    }
}
