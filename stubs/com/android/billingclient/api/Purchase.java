// Stand-in for com.android.billingclient.api.Purchase (Play billing 4.0): reads its fields from the
// purchase JSON. JSON purchaseState 0 is purchased, 4 is pending.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Reads only productId, where the library also reads a productIds array.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        if (json.has("productId")) skus.add(json.optString("productId"));
        return skus;
    }

    /**
     * Only 0 gives PURCHASED here, where the library gives PURCHASED for every value but 4.
     */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 0)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    /**
     * The library reads token first and falls back to purchaseToken.
     */
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
