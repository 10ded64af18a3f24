// Stand-in for com.android.billingclient.api.PurchasesResponseListener (Play billing 4.0).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
