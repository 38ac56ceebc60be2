// A stand-in for the Google Play Billing Library (3.x API), used to build and test Plutus here.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * A purchase as the store signed it: its values are read from [originalJson].
 */
class Purchase(val originalJson: String, val signature: String) {

    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val purchaseToken: String = json.getString("purchaseToken")
    val purchaseState = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)

    /** Turns true when the store acknowledges it; [originalJson] and [signature] stay. */
    var isAcknowledged = json.optBoolean("acknowledged")
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(
        val billingResult: BillingResult,
        val purchasesList: MutableList<Purchase>?
    ) {
        val responseCode = billingResult.responseCode
    }
}
