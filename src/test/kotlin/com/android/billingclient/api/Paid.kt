package com.android.billingclient.api

import com.cylazo.schoolTaillessBird.Models.Constans

/**
 * Test code only: gives the billing stand-in a purchased, acknowledged subscription, so the app
 * sees a paying user. [unpaid] takes it back.
 */
object Paid {
    fun subscribe() {
        BillingClient.purchasesForTests.add(Purchase(
            """{"orderId":"order-1","packageName":"com.cylazo.schoolTaillessBird","productId":"${Constans.SUBS_ID}","purchaseTime":"1","purchaseState":0,"purchaseToken":"token-1","autoRenewing":true,"acknowledged":true}""",
            "signature"))
    }

    fun unpaid() = BillingClient.purchasesForTests.clear()
}
