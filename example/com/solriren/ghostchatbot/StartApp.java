package com.solriren.ghostchatbot;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in its host, Robolectric: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        System.out.println("page:    " + webView.getLastLoadedUrl());
        for (String bridge : new String[] {"Android", "BillingInternal"}) {
            System.out.println("bridge:  " + bridge + " -> " + webView.getJavascriptInterface(bridge).getClass().getName());
        }
    }
}
