/*
 * Tests Plutus on Robolectric against the stub billing client: the test connects, lets the main
 * looper run the posted setup, then drives the stub store with its test calls (addPurchase,
 * offerSkuDetails, loseConnection) and checks what Plutus reports. Every Plutus callback is
 * written as a line into events, so a test can compare the order of callbacks as a list of
 * strings. Purchases are JSON signed with the private half of KEY_PAIR, and the builder is given
 * its public half, so verification passes unless a test signs with another key.
 */
package com.github.solvania.plutus

import android.app.Activity
import android.os.Looper

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.SkuDetails

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PlutusTest {

    /** Each callback as a line, e.g. "updated 0 [gem]". */
    private val events = mutableListOf<String>()
    /**
     * Each line starts with the callback's name and then its response code, so "updated 0 [gem]"
     * means onPurchasesUpdated with OK for one purchase of gem.
     */
    private val listener = object : Plutus.PlutusListener {
        override fun onInitialised(responseCode: Int) { events += "initialised $responseCode" }
        override fun onBillingServiceDisconnected() { events += "disconnected" }
        override fun onBillingFlowLaunched(responseCode: Int) { events += "flow $responseCode" }
        override fun onPurchasesUpdated(responseCode: Int, purchasesList: List<Purchase>) {
            events += "updated $responseCode ${purchasesList.map { it.sku }}"
        }
        override fun onPurchaseConsumed(responseCode: Int, sku: String) {
            events += "consumed $responseCode $sku"
        }
        override fun onPurchaseAcknowledged(responseCode: Int, sku: String) {
            events += "acknowledged $responseCode $sku"
        }
    }
    /**
     * The stub's launchBillingFlow never reads the activity; it only needs to be a real Activity
     * instance.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    private fun builder() = Plutus.Builder(RuntimeEnvironment.getApplication())
        .setListener(listener)
        .enablePendingPurchases()
        .enablePurchaseVerification(LICENSE_KEY)

    /** Builds, connects and lets the setup finish; [configure] adds builder options. */
    private fun connect(configure: Plutus.Builder.() -> Unit = {}): Plutus {
        // The setup answer is posted to the main looper by the stub's startConnection, so without
        // idle() the client stays not ready and every request gives SERVICE_DISCONNECTED.
        val plutus = builder().apply(configure).build()
        plutus.connect()
        idle()
        return plutus
    }

    /**
     * Robolectric's main looper is paused, so posted work runs only when this drains it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun purchase(
        sku: String,
        state: Int = PurchaseState.PURCHASED,
        token: String = "$sku-token",
        signingKey: PrivateKey = KEY_PAIR.private
    ): Purchase {
        // These are the only fields the stub Purchase reads; with no "acknowledged" key,
        // isAcknowledged starts false.
        val json = """{"productId":"$sku","purchaseToken":"$token","purchaseState":$state}"""
        // The signature covers the exact UTF-8 bytes of json, so the JSON must not be changed
        // after signing.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(signingKey)
            update(json.toByteArray(Charsets.UTF_8))
            Base64.getEncoder().encodeToString(sign())
        }
        return Purchase(json, signature)
    }

    @Test
    fun buildAndConnectReportsInitialised() {
        val plutus = builder().build()
        plutus.connect()
        // No callback yet, because the setup answer is still waiting on the looper.
        assertEquals(listOf<String>(), events)

        idle()
        assertEquals(listOf("initialised ${BillingResponseCode.OK}"), events)
    }

    @Test
    fun connectStoresABaselineAndDisconnectEnds() {
        val plutus = builder().build()
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("gem"))
        plutus.connect()
        idle()
        assertNotNull(plutus.getOwnedProduct("gem"))
        assertEquals(listOf("initialised 0"), events)

        // After disconnect the stub is not ready: queries give a null list and no callback is
        // expected, so events stays at one.
        plutus.disconnect()
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("sword"))
        assertNull(plutus.getOwnedProduct("sword"))
        assertEquals(1, events.size)
    }

    @Test
    fun reconnectRetriesUpToTheCountSinceTheLastSetup() {
        // With a retry count of 2, two losses in a row are absorbed and idle() runs the reconnect.
        // Once setup finishes, the count starts again, so two more losses stay silent and the
        // third is reported.
        val client = connect { autoRetryBillingServiceConnection(2) }.billingClient
        client.loseConnection()
        client.loseConnection()
        idle()
        assertTrue(client.isReady)
        client.loseConnection()
        client.loseConnection()
        assertFalse("disconnected" in events)

        client.loseConnection()
        assertEquals("disconnected", events.last())

        // without autoRetryBillingServiceConnection, the first loss is reported
        events.clear()
        connect().billingClient.loseConnection()
        assertEquals("disconnected", events.last())
    }

    @Test
    fun syncReportsANewPurchaseOnce() {
        val plutus = connect()
        plutus.billingClient.addPurchase(SkuType.SUBS, purchase("gold"))
        // addPurchase already reported gold through the listener, so this sync must not report it
        // a second time.
        plutus.syncOwnedPurchases()
        assertEquals(listOf("initialised 0", "updated 0 [gold]"), events)
    }

    @Test
    fun syncReportsAPendingPurchaseAgainWhenPurchased() {
        val plutus = connect()
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("sword", PurchaseState.PENDING))
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("sword"))
        // drop(1) skips "initialised 0". The stub's addPurchase replaces the pending sword with
        // the purchased one, and each step is reported.
        assertEquals(listOf("updated 0 [sword]", "updated 0 [sword]"), events.drop(1))
        assertEquals(PurchaseState.PURCHASED, plutus.getOwnedProduct("sword")?.purchaseState)
    }

    @Test
    fun ownedPurchasesAreReadByType() {
        val plutus = connect()
        val gem = purchase("gem")
        val gold = purchase("gold")
        plutus.billingClient.addPurchase(SkuType.INAPP, gem)
        plutus.billingClient.addPurchase(SkuType.SUBS, gold)

        // The INAPP and SUBS lists are kept apart: gold, a subscription, is not found as a
        // product.
        assertEquals(listOf(gem), plutus.getOwnedProducts())
        assertEquals(gem, plutus.getOwnedProduct("gem"))
        assertEquals(listOf(gold), plutus.getOwnedSubscriptions())
        assertEquals(gold, plutus.getOwnedSubscription("gold"))
        assertNull(plutus.getOwnedProduct("gold"))
    }

    @Test
    fun purchaseLaunchesTheBillingFlow() {
        val plutus = connect()
        // The SKU must be offered, or the stub's querySkuDetailsAsync returns an empty list for
        // it.
        plutus.billingClient.offerSkuDetails(SkuDetails("gem", SkuType.INAPP))
        plutus.purchase(activity, "gem")

        assertEquals("flow ${BillingResponseCode.OK}", events.last())
        assertEquals("gem", plutus.billingClient.lastBillingFlowParams?.skuDetails?.sku)
    }

    @Test
    fun purchaseReportsOwnedUnavailableAndFailingCodes() {
        val plutus = connect()
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("gem"))
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("sword", PurchaseState.PENDING))
        plutus.billingClient.offerSkuDetails(SkuDetails("gold", SkuType.SUBS))
        // Clearing events drops the update events of the two additions, so only flow events are
        // compared.
        events.clear()
        plutus.purchase(activity, "gem")
        plutus.purchase(activity, "sword")
        plutus.purchase(activity, "gold")
        plutus.disconnect()
        plutus.purchase(activity, "axe")

        // In order: gem is owned, and sword counts as owned while pending. gold is offered only as
        // SUBS, so a product query for it finds nothing. After disconnect the flow cannot start.
        val expected = listOf(
            BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.SERVICE_DISCONNECTED
        )
        assertEquals(expected.map { "flow $it" }, events)
        // No case reached launchBillingFlow, since the stub records params only on a launch while
        // it is ready.
        assertNull(plutus.billingClient.lastBillingFlowParams)
    }

    @Test
    fun subscribeHandsTheOldSubscriptionToTheFlow() {
        val plutus = connect()
        plutus.billingClient.addPurchase(SkuType.SUBS, purchase("silver"))
        plutus.billingClient.offerSkuDetails(SkuDetails("gold", SkuType.SUBS))
        plutus.subscribe(activity, "gold", "silver", PRORATION_MODE)

        assertEquals("flow ${BillingResponseCode.OK}", events.last())
        val params = plutus.billingClient.lastBillingFlowParams!!
        assertEquals("gold", params.skuDetails?.sku)
        assertEquals("silver", params.oldSku)
        // "silver-token" comes from the default token that purchase() builds from the SKU.
        assertEquals("silver-token", params.oldPurchaseToken)
        assertEquals(PRORATION_MODE, params.replaceSkusProrationMode)
    }

    @Test
    fun subscribeRejectsAProrationModeWithoutAnOwnedOldSku() {
        val plutus = connect()
        plutus.billingClient.offerSkuDetails(SkuDetails("gold", SkuType.SUBS))

        // One case gives a proration mode with no old SKU; the other names silver, which was never
        // added, so it is not owned.
        assertThrows(IllegalArgumentException::class.java) {
            plutus.subscribe(activity, "gold", replaceProrationMode = PRORATION_MODE)
        }
        assertThrows(IllegalArgumentException::class.java) {
            plutus.subscribe(activity, "gold", "silver")
        }
        assertNull(plutus.billingClient.lastBillingFlowParams)
    }

    @Test
    fun consumeForgetsTheProductSoABuyAgainIsNew() {
        val plutus = connect()
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("coin"))
        plutus.consumePurchase("coin")
        assertEquals("consumed ${BillingResponseCode.OK} coin", events.last())
        assertNull(plutus.getOwnedProduct("coin"))

        // A distinct token is used for the second purchase of coin, as a new purchase would have
        // one.
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("coin", token = "coin-2"))
        assertEquals("updated 0 [coin]", events.last())
    }

    @Test
    fun consumeRefusesUnknownAndPendingProducts() {
        val plutus = connect()
        // coin is owned but pending, and gem was never added; both answer ITEM_NOT_OWNED and the
        // pending coin stays owned.
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("coin", PurchaseState.PENDING))
        plutus.consumePurchase("coin")
        plutus.consumePurchase("gem")

        val notOwned = BillingResponseCode.ITEM_NOT_OWNED
        val expected = listOf("consumed $notOwned coin", "consumed $notOwned gem")
        assertEquals(expected, events.takeLast(2))
        assertNotNull(plutus.getOwnedProduct("coin"))
    }

    @Test
    fun syncConsumesAutoConsumedProductsInsteadOfAcknowledging() {
        val plutus = connect {
            enableAutoConsumingPurchases("coin")
            enableAutoAcknowledgingPurchases()
        }
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("coin"))

        // With coin marked for auto-consume, the consume comes before the update and no
        // acknowledge event appears, even though auto-acknowledge is also on.
        assertEquals(listOf("consumed 0 coin", "updated 0 [coin]"), events.drop(1))
        assertNull(plutus.getOwnedProduct("coin"))
    }

    @Test
    fun acknowledgeSendsOnceThenReportsError() {
        val plutus = connect()
        plutus.billingClient.addPurchase(SkuType.SUBS, purchase("gold"))
        plutus.acknowledgePurchase("gold")
        // The stub answers OK for any owned token, so the ERROR expected for this second call
        // comes from Plutus's own answer for a purchase that is already acknowledged.
        plutus.acknowledgePurchase("gold")

        val expected = listOf(
            "acknowledged ${BillingResponseCode.OK} gold",
            "acknowledged ${BillingResponseCode.ERROR} gold"
        )
        assertEquals(expected, events.takeLast(2))
        assertTrue(plutus.getOwnedSubscription("gold")!!.isAcknowledged)
    }

    @Test
    fun acknowledgeRefusesUnpurchasedAndSyncAcknowledgesWhenAuto() {
        val plutus = connect { enableAutoAcknowledgingPurchases() }
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("sword", PurchaseState.PENDING))
        plutus.acknowledgePurchase("sword")
        assertEquals("acknowledged ${BillingResponseCode.ITEM_NOT_OWNED} sword", events.last())

        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("sword"))
        // Once sword is purchased, auto-acknowledge runs before the update is reported.
        assertEquals(listOf("acknowledged 0 sword", "updated 0 [sword]"), events.takeLast(2))
        assertTrue(plutus.getOwnedProduct("sword")!!.isAcknowledged)
    }

    @Test
    fun verificationLeavesOutBadSignaturesButKeepsPending() {
        val plutus = connect()
        // A key from a fresh pair, so its signatures do not match LICENSE_KEY.
        val otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().private
        plutus.billingClient.addPurchase(SkuType.INAPP, purchase("gem", signingKey = otherKey))
        val pending = purchase("sword", PurchaseState.PENDING, signingKey = otherKey)
        plutus.billingClient.addPurchase(SkuType.INAPP, pending)

        // The purchased gem with a bad signature is left out, but the pending sword with a bad
        // signature is still kept as owned.
        assertNull(plutus.getOwnedProduct("gem"))
        assertNotNull(plutus.getOwnedProduct("sword"))
        plutus.consumePurchase("gem")
        assertEquals("consumed ${BillingResponseCode.ITEM_NOT_OWNED} gem", events.last())
    }

    @Test
    fun verificationRejectsAKeyThatIsNotABase64RsaKey() {
        val builder = Plutus.Builder(RuntimeEnvironment.getApplication())
        // The first key has characters outside Base64. The second has only Base64 characters, so
        // it has to be rejected as an RSA key rather than as Base64.
        for (key in listOf("not a key!", "bm90IGEga2V5")) {
            assertThrows(IllegalArgumentException::class.java) {
                builder.enablePurchaseVerification(key)
            }
        }
    }

    companion object {
        /**
         * One pair is shared by every test. LICENSE_KEY is the Base64 of the public key's X.509
         * encoding, the form that enablePurchaseVerification takes.
         */
        private val KEY_PAIR = KeyPairGenerator.getInstance("RSA").generateKeyPair()
        private val LICENSE_KEY = Base64.getEncoder().encodeToString(KEY_PAIR.public.encoded)
        /**
         * The tests only check that this value reaches the flow params unchanged.
         */
        private const val PRORATION_MODE = 2
    }
}
