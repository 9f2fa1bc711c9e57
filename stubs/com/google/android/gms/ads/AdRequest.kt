// Stand-in for Google Mobile Ads, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {

    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = extras[adapterClass]

    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }

        fun build() = AdRequest(extras.toMap())
    }
}
