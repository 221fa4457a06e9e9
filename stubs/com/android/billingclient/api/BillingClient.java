// Stand-in for the Play billing library: these machines have no Play Store billing service (see README).
// It connects at once, describes each product by its id, and answers every billing flow unpaid
// (USER_CANCELED) unless a test's own call to payNextFlow() has made the next flow paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static boolean nextFlowPaid = false;
    private static int orders = 0;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: the next billing flow is paid instead of cancelled. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks nothing, while the library's builder throws when no listener was set or pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private Purchase ownedPurchase(String sku, String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().get(0).equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK at once on the caller's thread; the library connects to the Play service and
        // reports later, and may call onBillingServiceDisconnected, which this stub never calls.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Describes every requested id, known or not, with its id as title and no price, where the
        // library returns only products Play knows.
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) details.add(new ProductDetails(product.productId));
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        // Shows no purchase screen and calls the listener before returning; the library opens the
        // Play purchase screen and reports through the listener afterwards.
        if (ownedPurchase(params.productId, null) != null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else if (paid) {
            Purchase purchase = new Purchase(params.productId, "GPA.STANDIN-" + (++orders),
                    UUID.randomUUID().toString(), System.currentTimeMillis(), context.getPackageName());
            owned.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        } else {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean isOwned = ownedPurchase(null, params.purchaseToken) != null;
        responseListener.onAcknowledgePurchaseResponse(result(isOwned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed = owned.remove(ownedPurchase(null, params.purchaseToken));
        responseListener.onConsumeResponse(result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
