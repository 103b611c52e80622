package com.priralia.billing

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.Purchase
import com.priralia.R
import com.priralia.data.PriraLiaUser
import java.util.Calendar

/**
 * Records a completed subscription purchase in the signed-in user's profile; a failed one is only
 * reported to the user and leaves the profile as it was.
 */
class UpdateListener(private val activity: Activity, private val userInfo: PriraLiaUser) : BillingManager.BillingUpdatesListener {

    override fun onPurchaseUpdated(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // A pending purchase is not paid yet, so only a purchased one is recorded.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val sku = purchase.skus[0]
                val startDate = purchase.purchaseTime
                // Paid for one month, or six for "six_months_subscription".
                val expiry = Calendar.getInstance()
                expiry.timeInMillis = startDate
                expiry.add(Calendar.MONTH, if (sku == "six_months_subscription") 6 else 1)

                userInfo.hasSubscription = true
                userInfo.subscriptionType = sku
                userInfo.subscriptionStartDate = startDate
                userInfo.paidExpiryDate = expiry.timeInMillis
                userInfo.platform = "Android"
            }
        }
    }

    override fun onPurchaseFailed(responseCode: Int) {
        Toast.makeText(activity, R.string.purchase_failed, Toast.LENGTH_LONG).show()
    }
}
