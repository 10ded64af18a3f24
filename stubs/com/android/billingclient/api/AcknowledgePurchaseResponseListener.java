// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Play billing 4.0).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
