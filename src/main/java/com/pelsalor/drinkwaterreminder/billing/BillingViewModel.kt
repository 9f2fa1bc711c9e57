/*
 * Connects to Google Play Billing when the view model is created, then queries the removeads
 * item's details and the user's in-app purchases, and reports ownership through noAdsLiveData.
 * Purchases arrive on two paths: the query after setup, and onPurchasesUpdated after a billing
 * flow. Both paths go through acknowledgeNoAds, which also acknowledges unacknowledged ones. The
 * item's SkuDetails from the details response are kept for buyNoAds, which can launch a flow only
 * after that response has arrived. The connection ends in onCleared.
 */
package com.pelsalor.drinkwaterreminder.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.pelsalor.drinkwaterreminder.billing.localdb.AugmentedSkuDetails

/**
 * The remove-ads purchase, on the Play Billing Library. Ads are off only once the store reports a
 * purchased removeads item.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application),
    BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * Billing callbacks set this with postValue, so observers get it on the main thread. It stays
     * null until a purchase query or update reports something.
     */
    val noAdsLiveData = MutableLiveData<Boolean>()
    private val inappSkuDetailsListLiveData = MutableLiveData<List<AugmentedSkuDetails>>()
    private var noAdsSkuDetails: SkuDetails? = null

    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(this)
    }

    /**
     * Null, meaning no answer has come yet, reads as false.
     */
    fun getAreAdsOff() = noAdsLiveData.value ?: false

    fun getInappSkuDetailsListLiveData(): LiveData<List<AugmentedSkuDetails>> = inappSkuDetailsListLiveData

    /** Starts no purchase while the store has not described the item. */
    fun buyNoAds(activity: Activity) {
        val skuDetails = noAdsSkuDetails ?: return
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Both queries run only after a successful setup.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(SKU_NO_ADS)).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params, this)
        // A successful query posts false when no purchased removeads is found. A failed query
        // posts nothing and keeps the previous value.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                noAdsLiveData.postValue(acknowledgeNoAds(purchases))
            }
        }
    }

    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only a positive result is posted, so an update without removeads leaves the current
        // value as it is.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null && acknowledgeNoAds(purchases)) {
            noAdsLiveData.postValue(true)
        }
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null) return
        // This stays null if the response holds other items only.
        noAdsSkuDetails = skuDetailsList.find { it.sku == SKU_NO_ADS }
        // Every returned item is mapped for the list, not only removeads.
        inappSkuDetailsListLiveData.postValue(skuDetailsList.map { AugmentedSkuDetails(it.sku, it.priceAmountMicros, it.priceCurrencyCode) })
    }

    /** Acknowledges each purchased removeads not yet acknowledged; true when there is one. */
    private fun acknowledgeNoAds(purchases: List<Purchase>): Boolean {
        // Only items in the PURCHASED state count, so pending purchases are left out.
        val noAds = purchases.filter { SKU_NO_ADS in it.skus && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        noAds.filter { !it.isAcknowledged }.forEach {
            // The acknowledgement's result is not used, and the return value does not wait for it.
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
        }
        // The result is true as soon as a purchased removeads exists, whatever happens to its
        // acknowledgement.
        return noAds.isNotEmpty()
    }

    override fun onCleared() {
        billingClient.endConnection()
    }

    companion object {
        const val SKU_NO_ADS = "removeads"
    }
}
