package com.priralia.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

/**
 * Starts the purchase of one subscription sku through Play Billing as soon as it is built. The
 * listener hears the purchases the store reports, or the response code of the first step that
 * fails (e.g. BILLING_UNAVAILABLE where no store runs).
 *
 * isRestore: both callers pass false; nothing here restores purchases, so it is not read.
 */
class BillingManager(private val activity: Activity,
                     private val listener: BillingUpdatesListener,
                     private val sku: String,
                     isRestore: Boolean) : PurchasesUpdatedListener {

    interface BillingUpdatesListener {
        fun onPurchaseUpdated(purchases: List<Purchase>)
        fun onPurchaseFailed(responseCode: Int)
    }

    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    launchPurchase()
                } else {
                    listener.onPurchaseFailed(billingResult.responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                listener.onPurchaseFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            }
        })
    }

    private fun launchPurchase() {
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(sku))
                .setType(BillingClient.SkuType.SUBS)
                .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseFailed(billingResult.responseCode)
            } else if (skuDetailsList.isNullOrEmpty()) {
                listener.onPurchaseFailed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
            } else {
                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                val result = billingClient.launchBillingFlow(activity, flowParams)
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    listener.onPurchaseFailed(result.responseCode)
                }
            }
        }
    }

    /**
     * The store's answer to the purchase flow, including a user's cancel.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.onPurchaseUpdated(purchases)
        } else {
            listener.onPurchaseFailed(billingResult.responseCode)
        }
    }
}
