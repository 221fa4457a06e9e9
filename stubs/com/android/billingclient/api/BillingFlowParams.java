// Stand-in for the Play billing library: these machines have no Play Store billing service (see README).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    /** The product that the flow buys: the SkuDetails' sku, else the first ProductDetails' id. */
    final String productId;

    private BillingFlowParams(String productId) {
        this.productId = productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Keeps only the product id; the library's build() throws when no product details were
         * given, while here a null or empty list fails on get(0).
         */
        public BillingFlowParams build() {
            if (skuDetails != null) return new BillingFlowParams(skuDetails.getSku());
            return new BillingFlowParams(productDetailsParamsList.get(0).productDetails.productId);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
