/*
 * Purchase-history callback used for restoring. When history answers OK and the PurchasesResult
 * captured before the call has purchases, it parses the first purchase and saves the subscription
 * if that purchase is acknowledged. When that captured list is empty, it tells the user through a
 * toast.
 */
package com.cylazo.schoolTaillessBird.Models

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.cylazo.schoolTaillessBird.R
import java.util.Objects

internal class PopUpClassRestoreHistoryListener(private val popUpClass: PopUpClass,private val context: Context, private val purchasesResult: Purchase.PurchasesResult) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(billingResult: BillingResult, list: MutableList<PurchaseHistoryRecord>?) {
        Log.d("BILLING_PROCESSOR", "purchasesResult.getPurchasesList():" + purchasesResult.purchasesList)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !Objects.requireNonNull(purchasesResult.purchasesList).isEmpty()) {
            // Takes the text from the first { to the first } of the list's string form and parses
            // it as purchaseInfo. E.g. a list printed as [P{a:1}, P{b:2}] yields {a:1}, so only
            // the first purchase counts.
            val str = purchasesResult.purchasesList.toString()
            val start = str.indexOf("{")
            val end = str.indexOf("}") + 1
            val s = str.substring(start, end)
            val purchaseInfo = popUpClass.gson!!.fromJson(s, purchaseInfo::class.java)
            Log.d("PURCHASE_STATE", s)
            if (purchaseInfo.acknowledged) {
                popUpClass.saveSubscriptionState()
            }
        } else {
            // Reached on a non-OK result or an empty list, but the toast shows only when the
            // captured list is empty.
            if (purchasesResult.purchasesList.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.billing_active_subs), Toast.LENGTH_SHORT).show()
            }
        }
    }

}
