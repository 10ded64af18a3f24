/*
 * Holds one purchase record; Gson matches each property to the JSON key in its @SerializedName
 * annotation, and since no property has a default, every value must be supplied.
 */
package com.cylazo.schoolTaillessBird.Models

import com.google.gson.annotations.SerializedName

data class purchaseInfo(
    @SerializedName("orderId") var orderId:String,
    @SerializedName("packageName") var packageName:String,
    @SerializedName("productId") var productId:String,
    @SerializedName("purchaseTime") var purchaseTime:String,
    @SerializedName("purchaseState") var purchaseState:Int,
    @SerializedName("purchaseToken") var purchaseToken:String,
    @SerializedName("autoRenewing") var autoRenewing:Boolean,
    @SerializedName("acknowledged") var acknowledged:Boolean
)
