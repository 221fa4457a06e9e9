package com.solriren.ghostchatbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Jobs 1-5: start, back, navigation, page state and the console log. */
public class PageTest extends AppTestBase {
    private static final String PAGE = "file:///android_asset/android.html";

    @Test
    public void startLoadsThePageBindsBothBridgesAndServesAssets() throws Exception {
        assertEquals(PAGE, loadedUrl());
        assertNotNull(android);
        assertNotNull(shadowOf(webView).getJavascriptInterface("BillingInternal"));
        byte[] page = serve("https://appassets.androidplatform.net/assets/android.html");
        assertTrue(new String(page, StandardCharsets.UTF_8).contains("internalInitCallback"));
        assertArrayEquals(readAll(activity.getAssets().open("android.html")), page);
        assertNull(serve("https://example.com/assets/android.html"));
    }
}
