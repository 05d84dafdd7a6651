package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.bralaria.stickervault.MainActivity;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Starts the app on Robolectric's device the way Android does, and prints the URL the web view
 * loads and the plugins the bridge holds. Image URIs in -Duris (space-separated) arrive as a
 * share (ACTION_SEND_MULTIPLE). Run: mvn test -Dtest=Start -Duris="content://…"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Puts the device's services in place, then launches MainActivity with the intent. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        WebViewService.install();
        MediaStoreProvider.register();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String uris = System.getProperty("uris", "").trim();
        if (!uris.isEmpty()) {
            ArrayList<Uri> stream = new ArrayList<>();
            for (String uri : uris.split("\\s+")) {
                stream.add(Uri.parse(uri));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, stream);
        }
        Bridge bridge = launch(intent).get().getBridge();
        System.out.println("web view loads: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        Map<?, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("plugins: " + plugins.keySet());
    }
}
