/*
 * Holds the fixed MediaStore column lists and filter used by the plugin's image queries, and
 * builds the WHERE clause with its arguments for listing media. The plugin reads cursor columns by
 * index, so the order inside each projection must not change.
 */
package com.bralaria.stickervault;

import android.provider.MediaStore;

import com.getcapacitor.JSArray;

import org.json.JSONException;

final class AlbumQuery {

    static final String PICTURES_LIKE = "Pictures/%";

    static final String[] ALBUM_PROJECTION = {
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.RELATIVE_PATH,
    };

    static final String[] MEDIA_PROJECTION = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.RELATIVE_PATH,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_ADDED,
    };

    static final class Selection {
        final String selection;
        final String[] args;

        Selection(String selection, String[] args) {
            this.selection = selection;
            this.args = args;
        }
    }

    private AlbumQuery() {
    }

    /**
     * With no ids the filter covers everything under Pictures/; otherwise it adds one placeholder
     * per id, so ids [5, 9] give "bucket_id IN (?,?)" with arguments "5" and "9". Duplicate ids
     * are kept as repeated arguments.
     */
    static Selection mediaSelection(JSArray albumIds) throws JSONException {
        int count = albumIds == null ? 0 : albumIds.length();

        if (count == 0) {
            return new Selection(
                MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?",
                new String[] { PICTURES_LIKE }
            );
        }

        StringBuilder placeholders = new StringBuilder();
        String[] args = new String[count];

        for (int i = 0; i < count; i += 1) {
            placeholders.append(i == 0 ? "?" : ",?");
            // getLong throws JSONException for an entry that cannot be read as a number, and the
            // caller turns that into EBADARGS.
            args[i] = String.valueOf(albumIds.getLong(i));
        }

        return new Selection(
            MediaStore.Images.Media.BUCKET_ID + " IN (" + placeholders + ")",
            args
        );
    }
}
