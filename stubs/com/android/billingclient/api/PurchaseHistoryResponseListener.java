// Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener (Play billing 4.0).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
