/*
 * Holds an in-app item's id together with its price in micros and its currency code.
 */
package com.pelsalor.drinkwaterreminder.billing.localdb

data class AugmentedSkuDetails(val sku: String, val priceMicros: Long, val priceCurrency: String)
