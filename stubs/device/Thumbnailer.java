/*
 * Decodes the whole stream with BitmapFactory and shrinks it to fit the size, never enlarging;
 * unlike Android, it ignores the cancellation signal.
 */
package device;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the device's thumbnailer: Robolectric's ImageDecoder can't read the provider's
 * file descriptor, so loadThumbnail decodes the provider's stream and scales it down to fit
 * the requested size.
 */
@Implements(ContentResolver.class)
public class Thumbnailer extends ShadowContentResolver {

    @RealObject
    private ContentResolver resolver;

    @Implementation
    protected Bitmap loadThumbnail(Uri uri, Size size, CancellationSignal signal) throws IOException {
        Bitmap bitmap;
        try (InputStream input = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        float scale = Math.min(1f, Math.min(
            (float) size.getWidth() / bitmap.getWidth(), (float) size.getHeight() / bitmap.getHeight()));
        return scale == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap,
            Math.max(1, Math.round(bitmap.getWidth() * scale)),
            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
