// A stand-in for the Google Play Billing Library (3.x API), used to build and test Plutus here.
package com.android.billingclient.api

/** A SKU of [type] that the store can offer. */
class SkuDetails(val sku: String, val type: String)

class SkuDetailsParams(val skuType: String, val skusList: List<String>) {

    class Builder internal constructor() {
        private var skuType = ""
        private var skusList = listOf<String>()

        fun setType(skuType: String): Builder = apply { this.skuType = skuType }

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = skusList }

        fun build() = SkuDetailsParams(skuType, skusList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/** Builds the params of a request that names one purchase by its token. */
class PurchaseTokenParamsBuilder<T> internal constructor(private val create: (String) -> T) {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    /**
     * An unset token is sent as an empty string here, while the library's builders throw
     * IllegalArgumentException when no purchase token was set.
     */
    fun build(): T = create(purchaseToken)
}

class ConsumeParams(val purchaseToken: String) {
    companion object {
        fun newBuilder() = PurchaseTokenParamsBuilder(::ConsumeParams)
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    companion object {
        fun newBuilder() = PurchaseTokenParamsBuilder(::AcknowledgePurchaseParams)
    }
}

/** What a billing flow is launched with; tests read it back. */
class BillingFlowParams private constructor() {
    var skuDetails: SkuDetails? = null
        private set
    var oldSku: String? = null
        private set
    var oldPurchaseToken: String? = null
        private set
    var replaceSkusProrationMode: Int? = null
        private set
    var obfuscatedAccountId: String? = null
        private set
    var obfuscatedProfileId: String? = null
        private set
    var isVrPurchaseFlow = false
        private set

    class Builder internal constructor() {
        private val params = BillingFlowParams()

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply {
            params.skuDetails = skuDetails
        }

        fun setOldSku(oldSku: String, purchaseToken: String): Builder = apply {
            params.oldSku = oldSku
            params.oldPurchaseToken = purchaseToken
        }

        fun setReplaceSkusProrationMode(mode: Int): Builder = apply {
            params.replaceSkusProrationMode = mode
        }

        fun setObfuscatedAccountId(id: String): Builder = apply { params.obfuscatedAccountId = id }

        fun setObfuscatedProfileId(id: String): Builder = apply { params.obfuscatedProfileId = id }

        fun setVrPurchaseFlow(isVrPurchaseFlow: Boolean): Builder = apply {
            params.isVrPurchaseFlow = isVrPurchaseFlow
        }

        /**
         * This returns the same params object on each call and runs no checks, while the library's
         * build() throws when no SkuDetails was set.
         */
        fun build() = params
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
