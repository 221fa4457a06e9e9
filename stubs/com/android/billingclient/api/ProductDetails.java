// Stand-in for the Play billing library: these machines have no Play Store billing service (see README).
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return productId;
    }
}
