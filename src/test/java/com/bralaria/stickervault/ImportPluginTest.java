/*
 * Robolectric tests for the ImportNative plugin, driven through the web bridge: shares arriving
 * with the launch intent or a later new intent, importing content URIs into the app's stickers
 * directory under content-hash names, the system image picker, reading and thumbnailing stored
 * files, and sweeping leftover .tmp files. ImageMagic and ImportedFiles are also tested directly.
 * Each test starts its activity with launch, which keeps the controller so that a later share can
 * be delivered with newIntent. Image bytes and error codes come from helpers in AlbumPluginTest.
 */
package com.bralaria.stickervault;

import static com.bralaria.stickervault.AlbumPluginTest.code;
import static com.bralaria.stickervault.AlbumPluginTest.decodeJpegDataUrl;
import static com.bralaria.stickervault.AlbumPluginTest.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;

import com.getcapacitor.JSObject;

import device.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImportPluginTest {
    /**
     * Content URIs of another app; each test registers the bytes these URIs return on the shadow
     * resolver.
     */
    private static final Uri CAT = Uri.parse("content://other.app/images/cat");
    private static final Uri DOG = Uri.parse("content://other.app/images/dog");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Keeps both the controller and the activity; a second launch within one test replaces them.
     */
    private MainActivity launch(Intent intent) {
        controller = Start.launch(intent);
        return activity = controller.get();
    }

    @Test
    public void sharesInAreListedAcknowledgedAndAnnounced() throws Exception {
        // A single ACTION_SEND carrying one stream is listed as one pending share.
        launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, CAT));
        assertEquals(list(CAT), pending());

        // After a multi-item launch the pending list holds that launch's URIs in the order they
        // were sent. Acknowledging CAT leaves only DOG, and an ack without uris is refused with
        // EBADARGS.
        launch(send(CAT, DOG));
        assertEquals(list(CAT, DOG), pending());
        assertTrue(Web.call(activity, "ImportNative", "ackShares", "{\"uris\":[\"" + CAT + "\"]}").getBoolean("success"));
        assertEquals(list(DOG), pending());
        assertEquals("EBADARGS", code(Web.call(activity, "ImportNative", "ackShares", "{}")));

        // The listener call is only posted, because its answer is the event. The pending call
        // after it waits for a full round trip, so the listener is in place before the new share
        // arrives.
        String listener = Web.post(activity, "ImportNative", "addListener", "{\"eventName\":\"shareIn\"}");
        pending();
        // The event lists the new intent's URIs in order with a count of 1, although two URIs
        // arrive; pending then reads DOG, CAT with DOG not repeated.
        controller.newIntent(send(DOG, CAT));
        JSObject event = Web.answer(activity, listener).getJSObject("data");
        assertEquals(list(DOG, CAT), event.getJSONArray("uris").toString());
        assertEquals(1, event.getInt("count"));
        assertEquals(list(DOG, CAT), pending());
    }

    @Test
    public void importUrisCopiesEachImageOnceAndKeepsGoingPastBadItems() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        ContentResolver resolver = activity.getContentResolver();
        // The cat goes into the media store. DOG and CAT both return the same JPEG bytes, so their
        // imports hash alike.
        byte[] catPng = png(6, 4);
        Uri mediaCat = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,
            AlbumPluginTest.addImage(resolver, "Pictures/Cats/", 1, catPng));
        byte[] dogJpeg = AlbumPluginTest.encode(Bitmap.CompressFormat.JPEG, 5, 5);
        shadowOf(resolver).registerInputStream(DOG, new ByteArrayInputStream(dogJpeg));
        shadowOf(resolver).registerInputStream(CAT, new ByteArrayInputStream(dogJpeg));

        // Five inputs: a media-store row, two foreign URIs with identical bytes, an empty string
        // and a file URI.
        String options = new JSONObject().put("uris", new JSONArray(Arrays.asList(
            mediaCat.toString(), DOG.toString(), CAT.toString(), "", "file:///sdcard/cat.png"))).toString();
        JSONArray rows = Web.call(activity, "ImportNative", "importUris", options).getJSObject("data").getJSONArray("results");
        assertEquals(5, rows.length());

        // The stored name is the SHA-256 hex of the bytes plus the extension, and the display name
        // comes from the media-store row, which addImage named "1.png".
        JSONObject cat = rows.getJSONObject(0);
        String catHash = ImportedFiles.sha256Hex(catPng);
        assertTrue(cat.getBoolean("ok"));
        assertEquals(catHash, cat.getString("hash"));
        assertEquals(catHash + ".png", cat.getString("fileName"));
        assertEquals("image/png", cat.getString("mimeType"));
        assertEquals(catPng.length, cat.getLong("sizeBytes"));
        assertEquals("1.png", cat.getString("displayName"));

        // The expected display name here is the first 8 hash characters plus the extension, and
        // the third row reuses the second's file name because the bytes are identical.
        JSONObject dog = rows.getJSONObject(1);
        String dogHash = ImportedFiles.sha256Hex(dogJpeg);
        assertEquals(dogHash + ".jpg", dog.getString("fileName"));
        assertEquals("image/jpeg", dog.getString("mimeType"));
        assertEquals(dogHash.substring(0, 8) + ".jpg", dog.getString("displayName"));
        assertEquals(dog.getString("fileName"), rows.getJSONObject(2).getString("fileName"));

        // Bad items fail in their own rows, an empty string with EBADARGS and a file URI with
        // EACCESS, while the other rows still import.
        assertFalse(rows.getJSONObject(3).getBoolean("ok"));
        assertEquals("EBADARGS", rows.getJSONObject(3).getString("code"));
        assertEquals("EACCESS", rows.getJSONObject(4).getString("code"));

        // Only two files exist, because the two identical JPEGs were stored once.
        File stickers = new File(activity.getFilesDir(), "stickers");
        assertEquals(2, stickers.list().length);
        assertArrayEquals(catPng, Files.readAllBytes(new File(stickers, catHash + ".png").toPath()));
    }

    @Test
    public void pickImagesAnswersThePickedUrisOrCancelled() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // The picker is the system photo picker for image types, allowing as many items as the
        // platform maximum.
        String picked = Web.post(activity, "ImportNative", "pickImages", "{}");
        Intent picker = Web.startedForResult(activity);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertEquals(MediaStore.getPickImagesMaxLimit(), picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1));
        // A two-item ClipData result is answered with both URIs in order and cancelled false.
        ClipData clip = ClipData.newRawUri("", CAT);
        clip.addItem(new ClipData.Item(DOG));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        JSObject answer = Web.answer(activity, picked).getJSObject("data");
        assertEquals(list(CAT, DOG), answer.getJSONArray("uris").toString());
        assertFalse(answer.getBoolean("cancelled"));

        // A cancelled picker still answers normally, with no URIs and cancelled true.
        String cancelled = Web.post(activity, "ImportNative", "pickImages", "{}");
        shadowOf(activity).receiveResult(Web.startedForResult(activity), Activity.RESULT_CANCELED, null);
        answer = Web.answer(activity, cancelled).getJSObject("data");
        assertEquals(0, answer.getJSONArray("uris").length());
        assertTrue(answer.getBoolean("cancelled"));
    }

    @Test
    public void readStickerFileAnswersTheBytesOrTheCode() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        byte[] bytes = png(3, 3);
        String fileName = importOne(bytes);
        String data = Web.call(activity, "ImportNative", "readStickerFile", "{\"fileName\":\"" + fileName + "\"}")
            .getJSObject("data").getString("data");
        assertArrayEquals(bytes, Base64.decode(data, Base64.NO_WRAP));
        // A name with a path is refused with EBADARGS, while a well-formed hash name that is not
        // on disk gives ENOENT.
        assertEquals("EBADARGS", code(Web.call(activity, "ImportNative", "readStickerFile", "{\"fileName\":\"../x\"}")));
        String missing = "{\"fileName\":\"" + "a".repeat(64) + ".png\"}";
        assertEquals("ENOENT", code(Web.call(activity, "ImportNative", "readStickerFile", missing)));
    }

    @Test
    public void thumbStickerFileAnswersASmallJpeg() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // A 1200 by 900 source gives a 300 by 225 thumbnail, keeping 4:3, since 900 × 300 / 1200 =
        // 225.
        String fileName = importOne(png(1200, 900));
        Bitmap thumb = decodeJpegDataUrl(Web.call(activity, "ImportNative", "thumbStickerFile", "{\"fileName\":\"" + fileName + "\"}")
            .getJSObject("data").getString("dataUrl"));
        assertEquals(300, thumb.getWidth());
        assertEquals(225, thumb.getHeight());
    }

    @Test
    public void sweepTmpRemovesLeftoversOnLoadAndOnCall() throws Exception {
        // The files are created before launch, so the .tmp leftover is only gone afterwards if the
        // plugin sweeps on load; the hash-named file must survive.
        File stickers = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stickers");
        assertTrue(stickers.mkdirs());
        File kept = new File(stickers, "a".repeat(64) + ".png");
        assertTrue(new File(stickers, "left.tmp").createNewFile());
        assertTrue(kept.createNewFile());
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("[" + kept.getName() + "]", Arrays.toString(stickers.list()));

        // A later sweepTmp call removes the two new leftovers and reports 2.
        assertTrue(new File(stickers, "b.tmp").createNewFile());
        assertTrue(new File(stickers, "c.tmp").createNewFile());
        assertEquals(2, Web.call(activity, "ImportNative", "sweepTmp", "{}").getJSObject("data").getInt("removed"));
        assertEquals("[" + kept.getName() + "]", Arrays.toString(stickers.list()));
    }

    @Test
    public void imageMagicTellsTheTypeByItsFirstBytes() {
        // The signatures checked: three JPEG bytes are too short and give null, and RIFF only
        // counts as WebP with WEBP at offset 8, so WAVE gives null. HEIC is read from the ftyp
        // brand, unknown bytes get the extension "bin", and extension lookup ignores case.
        assertEquals("image/jpeg", ImageMagic.mimeByMagic(bytes(0xff, 0xd8, 0xff, 0xe0)));
        assertEquals("image/png", ImageMagic.mimeByMagic(bytes(0x89, 'P', 'N', 'G')));
        assertEquals("image/gif", ImageMagic.mimeByMagic(bytes('G', 'I', 'F', '8')));
        assertEquals("image/webp", ImageMagic.mimeByMagic(bytes('R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P')));
        assertNull(ImageMagic.mimeByMagic(bytes('R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E')));
        assertEquals("image/heic", ImageMagic.mimeByMagic(bytes(0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'h', 'e', 'i', 'c')));
        assertNull(ImageMagic.mimeByMagic(bytes(0xff, 0xd8, 0xff)));
        assertEquals("bin", ImageMagic.extByMagic(bytes('%', 'P', 'D', 'F')));
        assertEquals("image/heic", ImageMagic.mimeByExt("HEIC"));
    }

    @Test
    public void onlyHashNamesWithAKnownExtensionAreStickerFiles() {
        // Valid names are 64 lowercase hex characters plus a known image extension, so uppercase,
        // 63 characters, .tmp, a path prefix and null are all refused.
        String hash = "0123456789abcdef".repeat(4);
        assertTrue(ImportedFiles.isValidFileName(hash + ".webp"));
        assertFalse(ImportedFiles.isValidFileName(hash.toUpperCase() + ".png"));
        assertFalse(ImportedFiles.isValidFileName(hash.substring(1) + ".png"));
        assertFalse(ImportedFiles.isValidFileName(hash + ".tmp"));
        assertFalse(ImportedFiles.isValidFileName("../" + hash + ".png"));
        assertFalse(ImportedFiles.isValidFileName(null));
    }

    @Test
    public void importReadsAtMost20MbAndRefusesThisAppsOwnFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri limit = Uri.parse("content://other.app/limit");
        Uri over = Uri.parse("content://other.app/over");
        // Exactly 20 MiB imports, and one byte more fails with ETOOLARGE; a URI under this app's
        // own file provider authority fails with EACCESS.
        shadowOf(resolver).registerInputStream(limit, new ByteArrayInputStream(new byte[20 * 1024 * 1024]));
        shadowOf(resolver).registerInputStream(over, new ByteArrayInputStream(new byte[20 * 1024 * 1024 + 1]));
        assertEquals(20 * 1024 * 1024, ImportedFiles.importUri(context, limit).sizeBytes);
        assertImportFails(context, over, "ETOOLARGE");
        assertImportFails(context, Uri.parse("content://com.bralaria.stickervault.fileprovider/my_images/a.png"), "EACCESS");
    }

    /**
     * Fails the test if importUri returns, and otherwise checks the MediaAccessException code.
     */
    private static void assertImportFails(Context context, Uri uri, String code) {
        try {
            ImportedFiles.importUri(context, uri);
            fail(uri.toString());
        } catch (MediaAccessException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * The URI is named by the byte count, so imports of different sizes in one test do not
     * overwrite each other's registered stream.
     */
    private String importOne(byte[] bytes) throws Exception {
        Uri uri = Uri.parse("content://other.app/images/" + bytes.length);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return Web.call(activity, "ImportNative", "importUris", "{\"uris\":[\"" + uri + "\"]}")
            .getJSObject("data").getJSONArray("results").getJSONObject(0).getString("fileName");
    }

    /**
     * Returned as JSON text, so that comparing it with list gives an exact, order-sensitive match.
     */
    private String pending() throws Exception {
        return Web.call(activity, "ImportNative", "getPendingShares", "{}").getJSObject("data").getJSONArray("uris").toString();
    }

    private static Intent send(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    private static String list(Uri... uris) {
        JSONArray list = new JSONArray();
        for (Uri uri : uris) {
            list.put(uri.toString());
        }
        return list.toString();
    }

    /**
     * Takes ints so that values above 127 can be written; the cast keeps the low 8 bits, so 0xff
     * becomes -1.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
