package com.github.solvania.plutus

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Wraps a BillingClient and keeps the owned products and subscriptions in memory, keyed by SKU.
 * Each SKU's last reported purchase state is stored in purchaseStateStore so that only new or
 * changed purchases reach the listener.
 */
class Plutus(
    private val listener: PlutusListener?,
    private val licenseKey: PublicKey?,
    private val purchaseStateStore: SharedPreferences,
    private val isAutoAcknowledgingPurchases: Boolean,
    private val autoConsumingSkus: Set<String>,
    private val billingServiceConnectionRetryCount: Int
) {

    /**
     * Assigned only by Builder.build(). Any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient
    private val ownedProducts = mutableMapOf<String, Purchase>()
    private val ownedSubscriptions = mutableMapOf<String, Purchase>()
    // number of retries made since the last successful billing service connection
    private var billingServiceConnectionRetryAttempt = 0
    private val billingClientStateListener = object : BillingClientStateListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // Reset even when setup fails, so every setup that completes grants a fresh set of
            // retries.
            billingServiceConnectionRetryAttempt = 0 // reset retry counter
            listener?.onInitialised(billingResult.responseCode)

            if (billingResult.responseCode != BillingResponseCode.OK) {
                logBillingError("billing service connection failed", billingResult)
                return
            }

            Log.i(TAG, "billing service connected")
            syncOwnedPurchases()
        }

        override fun onBillingServiceDisconnected() {
            Log.i(TAG, "billing service disconnected")
            // With a count of 2, two disconnects in a row each trigger a reconnect. A third
            // disconnect, with no setup finishing in between, is reported to the listener instead.
            if (billingServiceConnectionRetryAttempt < billingServiceConnectionRetryCount) {
                Log.i(TAG, "retrying billing service connection")
                connect()
                billingServiceConnectionRetryAttempt++
            } else {
                Log.i(TAG, "billing service connection retry limit exceeded")
                listener?.onBillingServiceDisconnected()
            }
        }
    }

    /**
     * Syncs purchase states with Play Store and emits update callbacks.
     *
     * @see PlutusListener.onPurchasesUpdated
     */
    fun syncOwnedPurchases() {
        // queryPurchases needs a ready client. Skipping here emits no callback at all.
        if (!billingClient.isReady) {
            Log.w(TAG, "skipping the check for updated purchases. service is not ready")
            return
        }

        val responseCode = loadOwnedPurchases()
        // If only the subscription query failed, ownedProducts has already been refreshed while
        // ownedSubscriptions keeps its previous contents.
        if (responseCode != BillingResponseCode.OK) {
            listener?.onPurchasesUpdated(responseCode, emptyList())
            return
        }

        notifyUpdatedPurchases()
    }

    private fun loadOwnedPurchases(): Int {
        Log.d(TAG, "loading owned purchases")

        var responseCode = loadOwnedPurchases(ownedProducts, BillingClient.SkuType.INAPP)
        if (responseCode != BillingResponseCode.OK) {
            return responseCode
        }

        responseCode = loadOwnedPurchases(ownedSubscriptions, BillingClient.SkuType.SUBS)
        if (responseCode != BillingResponseCode.OK) {
            return responseCode
        }

        // On the first successful load the current states are stored as the baseline. Purchases
        // owned at that point therefore count as unchanged and are never reported, consumed or
        // acknowledged by that sync.
        if (!purchaseStateStore.getBoolean(KEY_HAS_RESTORED_PURCHASE_STATES, false)) {
            Log.d(TAG, "restoring initial purchase states")
            persistPurchaseStates()
        }

        return responseCode
    }

    private fun loadOwnedPurchases(map: MutableMap<String, Purchase>, skuType: String): Int {
        val result = billingClient.queryPurchases(skuType)
        if (result.responseCode != BillingResponseCode.OK) {
            logBillingError("failed to load owned purchases", result.billingResult)
            return result.responseCode
        }

        // Cleared only after a successful query, so a failed query leaves the previous entries in
        // place.
        map.clear()
        result.purchasesList?.forEach {
            // Only PURCHASED entries need a valid signature; pending and other states are kept
            // unverified. A PURCHASED entry that fails verification is left out, so it counts as
            // not owned.
            if (it.purchaseState != Purchase.PurchaseState.PURCHASED || verifyPurchase(it)) {
                map[it.sku] = it
            }
        }

        return result.responseCode
    }

    private fun persistPurchaseStates() {
        val editor = purchaseStateStore.edit()
        // Clearing also drops SKUs that are no longer owned. If one comes back later it compares
        // against -1 and is reported again.
        editor.clear()
        editor.putBoolean(KEY_HAS_RESTORED_PURCHASE_STATES, true)
        (ownedProducts.values + ownedSubscriptions.values).forEach {
            editor.putInt(it.sku, it.purchaseState)
        }

        editor.commit()
    }

    /**
     * Check for owned Purchases against the previously saved Purchase states.
     *
     * New or updated Purchases that pass verification are sent to
     * [PlutusListener.onPurchasesUpdated].
     *
     * @see PlutusListener.onPurchasesUpdated
     * @see loadOwnedPurchases
     */
    private fun notifyUpdatedPurchases() {
        Log.d(TAG, "checking if any purchases have updated")
        val updatedPurchases = mutableListOf<Purchase>()
        (ownedProducts.values + ownedSubscriptions.values).forEach {
            val currentPurchaseState = it.purchaseState
            // -1 means the SKU has never been stored. Any real purchase state differs from it, so
            // first sightings are always reported.
            if (currentPurchaseState == purchaseStateStore.getInt(it.sku, -1)) {
                return@forEach
            }

            // purchased entries in the owned maps have already passed verification
            updatedPurchases.add(it)

            if (currentPurchaseState == Purchase.PurchaseState.PURCHASED) {
                // Consuming takes priority: an auto-consumed SKU is never auto-acknowledged here.
                // Both calls are asynchronous, and their results arrive through the listener.
                if (it.sku in autoConsumingSkus) {
                    // consume purchased, but unconsumed products if auto-consuming is enabled
                    consumePurchase(it)
                } else if (isAutoAcknowledgingPurchases && !it.isAcknowledged) {
                    // acknowledge unacknowledged purchases if auto-acknowledging is enabled
                    acknowledgePurchase(it)
                }
            }
        }

        if (updatedPurchases.isNotEmpty()) {
            listener?.onPurchasesUpdated(BillingResponseCode.OK, updatedPurchases)
        }

        // States are saved whether or not the consume or acknowledge calls later succeed. Each
        // state change therefore triggers at most one automatic attempt.
        persistPurchaseStates()
    }

    private fun verifyPurchase(purchase: Purchase): Boolean {
        // Without a license key every purchase is accepted.
        licenseKey ?: return true
        return try {
            // The signature covers the UTF-8 bytes of the purchase's original JSON. The signature
            // string itself is Base64 text.
            Signature.getInstance("SHA1withRSA").run {
                initVerify(licenseKey)
                update(purchase.originalJson.toByteArray(Charsets.UTF_8))
                if (!verify(Base64.decode(purchase.signature, Base64.DEFAULT))) {
                    Log.i(TAG, "Signature verification failed.")
                    return false
                }

                return true
            }
        } catch (ex: Throwable) {
            // Only these three exceptions count as a failed verification. Anything else propagates
            // to the caller of the sync.
            when (ex) {
                is NoSuchAlgorithmException, is InvalidKeyException, is SignatureException -> {
                    Log.e(TAG, "verifyPurchase failed", ex)
                    false
                }
                else -> throw ex
            }
        }
    }

    /**
     * @param [sku] the product SKU to consume
     * @see [PlutusListener.onPurchaseConsumed]
     * @see [BillingClient.consumeAsync]
     */
    fun consumePurchase(sku: String) {
        val purchase = ownedProducts[sku]
        // A missing SKU gives a null state, so it also takes this branch.
        if (purchase?.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "attempted to consume an unpurchased product")
            listener?.onPurchaseConsumed(BillingResponseCode.ITEM_NOT_OWNED, sku)
            return
        }

        consumePurchase(purchase)
    }

    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.consumeAsync(consumeParams, object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult, outToken: String) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Dropping the stored state makes a later purchase of the same SKU compare
                    // against -1, so it is reported as new.
                    ownedProducts.remove(purchase.sku)

                    val editor = purchaseStateStore.edit()
                    editor.remove(purchase.sku)
                    editor.commit()
                } else {
                    logBillingError("failed to consume purchase", billingResult)
                }

                listener?.onPurchaseConsumed(billingResult.responseCode, purchase.sku)
            }
        })
    }

    /**
     * @param [sku] the product or subscription SKU to acknowledge
     * @see [PlutusListener.onPurchaseAcknowledged]
     * @see [BillingClient.acknowledgePurchase]
     */
    fun acknowledgePurchase(sku: String) {
        // Products are checked first. A SKU present in both maps resolves to the product.
        val purchase = ownedProducts[sku] ?: ownedSubscriptions[sku]
        if (purchase?.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "attempted to acknowledge an unpurchased product")
            listener?.onPurchaseAcknowledged(BillingResponseCode.ITEM_NOT_OWNED, sku)
            return
        }

        if (purchase.isAcknowledged) {
            Log.w(TAG, "attempted to re-acknowledged a purchase")
            // Answered with ERROR rather than OK, so callers can tell that no request was sent.
            listener?.onPurchaseAcknowledged(BillingResponseCode.ERROR, sku)
            return
        }

        acknowledgePurchase(purchase)
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.acknowledgePurchase(params) {
            if (it.responseCode != BillingResponseCode.OK) {
                logBillingError("failed to acknowledge purchase", it)
            }

            listener?.onPurchaseAcknowledged(it.responseCode, purchase.sku)
        }
    }

    /**
     * @see [BillingClient.startConnection]
     */
    fun connect() {
        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * @see [BillingClient.endConnection]
     */
    fun disconnect() {
        billingClient.endConnection()
    }

    /**
     * @return a list of all owned products
     */
    fun getOwnedProducts(): List<Purchase> = ownedProducts.values.toList()

    /**
     * @param [sku] the product SKU to fetch
     * @return the product Purchase for the given [sku]
     */
    fun getOwnedProduct(sku: String): Purchase? {
        return ownedProducts[sku]
    }

    /**
     * @return a list of all owned subscriptions
     */
    fun getOwnedSubscriptions(): List<Purchase> = ownedSubscriptions.values.toList()

    /**
     * @param [sku] the SKU of the subscription to fetch
     * @return the subscription Purchase for the given [sku]
     */
    fun getOwnedSubscription(sku: String): Purchase? {
        return ownedSubscriptions[sku]
    }

    /**
     * Fetch SkuDetails for the given [sku] and launch billing flow if successful.
     *
     * @return returns Unit when request has been sent to Play Store.
     * Use [PlutusListener] to get responses.
     */
    fun purchase(
        activity: Activity,
        sku: String,
        obfuscatedAccountID: String? = null,
        obfuscatedProfileID: String? = null,
        isVRPurchaseFlow: Boolean = false
    ) {
        purchase(
            activity,
            BillingClient.SkuType.INAPP,
            sku,
            obfuscatedAccountID = obfuscatedAccountID,
            obfuscatedProfileID = obfuscatedProfileID,
            isVRPurchaseFlow = isVRPurchaseFlow
        )
    }

    /**
     * Fetch SkuDetails for the given [sku] and launch billing flow if successful.
     *
     * @return returns Unit when request has been sent to Play Store.
     * Use [PlutusListener] to get responses.
     */
    fun subscribe(
        activity: Activity,
        sku: String,
        oldSku: String? = null,
        replaceProrationMode: Int? = null,
        obfuscatedAccountID: String? = null,
        obfuscatedProfileID: String? = null,
        isVRPurchaseFlow: Boolean = false
    ) {
        purchase(
            activity,
            BillingClient.SkuType.SUBS,
            sku,
            oldProductSku = oldSku,
            oldPurchaseToken = oldSku?.let { getOwnedSubscription(it)?.purchaseToken },
            replaceProrationMode = replaceProrationMode,
            obfuscatedAccountID = obfuscatedAccountID,
            obfuscatedProfileID = obfuscatedProfileID,
            isVRPurchaseFlow = isVRPurchaseFlow
        )
    }

    /**
     * @see [purchase]
     * @see [subscribe]
     */
    private fun purchase(
        activity: Activity,
        skuType: String,
        sku: String,
        oldProductSku: String? = null,
        oldPurchaseToken: String? = null,
        replaceProrationMode: Int? = null,
        obfuscatedAccountID: String? = null,
        obfuscatedProfileID: String? = null,
        isVRPurchaseFlow: Boolean? = null,
    ) {
        // The owned maps also hold pending purchases, so a pending SKU reports ITEM_ALREADY_OWNED.
        if (ownedProducts.containsKey(sku) || ownedSubscriptions.containsKey(sku)) {
            listener?.onBillingFlowLaunched(BillingResponseCode.ITEM_ALREADY_OWNED)
            return
        }

        // Both arguments must be present or both absent. A mismatch throws
        // IllegalArgumentException before any request is made.
        require(
            (oldProductSku == null && oldPurchaseToken == null) ||
                    (oldProductSku != null && oldPurchaseToken != null)
        ) {
            "either none or both 'oldSku' and 'oldPurchaseToken' must be provided"
        }

        // A proration mode without an old SKU throws IllegalArgumentException.
        require(replaceProrationMode == null || oldProductSku != null) {
            "'replaceProrationMode' only works if 'oldSku' is provided"
        }

        Log.d(TAG, "querying sku details")
        val skuParams = SkuDetailsParams.newBuilder()
            .setType(skuType)
            .setSkusList(listOf(sku))
            .build()

        // Results are delivered through onBillingFlowLaunched, never through the return value.
        billingClient.querySkuDetailsAsync(skuParams) { result, skuDetailsList ->
            if (result.responseCode != BillingResponseCode.OK) {
                logBillingError("failed to fetch sku details", result)
                listener?.onBillingFlowLaunched(result.responseCode)
            } else {
                // Only one SKU is requested. An empty or null list means the store does not offer
                // it.
                val skuDetails = skuDetailsList?.firstOrNull()
                if (skuDetails == null) {
                    listener?.onBillingFlowLaunched(BillingResponseCode.ITEM_UNAVAILABLE)
                    return@querySkuDetailsAsync
                }

                Log.d(TAG, "got sku details, attempting to launch billing flow")
                val billingFlowParams = buildBillingFlowParams(
                    skuDetails,
                    oldProductSku,
                    oldPurchaseToken,
                    replaceProrationMode,
                    obfuscatedAccountID,
                    obfuscatedProfileID,
                    isVRPurchaseFlow
                )

                val flowResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                if (flowResult.responseCode != BillingResponseCode.OK) {
                    logBillingError("failed to launch billing flow", flowResult)
                }
                listener?.onBillingFlowLaunched(flowResult.responseCode)
            }
        }
    }

    /**
     * Builds the BillingFlowParams, setting only the optional values that are provided.
     *
     * @see [BillingFlowParams]
     * @see [BillingFlowParams.Builder.setOldSku]
     * @see [BillingFlowParams.Builder.setReplaceSkusProrationMode]
     * @see [BillingFlowParams.Builder.setObfuscatedAccountId]
     * @see [BillingFlowParams.Builder.setObfuscatedProfileId]
     * @see [BillingFlowParams.Builder.setVrPurchaseFlow]
     */
    private fun buildBillingFlowParams(
        skuDetails: SkuDetails,
        oldProductSku: String?,
        oldPurchaseToken: String?,
        replaceProrationMode: Int?,
        obfuscatedAccountID: String?,
        obfuscatedProfileID: String?,
        isVRPurchaseFlow: Boolean?,
    ): BillingFlowParams {
        return with(BillingFlowParams.newBuilder()) {
            setSkuDetails(skuDetails)

            // The require in purchase() already guarantees both or neither. This check lets both
            // values pass as non-null.
            if (oldProductSku != null && oldPurchaseToken != null) {
                setOldSku(oldProductSku, oldPurchaseToken)
            }

            // Unset values are skipped, so the builder keeps its own defaults.
            replaceProrationMode?.also { setReplaceSkusProrationMode(it) }
            obfuscatedAccountID?.also { setObfuscatedAccountId(it) }
            obfuscatedProfileID?.also { setObfuscatedProfileId(it) }
            isVRPurchaseFlow?.also { setVrPurchaseFlow(it) }
            build()
        }
    }

    private fun logBillingError(message: String, result: BillingResult) {
        Log.e(TAG, "$message: code = ${result.responseCode}, message = ${result.debugMessage}")
    }

    /**
     * Plutus callbacks
     */
    interface PlutusListener {
        fun onInitialised(responseCode: Int)

        /**
         * Emitted when the billing service connection is closed and no connection retries
         * remain.
         */
        fun onBillingServiceDisconnected()

        fun onBillingFlowLaunched(responseCode: Int)

        /**
         * Emitted when any purchase belonging to [Plutus.ownedProducts] or
         * [Plutus.ownedSubscriptions] are updated.
         */
        fun onPurchasesUpdated(responseCode: Int, purchasesList: List<Purchase>)

        fun onPurchaseConsumed(responseCode: Int, sku: String)

        fun onPurchaseAcknowledged(responseCode: Int, sku: String)
    }

    /**
     * [Plutus] builder
     */
    class Builder(context: Context) {

        /**
         * Keeping the application context means the built instance never holds a reference to the
         * caller's Activity.
         */
        private val context = context.applicationContext
        private val billingClientBuilder = BillingClient.newBuilder(this.context)
        private var plutusListener: PlutusListener? = null
        private var licenseKey: PublicKey? = null
        private var isAutoAcknowledgingPurchases = false
        private val autoConsumingSkus = mutableSetOf<String>()
        private var billingServiceConnectionRetryCount = 0

        /**
         * @see [BillingClient.Builder.enablePendingPurchases]
         */
        fun enablePendingPurchases(): Builder = apply {
            billingClientBuilder.enablePendingPurchases()
        }

        /**
         * Set Plutus Listener for callbacks.
         *
         * @see [PlutusListener]
         */
        fun setListener(listener: PlutusListener): Builder = apply {
            this.plutusListener = listener
        }

        /**
         * @param [licenseKey] This public key can be found in the Google Play Developer Console
         * page under the In-App Billing section.
         * @throws [IllegalArgumentException] if [licenseKey] is invalid, else
         * [RuntimeException] if [KeyFactory] instance is not available.
         */
        fun enablePurchaseVerification(licenseKey: String): Builder = apply {
            // The key must be Base64 of an X.509-encoded RSA public key.
            try {
                val keyFactory = KeyFactory.getInstance("RSA")
                this.licenseKey = keyFactory.generatePublic(
                    X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT))
                )
            } catch (ex: NoSuchAlgorithmException) {
                // Wrapped because the RSA KeyFactory is unavailable.
                throw RuntimeException(ex) // keyFactory is unavailable
            } catch (ex: InvalidKeySpecException) {
                // Raised when the decoded bytes are not a valid RSA key spec.
                throw IllegalArgumentException("invalid license key", ex)
            }
        }

        /**
         * Acknowledge all owned purchases automatically.
         *
         * This prevents automatic refund for Play Store Purchases by acknowledging
         * any new, unacknowledged Purchase states it encounters.
         *
         * @see [BillingClient.acknowledgePurchase]
         */
        fun enableAutoAcknowledgingPurchases() = apply {
            this.isAutoAcknowledgingPurchases = true
        }

        /**
         * Consume the given [productSkus] automatically.
         *
         * This should be used for purchase SKUs that can be purchased multiple times.
         * Plutus only consumes a purchase once for every purchase state update.
         *
         * @see [consumePurchase]
         * @see [PlutusListener.onPurchaseConsumed]
         */
        fun enableAutoConsumingPurchases(vararg productSkus: String) = apply {
            // Calls accumulate, so SKUs from earlier calls are kept.
            autoConsumingSkus.addAll(productSkus)
        }

        /**
         * Retry connecting to Google Play automatically in case of disconnection.
         * It can take several seconds before the connection is established again or the retry
         * attempts have been exhausted.
         *
         * If zero (0) is supplied, Plutus won't retry the connection automatically
         */
        fun autoRetryBillingServiceConnection(retryCount: Int) = apply {
            // The value is compared against the retry attempt count, so zero or a negative value
            // never retries.
            billingServiceConnectionRetryCount = retryCount
        }

        /**
         * Build an instance of [Plutus]
         */
        fun build(): Plutus {
            // The file name comes from the class name, so every instance in the app shares the
            // same stored purchase states.
            val purchaseStateStore = context.getSharedPreferences(
                Plutus::class.qualifiedName,
                Context.MODE_PRIVATE
            )
            val plutus = Plutus(
                plutusListener,
                licenseKey,
                purchaseStateStore,
                isAutoAcknowledgingPurchases,
                autoConsumingSkus,
                billingServiceConnectionRetryCount
            )

            // The result and purchase list passed in are ignored; every update triggers a full
            // re-query through syncOwnedPurchases. The listener must be set before the client is
            // built.
            billingClientBuilder.setListener(object : PurchasesUpdatedListener{
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    purchases: MutableList<Purchase>?
                ) {
                    plutus.syncOwnedPurchases()
                }
            })

            // Built only after the listener is attached, which closes the loop between the client
            // and this instance.
            plutus.billingClient = billingClientBuilder.build()
            return plutus
        }
    }

    companion object {

        /**
         * Stored in the same preferences as the SKU keys. persistPurchaseStates writes it again
         * after every clear.
         */
        private const val KEY_HAS_RESTORED_PURCHASE_STATES = "has_restored_purchase_states"
        private val TAG = Plutus::class.simpleName
    }
}
