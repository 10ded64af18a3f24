/*
 * Handles the answer to PopUpClass.initiatePurchase's details query by opening the Play purchase
 * screen for the first returned product. Error codes are logged with the store's debug message and
 * go no further. Only OK continues, and it needs a non-empty list and a non-null billingClient.
 * The outcome of the purchase arrives later through the purchases listener set up in PopUpClass,
 * not here.
 */
package com.cylazo.schoolTaillessBird.Models

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

class PopUpClassInitiatePurchaseListener(private val popUpClass: PopUpClass) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        val responseCode = billingResult.responseCode
        val message = billingResult.debugMessage
        // The three error groups take the same action, logging the code and message, and are kept
        // apart only so each group can be handled differently.
        when(responseCode){
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->{
                Log.d("INITIATE_PURCHASE", "onSkuDetailsResponse $responseCode $message")
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->{
                Log.d("INITIATE_PURCHASE", "onSkuDetailsResponse $responseCode $message")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d("INITIATE_PURCHASE", "onSkuDetailsResponse $responseCode $message")
            }
            BillingClient.BillingResponseCode.OK -> {
                Log.d("INITIATE_PURCHASE", "OK!")
                Log.d("INITIATE_PURCHASE", skuDetailsList!!.size.toString())
                // Uses only the first entry, e.g. the single subscription asked for. A null list
                // fails on !!, and an empty one fails on [0].
                val billingFlowParams =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList!![0])
                                .build()

                // launchBillingFlow needs the Activity kept in PopUpClass, and PopUpClass must
                // still hold a live client here.
                val responseCode = popUpClass.billingClient!!
                        .launchBillingFlow(popUpClass.activity, billingFlowParams).responseCode
            }
        }
    }

}
