/*
 * Connection listener for the buy path: an OK setup moves on to PopUpClass.initiatePurchase, a
 * failed setup shows a toast and logs the store's debug message, and a disconnect is only logged.
 */
package com.cylazo.schoolTaillessBird.Models

import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.cylazo.schoolTaillessBird.R

class PopUpClassSubscribeListener(private val popUpClass: PopUpClass) : BillingClientStateListener {

    override fun onBillingServiceDisconnected() {
        Log.d("SUBSCRIBE", "SERVICE DISCONNECTED!")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("SUBSCRIBE", "CONNECTED!")
            popUpClass.initiatePurchase()
        }
        else {
            // Toast uses the context held by PopUpClass, so it shows even though this listener
            // keeps no context of its own.
            Toast.makeText(popUpClass.context, popUpClass.context.getString(R.string.billing_wrong), Toast.LENGTH_SHORT).show()
            Log.d("SUBSCRIBE", "ERROR! " + billingResult.debugMessage)
        }
    }
}
