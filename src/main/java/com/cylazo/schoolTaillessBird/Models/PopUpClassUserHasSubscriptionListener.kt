/*
 * Check run after the billing client connects. It reads the current subscription purchases
 * synchronously, then requests purchase history and decides in that callback whether to clear the
 * bought flag. Clearing happens both locally, through changeSubscriptionState, and in Firestore,
 * through changeSubscriptionStateInFirebase. The flag is cleared when the first current purchase
 * is unacknowledged, or when no current purchases exist. An acknowledged first purchase leaves it
 * unchanged.
 */
package com.cylazo.schoolTaillessBird.Models

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class PopUpClassUserHasSubscriptionListener(private val popUpClass: PopUpClass, private val context: Context
) : BillingClientStateListener {

    override fun onBillingServiceDisconnected() {
        Log.d("BILLING_PROCESSOR", "onBillingServiceDisconnected!")
    }

    override fun onBillingSetupFinished(billingResult : BillingResult) {
        //Post-initialization Verification
        val purchasesResult = popUpClass.billingClient!!.queryPurchases(BillingClient.SkuType.SUBS)
        // purchasesResult is taken before this call and stays fixed. The history callback only
        // sets when the check runs and which branch the OK result picks; its list is not read.
        popUpClass.billingClient!!.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { billingResult, list ->
            Log.d("BILLING_PROCESSOR", purchasesResult.purchasesList.toString())
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if(purchasesResult.purchasesList != null) {
                    if(purchasesResult.purchasesList.isNotEmpty()){
                        Log.d("TEST", "TEST")
                        // The same first-{ to first-} extraction as the restore listener, so only
                        // the first purchase is checked.
                        val str = purchasesResult.purchasesList.toString()
                        val start = str.indexOf("{")
                        val end = str.indexOf("}") + 1
                        val s = str.substring(start, end)
                        val purchaseInfo = popUpClass.gson!!.fromJson(s, purchaseInfo::class.java)
                        Log.d("PURCHASE_STATE", s)
                        // An unacknowledged first purchase counts as not bought; the toast shows
                        // the text "false".
                        if(!purchaseInfo.acknowledged) {
                            Toast.makeText(context, purchaseInfo.acknowledged.toString(), Toast.LENGTH_SHORT).show()
                            popUpClass.changeSubscriptionState()
                            popUpClass.changeSubscriptionStateInFirebase()
                        }
                    }
                    else{
                        // In this branch the list is non-null and empty, so the condition always
                        // holds and the flag is cleared.
                        if (purchasesResult.purchasesList == null || purchasesResult.purchasesList.isEmpty()) {
                            popUpClass.changeSubscriptionState()
                            popUpClass.changeSubscriptionStateInFirebase()
                        }
                    }
                }
                else{
                    if (purchasesResult.purchasesList == null || purchasesResult.purchasesList.isEmpty()) {
                        popUpClass.changeSubscriptionState()
                        popUpClass.changeSubscriptionStateInFirebase()
                    }
                }
            }
            else{
                // A non-OK history result still clears the flag when there are no current
                // purchases. E.g. an empty list clears it, while one purchase leaves it untouched.
                if (purchasesResult.purchasesList == null || purchasesResult.purchasesList.isEmpty()) {
                    popUpClass.changeSubscriptionState()
                    popUpClass.changeSubscriptionStateInFirebase()
                }
            }
        }
    }
}
