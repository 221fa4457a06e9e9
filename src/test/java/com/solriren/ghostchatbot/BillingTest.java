package com.solriren.ghostchatbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The BillingInternal bridge, through the billing stand-in. */
public class BillingTest extends AppTestBase {
    private static final String BILLING = "BillingInternal";

    @After
    public void enableBilling() {
        BillingInternal.enabled = true;
    }

    private String log() throws Exception {
        return (String) call(BILLING, "internalLogData");
    }

    private String purchaseCallback(boolean paid, String id) {
        return "BillingInternal.internalPurchaseCallback(" + paid + ", \"" + id + "\")";
    }

    @Test
    public void initConnectsOnceAndSaysSoOnTheSecondCall() throws Exception {
        assertEquals(false, call(BILLING, "internalIsAvailable"));
        call(BILLING, "internalInit");
        assertEquals(true, call(BILLING, "internalIsAvailable"));
        assertEquals(true, call(BILLING, "internalIsReal"));
        call(BILLING, "internalInit");
        assertEquals(1, calls("internalInitCallback(2)").size());
        assertEquals(1, calls("internalInitCallback(1)").size());
    }

    @Test
    public void purchaseBeforeInitIsRefusedWithAToast() throws Exception {
        call(BILLING, "internalPurchase", "coins");
        assertEquals("Billing not available at the moment", ShadowToast.getTextOfLatestToast());
        call(BILLING, "internalPurchaseNew", "coins");
        assertTrue(log().contains("IAP ERROR Billing not available at the moment"));
        assertTrue(calls("internalPurchaseCallback").isEmpty());
    }

    @Test
    public void unpaidFlowReportsFalseAndOwnsNothing() throws Exception {
        call(BILLING, "internalInit");
        call(BILLING, "internalPurchase", "coins");
        assertEquals(1, calls(purchaseCallback(false, "coins")).size());
        call(BILLING, "internalPurchases");
        assertEquals("{}", call(BILLING, "internalPurchasesData"));
    }

    @Test
    public void paidFlowOwnsTheProductAndABuyAgainFindsItOwned() throws Exception {
        call(BILLING, "internalInit");
        BillingClient.payNextFlow();
        call(BILLING, "internalPurchase", "premium");
        assertEquals(1, calls(purchaseCallback(true, "premium")).size());

        call(BILLING, "internalPurchase", "premium");
        assertEquals(2, calls(purchaseCallback(true, "premium")).size());
        assertTrue(log().contains("ITEM_ALREADY_OWNED"));

        call(BILLING, "internalPurchases");
        assertEquals(1, calls("BillingInternal.internalPurchasesCallback()").size());
        JSONObject premium = new JSONObject((String) call(BILLING, "internalPurchasesData")).getJSONObject("premium");
        assertEquals("premium", premium.getString("sku"));
        assertEquals(activity.getPackageName(), premium.getString("packageName"));
        assertFalse(premium.getString("purchaseToken").isEmpty());
        assertFalse(premium.getString("orderId").isEmpty());
        assertTrue(premium.getLong("purchaseTime") > 0);
        assertTrue(premium.has("signature"));
        assertEquals(call(BILLING, "internalPurchasesData"), call(BILLING, "internalPurchasesOld"));
    }

    @Test
    public void purchaseNewReachesThePurchaseCallback() throws Exception {
        call(BILLING, "internalInit");
        call(BILLING, "internalPurchaseNew", "coins");
        assertEquals(1, calls(purchaseCallback(false, "coins")).size());
        BillingClient.payNextFlow();
        call(BILLING, "internalPurchaseNew", "gems");
        assertEquals(1, calls(purchaseCallback(true, "gems")).size());
    }

    @Test
    public void acknowledgeAndConsumeLogTheirResultAndConsumeRemovesThePurchase() throws Exception {
        call(BILLING, "internalInit");
        call(BILLING, "internalAcknowledge", "premium");
        assertTrue(log().contains("internalAcknowledge(premium) code=ITEM_NOT_OWNED"));
        BillingClient.payNextFlow();
        call(BILLING, "internalPurchase", "premium");
        call(BILLING, "internalAcknowledge", "premium");
        assertTrue(log().contains("internalAcknowledge(premium) code=OK"));
        call(BILLING, "internalPurchases");
        assertTrue(((String) call(BILLING, "internalPurchasesData")).contains("premium"));

        call(BILLING, "internalConsume", "premium");
        assertTrue(log().contains("billingConsume(premium) code=OK"));
        call(BILLING, "internalPurchases");
        assertEquals("{}", call(BILLING, "internalPurchasesData"));
        assertEquals(2, calls("BillingInternal.internalPurchasesCallback()").size());
        call(BILLING, "internalConsume", "premium");
        assertTrue(log().contains("billingConsume(premium) code=ITEM_NOT_OWNED"));
    }

    @Test
    public void logClearKeepsClearedAndVersionLinesAndDisabledBridgeRefuses() throws Exception {
        call(BILLING, "internalLog", "hello");
        call(BILLING, "internalError", "oops");
        assertTrue(log().contains(" IAP hello\n"));
        assertTrue(log().contains(" IAP ERROR oops"));
        call(BILLING, "internalLogClear");
        String[] lines = log().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(" cleared"));
        assertTrue(lines[1].endsWith(" Billing v" + BillingInternal.version));

        BillingInternal.enabled = false;
        call(BILLING, "internalLog", "ignored");
        call(BILLING, "internalInit");
        assertEquals("", call(BILLING, "internalLogData"));
        assertEquals("{}", call(BILLING, "internalPurchasesData"));
        assertEquals(false, call(BILLING, "internalIsReal"));
        BillingInternal.enabled = true;
        assertFalse(log().contains("ignored"));
        assertTrue(calls("internalInitCallback").isEmpty());
    }

    @Test
    public void bindAndUnbind() throws Exception {
        BillingInternal.bind(activity, webView, new ArrayList<>());
        assertNotNull(shadowOf(webView).getJavascriptInterface(BILLING));
        assertTrue(log().endsWith(" Billing v" + BillingInternal.version));
        BillingInternal.unbind(webView);
        assertNull(shadowOf(webView).getJavascriptInterface(BILLING));
    }
}
