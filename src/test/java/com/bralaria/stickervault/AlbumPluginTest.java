/*
 * Robolectric tests that drive the AlbumNative plugin through the web bridge against a freshly
 * launched MainActivity, the way page script would, and also call AlbumQuery.mediaSelection and
 * AlbumAccess.currentLevel directly. Permission state is set on the application shadow, and images
 * are inserted into the content resolver. Calls that answer at once go through Web.call. Calls
 * that must wait on a permission prompt or another screen are posted first and collected with
 * Web.answer after the test has simulated that prompt or result, because their answer only arrives
 * then. answerPermissionRequest keeps lastRequest so that each prompt is answered exactly once.
 */
package com.bralaria.stickervault;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import device.Start;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AlbumPluginTest {
    private MainActivity activity;
    private ShadowApplication app;
    private ContentResolver resolver;
    /**
     * Permission request most recently answered by answerPermissionRequest; a later wait only
     * accepts a request other than this one, and the reselect test compares against it to prove
     * nothing new was asked.
     */
    private ShadowActivity.PermissionsRequest lastRequest;

    /**
     * Runs before each test, so every test works on its own activity, application shadow and
     * resolver.
     */
    @Before
    public void launch() {
        activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        app = shadowOf(activity.getApplication());
        resolver = activity.getContentResolver();
    }

    @Test
    public void requestAccessAnswersTheLevelHeld() throws Exception {
        // With READ_MEDIA_IMAGES held, requestAccess answers without prompting; the answer also
        // carries the SDK level the test runs at, expected to be 35.
        app.grantPermissions(READ_MEDIA_IMAGES);
        JSObject full = Web.call(activity, "AlbumNative", "requestAccess", "{}").getJSObject("data");
        assertEquals("full", full.getString("level"));
        assertEquals(35, full.getInt("sdkInt"));

        // Holding only the user-selected permission lowers the answer to partial.
        app.denyPermissions(READ_MEDIA_IMAGES);
        app.grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals("partial", level(Web.call(activity, "AlbumNative", "requestAccess", "{}")));
    }

    @Test
    public void requestAccessAsksWhenNothingIsHeld() throws Exception {
        // Posted rather than called, since the answer only comes once the prompt below is
        // answered; a refused prompt gives denied and a granted one gives full.
        String denied = Web.post(activity, "AlbumNative", "requestAccess", "{}");
        answerPermissionRequest(READ_MEDIA_IMAGES, false);
        assertEquals("denied", level(Web.answer(activity, denied)));

        String granted = Web.post(activity, "AlbumNative", "requestAccess", "{}");
        answerPermissionRequest(READ_MEDIA_IMAGES, true);
        assertEquals("full", level(Web.answer(activity, granted)));
    }

    @Test
    public void reselectAsksAgainOnlyWhenPartial() throws Exception {
        // A partial holder calling reselect is prompted for READ_MEDIA_IMAGES, and granting it
        // answers full.
        app.grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED);
        String partial = Web.post(activity, "AlbumNative", "reselect", "{}");
        answerPermissionRequest(READ_MEDIA_IMAGES, true);
        assertEquals("full", level(Web.answer(activity, partial)));

        // Once full access is held, reselect answers at once: the last requested permission is
        // still the one answered above, so no new prompt was raised.
        assertEquals("full", level(Web.call(activity, "AlbumNative", "reselect", "{}")));
        assertSame(lastRequest, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void openAppSettingsAnswersTheLevelOnReturn() throws Exception {
        // openAppSettings opens this package's app details screen for a result and answers only
        // when that screen returns.
        String callbackId = Web.post(activity, "AlbumNative", "openAppSettings", "{}");
        Intent settings = Web.startedForResult(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.bralaria.stickervault"), settings.getData());

        // The level is read on return, not when the screen opened: the grant made before a
        // cancelled result is delivered still yields full.
        app.grantPermissions(READ_MEDIA_IMAGES);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("full", level(Web.answer(activity, callbackId)));
    }

    @Test
    public void listAlbumsCountsTheBucketsUnderPictures() throws Exception {
        // Four images, three under Pictures; the DCIM one must not form an album, so only Cats
        // with a count of 2 and Dogs with a count of 1 come back, in that order, each named by its
        // last path segment.
        addImage(resolver, "Pictures/Cats/", 1, png(4, 4));
        addImage(resolver, "Pictures/Cats/", 2, png(4, 4));
        addImage(resolver, "Pictures/Dogs/", 3, png(4, 4));
        addImage(resolver, "DCIM/Camera/", 4, png(4, 4));

        JSONArray albums = Web.call(activity, "AlbumNative", "listAlbums", "{}").getJSObject("data").getJSONArray("albums");
        assertEquals(2, albums.length());
        assertEquals("Cats", albums.getJSONObject(0).getString("displayName"));
        assertEquals("Pictures/Cats/", albums.getJSONObject(0).getString("relativePath"));
        assertEquals(2, albums.getJSONObject(0).getInt("count"));
        assertEquals("Dogs", albums.getJSONObject(1).getString("displayName"));
        assertEquals(1, albums.getJSONObject(1).getInt("count"));
    }

    @Test
    public void listMediaByAlbumOrAllNewestFirst() throws Exception {
        // DATE_ADDED values are in seconds: 100, 200, 150 and 300, the last one outside Pictures
        // and so never listed.
        long older = addImage(resolver, "Pictures/Cats/", 100, png(4, 4));
        long newer = addImage(resolver, "Pictures/Cats/", 200, png(4, 4));
        long dog = addImage(resolver, "Pictures/Dogs/", 150, png(4, 4));
        addImage(resolver, "DCIM/Camera/", 300, png(4, 4));
        // The Cats album id is taken from listAlbums, so the test does not depend on how bucket
        // ids are formed.
        String cats = Web.call(activity, "AlbumNative", "listAlbums", "{}").getJSObject("data")
            .getJSONArray("albums").getJSONObject(0).getString("albumId");

        JSONArray media = listMedia("{\"albumIds\":[\"" + cats + "\"]}");
        assertEquals(2, media.length());
        // Newest first, so the item added at 200 comes before the one at 100; dateAddedMs is the
        // seconds times 1000, so 200 gives 200000.
        assertEquals(newer, media.getJSONObject(0).getLong("mediaId"));
        assertEquals(cats, media.getJSONObject(0).getString("albumId"));
        assertEquals(200_000L, media.getJSONObject(0).getLong("dateAddedMs"));
        assertEquals("image/png", media.getJSONObject(0).getString("mimeType"));
        assertEquals(older, media.getJSONObject(1).getLong("mediaId"));

        // Without albumIds every image under Pictures is listed, newest first: 200, 150, 100, so
        // the dog at 150 is second.
        media = listMedia("{}");
        assertEquals(3, media.length());
        assertEquals(dog, media.getJSONObject(1).getLong("mediaId"));

        // An album id that is not a number is refused with EBADARGS.
        JSObject bad = Web.call(activity, "AlbumNative", "listMedia", "{\"albumIds\":[\"cats\"]}");
        assertEquals("EBADARGS", bad.getJSObject("error").getString("code"));
    }

    @Test
    public void readMediaAnswersTheBytesOrTheCode() throws Exception {
        byte[] bytes = png(8, 8);
        long id = addImage(resolver, "Pictures/Cats/", 1, bytes);
        // Without a read-media permission the read fails with EACCESS before any bytes are
        // returned.
        assertEquals("EACCESS", code(Web.call(activity, "AlbumNative", "readMedia", "{\"mediaId\":" + id + "}")));

        app.grantPermissions(READ_MEDIA_IMAGES);
        String data = Web.call(activity, "AlbumNative", "readMedia", "{\"mediaId\":" + id + "}")
            .getJSObject("data").getString("data");
        // The bytes round-trip exactly through Base64 without line wrapping; a missing mediaId
        // gives EBADARGS, and an id with no row gives ENOENT.
        assertArrayEquals(bytes, Base64.decode(data, Base64.NO_WRAP));
        assertEquals("EBADARGS", code(Web.call(activity, "AlbumNative", "readMedia", "{}")));
        assertEquals("ENOENT", code(Web.call(activity, "AlbumNative", "readMedia", "{\"mediaId\":999}")));
    }

    @Test
    public void getThumbnailAnswersASmallJpeg() throws Exception {
        app.grantPermissions(READ_MEDIA_IMAGES);
        // From a 1200 by 800 source the thumbnail's longer side comes out at exactly 480.
        long id = addImage(resolver, "Pictures/Cats/", 1, png(1200, 800));
        Bitmap thumb = decodeJpegDataUrl(Web.call(activity, "AlbumNative", "getThumbnail", "{\"mediaId\":" + id + "}")
            .getJSObject("data").getString("dataUrl"));
        assertEquals(480, Math.max(thumb.getWidth(), thumb.getHeight()));
    }

    @Test
    public void transcodeImageAnswersJpegNoLongerThan2048() throws Exception {
        // A 30 by 20 image keeps its width. The 4100 by 10 one ends up 1025 wide, a quarter of
        // 4100, since a half, 2050, would still exceed 2048.
        Bitmap small = decode(transcode(png(30, 20)));
        assertEquals(30, small.getWidth());
        Bitmap large = decode(transcode(png(4100, 10)));
        assertEquals(1025, large.getWidth());

        // Bytes that are not an image fail with ETRANSCODE.
        JSObject bad = Web.call(activity, "AlbumNative", "transcodeImage", "{\"data\":\"aGVsbG8=\"}");
        assertEquals("ETRANSCODE", code(bad));
    }

    @Test
    public void mediaSelectionTakesEveryAlbumIdAsAnArgument() throws JSONException {
        // With no album ids the selection falls back to every path under Pictures.
        AlbumQuery.Selection all = AlbumQuery.mediaSelection(new JSArray());
        assertEquals("relative_path LIKE ?", all.selection);
        assertArrayEquals(new String[] { "Pictures/%" }, all.args);

        // Each id becomes its own placeholder and is passed as a string, so a number 7 becomes "7"
        // and a negative "-8" is kept as is.
        AlbumQuery.Selection some = AlbumQuery.mediaSelection(new JSArray("[7,\"-8\",9]"));
        assertEquals("bucket_id IN (?,?,?)", some.selection);
        assertArrayEquals(new String[] { "7", "-8", "9" }, some.args);
    }

    @Test
    public void currentLevelFollowsTheSdkLevel() {
        // At SDK 34 the user-selected permission alone gives partial, while at 33 the same
        // permission gives null.
        app.grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals("partial", AlbumAccess.currentLevel(activity, 34));
        assertNull(AlbumAccess.currentLevel(activity, 33));
        // READ_MEDIA_IMAGES gives full at 34 and 33 but null at 32; there only
        // READ_EXTERNAL_STORAGE grants full.
        app.grantPermissions(READ_MEDIA_IMAGES);
        assertEquals("full", AlbumAccess.currentLevel(activity, 34));
        assertEquals("full", AlbumAccess.currentLevel(activity, 33));
        assertNull(AlbumAccess.currentLevel(activity, 32));
        app.grantPermissions(READ_EXTERNAL_STORAGE);
        assertEquals("full", AlbumAccess.currentLevel(activity, 32));
    }

    /**
     * Waits on the main looper for a request that differs from the last one answered and checks
     * that it asks for exactly the given permission. It then delivers the answer through the
     * activity's permission-request result path, as the system does after a prompt.
     */
    private void answerPermissionRequest(String permission, boolean grant) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = Web.idleUntil("no permission request", () -> {
            ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            return last == lastRequest ? null : last;
        });
        lastRequest = request;
        assertArrayEquals(new String[] { permission }, request.requestedPermissions);
        // Granting on the application keeps its permission state in step with the result delivered
        // below.
        if (grant) {
            app.grantPermissions(permission);
        }
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * Inserts a media row and then writes the bytes through the resolver, returning the new row
     * id; the display name comes from dateAdded, so 1 gives "1.png".
     */
    static long addImage(ContentResolver resolver, String relativePath, long dateAdded, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, dateAdded + ".png");
        values.put(Media.RELATIVE_PATH, relativePath);
        values.put(Media.MIME_TYPE, "image/png");
        values.put(Media.SIZE, bytes.length);
        values.put(Media.DATE_ADDED, dateAdded);
        Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return ContentUris.parseId(uri);
    }

    private JSONArray listMedia(String options) throws Exception {
        return Web.call(activity, "AlbumNative", "listMedia", options).getJSObject("data").getJSONArray("media");
    }

    /**
     * Besides returning the Base64 answer, this checks by its leading bytes that the answer is a
     * JPEG.
     */
    private String transcode(byte[] bytes) throws Exception {
        String options = new JSObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)).toString();
        String data = Web.call(activity, "AlbumNative", "transcodeImage", options).getJSObject("data").getString("data");
        assertEquals(ImageMagic.MIME_JPEG, ImageMagic.mimeByMagic(Base64.decode(data, Base64.NO_WRAP)));
        return data;
    }

    static byte[] png(int width, int height) {
        return encode(Bitmap.CompressFormat.PNG, width, height);
    }

    /**
     * Compresses a blank ARGB bitmap of the given size at quality 90.
     */
    static byte[] encode(Bitmap.CompressFormat format, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Fails with the full data URL as the message if it is not a Base64 JPEG data URL, then
     * decodes what follows the prefix.
     */
    static Bitmap decodeJpegDataUrl(String dataUrl) {
        String prefix = "data:image/jpeg;base64,";
        assertTrue(dataUrl, dataUrl.startsWith(prefix));
        return decode(dataUrl.substring(prefix.length()));
    }

    private static String level(JSObject answer) throws JSONException {
        return answer.getJSObject("data").getString("level");
    }

    static String code(JSObject answer) throws JSONException {
        return answer.getJSObject("error").getString("code");
    }
}
