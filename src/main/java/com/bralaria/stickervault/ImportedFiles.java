/*
 * Stores imported images in the app's private files/stickers directory, names each one by the
 * SHA-256 of its bytes plus an extension found by content sniffing, and returns them as base64 or
 * as JPEG thumbnail data URLs. importUri checks the source, reads the stream within size and time
 * limits, hashes it, and writes through a .tmp file that is renamed into place; identical content
 * maps to one file and is written only once. Reading and thumbnailing accept only names matching
 * FILE_NAME, so a caller cannot reach paths outside stickers/. Failures are thrown as
 * MediaAccessException with a short code. THUMB_CACHE is the only shared mutable state and is
 * touched only inside synchronized blocks.
 */
package com.bralaria.stickervault;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 私有图（app 内部存储 stickers/）的导入、读取与缩略图。
 *
 * 导入 = 读 content:// URI → magic 识别 → SHA-256 文件名 → 原子落盘；按需读取 =
 * 私有文件 → base64；缩略图 = 私有图解码降采样 → JPEG data:URL（进程内缓存）。
 */
final class ImportedFiles {

    /** app 内部存储私有子目录 */
    static final String DIR_NAME = "stickers";

    /**
     * Temp files are named hash.tmp, and sweepTmp deletes any file in stickers/ that ends with
     * this suffix.
     */
    private static final String TMP_SUFFIX = ".tmp";

    /** 单张读取上限 20MB */
    private static final int MAX_READ_BYTES = 20 * 1024 * 1024;

    /**
     * Per-read chunk size; the size limit and the timeout are checked once per chunk.
     */
    private static final int READ_BUFFER = 256 * 1024;

    /** 读取超时（毫秒），按单个流计 */
    private static final long READ_TIMEOUT_MS = 10_000L;

    /** 缩略图长边上限 */
    private static final int THUMB_SIZE = 480;

    /** 缩略图 JPEG 质量 */
    private static final int THUMB_QUALITY = 85;

    /** 内存缩略图缓存条数上限（LRU 淘汰） */
    private static final int THUMB_MAX_CACHE = 128;

    /** 缩略图缓存：fileName → data:URL。访问序 LinkedHashMap，同步访问 */
    private static final LinkedHashMap<String, String> THUMB_CACHE =
            new LinkedHashMap<String, String>(64, 0.75f, true) {
                // The map is in access order, so when a put raises the size to 129 the entry that
                // was read or written least recently is dropped.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > THUMB_MAX_CACHE;
                }
            };

    /** 合法私有文件名：64 位小写 hex + 已知后缀。读取侧复验，拼不出 "../" 路径 */
    private static final Pattern FILE_NAME = Pattern.compile(
            "^[0-9a-f]{64}\\.(" + ImageMagic.EXT_ALTERNATION + ")$");

    private ImportedFiles() {}

    /** @return fileName 是否为合法私有文件名（64 位小写 hex + 合法后缀） */
    static boolean isValidFileName(String fileName) {
        // Null returns false, so every caller can treat an absent name as invalid.
        return fileName != null && FILE_NAME.matcher(fileName).matches();
    }

    /**
     * 私有文件名 → File；非法文件名 → null（读取侧拒绝路径拼接）。
     * 合法文件名不含路径分隔符，无需 getCanonicalPath。
     */
    static File fileFor(Context context, String fileName) {
        if (!isValidFileName(fileName)) return null;
        // A name that passes validation holds no separator, so the file is always a direct child
        // of stickers/.
        return new File(new File(context.getFilesDir(), DIR_NAME), fileName);
    }

    /** 文件名后缀；null、无点或点在末尾时返回 "bin" */
    static String extOf(String fileName) {
        if (fileName == null) return ImageMagic.EXT_BIN;
        int dot = fileName.lastIndexOf('.');
        // Examples: "x.png" gives "png", "x.tar.webp" gives "webp", while "x" and "x." both give
        // "bin".
        return (dot < 0 || dot == fileName.length() - 1) ? ImageMagic.EXT_BIN : fileName.substring(dot + 1);
    }

    /** 导入结果（fileName = hash + 后缀；mimeType 由 magic 判定；sizeBytes = 读取字节数） */
    static final class ImportedFile {
        final String hash;
        final String fileName;
        final String mimeType;
        final String displayName;
        final long sizeBytes;

        ImportedFile(String hash, String fileName, String mimeType, String displayName, long sizeBytes) {
            this.hash = hash;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.displayName = displayName;
            this.sizeBytes = sizeBytes;
        }
    }

    /**
     * 读取 uri → magic 识别 → SHA-256 文件名 → 原子落盘（目标已存在则不再写）。
     * 失败抛 MediaAccessException（EBADARGS/ENOENT/EACCESS/ETIMEOUT/ETOOLARGE/EREAD/EWRITE）；
     * displayName 取自 OpenableColumns.DISPLAY_NAME（取不到回落 hash 前 8 位 + 后缀）。
     */
    static ImportedFile importUri(Context context, Uri uri) throws MediaAccessException {
        if (uri == null) throw new MediaAccessException("URI 为空", "EBADARGS");
        if (!isExternalSource(context, uri)) {
            throw new MediaAccessException("不支持的 URI 来源: " + uri, "EACCESS");
        }

        // The whole image is held in memory, up to MAX_READ_BYTES.
        byte[] bytes = readAll(context, uri);
        String hash = sha256Hex(bytes);
        String ext = ImageMagic.extByMagic(bytes);
        // The name depends only on the bytes, so importing the same image twice yields the same
        // hash and fileName.
        String fileName = hash + "." + ext;
        String mimeType = ImageMagic.mimeByMagic(bytes);
        // When sniffing gives no MIME type, one is derived from the chosen extension instead.
        if (mimeType == null) mimeType = ImageMagic.mimeByExt(ext);

        File dir = ensureDir(context);
        File target = new File(dir, fileName);
        // An existing file with this name has the same hash and therefore the same bytes, so the
        // write is skipped.
        if (!target.isFile()) writeAtomic(dir, hash, target, bytes);

        String displayName = displayNameOf(context, uri);
        if (displayName == null || displayName.isEmpty()) {
            // With no provider name, e.g. a hash starting 3fa1c0de and extension png gives
            // "3fa1c0de.png".
            displayName = hash.substring(0, 8) + "." + ext;
        }

        return new ImportedFile(hash, fileName, mimeType, displayName, bytes.length);
    }

    /** 私有文件 → base64（不含 data: 前缀） */
    static String readBase64(Context context, String fileName) throws MediaAccessException {
        // Invalid names give EBADARGS and missing files give ENOENT; reading goes through the same
        // size and time limits as importing.
        File file = fileFor(context, fileName);
        if (file == null) {
            throw new MediaAccessException(
                    "fileName 须为 64 位小写 hex + 合法后缀: " + fileName,
                    "EBADARGS");
        }
        if (!file.isFile()) {
            throw new MediaAccessException("私有文件不存在: " + fileName, "ENOENT");
        }
        // NO_WRAP keeps the base64 on a single line with no line breaks.
        return Base64.encodeToString(readAll(file), Base64.NO_WRAP);
    }

    /**
     * 私有图缩略图 data:URL（JPEG）。fileName 验证同 readBase64；
     * 缓存命中且文件仍在 → 直接复用；缓存在而文件已丢 → 丢弃缓存并返回 ENOENT。
     * 降采样不放大；OutOfMemoryError → EREAD。
     */
    static String thumbnailDataUrl(Context context, String fileName) throws MediaAccessException {
        File file = fileFor(context, fileName);
        if (file == null) {
            throw new MediaAccessException(
                    "fileName 须为 64 位小写 hex + 合法后缀: " + fileName,
                    "EBADARGS");
        }
        // A cached entry is returned only while its file still exists; otherwise the stale entry
        // is removed so that a file created later under this name gets a fresh thumbnail.
        synchronized (THUMB_CACHE) {
            String cached = THUMB_CACHE.get(fileName);
            if (cached != null && file.isFile()) return cached;
            if (cached != null) THUMB_CACHE.remove(fileName);
        }
        if (!file.isFile()) {
            throw new MediaAccessException("私有文件不存在: " + fileName, "ENOENT");
        }
        Bitmap bitmap = null;
        try {
            // The first pass reads only the dimensions and allocates no pixels; it is needed to
            // choose the sample size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            // Unreadable or non-image content leaves the dimensions at 0 or below, which is
            // reported as EREAD.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new MediaAccessException("生成缩略图失败: 无法识别图片尺寸",
                        "EREAD");
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
            if (bitmap == null) {
                throw new MediaAccessException("生成缩略图失败: 解码为空",
                        "EREAD");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, out)) {
                throw new MediaAccessException("生成缩略图失败: JPEG 压缩失败",
                        "EREAD");
            }
            String dataUrl = "data:image/jpeg;base64,"
                    + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            // Two calls for the same name can both decode; the later put replaces the earlier
            // value with the same result.
            synchronized (THUMB_CACHE) {
                THUMB_CACHE.put(fileName, dataUrl);
            }
            return dataUrl;
        } catch (OutOfMemoryError e) {
            // 巨型位图/压缩缓冲撑爆堆 → 统一可读 EREAD
            throw new MediaAccessException("生成缩略图失败: 内存不足",
                    "EREAD");
        } finally {
            // The bitmap is recycled on every path, including thrown errors, because only the data
            // URL string is kept.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * 清理 stickers/ 下残留的 .tmp 文件。
     * @return 删除数量
     */
    static int sweepTmp(Context context) {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        File[] children = dir.listFiles();
        // listFiles returns null when stickers/ is missing, which counts as nothing removed.
        if (children == null) return 0;
        int removed = 0;
        for (File child : children) {
            String name = child.getName();
            // Only plain files ending in .tmp are deleted, and only successful deletes are
            // counted.
            if (child.isFile() && name.endsWith(TMP_SUFFIX) && child.delete()) {
                removed++;
            }
        }
        return removed;
    }

    private static File ensureDir(Context context) throws MediaAccessException {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        // mkdirs also creates missing parent directories, and the check fails only when the
        // directory still does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new MediaAccessException("创建私有目录失败: " + dir.getAbsolutePath(),
                    "EWRITE");
        }
        return dir;
    }

    /**
     * 原子落盘：写 .tmp → 成功后 renameTo，不出现半截目标文件。
     * 任一步失败删 .tmp → 抛 EWRITE。
     */
    private static void writeAtomic(File dir, String hash, File target, byte[] bytes)
            throws MediaAccessException {
        // The temp file sits in the same directory as the target, so renameTo only moves it within
        // that directory.
        File tmp = new File(dir, hash + TMP_SUFFIX);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            tmp.delete();
            throw new MediaAccessException("写入私有文件失败: " + e.getMessage(),
                    "EWRITE");
        }
        // Only a fully written temp file is renamed, so a target file never holds partial content;
        // on failure the temp file is deleted and EWRITE is thrown.
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new MediaAccessException("落盘改名失败: " + target.getName(),
                    "EWRITE");
        }
    }

    /** 导入来源须为其他应用提供的 URI：拒绝 file:// 与本应用自身的 ContentProvider */
    private static boolean isExternalSource(Context context, Uri uri) {
        // Cases: no scheme or file gives false; any other non-content scheme gives true; for
        // content, an unknown provider (null info) gives true, this app's provider gives false,
        // and a failed lookup gives false.
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) return false;
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) return true;
        String authority = uri.getAuthority();
        if (authority == null) return false;
        int at = authority.lastIndexOf('@');
        if (at >= 0) authority = authority.substring(at + 1);
        try {
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
            return info == null || !context.getPackageName().equals(info.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    /** content:// 原始档名（OpenableColumns.DISPLAY_NAME）；取不到返回 null */
    private static String displayNameOf(Context context, Uri uri) {
        // Any query failure, empty result, null or empty name gives null, and importUri then
        // builds its fallback name.
        try (Cursor c = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                String name = c.getString(0);
                return (name == null || name.isEmpty()) ? null : name;
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * FileNotFoundException maps to ENOENT, SecurityException (a revoked URI grant) to EACCESS,
     * and other I/O errors to EREAD.
     */
    private static byte[] readAll(Context context, Uri uri) throws MediaAccessException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return readStream(in, String.valueOf(uri));
        } catch (FileNotFoundException e) {
            throw new MediaAccessException("图片不存在或不可访问: " + uri,
                    "ENOENT");
        } catch (SecurityException e) {
            throw new MediaAccessException("读取被拒（URI 授权已失效）: " + uri,
                    "EACCESS");
        } catch (IOException e) {
            throw new MediaAccessException("读取图片失败: " + e.getMessage(),
                    "EREAD");
        }
    }

    /**
     * Same error mapping as the URI variant, applied to a file in the private directory.
     */
    private static byte[] readAll(File file) throws MediaAccessException {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in, file.getName());
        } catch (FileNotFoundException e) {
            throw new MediaAccessException("私有文件不存在: " + file.getName(), "ENOENT");
        } catch (SecurityException e) {
            throw new MediaAccessException("读取被拒: " + file.getName(), "EACCESS");
        } catch (IOException e) {
            throw new MediaAccessException("读取私有文件失败: " + e.getMessage(), "EREAD");
        }
    }

    private static byte[] readStream(InputStream in, String label) throws MediaAccessException, IOException {
        if (in == null) throw new MediaAccessException("读取图片失败: 输入流为空: " + label,
                "EREAD");
        // The deadline covers the whole stream, not one read; comparing through subtraction stays
        // correct even if nanoTime wraps.
        long deadline = System.nanoTime() + READ_TIMEOUT_MS * 1_000_000L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[READ_BUFFER];
        long total = 0;
        int n;
        while ((n = in.read(chunk)) != -1) {
            // Checked after each completed read, so the timeout is measured across chunks.
            if (System.nanoTime() - deadline > 0) {
                throw new MediaAccessException("读取超时（" + (READ_TIMEOUT_MS / 1000) + "s）: " + label,
                        "ETIMEOUT");
            }
            total += n;
            // Checked before the chunk is written, so the buffer never grows past 20MB; exactly
            // 20MB passes, and one byte more gives ETOOLARGE.
            if (total > MAX_READ_BYTES) {
                throw new MediaAccessException(
                        "图片超过读取上限 " + (MAX_READ_BYTES / (1024 * 1024)) + "MB: " + label,
                        "ETOOLARGE");
            }
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * 文件字节 SHA-256 小写 hex。
     * @param bytes 文件内容
     * @return 64 位小写 hex
     * @throws MediaAccessException 算法不可用
     */
    static String sha256Hex(byte[] bytes) throws MediaAccessException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new MediaAccessException("SHA-256 不可用: " + e.getMessage(), "EREAD");
        }
        byte[] hash = digest.digest(bytes);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask drops sign extension: byte 0xF3 is -13, -13 >> 4 is -1, and -1 & 0xF is 15,
            // giving "f". Writing both nibbles keeps leading zeros (0x0A gives "0a"), so the
            // result is always 64 lowercase characters.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /** 缩略图降采样系数：取 2 的幂，使 长边 / 系数 ≤ THUMB_SIZE */
    private static int sampleSize(int w, int h) {
        // Doubles until the long side fits, e.g. 2000x1500 checks 2000, 1000 and 500, then stops
        // at 8 because 250 ≤ 480; a long side of 480 or less keeps 1, so images are never
        // enlarged.
        int longSide = Math.max(w, h);
        int sample = 1;
        while (longSide / sample > THUMB_SIZE) {
            sample *= 2;
        }
        return sample;
    }
}
