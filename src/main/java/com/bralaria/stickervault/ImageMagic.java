/*
 * Identifies an image format from its leading bytes and maps between the MIME types and file
 * extensions the app knows. The byte check returns null for anything it does not recognise, while
 * the two mappings fall back to "bin" or application/octet-stream, so those two mappings never
 * return null. extByMagic chains the byte check with extOfMime.
 */
package com.bralaria.stickervault;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ImageMagic {

    static final String EXT_JPEG = "jpg";
    static final String EXT_PNG = "png";
    static final String EXT_GIF = "gif";
    static final String EXT_WEBP = "webp";
    static final String EXT_HEIC = "heic";
    static final String EXT_BIN = "bin";
    /**
     * Joins all six extensions with "|", in the same order as the constants above.
     */
    static final String EXT_ALTERNATION = "jpg|png|gif|webp|heic|bin";

    static final String MIME_JPEG = "image/jpeg";
    static final String MIME_PNG = "image/png";
    static final String MIME_GIF = "image/gif";
    static final String MIME_WEBP = "image/webp";
    static final String MIME_HEIC = "image/heic";
    static final String MIME_BIN = "application/octet-stream";

    private ImageMagic() {
    }

    static String mimeByMagic(byte[] bytes) {
        // Input shorter than four bytes is never classified, even though the JPEG check reads only
        // three.
        if (bytes == null || bytes.length < 4) {
            return null;
        }

        // JPEG：FF D8 FF
        if ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff) {
            return MIME_JPEG;
        }

        // PNG：89 50 4E 47
        if ((bytes[0] & 0xff) == 0x89
            && bytes[1] == 0x50
            && bytes[2] == 0x4e
            && bytes[3] == 0x47) {
            return MIME_PNG;
        }

        // GIF：47 49 46 38
        if (bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x38) {
            return MIME_GIF;
        }

        // WebP：52 49 46 46 + offset8 "WEBP"
        if (bytes[0] == 0x52 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x46) {
            // A RIFF header without the WebP tag returns null here instead of falling through to
            // the later check.
            if (bytes.length >= 12
                && bytes[8] == 0x57
                && bytes[9] == 0x45
                && bytes[10] == 0x42
                && bytes[11] == 0x50) {
                return MIME_WEBP;
            }

            return null;
        }

        // HEIC/HEIF：offset4 “ftyp” + offset8 HEIF 品牌（AVIF、MP4 等同为 ftyp，不算）
        if (bytes.length >= 12
            && bytes[4] == 0x66
            && bytes[5] == 0x74
            && bytes[6] == 0x79
            && bytes[7] == 0x70
            && new String(bytes, 8, 4, StandardCharsets.US_ASCII).matches("hei[cxms]|hev[cxms]|m[is]f1")) {
            return MIME_HEIC;
        }

        return null;
    }

    static String extByMagic(byte[] bytes) {
        String mime = mimeByMagic(bytes);
        // Unrecognised bytes map to "bin".
        return mime == null ? EXT_BIN : extOfMime(mime);
    }

    /**
     * The comparison is exact and case-sensitive; a null or unlisted MIME type gives "bin".
     */
    static String extOfMime(String mime) {
        if (MIME_JPEG.equals(mime)) return EXT_JPEG;
        if (MIME_PNG.equals(mime)) return EXT_PNG;
        if (MIME_GIF.equals(mime)) return EXT_GIF;
        if (MIME_WEBP.equals(mime)) return EXT_WEBP;
        if (MIME_HEIC.equals(mime)) return EXT_HEIC;
        return EXT_BIN;
    }

    static String mimeByExt(String ext) {
        if (ext == null) {
            return MIME_BIN;
        }

        // Lowercasing with Locale.ROOT makes "JPG" map like "jpg" under any default locale, while
        // "jpeg" is not listed and gives the binary type.
        switch (ext.toLowerCase(Locale.ROOT)) {
            case EXT_JPEG:
                return MIME_JPEG;
            case EXT_PNG:
                return MIME_PNG;
            case EXT_GIF:
                return MIME_GIF;
            case EXT_WEBP:
                return MIME_WEBP;
            case EXT_HEIC:
                return MIME_HEIC;
            default:
                return MIME_BIN;
        }
    }
}
