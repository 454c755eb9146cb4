package net.veltedor.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * File cache of station logos and link icons, kept in the app's private files (the ones
 * getFileStreamPath reads), one file per image URL.
 */
public class ImageCache {

    /**
     * The whole URL, URL-encoded: a plain file name without '/', and two URLs never share one.
     */
    public static String getCacheFileName(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empty or null URLs are never cached.
     */
    public static boolean isCached(Context context, String url) {
        return url != null && !url.equals("")
                && context.getFileStreamPath(getCacheFileName(url)).exists();
    }

    /**
     * Throws when the server answers with an error status.
     */
    public static Bitmap downloadBitmap(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String url) {
        try (FileOutputStream out = context.openFileOutput(getCacheFileName(url), Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("ImageCache", "Could not save " + url, e);
        }
    }
}
