/*
 * Events InterAdManager sends: load failure after a show request, ad opened, ad closed.
 */
package com.pelsalor.drinkwaterreminder.ads

interface InterCallback {
    fun onInterFailedToLoad()
    fun onInterReadyToShow()
    fun onInterClosed()
}
