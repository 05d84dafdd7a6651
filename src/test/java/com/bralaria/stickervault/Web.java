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

import java.util.function.Supplier;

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
        String script = idleUntil("no answer for " + callbackId, () -> {
            String last = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            return last != null && last.startsWith(prefix) && last.contains("\"callbackId\":\"" + callbackId + "\"")
                ? last : null;
        });
        return new JSObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** Idles the main looper until the app starts an activity for a result, and returns its intent. */
    static Intent startedForResult(MainActivity activity) throws InterruptedException {
        return idleUntil("no activity started", () -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
    }

    /** Idles the main looper, while the plugin thread works, until found gives something. */
    static <T> T idleUntil(String failure, Supplier<T> found) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = found.get();
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError(failure);
    }

    static JSObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }
}
