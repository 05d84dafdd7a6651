/*
 * Carries shares, batch imports, picker results and private-file reads between the web layer and
 * Android through a Capacitor plugin. URIs from share intents are collected into one
 * insertion-ordered set that is locked by synchronizing on the set itself. The web side reads that
 * set with getPendingShares and removes handled URIs with ackShares, and intents that arrive while
 * the app is running also fire a shareIn event. importUris passes each URI to
 * ImportedFiles.importUri and turns every outcome into a result row, so one bad item never rejects
 * the batch. pickImages returns only URIs, so picked images still need importUris to be copied,
 * and the read and thumbnail methods map MediaAccessException codes to rejection codes.
 */
package com.bralaria.stickervault;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Capacitor 插件: ImportNative
 *
 * - 方法: getPendingShares / ackShares / importUris / pickImages /
 *         readStickerFile / thumbStickerFile / sweepTmp
 * - 事件: shareIn — payload { uris: string[], count: number }
 */
@CapacitorPlugin(name = "ImportNative")
public class ImportPlugin extends Plugin {

    /** ACTION_SEND / ACTION_SEND_MULTIPLE 累积的待处理 URI（插入序），ackShares 移除 */
    private final LinkedHashSet<String> pendingShares = new LinkedHashSet<>();

    /**
     * Runs when the plugin loads: it first deletes leftover .tmp files, then scans the activity's
     * launch intent for shared images.
     */
    @Override
    public void load() {
        // 清扫残留 .tmp
        ImportedFiles.sweepTmp(getContext());
        // Launch shares are queued with fromNewIntent false, so no shareIn event fires and the web
        // side only sees them through getPendingShares.
        enqueue(getActivity() != null ? getActivity().getIntent() : null, false);
    }

    /**
     * Intents delivered to the running activity are queued, and a shareIn event fires when at
     * least one URI is new.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        enqueue(intent, true);
    }

    /** 返回当前待处理的分享 URI */
    @PluginMethod
    public void getPendingShares(PluginCall call) {
        // The snapshot is a copy taken under the lock, so reading does not consume entries, and
        // repeated calls return the same URIs until ackShares removes them.
        JSObject ok = new JSObject();
        ok.put("uris", toArray(snapshot()));
        call.resolve(ok);
    }

    /** 处理完某批后移除 pending */
    @PluginMethod
    public void ackShares(PluginCall call) {
        // stringList returns null if any element is not a non-empty string, so a partly invalid
        // array removes nothing.
        List<String> uris = stringList(call.getArray("uris"));
        if (uris == null) {
            call.reject("uris 须为字符串数组", "EBADARGS");
            return;
        }
        synchronized (pendingShares) {
            // URIs that are not queued are ignored, so acknowledging the same batch twice has no
            // further effect.
            pendingShares.removeAll(uris);
        }
        call.resolve(new JSObject());
    }

    /** 批量导入：逐项容错，单项失败不中断整批 */
    @PluginMethod
    public void importUris(PluginCall call) {
        JSArray uris = call.getArray("uris");
        if (uris == null) {
            call.reject("uris 须为字符串数组", "EBADARGS");
            return;
        }
        // 兜底：残留 .tmp 清扫
        ImportedFiles.sweepTmp(getContext());
        JSArray results = new JSArray();
        for (int i = 0; i < uris.length(); i++) {
            Object item = uris.opt(i);
            if (!(item instanceof String) || ((String) item).isEmpty()) {
                results.put(badUriRow(item));
                continue;
            }
            results.put(importOne((String) item));
        }
        JSObject ok = new JSObject();
        ok.put("results", results);
        call.resolve(ok);
    }

    /** 图库多选（不复制，只返回 URI）。Android 13+ ACTION_PICK_IMAGES，12 及以下 ACTION_GET_CONTENT */
    @PluginMethod
    public void pickImages(PluginCall call) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Launching and its failure handling run on the UI thread; a successful launch is
        // completed later in onPicked, chosen by the callback name string.
        getActivity().runOnUiThread(() -> {
            try {
                startActivityForResult(call, intent, "onPicked");
            } catch (ActivityNotFoundException e) {
                call.reject("系统选图器不可用: " + e.getMessage());
            } catch (Exception e) {
                call.reject("打开系统选图器失败: " + e.getMessage());
            }
        });
    }

    /**
     * Resolves the saved call with whatever URIs came back and never rejects; a non-OK result code
     * or an OK result with no URIs both set cancelled to true.
     */
    @ActivityCallback
    private void onPicked(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve.
        if (call == null) return;
        List<String> uris = urisOfPickerResult(result.getData());
        boolean cancelled = result.getResultCode() != Activity.RESULT_OK || uris.isEmpty();
        JSObject ok = new JSObject();
        ok.put("uris", toArray(uris));
        ok.put("cancelled", cancelled);
        call.resolve(ok);
    }

    /** 按需读取私有图为 base64（不含 data: 前缀） */
    @PluginMethod
    public void readStickerFile(PluginCall call) {
        String fileName = call.getString("fileName");
        // Only a missing value is rejected here; the name format check and the existence check
        // happen in ImportedFiles, which reports EBADARGS or ENOENT.
        if (fileName == null) {
            call.reject("fileName 须为字符串", "EBADARGS");
            return;
        }
        try {
            JSObject ok = new JSObject();
            ok.put("data", ImportedFiles.readBase64(getContext(), fileName));
            call.resolve(ok);
        } catch (MediaAccessException e) {
            // The exception's own code becomes the rejection code, so callers see the same codes
            // as in importUris rows.
            call.reject(e.getMessage(), e.getCode());
        }
    }

    /** 私有图缩略图 data:URL（JPEG，降采样到长边不超过 480）；fileName 非法 → EBADARGS，
        文件不存在 → ENOENT */
    @PluginMethod
    public void thumbStickerFile(PluginCall call) {
        String fileName = call.getString("fileName");
        if (fileName == null) {
            call.reject("fileName 须为字符串", "EBADARGS");
            return;
        }
        try {
            JSObject ok = new JSObject();
            ok.put("dataUrl", ImportedFiles.thumbnailDataUrl(getContext(), fileName));
            call.resolve(ok);
        } catch (MediaAccessException e) {
            call.reject(e.getMessage(), e.getCode());
        }
    }

    /** 清理 stickers/ 残留 .tmp */
    @PluginMethod
    public void sweepTmp(PluginCall call) {
        JSObject ok = new JSObject();
        // Reports how many .tmp files were deleted; 0 when stickers/ does not exist yet.
        ok.put("removed", ImportedFiles.sweepTmp(getContext()));
        call.resolve(ok);
    }

    /** 单项导入的成功/失败行（出错单项不中断整批） */
    private JSObject importOne(String uriString) {
        // Every path returns a row that echoes the input string under uri; success adds the stored
        // file's fields, and failure adds code and message.
        JSObject row = new JSObject();
        row.put("uri", uriString);
        Uri uri;
        try {
            uri = Uri.parse(uriString);
        } catch (Exception e) {
            row.put("ok", false);
            row.put("code", "EBADARGS");
            row.put("message", "URI 解析失败: " + e.getMessage());
            return row;
        }
        try {
            ImportedFiles.ImportedFile f = ImportedFiles.importUri(getContext(), uri);
            row.put("ok", true);
            row.put("hash", f.hash);
            row.put("fileName", f.fileName);
            row.put("mimeType", f.mimeType);
            row.put("sizeBytes", f.sizeBytes);
            row.put("displayName", f.displayName);
        } catch (MediaAccessException e) {
            row.put("ok", false);
            row.put("code", e.getCode());
            row.put("message", e.getMessage());
        } catch (Exception e) {
            // Any other exception becomes EREAD, so an unexpected error stays in this row instead
            // of reaching importUris.
            row.put("ok", false);
            row.put("code", "EREAD");
            row.put("message", "导入失败: " + e.getMessage());
        }
        return row;
    }

    private static JSObject badUriRow(Object item) {
        JSObject row = new JSObject();
        // The echo uses String.valueOf, so 5 becomes "5" and null becomes "".
        row.put("uri", item == null ? "" : String.valueOf(item));
        row.put("ok", false);
        row.put("code", "EBADARGS");
        row.put("message", "uri 须为非空字符串");
        return row;
    }

    /**
     * Counts only URIs not already pending, e.g. an intent carrying [a, b] while a is queued gives
     * added = 1.
     */
    private void enqueue(Intent intent, boolean fromNewIntent) {
        List<String> uris = urisOf(intent);
        if (uris.isEmpty()) return;
        int added = 0;
        synchronized (pendingShares) {
            for (String u : uris) {
                if (pendingShares.add(u)) added++;
            }
        }
        if (fromNewIntent && added > 0) {
            JSObject event = new JSObject();
            // The event lists every URI in the intent, including ones that were already pending,
            // while count holds only the newly added number.
            event.put("uris", toArray(uris));
            event.put("count", added);
            notifyListeners("shareIn", event);
        }
    }

    private List<String> snapshot() {
        synchronized (pendingShares) {
            return new ArrayList<>(pendingShares);
        }
    }

    /** 提取分享意图携带的图片 URI（ClipData.Item.getUri + EXTRA_STREAM 双路，去重） */
    private static List<String> urisOf(Intent intent) {
        // Reads only ACTION_SEND and ACTION_SEND_MULTIPLE, so a normal launcher start yields an
        // empty list. ClipData items come first, then the EXTRA_STREAM list, then a single
        // EXTRA_STREAM value, with first-seen order kept.
        List<String> out = new ArrayList<>();
        if (intent == null) return out;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return out;
        }
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) addUnique(out, u.toString());
            }
        }
        try {
            Bundle extras = intent.getExtras();
            ArrayList<Uri> list = (extras == null) ? null : extras.getParcelableArrayList(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Uri u : list) {
                    if (u != null) addUnique(out, u.toString());
                }
            }
            // A single EXTRA_STREAM value is accepted either as a Uri or as a String.
            Object single = (extras == null) ? null : extras.get(Intent.EXTRA_STREAM);
            if (single instanceof Uri) {
                addUnique(out, ((Uri) single).toString());
            } else if (single instanceof String) {
                addUnique(out, (String) single);
            }
        } catch (Exception ignore) {
            // 畸形 extras，忽略
        }
        return out;
    }

    private static void addUnique(List<String> list, String s) {
        // contains scans the list, which keeps the first occurrence and the original order.
        if (!list.contains(s)) list.add(s);
    }

    /** 提取系统选图器 Intent 的结果 URI（ClipData + data 双路，去重），空 = 取消 */
    private static List<String> urisOfPickerResult(Intent intent) {
        // Multi-select results arrive as ClipData and single results as getData; both are merged,
        // and an empty list makes onPicked report cancelled.
        List<String> out = new ArrayList<>();
        if (intent == null) return out;
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) addUnique(out, u.toString());
            }
        }
        Uri data = intent.getData();
        if (data != null) addUnique(out, data.toString());
        return out;
    }

    private static List<String> stringList(JSArray arr) {
        // Null means invalid input, which is different from an empty array; an empty array gives
        // an empty list, so ackShares resolves without removing anything.
        if (arr == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Object item = arr.opt(i);
            if (!(item instanceof String) || ((String) item).isEmpty()) return null;
            list.add((String) item);
        }
        return list;
    }

    private static JSArray toArray(List<String> list) {
        JSArray arr = new JSArray();
        for (String s : list) arr.put(s);
        return arr;
    }
}
