package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Stand-in for the device's media store (authority {@code media}), which Robolectric lacks:
 * image rows kept in SQLite and each row's file kept on disk. Like the system's, it fills in
 * the bucket of a row from its relative path; everything else is what the caller inserted.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the media store for the running device. */
    public static void register() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Media.DISPLAY_NAME + " TEXT, " + Media.RELATIVE_PATH + " TEXT, "
            + Media.BUCKET_ID + " INTEGER, " + Media.BUCKET_DISPLAY_NAME + " TEXT, "
            + Media.MIME_TYPE + " TEXT, " + Media.SIZE + " INTEGER, " + Media.DATE_ADDED + " INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(Media.RELATIVE_PATH);
        if (path != null) {
            String dir = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            row.put(Media.BUCKET_ID, dir.toLowerCase(Locale.ROOT).hashCode());
            row.put(Media.BUCKET_DISPLAY_NAME, dir.substring(dir.lastIndexOf('/') + 1));
        }
        return ContentUris.withAppendedId(uri, db.insert("images", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (isRow(uri)) {
            selection = Media._ID + " = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isRow(uri)) {
            throw new FileNotFoundException("not an image row: " + uri);
        }
        try (Cursor row = query(uri, new String[] { Media._ID }, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException("no image row: " + uri);
            }
        }
        File file = new File(getContext().getDir("media", 0), String.valueOf(ContentUris.parseId(uri)));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null in this stub, whereas the system media store answers an image row
        // with its MIME type.
        return null;
    }

    /**
     * Updates and deletes throw in this stub, unlike the system media store, which applies them to
     * matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }
}
