package com.bralaria.stickervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import device.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void launch() {
        activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        webView = activity.getBridge().getWebView();
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void startRegistersThePluginsAndAllowsPassiveMixedContent() {
        Bridge bridge = activity.getBridge();
        // Each plugin must be both registered on the bridge and instantiated.
        for (String plugin : new String[] { "AlbumNative", "ImportNative", "ShareNative", "UpdateNative" }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
            assertNotNull(plugin, bridge.getPlugin(plugin).getInstance());
        }
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        assertEquals("https://localhost", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewHistory() {
        // With history available, back navigates in the web view once and the activity stays open.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOffTheHomeHashCallsTheLogicalBack() {
        webView.loadUrl("https://localhost/#/album/3");
        // Fires the window's topmost back callback directly, as a system back gesture would.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        // Off the home hash, back runs the page's logical back only if it is defined and leaves
        // the activity open.
        assertEquals("window.__logicalBack&&window.__logicalBack()", shadowWebView.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAtHomeIsTheDefaultBack() {
        // At the home hash with no history no script runs, and back finishes the activity.
        webView.loadUrl("https://localhost/#/");
        activity.onBackPressed();
        assertNull(shadowWebView.getLastEvaluatedJavascript());
        assertTrue(activity.isFinishing());
    }
}
