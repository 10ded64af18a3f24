/*
 * Declares the purchase, purchase-handling and subscription steps that a billing implementation
 * must provide.
 */
package com.cylazo.schoolTaillessBird.Models

import com.android.billingclient.api.Purchase

interface BillingProcessor {

   fun initiatePurchase()
   fun handlePurchase(purchases:List<Purchase>)
   fun subscribe()

}
