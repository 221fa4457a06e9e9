/*
 * Exposes Google Play in-app billing to JavaScript running in a WebView under the name
 * BillingInternal. bind creates an interface object, gives it the activity and a caller-owned log
 * list, and registers it on the WebView; page script must then call internalInit, which builds the
 * billing client and connects, before purchases can start. A purchase records the product id in
 * currentPurchaseProduct, queries product details, and launches the Play flow; the outcome arrives
 * in the client's purchase listener, which matches it against that id, calls back into the page
 * through eval, and clears the id. Owned purchases are cached as a JSON string that script reads
 * after its purchases callback fires, and every step writes a timestamped line to the shared log.
 */
package com.solriren.ghostchatbot;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reachable through getInstance, but all working state lives in the
 * static fields and in the myJsInterface objects that bind creates.
 */
public class BillingInternal {
    /**
     * Master switch checked at the start of most script-callable methods; when it is false they
     * log and return a neutral value (false, "" or "{}") without touching billing.
     */
    public static boolean enabled = true;
    /**
     * Version label written into the log by bind and by internalLogClear.
     */
    public static String version = "6.5.3.0.0.java";
    /**
     * The private constructor stops other classes from creating more instances.
     */
    private static final BillingInternal ourInstance = new BillingInternal();
    /**
     * Object registered on the WebView, whose annotated methods page script calls as
     * BillingInternal.name(...). Those calls arrive on a WebView background thread rather than the
     * UI thread, so toasts and script evaluation are posted with runOnUiThread.
     */
    private static class myJsInterface {
        /**
         * Static, so the most recent bind call decides which WebView eval targets for every
         * interface object.
         */
        private static WebView webView;
        /**
         * Caller-owned list that gains one entry per internalLog or internalError call; only
         * internalLogClear empties it.
         */
        private List<String> externalLog;
        /**
         * Tags log lines from this process; the floor result is a double, so a random value of 0.5
         * gives floor(4999.5) = 4999.0 and the tag "JV4999.0".
         */
        private static String BillingSession = "JV" + (Math.floor(Math.random() * 9999));
        private  Activity thisActivity;
        /**
         * Null until internalInit builds it; the purchase, query, acknowledge and consume methods
         * all call through it, so internalInit has to run first.
         */
        private BillingClient mBillingClient;

        /**
         * Becomes true only when connection setup reports OK; the purchase and consume paths
         * refuse to start while it is false.
         */
        private boolean billingAvailableValue = false;
        /**
         * Product id of the purchase in progress, with empty meaning none. Starting a second
         * purchase before the first reports back overwrites it.
         */
        private String currentPurchaseProduct = "";
        /**
         * Last successful owned-purchases snapshot from internalPurchases; it starts as an empty
         * JSON object, and internalPurchasesData returns it unchanged.
         */
        private String purchasesJsonString = "{}";
        /**
         * The toast is built on the UI thread, and each of the two stages has its own catch, so a
         * failure is only logged.
         */
        private void showToast(String s) {
            try {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast toast = Toast.makeText(thisActivity, s, Toast.LENGTH_LONG);
                            toast.show();
                        } catch (Exception e1) {
                            Log.e("DVH","IAP showToast 1 " + e1.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("DVH","IAP showToast 2 " + e.getMessage());
            }
        }

        /**
         * Lets page script check that the native bridge is present and enabled; it says nothing
         * about whether billing has connected.
         */
        @JavascriptInterface
        public boolean internalIsReal() {
            if (!enabled) {
                Log.e("DVH","Cannot call internalIsReal, BillingInternal disabled!");
                return false;
            }
            return true;
        }
        /**
         * True only when the bridge is enabled and billing setup has succeeded.
         */
        @JavascriptInterface
        public boolean internalIsAvailable() {
            if (!enabled) {
                Log.e("DVH","Cannot call internalIsAvailable, BillingInternal disabled!");
                return false;
            }

            return billingAvailableValue;
        }

        /**
         * Appends a timestamped, session-tagged line and mirrors it to logcat; native code uses it
         * as well. For example, internalLog("x") at 14:03:07 in session JV42.0 adds "14:03:07
         * JV42.0 IAP x".
         */
        @JavascriptInterface
        public void internalLog(String o) {
            if (!enabled) {
                Log.e("DVH","Cannot call internalLog, BillingInternal disabled!");
                return;
            }

            try {
                externalLog.add(cas() + BillingSession + " IAP " + o);
                Log.d("DVH", "IAP " + o);
            } catch (Exception e1) {
                Log.e("DVH","IAP internalLog " + e1.getMessage());
            }

        }

        /**
         * Same as internalLog but tags the line " IAP ERROR " and writes it to logcat at error
         * level.
         */
        @JavascriptInterface
        public void internalError(String o) {
            if (!enabled) {
                Log.e("DVH","Cannot call internalError, BillingInternal disabled!");
                return;
            }

            try {
                externalLog.add(cas() + BillingSession + " IAP ERROR " + o);
                Log.e("DVH", "IAP ERROR " + o);
            } catch (Exception e1) {
                Log.e("DVH","IAP internalError " + e1.getMessage());
            }
        }

        /**
         * Joins entries with newlines into one string for script; on an exception it returns the
         * error text instead of throwing into JavaScript.
         */
        @JavascriptInterface
        public String internalLogData() {
            if (!enabled) {
                Log.e("DVH","Cannot call internalLogData, BillingInternal disabled!");
                return "";
            }
            try {
                return TextUtils.join("\n",externalLog);
            } catch (Exception e) {
                Log.e("DVH","IAP internalLogData " + e.getMessage());
                return "IAP internalLogData " + e.getMessage();
            }
        }

        /**
         * After clearing, exactly two header entries remain: the cleared marker and the version
         * line.
         */
        @JavascriptInterface
        public void internalLogClear() {
            if (!enabled) {
                Log.e("DVH","Cannot call internalLogClear, BillingInternal disabled!");
                return;
            }

            externalLog.clear();
            externalLog.add(cas() + BillingSession + " cleared");
            externalLog.add(cas() + BillingSession + " Billing v" + version);
        }

        /**
         * Runs script in the bound WebView on the UI thread, where evaluateJavascript must be
         * called; the null callback discards any return value. Error messages quote the script's
         * first 20 characters.
         */
        private void eval(final String js) {
            try {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webView.evaluateJavascript(js, null);
                        } catch (Exception e7) {
                            internalError("eval 1 " + e7.getMessage() + " js=" + js.substring(0,20) + "... ");
                        }
                    }
                });
            } catch (Exception e2) {
                internalError("eval 2 " + e2.getMessage() + " js=" + js.substring(0,20) + "... ");
            }
        }

        /**
         * ProductDetails-based purchase path. It logs before checking the enabled flag, and it
         * checks availability on the calling thread instead of inside a UI-thread task.
         */
        @JavascriptInterface
        public void internalPurchaseNew(final String productId) {
            internalLog("internalPurchase(" + productId + ") A");
            if (!enabled) {
                internalError("Cannot call internalPurchase, Billing disabled!");
                return;
            }
            if (!billingAvailableValue) {
                internalError("Billing not available at the moment");
                showToast("Billing not available at the moment");
                return;
            }
            internalLog("internalPurchase(" + productId + ") B");
            // Recorded before the asynchronous query so onPurchasesUpdated can match the outcome
            // to this id.
            currentPurchaseProduct = productId;
            // Queries a single INAPP product with the id passed through unchanged.
            List<QueryProductDetailsParams.Product> productList = List.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // Logs the size, code and debug message for diagnosis; the flow below
                            // is launched whatever the code is.
                            internalLog("onProductDetailsResponse size=" + productDetailsList.size());
                            internalLog("billingResult grc=" + billingResult.getResponseCode());
                            internalLog("billingResult gdm=" + billingResult.getDebugMessage());
                            for (int i1 = 0; i1<productDetailsList.size(); i1 ++) {
                                ProductDetails pd = productDetailsList.get(i1);
                                internalLog("i=" + i1 + " pd" + pd.getName());
                            }
                            // Adds one flow entry per returned details object, and the query asked
                            // for a single id.
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            for (ProductDetails pd : productDetailsList) productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).build());
                            // The returned result only says whether the flow started; the purchase
                            // outcome arrives later in onPurchasesUpdated.
                            BillingResult x = mBillingClient.launchBillingFlow(thisActivity, BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
                            internalLog("internalPurchase(" + productId + ") flow returns " + responseCodeToString(x.getResponseCode()));
                        }
                    }
            );
        }

        /**
         * Scans in order, compares each purchase's first sku, and returns the first match's token.
         * It returns "" for a null list, for no match, or when any lookup throws, such as a
         * purchase with no skus.
         */
        private String purchasesToken(List<Purchase> purchases, String sku) {
            if (purchases != null) {
                try {
                    for (int i = 0; i < purchases.size(); i ++) {
                        if (purchases.get(i).getSkus().get(0).equals(sku))
                            return (purchases.get(i).getPurchaseToken());
                    }
                } catch (Exception e) {
                    internalError("purchasesToken " + e.getMessage());
                }
            }
            return "";
        }
        /**
         * Decided by token lookup, so a match whose token is empty counts as absent.
         */
        private boolean purchasesContains(List<Purchase> purchases, String sku) {
            return(!purchasesToken(purchases, sku).isEmpty());
        }
        /**
         * Builds one JSON object keyed by each purchase's first sku, with six fields per entry. A
         * purchase of "gold" yields {"gold":{"sku":"gold",...}}, and a null list yields "{}". An
         * entry that raises JSONException is skipped; any other exception makes the whole result
         * "{}".
         */
        private String purchasesToJson(List<Purchase> purchases) {
            try {
                JSONObject result = new JSONObject();
                if (purchases != null) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        JSONObject jo = new JSONObject();

                        try {
                            jo.put("sku", purchase.getSkus().get(0));
                            jo.put("orderId", purchase.getOrderId());
                            jo.put("purchaseToken", purchase.getPurchaseToken());
                            jo.put("purchaseTime", purchase.getPurchaseTime());
                            jo.put("signature", purchase.getSignature());
                            jo.put("packageName", purchase.getPackageName());

                            // put replaces an existing key, so of two purchases sharing a first
                            // sku only the later one is kept.
                            result.put(purchase.getSkus().get(0), jo);
                        } catch (JSONException e) {
                            internalError("purchasesToJson 1 " + e.getMessage());
                        }
                    }
                }
                return result.toString();
            } catch (Exception e2) {
                internalError("purchasesToJson 2 " + e2.getMessage());
                return "{}";
            }
        }
        /**
         * Returns the cached snapshot without querying. Fresh data needs internalPurchases
         * followed by its internalPurchasesCallback.
         */
        @JavascriptInterface
        public String internalPurchasesData() {
            if (!enabled) {
                Log.e("DVH","Cannot call internalPurchasesData, BillingInternal disabled!");
                return "{}";
            }
            return purchasesJsonString;
        }
        /**
         * Asynchronously refreshes the cache. On OK it stores the JSON and calls
         * BillingInternal.internalPurchasesCallback() with no arguments; on any other code neither
         * the cache nor the page hears anything.
         */
        @JavascriptInterface
        public void internalPurchases() {
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> purchases) {
                            try {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    String json = purchasesToJson(purchases);
                                    purchasesJsonString = json;
                                    internalLog("purchasesJsonString=" + json);
                                    eval("BillingInternal.internalPurchasesCallback()");
                                }
                            } catch (Exception e) {
                                internalError("internalPurchases failed: " + e.getMessage());
                            }
                        }
                    }
            );
        }
        /**
         * Builds the billing client with its purchase listener, then starts the connection. The
         * page learns the outcome only through internalInitCallback: 1 for a repeated call, 2 for
         * a successful setup.
         */
        @JavascriptInterface
        public void internalInit() {
            if (!enabled) {
                Log.e("DVH","Cannot call internalInit, BillingInternal disabled!");
                return;
            }

            // Progress marker for the error message: "1" means building the client failed, and
            // "12" means startConnection failed.
            String test = "";
            // initCalled is static and shared by all interface objects, while mBillingClient
            // belongs to each object. A repeat call on the same object only re-fires the callback
            // with 1, but the first call on a newly bound object still builds its own client.
            if ((initCalled)&&(mBillingClient!=null)) {
                try {
                    internalLog("Second internalInit call ignored");
                    eval("if (BillingInternal && BillingInternal.internalInitCallback) { BillingInternal.internalInitCallback(1); }");
                } catch (Exception e1) {
                    internalError("Second internalInit call error: " + e1.getMessage());
                }
                return;
            }
            // Set before building; if the builder throws, mBillingClient stays null and a later
            // call tries again.
            initCalled = true;

            try
            {
                internalLog("internalInit");

                test = "1";
                // The listener receives the result of every purchase flow this client launches,
                // including flows from both purchase paths.
                mBillingClient =
                        BillingClient.newBuilder(thisActivity)
                                .enablePendingPurchases()
                                .setListener(
                                        new PurchasesUpdatedListener() {
                                            @Override
                                            public void onPurchasesUpdated(BillingResult billingResult,
                                                                           List<Purchase> list) {
                                                try {
                                                    int rc = billingResult.getResponseCode();
                                                    String message = responseCodeToString(rc);
                                                    // Already-owned counts as success alongside OK,
                                                    // which separates the impossible-mismatch branch
                                                    // from the cancelled branch below.
                                                    boolean ok = (rc == BillingClient.BillingResponseCode.OK) || (rc == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                                                    internalLog(".onPurchasesUpdated() code " + message + " cpp=" + currentPurchaseProduct);
                                                    if (rc == BillingClient.BillingResponseCode.ERROR) {
                                                        try {
                                                            String debugMessage = billingResult.getDebugMessage();
                                                            internalLog("debug message " + debugMessage);
                                                        } catch (Exception e45) {
                                                            internalLog("debug exception " + e45.getMessage());
                                                        }
                                                    }
                                                    // An already-owned result with no list cannot be
                                                    // matched by token, so this branch reports success
                                                    // for the pending id directly and stops.
                                                    if (rc == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && list == null && !currentPurchaseProduct.isEmpty()) {
                                                        internalLog("Item already owned");
                                                        // JSONObject.quote makes the id a quoted, escaped
                                                        // string literal inside the generated script.
                                                        eval("if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(true, " + JSONObject.quote(currentPurchaseProduct) + "); } else { console.error('BillingInternal.internalPurchaseCallback 0 not set for ' + " + JSONObject.quote(currentPurchaseProduct) + "); }");
                                                        currentPurchaseProduct = "";
                                                        return;
                                                    }

                                                    // Only logged here; the cached purchasesJsonString
                                                    // is not updated.
                                                    if (list != null) {
                                                        String json = purchasesToJson(list);
                                                        internalLog("purchases json=" + json);
                                                    } else {
                                                        internalLog("purchases are null");
                                                    }

                                                    // Buying "gold" with code OK and "gold" in the list
                                                    // calls back (true, "gold"). A cancel arrives as
                                                    // USER_CANCELED with a null list, fails both checks,
                                                    // and calls back (false, "gold"). OK without "gold"
                                                    // in the list only logs errors.
                                                    if (!currentPurchaseProduct.isEmpty()) {
                                                        if (purchasesContains(list, currentPurchaseProduct)) {
                                                            internalLog("OPU1a");
                                                            internalLog("calling internalPurchaseCallback for " + currentPurchaseProduct);
                                                            eval("if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(true, " + JSONObject.quote(currentPurchaseProduct) + "); } else { console.error('BillingInternal.internalPurchaseCallback 1 not set for ' + " + JSONObject.quote(currentPurchaseProduct) + "); }");
                                                        } else {
                                                            if (ok) {
                                                                // THIS SHOULD BE IMPOSSIBLE
                                                                internalLog("OPU1b");
                                                                internalError("OK purchase but cpp " + currentPurchaseProduct + " not in list!");
                                                                Log.e("DVH", "This is impossible: OK purchase but not in the list!");
                                                                eval("console.error('cpp is ' + " + JSONObject.quote(currentPurchaseProduct) + " + ' and not in the list but received OK!');");
                                                            } else {
                                                                // USER PROBABLY CANCELLED
                                                                internalLog("OPU1c - user probably cancelled");
                                                                eval("if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(false, " + JSONObject.quote(currentPurchaseProduct) + "); } else { console.error('BillingInternal.internalPurchaseCallback 3 not set for ' + " + JSONObject.quote(currentPurchaseProduct) + " + ' - ' + BillingInternal.internalLogData()); }");
                                                            }
                                                        }
                                                        // Cleared after all three branches, so a later
                                                        // update with no pending purchase is only logged.
                                                        currentPurchaseProduct = "";
                                                        internalLog("OPU1d");
                                                    }
                                                    internalLog("OPU1");
                                                } catch (Exception e) {
                                                    internalError("onPurchasesUpdated " + e.getMessage());
                                                }
                                                internalLog("OPU3");
                                            }
                                        }).build();

                test = test + "2";

                // Connection is asynchronous; availability changes only when
                // onBillingSetupFinished runs.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        try {
                            int rc = billingResult.getResponseCode();
                            internalLog("BillingClient.onBillingSetupFinished() code=" + responseCodeToString(rc));
                            // Any code other than OK is only logged, so the page gets no init
                            // callback and billing stays unavailable.
                            if (rc == BillingClient.BillingResponseCode.OK) {
                                billingAvailableValue = true;
                                eval("if (BillingInternal && BillingInternal.internalInitCallback) { BillingInternal.internalInitCallback(2); }");
                            } else {
                                internalLog("BillingInternal code: " + responseCodeToString(rc));
                            }
                        } catch (Exception e) {
                            internalError("onBillingSetupFinished " + e.getMessage());
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        internalLog("Billing service disconnected!");
                    }
                });
            } catch (Exception e) {
                internalError("internalInit " + e.getMessage() + ", place=" + test);
            }
        }

        /**
         * SkuDetails-based purchase path. All work runs inside a UI-thread task, and the outer
         * catch covers only failures to post it.
         */
        @JavascriptInterface
        public void internalPurchase(final String productId) {
            if (!enabled) {
                Log.e("DVH","Cannot call internalPurchase, Billing disabled!");
                return;
            }
            internalLog("internalPurchase(" + productId + ")");
            try {
                // Recorded before the asynchronous work so onPurchasesUpdated can match the result
                // to this id.
                currentPurchaseProduct = productId;
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!billingAvailableValue) {
                                internalLog("Billing not available at the moment");
                                showToast("Billing not available at the moment");
                                return;
                            }

                            List<String> skuList = new ArrayList<>();
                            skuList.add(productId);

                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                            mBillingClient.querySkuDetailsAsync(params.build(),
                                    new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                                         List<SkuDetails> skuDetailsList) {
                                            // Process the result.
                                            try {
                                                internalLog("billingPurchase details code=" + billingResult.getResponseCode());
                                                internalLog("skuDetailsList.size()="+skuDetailsList.size());
                                                // With no details the method returns after logging;
                                                // no flow starts, the page gets no purchase
                                                // callback, and currentPurchaseProduct keeps the id.
                                                if (skuDetailsList.size() == 0) {
                                                    internalLog("size 0, ignoring, e.g. if code=2 service unavailable");
                                                    return;
                                                }
                                                // Only the first entry is used; the query asked for
                                                // a single id.
                                                SkuDetails item0 = skuDetailsList.get(0);
                                                internalLog("productId was " + productId);
                                                internalLog("item[0].sku = " + item0.getSku());
                                                internalLog("item[0].title = " + item0.getTitle());
                                                internalLog("item[0].price = " + item0.getPrice());
                                                internalLog("item[0].description = " + item0.getDescription());

                                                String skuString = item0.getSku();
                                                internalLog("will start purchase of " + skuString);
                                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(item0)
                                                        .build();
                                                // The return value only reports whether the flow
                                                // launched; the outcome comes through
                                                // onPurchasesUpdated.
                                                BillingResult x = mBillingClient.launchBillingFlow(thisActivity, flowParams);
                                                String y=responseCodeToString(x.getResponseCode());
                                                internalLog("billingPurchase(" + productId + ") flow returns " + x + " (" + y + ")");
                                            } catch (Exception e) {
                                                internalError("bullingPurchase details error " + e.getMessage());
                                            }
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            // Clears the pending id so a later onPurchasesUpdated does not
                            // attribute its result to this failed attempt.
                            currentPurchaseProduct = "";
                            internalError("billingPurchase " + e.getMessage());
                            showToast("Billing error: " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                currentPurchaseProduct = "";
                internalError("internalPurchase " + e.getMessage());
            }
        }

        /**
         * Finds the current token for the product among owned INAPP purchases and acknowledges it.
         * There is no availability check, and the result goes only to the log, never to the page.
         * If the product is not owned, the token passed is "".
         */
        @JavascriptInterface
        public void internalAcknowledge(final String productId) {
            if (!enabled) {
                Log.e("DVH","Cannot call internalAcknowledge, Billing disabled!");
                return;
            }
            try {
                internalLog("internalAcknowledge product=" + productId);
                mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // Runs without looking at billingResult; a failed query yields the
                                // "" token through purchasesToken.
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchasesToken(purchases, productId)).build();
                                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        internalLog("internalAcknowledge(" + productId + ") code=" + responseCodeToString(result.getResponseCode()));
                                    }
                                });
                            }
                        });
            } catch (Exception e) {
                internalError("internalAcknowledgePurchase " + e.getMessage());
            }
        }

        // for consumable items
        @JavascriptInterface
        public void internalConsume(final String productId) {
            if (!enabled) {
                Log.e("DVH","Cannot call internalConsume, Billing disabled!");
                return;
            }
            try {
                internalLog("billingConsume(" + productId + ")");
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!billingAvailableValue) {
                                internalError("Consume not available at the moment");
                                showToast("Consume not available at the moment");
                                return;
                            }
                            mBillingClient.queryPurchasesAsync(
                                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                    new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                            // As in internalAcknowledge, a missing or unowned
                                            // product yields the "" token.
                                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchasesToken(purchases, productId)).build();
                                            mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                                                @Override
                                                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                                    internalLog("billingConsume(" + productId + ") code=" + responseCodeToString(result.getResponseCode()));
                                                }
                                            });
                                        }
                                    });
                        } catch (Exception e) {
                            internalError("internalConsume 1 " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                internalError("internalConsume 2 " + e.getMessage());
            }
        }

        /**
         * Alias that returns the same cached snapshot as internalPurchasesData.
         */
        @JavascriptInterface
        public String internalPurchasesOld() {
            return internalPurchasesData();
        }

    }
    public static BillingInternal getInstance() {
        return ourInstance;
    }
    /**
     * Shared by every interface object for the life of the process; nothing here resets it,
     * including unbind.
     */
    private static boolean initCalled = false;

    private BillingInternal() {
    }

    /**
     * 24-hour local time with a trailing space and no date; for example, 9:05:03 pm gives
     * "21:05:03 ". A new formatter is created on each call.
     */
    public static String cas() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return(format.format(new Date(System.currentTimeMillis())) + " ");

    }

    /**
     * Each call creates a fresh interface object, so its availability flag, client and pending id
     * start empty, while the static WebView and initCalled carry over. The object becomes visible
     * to script after the page next loads.
     */
    public static void bind(Activity thisActivity, WebView webView, List<String> externalLog) {
        try {
            myJsInterface mj = new myJsInterface();
            mj.thisActivity = thisActivity;
            myJsInterface.webView = webView;
            mj.externalLog = externalLog;
            // Registers under the same name that the generated callback scripts call back into.
            webView.addJavascriptInterface(mj, "BillingInternal");
            Log.d("DVH", "BillingInternal bind " + webView.getId());

            try {
                externalLog.add(cas() + myJsInterface.BillingSession + " Billing v" + version);
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
            }

        } catch (Exception e2) {
            Log.e("DVH","Failed to bind webview JS interface: " + e2.getMessage());
            try {
                // The reported text is a fixed string; the exception message goes only to logcat.
                webView.evaluateJavascript("console.error('BillingInternal bind failed, ex=?');", null);
            } catch (Exception e3) {
                Log.e("DVH","Failed to report BillingInternal bind error via console.error");
            }
        }
    }

    /**
     * Removes only the script name. The interface object's client, its flags and the static
     * initCalled are left as they are.
     */
    public static void unbind(WebView webView) {
        try {
            Log.d("DVH", "BillingInternal.unbind");
            webView.removeJavascriptInterface("BillingInternal");
        } catch (Exception e2) {
            Log.e("DVH","Failed to unbind webview JS interface: " + e2.getMessage());
            try {
                webView.evaluateJavascript("console.error('BillingInternal unbind failed, ex=?');", null);
            } catch (Exception e3) {
                Log.e("DVH","Failed to report BillingInternal unbind error via console.error");
            }
        }
    }

    /**
     * Turns a billing response code into its constant name for log lines; for example, 7 gives
     * "ITEM_ALREADY_OWNED", and any value outside -3 to 8, such as 12, gives "UNDEFINED".
     */
    private static String responseCodeToString(final int rc) {
        String message;
        switch (rc) {
            case -3:
                message = "SERVICE_TIMEOUT";
                break;
            case -2:
                message = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                message = "SERVICE_DISCONNECTED";
                break;
            case 0:
                message = "OK";
                break;
            case 1:
                message = "USER_CANCELED";
                break;
            case 2:
                message = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                message = "BILLING_UNAVAILABLE";
                break;
            case 4:
                message = "ITEM_UNAVAILABLE";
                break;
            case 5:
                message = "DEVELOPER_ERROR";
                break;
            case 6:
                message = "ERROR";
                break;
            case 7:
                message = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                message = "ITEM_NOT_OWNED";
                break;
            default:
                message = "UNDEFINED";
                break;
        }
        return message;
    }
}
