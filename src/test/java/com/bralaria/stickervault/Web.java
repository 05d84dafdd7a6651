package com.bralaria.stickervault;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/** Calls plugins the way the web view's JavaScript does, through the bridge's androidBridge. */
final class Web {
    private static int nextId;

    private Web() {
    }

    /** Posts {@code Capacitor.Plugins.<plugin>.<method>(options)} and returns its callbackId. */
    static String post(MainActivity activity, String plugin, String method, String options) throws JSONException {
        String callbackId = "cb" + ++nextId;
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", new JSONObject(options));
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Idles the main looper until the web view is handed the answer for callbackId. */
    static JSObject answer(MainActivity activity, String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                JSObject result = new JSObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(result.getString("callbackId"))) {
                    return result;
                }
            }
        }
        throw new AssertionError("no answer for " + callbackId);
    }

    /** Idles the main looper until the app starts an activity for a result, and returns its intent. */
    static Intent startedForResult(MainActivity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started.intent;
            }
        }
        throw new AssertionError("no activity started");
    }

    static JSObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }
}
