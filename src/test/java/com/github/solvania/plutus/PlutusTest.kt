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
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    private fun builder() = Plutus.Builder(RuntimeEnvironment.getApplication())
        .setListener(listener)
        .enablePendingPurchases()
        .enablePurchaseVerification(LICENSE_KEY)

    /** Builds, connects and lets the setup finish; [configure] adds builder options. */
    private fun connect(configure: Plutus.Builder.() -> Unit = {}): Plutus {
        val plutus = builder().apply(configure).build()
        plutus.connect()
        idle()
        return plutus
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun purchase(
        sku: String,
        state: Int = PurchaseState.PURCHASED,
        token: String = "$sku-token",
        signingKey: PrivateKey = KEY_PAIR.private
    ): Purchase {
        val json = """{"productId":"$sku","purchaseToken":"$token","purchaseState":$state}"""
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
        assertEquals(listOf<String>(), events)

        idle()
        assertEquals(listOf("initialised ${BillingResponseCode.OK}"), events)
    }

    companion object {
        private val KEY_PAIR = KeyPairGenerator.getInstance("RSA").generateKeyPair()
        private val LICENSE_KEY = Base64.getEncoder().encodeToString(KEY_PAIR.public.encoded)
        private const val PRORATION_MODE = 2
    }
}
