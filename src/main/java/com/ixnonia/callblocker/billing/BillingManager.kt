/*
 * Connects to Play Billing, loads the single subscription product, starts the purchase flow and
 * turns purchased updates into a stored premium flag. startConnection must come first, because the
 * product is queried only after setup answers OK, and launchPurchase does nothing until the
 * product has loaded. The status and product StateFlows are what a screen collects; every billing
 * answer overwrites status, so it always shows the latest answer. Purchase results come back
 * through onPurchasesUpdated, and premium is granted only after a purchase is acknowledged, or was
 * acknowledged already.
 */
package com.ixnonia.callblocker.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.ixnonia.callblocker.data.prefs.PremiumPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Talks to Google Play Billing for the premium subscription. Premium is stored only after Play
 * reports a purchased purchase and it is acknowledged.
 */
class BillingManager(private val context: Context) : PurchasesUpdatedListener {
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Registering this object as the listener is what routes purchase results into
     * onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * Shown until the setup callback replaces it.
     */
    private val _status = MutableStateFlow("Connecting to billing…")
    /** What billing last answered, in words for the screen. */
    val status: StateFlow<String> = _status

    /**
     * Null until product details arrive, and also when Play returns no matching product.
     */
    private val _product = MutableStateFlow<ProductDetails?>(null)
    val product: StateFlow<ProductDetails?> = _product

    fun startConnection() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                _status.value = describe(result)
                // The product query depends on a working connection, so a failed setup leaves the
                // product null.
                if (result.responseCode == BillingResponseCode.OK) queryProduct()
            }

            override fun onBillingServiceDisconnected() {
                // Only the status text changes here; the product keeps its last value.
                _status.value = "Billing disconnected"
            }
        })
    }

    private fun queryProduct() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PREMIUM_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // The callback may run off the main thread; StateFlow values can be set from any thread.
        client.queryProductDetailsAsync(params) { result, details ->
            _product.value = details.firstOrNull()
            // For example, an OK answer with an empty list gives "Billing OK (no premium product
            // offered)".
            _status.value = if (details.isEmpty()) describe(result) + " (no premium product offered)" else "Premium available"
        }
    }

    fun launchPurchase(activity: Activity) {
        val details = _product.value ?: return
        // Uses the first offer; a product with no subscription offers cannot be bought, so nothing
        // starts.
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()
        // This describes only whether the flow launched; the purchase outcome arrives later in
        // onPurchasesUpdated.
        _status.value = describe(client.launchBillingFlow(activity, params))
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        _status.value = describe(result)
        // A null list, which comes with errors or cancellation, becomes empty, so only the status
        // changes. Pending purchases are skipped until a later update reports them as purchased.
        purchases.orEmpty()
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .forEach { purchase ->
                if (purchase.isAcknowledged) {
                    grantPremium()
                } else {
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    // Acknowledgement is asynchronous; premium is stored only when it answers OK,
                    // and its answer replaces the status.
                    client.acknowledgePurchase(params) { ack ->
                        _status.value = describe(ack)
                        if (ack.responseCode == BillingResponseCode.OK) grantPremium()
                    }
                }
            }
    }

    private fun grantPremium() {
        // The DataStore write runs on the IO scope, so this returns before the value is stored.
        scope.launch { PremiumPrefs.setPremium(context, true) }
    }

    fun endConnection() = client.endConnection()

    /**
     * Codes other than the two named ones show the raw number together with Play's debug message.
     */
    private fun describe(result: BillingResult): String = when (result.responseCode) {
        BillingResponseCode.OK -> "Billing OK"
        BillingResponseCode.BILLING_UNAVAILABLE -> "Billing unavailable: ${result.debugMessage}"
        else -> "Billing answered ${result.responseCode}: ${result.debugMessage}"
    }

    companion object {
        /**
         * The product id queried from Play as a subscription.
         */
        const val PREMIUM_PRODUCT_ID = "premium"
    }
}
