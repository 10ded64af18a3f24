// Stand-in for the Play billing client 4.0 (com.android.billingclient:billing): connects at once and
// answers from purchasesForTests, which is empty (unpaid) unless a test in this package fills it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    /** The one product on sale: the monthly subscription. */
    static final String SUBSCRIPTION_ID = "com.cylazo.school_tailless_bird.subscription_month";
    static final String SUBSCRIPTION_PRICE = "$1.99";

    /** The user's purchases. Package-private: only test code in this package can fill it. */
    static final List<Purchase> purchasesForTests = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; in billing 4.0, build throws unless this was called, while this
         * stub's build checks only the listener.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    /**
     * The context is ignored here; the library's builder needs one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * Always reports OK on the next main-looper turn and never calls onBillingServiceDisconnected,
     * whereas the library binds to the Play Store service.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult result() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    private List<Purchase> purchases(String skuType) {
        return ready && SkuType.SUBS.equals(skuType) ? new ArrayList<>(purchasesForTests) : new ArrayList<>();
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        BillingResult result = result();
        List<Purchase> list = purchases(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, list));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(), ready ? purchases(skuType) : null);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        BillingResult result = result();
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : purchases(skuType)) {
            records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result, records));
    }

    /**
     * Knows only SUBSCRIPTION_ID, at a fixed price, where the library looks products up on Google
     * Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = result();
        List<SkuDetails> details = new ArrayList<>();
        boolean onSale = ready && SkuType.SUBS.equals(params.type);
        if (onSale && params.skus.contains(SUBSCRIPTION_ID)) {
            try {
                details.add(new SkuDetails(new JSONObject().put("productId", SUBSCRIPTION_ID)
                        .put("type", SkuType.SUBS).put("price", SUBSCRIPTION_PRICE).toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, details));
    }

    /**
     * Shows no purchase screen and ignores activity and params: it posts USER_CANCELED when
     * purchasesForTests is empty, else OK with a copy of that list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = result();
        if (launched.getResponseCode() != BillingResponseCode.OK) return launched;
        if (purchasesForTests.isEmpty()) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        } else {
            List<Purchase> list = new ArrayList<>(purchasesForTests);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), list));
        }
        return launched;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = result();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (ready) {
            for (int i = 0; i < purchasesForTests.size(); i++) {
                Purchase p = purchasesForTests.get(i);
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    try {
                        JSONObject json = new JSONObject(p.getOriginalJson()).put("acknowledged", true);
                        purchasesForTests.set(i, new Purchase(json.toString(), p.getSignature()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult answer = ready ? new BillingResult(code, "") : result;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }
}
