/*
 * Works out how much photo-library read access the app holds for a given SDK level, and wraps that
 * level in the object returned to JavaScript. The level is "full", "partial" or null when no
 * applicable permission is granted; "partial" is only possible on API 34 and up, when
 * user-selected visual media is granted without READ_MEDIA_IMAGES.
 */
package com.bralaria.stickervault;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;

final class AlbumAccess {
    private AlbumAccess() {
    }

    /**
     * Only the permission that fits the SDK band counts; for example on API 33 a granted
     * READ_EXTERNAL_STORAGE alone gives null.
     */
    static String currentLevel(Context context, int sdkInt) {
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                return granted(context, Manifest.permission.READ_MEDIA_IMAGES) ? "full" : "partial";
            }

            return granted(context, Manifest.permission.READ_MEDIA_IMAGES) ? "full" : null;
        }

        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            return granted(context, Manifest.permission.READ_MEDIA_IMAGES) ? "full" : null;
        }

        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE) ? "full" : null;
    }

    static JSObject accessResult(String level) {
        JSObject result = new JSObject();
        result.put("level", level);
        // This is the running device's SDK, not the sdkInt passed to currentLevel.
        result.put("sdkInt", Build.VERSION.SDK_INT);
        return result;
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
