// Stand-in for the Play billing library: these machines have no Play Store billing service (see README).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String packageName;

    Purchase(String sku, String orderId, String purchaseToken, long purchaseTime, String packageName) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.packageName = packageName;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** No store signs the stand-in's purchases. */
    public String getSignature() {
        return "";
    }

    public String getPackageName() {
        return packageName;
    }
}
