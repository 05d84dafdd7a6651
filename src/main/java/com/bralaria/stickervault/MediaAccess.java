/*
 * Reads MediaStore images by numeric id in three ways: the original bytes as raw base64, a JPEG
 * re-encode whose long side is shrunk toward 2048 px, and a JPEG thumbnail returned as a data URL.
 * The two id-based readers build a content URI under the external images collection. All three
 * turn failures into MediaAccessException with a short code (ENOENT, EACCESS, EREAD, ETIMEOUT,
 * ETOOLARGE or ETRANSCODE). transcodeJpeg can take the raw base64 that readMediaBase64 returns,
 * with a length check sized to the same 20 MB limit. Thumbnails are shared process-wide in a
 * bounded LRU map guarded by synchronized accessors.
 */
package com.bralaria.stickervault;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MediaStore 读取核心，零 Capacitor 依赖。
 * 按明确的 mediaId 读取图片、生成缩略图和转码。
 */
final class MediaAccess {

    private static final int MAX_READ_BYTES = 20 * 1024 * 1024; // 20 MB 读取上限
    private static final long READ_TIMEOUT_MS = 10_000;         // 读取超时 10s
    private static final int READ_BUFFER = 256 * 1024;
    private static final int THUMB_SIZE = 480;       // 缩略图边长 480px
    private static final int THUMB_QUALITY = 85;     // JPEG 质量
    private static final int THUMB_MAX_CACHE = 128;  // LRU 条数上限

    // 进程内存 LRU 缩略图缓存：mediaId → dataUrl，命中零 IO
    private static final LinkedHashMap<Long, String> THUMB_CACHE =
        new LinkedHashMap<Long, String>(64, 0.75f, true) {
            // Access order is on, so each get moves an entry to the tail and the head is the least
            // recently used; once a put makes the size 129, that head is dropped, keeping at most
            // 128 entries.
            @Override protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
                return size() > THUMB_MAX_CACHE;
            }
        };

    private static final int TRANSCODE_MAX_SIDE = 2048;       // 转码输出边长上限
    private static final int TRANSCODE_QUALITY = 90;          // 转码 JPEG 质量

    private MediaAccess() {
    }

    /**
     * 读取 mediaId 对应图片的原始字节，返回 raw base64（不带 data: 前缀）。
     * 超过 20MB 拒绝读取。
     */
    static String readMediaBase64(Context context, long mediaId) throws MediaAccessException {
        Uri uri = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            mediaId
        );
        long start = System.nanoTime();

        // FileNotFoundException is caught before IOException because it is a subclass; a
        // MediaAccessException thrown inside is not an IOException, so it passes out unchanged
        // while try-with-resources still closes the stream.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new MediaAccessException("读取图片失败: 输入流为空", "EREAD");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[READ_BUFFER];
            int read;
            long total = 0;
            while ((read = input.read(buffer)) != -1) {
                // Time counts from before the stream was opened and is compared after each chunk
                // returns, so the 10 s limit covers the whole read, not each chunk.
                if (System.nanoTime() - start > READ_TIMEOUT_MS * 1_000_000L) {
                    throw new MediaAccessException(
                        "读取超时（" + (READ_TIMEOUT_MS / 1000) + "s）: mediaId=" + mediaId,
                        "ETIMEOUT"
                    );
                }
                total += read;
                // The check runs before writing, so exactly 20,971,520 bytes are accepted and one
                // byte more fails without being buffered.
                if (total > MAX_READ_BYTES) {
                    throw new MediaAccessException(
                        "图片超过读取上限 " + (MAX_READ_BYTES / (1024 * 1024)) + "MB: mediaId=" + mediaId,
                        "ETOOLARGE"
                    );
                }
                output.write(buffer, 0, read);
            }
            // NO_WRAP gives one line with no newlines; the text is about 4/3 the byte count.
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (FileNotFoundException e) {
            throw new MediaAccessException(
                "图片不存在或不可访问: mediaId=" + mediaId,
                "ENOENT"
            );
        } catch (SecurityException e) {
            throw new MediaAccessException(
                "读取被拒（可能在部分授权选中集之外）: mediaId=" + mediaId,
                "EACCESS"
            );
        } catch (IOException e) {
            throw new MediaAccessException(
                "读取图片失败: " + e.getMessage(),
                "EREAD"
            );
        }
    }

    /**
     * 把原始内容转码规范化为 JPEG，返回 raw base64。
     * 长边超过上限时按 2 的幂抽样缩小。
     */
    static String transcodeJpeg(String rawBase64) throws MediaAccessException {
        // 先做长度预检，防止超大输入撑爆内存（base64 长度约为 20MB 原始字节的 4/3）
        if (rawBase64.length() > 27962030) {
            throw new MediaAccessException("转码输入超过 20MB 上限", "ETOOLARGE");
        }
        Bitmap bitmap = null;
        try {
            // Malformed base64 throws IllegalArgumentException, mapped to ETRANSCODE below.
            byte[] bytes = Base64.decode(rawBase64, Base64.NO_WRAP);
            // 先只读尺寸，估算抽样倍率，省内存
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds the call returns no bitmap but fills outWidth/outHeight;
            // unrecognised data leaves them non-positive, which the next check rejects.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new MediaAccessException("图片转码失败: 无法识别图片尺寸", "ETRANSCODE");
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            // Example: a 5000x3000 image gets factor 4, so the decoded long side is about 1250 px.
            decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (bitmap == null) {
                throw new MediaAccessException("图片转码失败: 解码失败（格式不支持或字节损坏）", "ETRANSCODE");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, TRANSCODE_QUALITY, output)) {
                throw new MediaAccessException("图片转码失败: JPEG 压缩失败", "ETRANSCODE");
            }
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new MediaAccessException("图片转码失败: base64 解码失败", "ETRANSCODE");
        } catch (OutOfMemoryError e) {
            throw new MediaAccessException("图片转码失败: 内存不足", "ETRANSCODE");
        } finally {
            // Runs on success and on every throw; the returned string owns its bytes, so the
            // bitmap is no longer needed.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    private static int sampleSize(int width, int height) {
        int size = 1;
        int max = Math.max(width, height);
        // Doubles until the long side divided by the factor is at most 2048: 5000 gives 5000,
        // 2500, 1250, so 4; any long side up to 2048 gives 1.
        while (max / size > TRANSCODE_MAX_SIDE) {
            size *= 2;
        }
        return size;
    }

    /**
     * 生成指定图片的缩略图 data URL（data:image/jpeg;base64,...）。
     * 只做解码+缩放+压缩。
     * 先查内存 LRU，命中直接返回；未命中生成并写回。
     */
    static String thumbnailDataUrl(Context context, long mediaId) throws MediaAccessException {
        // A hit returns without touching the content resolver; failures are never stored, so a
        // failing id is retried on every call.
        String cached = cacheGet(mediaId);
        if (cached != null) {
            return cached;
        }
        Uri uri = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            mediaId
        );
        Bitmap bitmap = null;
        try {
            // ContentResolver.loadThumbnail needs API 29 or later; the null argument passes no
            // cancellation signal.
            bitmap = context.getContentResolver().loadThumbnail(
                uri,
                new Size(THUMB_SIZE, THUMB_SIZE),
                null
            );
            if (bitmap == null) {
                throw new MediaAccessException("生成缩略图失败: 缩略图为空", "EREAD");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, output)) {
                throw new MediaAccessException("生成缩略图失败: JPEG 压缩失败", "EREAD");
            }
            String dataUrl = "data:image/jpeg;base64,"
                + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            // Stored only after compression succeeds; two concurrent misses for one id each build
            // a thumbnail, and the later put replaces the earlier.
            cachePut(mediaId, dataUrl);
            return dataUrl;
        } catch (FileNotFoundException e) {
            throw new MediaAccessException(
                "图片不存在或不可访问: mediaId=" + mediaId,
                "ENOENT"
            );
        } catch (SecurityException e) {
            throw new MediaAccessException(
                "读取被拒（可能在部分授权选中集之外）: mediaId=" + mediaId,
                "EACCESS"
            );
        } catch (IOException e) {
            throw new MediaAccessException(
                "生成缩略图失败: " + e.getMessage(),
                "EREAD"
            );
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    // ---- 内存 LRU 缩略图缓存（线程安全）----

    private static synchronized String cacheGet(long mediaId) {
        // Synchronized even for reads, because get on an access-ordered LinkedHashMap reorders its
        // entries.
        return THUMB_CACHE.get(mediaId);
    }

    private static synchronized void cachePut(long mediaId, String dataUrl) {
        THUMB_CACHE.put(mediaId, dataUrl);
    }
}
