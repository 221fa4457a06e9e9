// Stand-in for the Play billing library: these machines have no Play Store billing service (see README).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
