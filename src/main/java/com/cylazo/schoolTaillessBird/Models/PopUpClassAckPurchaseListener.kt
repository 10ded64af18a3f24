/*
 * Acknowledgement callback: when Google Play answers OK, it marks the subscription bought through
 * PopUpClass.saveSubscriptionState, which also recreates the activity; any other code changes
 * nothing.
 */
package com.cylazo.schoolTaillessBird.Models

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

internal class PopUpClassAckPurchaseListener(private val popUpClass: PopUpClass) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult : BillingResult) {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("PURCHASE_STATE", "SUBSCRIPTION_SUCCESS")
            popUpClass.saveSubscriptionState()
        }
    }
}
