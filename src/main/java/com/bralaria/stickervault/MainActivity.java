/*
 * Hosts the Capacitor web app: it registers the app's native plugins, lets the WebView load
 * passive http media inside https pages, and sends every system back action through one handler.
 * That handler walks WebView history first, then asks the page to go back, and falls back to the
 * system default only on the home route.
 */
package com.bralaria.stickervault;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册本地插件（在 super.onCreate 之前）
        registerPlugin(AlbumPlugin.class);
        registerPlugin(SharePlugin.class);
        registerPlugin(UpdatePlugin.class);
        registerPlugin(ImportPlugin.class);
        // super.onCreate builds the bridge and WebView, so getBridge is checked only after this
        // call.
        super.onCreate(savedInstanceState);

        // 允许 https 页面加载 http 被动混合内容（图片、音视频），不放行 http 脚本
        if (getBridge() != null) {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        // Android 13+：注册返回回调，与 onBackPressed 走同一处理逻辑
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, back events reach this callback; onBackPressed stays as the
            // path on older versions.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBack);
        }
    }

    /**
     * 老 API 路径同样走统一 handleBack。
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleBack();
    }

    /**
     * 返回按键逻辑：
     *  - WebView 有历史 → WebView.goBack()
     *  - WebView 无历史：
     *      · 当前 hash 非首页 → 调用 window.__logicalBack
     *      · 当前 hash 为空、"#" 或 "#/" → super.onBackPressed()
     */
    private void handleBack() {
        // Without a bridge or WebView, the default back behavior runs.
        if (getBridge() == null || getBridge().getWebView() == null) {
            super.onBackPressed();
            return;
        }
        WebView webView = getBridge().getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // WebView 没历史 — 看是否在首页
        String url = webView.getUrl();
        int hashIdx = url == null ? -1 : url.indexOf('#');
        String frag = hashIdx >= 0 ? url.substring(hashIdx) : "";
        if (frag.isEmpty() || frag.equals("#") || frag.equals("#/")) {
            // 已在首页 → 交给系统默认处理
            super.onBackPressed();
        } else {
            // 不在首页 → 交给页面逻辑返回
            webView.evaluateJavascript(
                    "window.__logicalBack&&window.__logicalBack()",
                    null);
        }
    }
}
