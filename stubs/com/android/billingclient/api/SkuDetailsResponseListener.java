// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Play billing 4.0).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
