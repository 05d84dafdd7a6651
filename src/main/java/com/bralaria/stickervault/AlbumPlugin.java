/*
 * Exposes photo-album features to JavaScript: checking and requesting read access, opening the
 * app's settings page, grouping images under Pictures/ into albums, listing their images, reading
 * one image, making thumbnails and transcoding to JPEG. Every access decision goes through
 * AlbumAccess.currentLevel, and every access-related method resolves with
 * AlbumAccess.accessResult. Permission prompts and the settings page are started on the UI thread
 * and leave the call pending until a callback recomputes the level. Query filters and column
 * orders come from AlbumQuery, and byte-level work is delegated to MediaAccess, whose exceptions
 * become rejections with their own message and code.
 */
package com.bralaria.stickervault;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * requestAccess and reselect pick one of these aliases, and Capacitor requests the permission
 * string listed under it.
 */
@CapacitorPlugin(
    name = "AlbumNative",
    permissions = {
        @Permission(alias = "images", strings = Manifest.permission.READ_MEDIA_IMAGES),
        @Permission(
            alias = "visualSelected",
            strings = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        ),
        @Permission(alias = "storage", strings = Manifest.permission.READ_EXTERNAL_STORAGE)
    }
)
public class AlbumPlugin extends Plugin {

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // The SDK is read once so the level check and the alias choice below use the same value.
        int sdkInt = Build.VERSION.SDK_INT;
        String level = AlbumAccess.currentLevel(getContext(), sdkInt);

        // An existing grant, partial included, resolves at once without any prompt.
        if (level != null) {
            call.resolve(AlbumAccess.accessResult(level));
            return;
        }

        // API 33 and up request READ_MEDIA_IMAGES and older releases request
        // READ_EXTERNAL_STORAGE; the visualSelected alias is not requested by any method here.
        String alias = sdkInt >= Build.VERSION_CODES.TIRAMISU ? "images" : "storage";
        // The call stays open and is resolved later in onAccessResult.
        getActivity().runOnUiThread(() -> requestPermissionForAlias(alias, call, "onAccessResult"));
    }

    @PermissionCallback
    private void onAccessResult(PluginCall call) {
        // The grants are read again instead of relying on the dialog outcome, so a user who picks
        // only some photos on API 34 gets "partial" and a refusal gets "denied".
        String level = AlbumAccess.currentLevel(getContext(), Build.VERSION.SDK_INT);
        call.resolve(AlbumAccess.accessResult(level == null ? "denied" : level));
    }

    @PluginMethod
    public void reselect(PluginCall call) {
        String current = AlbumAccess.currentLevel(getContext(), Build.VERSION.SDK_INT);

        // Only a partial grant leads to a new request; full access resolves as it is and no access
        // resolves as "denied" without showing a dialog.
        if (!"partial".equals(current)) {
            call.resolve(AlbumAccess.accessResult(current == null ? "denied" : current));
            return;
        }

        // Requests READ_MEDIA_IMAGES again, and the level after the dialog is read back in
        // onAccessResult.
        getActivity().runOnUiThread(() -> requestPermissionForAlias("images", call, "onAccessResult"));
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // The settings page is launched for result so that onSettingsReturned can report the level
        // once the user comes back; launch failures reject with the exception message.
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                startActivityForResult(call, intent, "onSettingsReturned");
            } catch (ActivityNotFoundException error) {
                call.reject("系统设置页不可用: " + error.getMessage());
            } catch (Exception error) {
                call.reject("打开系统设置失败: " + error.getMessage());
            }
        });
    }

    @ActivityCallback
    private void onSettingsReturned(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve.
        if (call == null) {
            return;
        }

        // The user may have changed permissions in settings, so the level is recomputed on return.
        String level = AlbumAccess.currentLevel(getContext(), Build.VERSION.SDK_INT);
        call.resolve(AlbumAccess.accessResult(level == null ? "denied" : level));
    }

    @PluginMethod
    public void listAlbums(PluginCall call) {
        // The RELATIVE_PATH column exists from API 29, so older devices reject with ENOSDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("列相册需要 Android 10+（RELATIVE_PATH bucket 查询）", "ENOSDK");
            return;
        }

        JSArray albums = new JSArray();

        // One row per image whose relative path starts with Pictures/, with no sort order.
        try (
            Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                AlbumQuery.ALBUM_PROJECTION,
                MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?",
                new String[] { AlbumQuery.PICTURES_LIKE },
                null
            )
        ) {
            // Rows are grouped by bucket id, and the LinkedHashMap keeps buckets in the order of
            // their first image; for example rows with bucket ids 5, 9, 5 give album 5 with count
            // 2, then album 9 with count 1.
            LinkedHashMap<String, JSObject> buckets = new LinkedHashMap<>();

            // A null cursor yields an empty album list.
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is BUCKET_ID per ALBUM_PROJECTION, and it is sent to JavaScript as a
                // string.
                String albumId = String.valueOf(cursor.getLong(0));
                JSObject album = buckets.get(albumId);

                if (album == null) {
                    album = new JSObject();
                    album.put("albumId", albumId);
                    // Name and path come from the first row of each bucket; later rows only raise
                    // the count.
                    album.put("displayName", cursor.isNull(1) ? "未命名" : cursor.getString(1));
                    album.put("relativePath", cursor.isNull(2) ? "Pictures/" : cursor.getString(2));
                    album.put("count", 0);
                    buckets.put(albumId, album);
                }

                album.put("count", album.getInt("count") + 1);
            }

            for (JSObject album : buckets.values()) {
                albums.put(album);
            }
        } catch (Exception error) {
            // Any exception from the query or the loop rejects with EQUERY, and the return keeps
            // the call from also being resolved.
            call.reject("查询相册失败: " + error.getMessage(), "EQUERY", error);
            return;
        }

        JSObject result = new JSObject();
        result.put("albums", albums);
        call.resolve(result);
    }

    @PluginMethod
    public void listMedia(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("列图片需要 Android 10+（RELATIVE_PATH bucket 查询）", "ENOSDK");
            return;
        }

        AlbumQuery.Selection selection;

        try {
            // A missing or empty albumIds array selects everything under Pictures/, while entries
            // that are not numbers reject with EBADARGS.
            selection = AlbumQuery.mediaSelection(call.getArray("albumIds"));
        } catch (JSONException | NumberFormatException error) {
            call.reject("albumIds 须为数字数组: " + error.getMessage(), "EBADARGS", error);
            return;
        }

        JSArray mediaArray = new JSArray();

        // Newest first by DATE_ADDED, with columns in MEDIA_PROJECTION order.
        try (
            Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                AlbumQuery.MEDIA_PROJECTION,
                selection.selection,
                selection.args,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )
        ) {
            while (cursor != null && cursor.moveToNext()) {
                JSObject media = new JSObject();
                // Indexes follow MEDIA_PROJECTION: 0 id, 1 name, 2 path, 3 bucket, 4 MIME type, 5
                // size, 6 date added.
                media.put("mediaId", cursor.getLong(0));
                media.put("albumId", String.valueOf(cursor.getLong(3)));
                media.put("displayName", cursor.isNull(1) ? "" : cursor.getString(1));
                media.put("relativePath", cursor.isNull(2) ? "" : cursor.getString(2));
                media.put("mimeType", cursor.isNull(4) ? "" : cursor.getString(4));
                media.put("sizeBytes", cursor.getLong(5));
                // DATE_ADDED is in seconds, so it is scaled to milliseconds; for example 12
                // becomes 12000.
                media.put("dateAddedMs", cursor.getLong(6) * 1000L);
                mediaArray.put(media);
            }
        } catch (Exception error) {
            call.reject("查询图片失败: " + error.getMessage(), "EQUERY", error);
            return;
        }

        JSObject result = new JSObject();
        result.put("media", mediaArray);
        call.resolve(result);
    }

    @PluginMethod
    public void readMedia(PluginCall call) {
        // opt gives null for a missing key, which fails the instanceof test; a fractional number
        // passes and is truncated, so 3.7 becomes 3 while 0.5 becomes 0 and is rejected.
        Object mediaIdValue = call.getData().opt("mediaId");

        if (!(mediaIdValue instanceof Number) || ((Number) mediaIdValue).longValue() <= 0) {
            call.reject("mediaId 须为正整数", "EBADARGS");
            return;
        }

        long mediaId = ((Number) mediaIdValue).longValue();

        // Any grant, partial included, allows the read; with none the call rejects with EACCESS
        // before MediaAccess is used.
        if (AlbumAccess.currentLevel(getContext(), Build.VERSION.SDK_INT) == null) {
            call.reject("无相册读取权限", "EACCESS");
            return;
        }

        try {
            JSObject result = new JSObject();
            // The read is delegated to MediaAccess, and a MediaAccessException is turned into a
            // rejection using its own message and code.
            result.put("data", MediaAccess.readMediaBase64(getContext(), mediaId));
            call.resolve(result);
        } catch (MediaAccessException error) {
            call.reject(error.getMessage(), error.getCode());
        }
    }

    @PluginMethod
    public void getThumbnail(PluginCall call) {
        // The SDK check comes before argument validation, so old devices get ENOSDK even for a bad
        // mediaId.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("缩略图需要 Android 10+（loadThumbnail）", "ENOSDK");
            return;
        }

        Object mediaIdValue = call.getData().opt("mediaId");

        if (!(mediaIdValue instanceof Number) || ((Number) mediaIdValue).longValue() <= 0) {
            call.reject("mediaId 须为正整数", "EBADARGS");
            return;
        }

        long mediaId = ((Number) mediaIdValue).longValue();

        if (AlbumAccess.currentLevel(getContext(), Build.VERSION.SDK_INT) == null) {
            call.reject("无相册读取权限", "EACCESS");
            return;
        }

        try {
            JSObject result = new JSObject();
            result.put("dataUrl", MediaAccess.thumbnailDataUrl(getContext(), mediaId));
            call.resolve(result);
        } catch (MediaAccessException error) {
            call.reject(error.getMessage(), error.getCode());
        }
    }

    @PluginMethod
    public void transcodeImage(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("图片转码需要 Android 9+（BitmapFactory HEIF 解码）", "ENOSDK");
            return;
        }

        Object dataValue = call.getData().opt("data");

        // Only a non-empty string is checked here; everything else about the input is left to
        // MediaAccess.transcodeJpeg.
        if (!(dataValue instanceof String) || ((String) dataValue).isEmpty()) {
            call.reject("data 须为非空 base64 字符串", "EBADARGS");
            return;
        }

        try {
            JSObject result = new JSObject();
            result.put("data", MediaAccess.transcodeJpeg((String) dataValue));
            call.resolve(result);
        } catch (MediaAccessException error) {
            call.reject(error.getMessage(), error.getCode());
        }
    }
}
