// A stand-in for the Google Play Billing Library (3.x API), used to build and test Plutus here.
// It holds one store a client: the purchases it owns and the SKU details it offers, both empty
// until a test adds to them. An app brings the real library instead.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(
    private val purchasesUpdatedListener: PurchasesUpdatedListener?
) {

    var isReady = false
        private set
    private var stateListener: BillingClientStateListener? = null
    private val ownedPurchases =
        mapOf(SkuType.INAPP to mutableListOf<Purchase>(), SkuType.SUBS to mutableListOf())
    private val offeredSkuDetails = mutableListOf<SkuDetails>()

    /** The params of the billing flow launched last; read by tests. */
    var lastBillingFlowParams: BillingFlowParams? = null
        private set

    /**
     * Answers later on the main looper, as the service's answer comes: the client is then ready.
     */
    fun startConnection(listener: BillingClientStateListener) {
        stateListener = listener
        Handler(Looper.getMainLooper()).post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(
        result(BillingResponseCode.OK),
        ownedPurchases.getValue(skuType).takeIf { isReady }?.toMutableList()
    )

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val offered =
            offeredSkuDetails.filter { it.type == params.skuType && it.sku in params.skusList }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), offered.toMutableList())
    }

    /** Keeps the params as the flow launched last; nothing is bought by it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (isReady) {
            lastBillingFlowParams = params
        }
        return result(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val purchase = ownedPurchase(params.purchaseToken, ownedPurchases.getValue(SkuType.INAPP))
        if (purchase != null) {
            ownedPurchases.getValue(SkuType.INAPP).remove(purchase)
        }
        listener.onConsumeResponse(ownedResult(purchase), params.purchaseToken)
    }

    fun acknowledgePurchase(
        params: AcknowledgePurchaseParams,
        listener: AcknowledgePurchaseResponseListener
    ) {
        val purchase = ownedPurchase(params.purchaseToken, ownedPurchases.values.flatten())
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase))
    }

    /** Test call: the store offers [skuDetails]. */
    fun offerSkuDetails(skuDetails: SkuDetails) {
        offeredSkuDetails.add(skuDetails)
    }

    /**
     * Test call: the store owns [purchase] of [skuType], replacing an earlier one of its SKU, and
     * tells the PurchasesUpdatedListener, as a completed purchase flow does.
     */
    fun addPurchase(skuType: String, purchase: Purchase) {
        ownedPurchases.getValue(skuType).run {
            removeAll { it.sku == purchase.sku }
            add(purchase)
        }
        purchasesUpdatedListener?.onPurchasesUpdated(
            BillingResult(BillingResponseCode.OK),
            mutableListOf(purchase)
        )
    }

    /** Test call: the service connection is lost. */
    fun loseConnection() {
        isReady = false
        stateListener?.onBillingServiceDisconnected()
    }

    /** While the client is not ready, every request answers SERVICE_DISCONNECTED. */
    private fun result(responseCode: Int) =
        BillingResult(if (isReady) responseCode else BillingResponseCode.SERVICE_DISCONNECTED)

    private fun ownedPurchase(purchaseToken: String, purchases: List<Purchase>) =
        purchases.takeIf { isReady }?.firstOrNull { it.purchaseToken == purchaseToken }

    private fun ownedResult(purchase: Purchase?) =
        result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)

    class Builder internal constructor() {
        private var isPendingPurchasesEnabled = false
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = apply { isPendingPurchasesEnabled = true }

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply {
            this.listener = listener
        }

        fun build(): BillingClient {
            require(isPendingPurchasesEnabled) { "pending purchases must be enabled" }
            return BillingClient(listener)
        }
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        fun newBuilder(context: Context): Builder = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, outToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}
