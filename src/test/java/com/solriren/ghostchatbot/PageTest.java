/*
 * Robolectric tests drive the app's activity through the page bridge object android and the
 * WebView shadow, then check which URL the view loaded, which toast appeared and whether the
 * activity is finishing. Each test runs its steps in order because later asserts depend on the
 * page or state the earlier steps left; a refused URL, for example, must leave the previous page
 * loaded. The activity, webView and android fields and the loadedUrl, serve, readAll, call and
 * idle helpers are inherited from AppTestBase.
 */
package com.solriren.ghostchatbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.ConsoleMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Start, back, navigation, page state and the console log. */
public class PageTest extends AppTestBase {
    /**
     * The asset page that the activity loads on start and that back and reload fall back to.
     */
    private static final String PAGE = "file:///android_asset/android.html";

    @Test
    public void startLoadsThePageBindsBothBridgesAndServesAssets() throws Exception {
        assertEquals(PAGE, loadedUrl());
        assertNotNull(android);
        assertNotNull(shadowOf(webView).getJavascriptInterface("BillingInternal"));
        // The same asset served from the appassets https host must match the packaged file byte
        // for byte and contain internalInitCallback, while the same path on another host gives
        // null.
        byte[] page = serve("https://appassets.androidplatform.net/assets/android.html");
        assertTrue(new String(page, StandardCharsets.UTF_8).contains("internalInitCallback"));
        assertArrayEquals(readAll(activity.getAssets().open("android.html")), page);
        assertNull(serve("https://example.com/assets/android.html"));
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void backLoadsTheSetPageOrThePageAndWithAPickerOpenFinishes() {
        // Back loads whatever setBack last stored: a web URL is loaded, a file: URL outside the
        // assets is refused with a toast and chat.html stays loaded, and an empty value falls back
        // to PAGE.
        android.setBack("https://example.com/chat.html");
        activity.onBackPressed();
        assertEquals("https://example.com/chat.html", loadedUrl());
        android.setBack("file:///sdcard/chat.html");
        activity.onBackPressed();
        assertEquals("Unsupported protocol: file:///sdcard/chat.html", ShadowToast.getTextOfLatestToast());
        assertEquals("https://example.com/chat.html", loadedUrl());
        android.setBack("");
        activity.onBackPressed();
        assertEquals(PAGE, loadedUrl());
        assertFalse(activity.isFinishing());
        // With a file picker open, back finishes the activity instead of loading a page.
        android.chooseFile("text/plain");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadUrlTakesOnlyWebAndAssetPagesAndReloadLoadsThePage() {
        for (String url : new String[] {"http://example.com/", "https://example.com/a", "file:///android_asset/b.html"}) {
            android.loadUrl(url);
            assertEquals(url, loadedUrl());
            // The Android bridge must be bound only on file: pages, so it is absent on the two web
            // URLs; the URL is the assert message so a failing case names itself.
            assertEquals(url, url.startsWith("file:"), shadowOf(webView).getJavascriptInterface("Android") != null);
        }
        android.loadUrl("file:///sdcard/evil.html");
        assertEquals("Unsupported protocol: file:///sdcard/evil.html", ShadowToast.getTextOfLatestToast());
        // The refused sdcard URL leaves the last accepted page, b.html, loaded.
        assertEquals("file:///android_asset/b.html", loadedUrl());
        android.reload();
        // Reload goes back to PAGE, not to the current b.html.
        assertEquals(PAGE, loadedUrl());
        android.clearCache();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        android.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playStoreOpensTheMarketPageElseTheWebStorePage() {
        // An empty id still gives a market: intent, for this app's own package.
        android.internalPlayStore("");
        assertEquals(Uri.parse("market://details?id=com.solriren.ghostchatbot"), shadowOf(activity).getNextStartedActivity().getData());

        // With checkActivities on, starting an intent that nothing resolves fails, so the market:
        // intent for other.app cannot start and the store page over https, resolved by the browser
        // registered below, must be started instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=other.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        android.internalPlayStore("other.app");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pageStateReturnsWhatWasSet() {
        android.setShared("shared text");
        assertEquals("shared text", android.getShared());
        android.showShared();
        // The toast and the new user agent are checked only after idle(), as they appear only once
        // queued work has run.
        idle();
        assertEquals("shared text", ShadowToast.getTextOfLatestToast());
        android.setData("data");
        assertEquals("data", android.getData());
        // Each call gives one less than the last: -2, then -3 in this fresh activity.
        assertEquals(-2, android.mainSequence());
        assertEquals(-3, android.mainSequence());
        assertEquals(webView.getSettings().getUserAgentString(), android.getUserAgent());
        android.setUserAgent("Page/1.0");
        idle();
        assertEquals("Page/1.0", android.getUserAgent());
        // With nothing recorded the metrics data is empty, the build string is fixed and the
        // write-storage permission is not granted.
        assertEquals("", android.getMetricsData());
        assertEquals("2017-11-30T14:05:59 build 15", android.getBuild());
        assertTrue(android.isReal());
        assertEquals(activity.getFilesDir().getAbsolutePath(), android.filesDir());
        assertFalse(android.hasPermissionWriteExternalStorage());
    }

    @Test
    public void consoleDataReturnsConsoleAndBillingLogThenIsEmpty() throws Exception {
        call("BillingInternal", "internalLog", "from billing");
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello console", "android.html", 12, ConsoleMessage.MessageLevel.LOG));
        // Both sources land in one log: the billing line under " IAP", the console one as level>
        // source(line): text; reading it empties it, so the second read is "".
        String log = android.consoleData();
        assertTrue(log.contains(" IAP from billing"));
        assertTrue(log.contains("LOG> android.html(12): hello console"));
        assertEquals("", android.consoleData());
    }
}
