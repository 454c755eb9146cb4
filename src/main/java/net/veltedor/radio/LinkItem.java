/*
 * Holds one link entry (id, title, link, type and image URL) and can fetch that entry's image into
 * ImageCache in the background. loadImage starts a download only when the URL is non-empty and not
 * yet cached. The inner task downloads off the UI thread and, on success, saves the bitmap under
 * the same URL, so later cache lookups for that URL find it.
 */
package net.veltedor.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

public class LinkItem {
    private int id;
    private String title;
    private String link;
    private String type;
    private String imageUrl;
    private Context context;

    public LinkItem(int id, String title, String link, String imageUrl, String type) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.link = link;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }

    /**
     * The context is kept in a field because the save in onPostExecute runs later and needs it. A
     * null or empty URL does nothing.
     */
    public void loadImage(Context context) {
        this.context = context;
        if (imageUrl == null || imageUrl.equals("")) {
        } else {
            if (!ImageCache.isCached(context, imageUrl)) {
                new ImageLoadTask().execute(imageUrl);
            }
        }
    }

    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            Log.i("ImageLoadTask", "Loading image...");
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Log.i("ImageLoadTask", "Attempting to load image URL: " + params[0]);
            try {
                // Any exception becomes a null result, which onPostExecute logs as a failure
                // instead of saving.
                return ImageCache.downloadBitmap(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // nothing here
        }

        protected void onPostExecute(final Bitmap image) {
            if (image != null) {
                Log.i("ImagesaveTask", "Successfully saved " + title + " image");
                ImageCache.saveBitmap(context, image, imageUrl);
            } else {
                Log.e("ImageLoadTask", "Failed to load " + title + " image");
            }
        }
    }
}
