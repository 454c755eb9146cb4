/*
 * Holds one radio station's fields and splits its packed URL strings into primary and alternate
 * parts. loadLogo and loadAltLogo each start a background AsyncTask that downloads the chosen logo
 * unless the URL is empty or the image is already cached. The task then saves the bitmap through
 * ImageCache on the main thread, keyed by that same URL. Both tasks read the context field set by
 * the most recent load call.
 */
package net.veltedor.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

/**
 * logoLink and playUrl each pack two values separated by ';'. For example, logoLink "a;b" gives
 * getLogoUrl() "a" and getAltLogoUrl() "b".
 */
public class Station {

    private int id;  //unique id number
    private String name;
    private String logoLink;
    private String description;
    /**
     * Set by loadLogo or loadAltLogo and read later in onPostExecute, so a task saves its image
     * with the context of the most recent load call.
     */
    private Context context;

    private String user;
    private String playUrl;
    private Bitmap bitmap;

    /**
     * The argument order is id, name, user, description, playUrl, logoLink. StationStore passes
     * columns in this order, so a swap would mix up the fields.
     */
    public Station(int id, String name, String user, String description, String playUrl,  String logoLink) {
        this.id = id;
        this.name = name;
        this.user = user;
        this.logoLink = logoLink;
        this.description = description;
        this.playUrl = playUrl;
        bitmap = null;
    }


    public String getDescription() {
        return description;
    }

    public int getId(){
        return id;
    }

    public String getAltLogoUrl(){
        // split drops trailing empty strings. A value without ';', or ending in ';', yields one
        // part and so no second logo: "". A null logoLink throws NullPointerException.
        String[] parts = logoLink.split("\\;");
        return parts.length > 1 ? parts[1] : "";
    }

    public String getLogoLink() {
        return logoLink;
    }

    /**
     * An empty logoLink splits to a single empty part, so this returns "" and loadLogo then skips
     * the download.
     */
    public String getLogoUrl (){
        String[] parts = logoLink.split("\\;");
        return parts[0];
    }

    public String getName(){
        return name;
    }

    public String getPlayStreamUrl(){
        // Uses the same split as getLogoUrl: "x;y" gives "x", and a value without ';' is returned
        // whole.
        String[] parts = playUrl.split("\\;");
        return parts[0];
    }

    public String getPlayUrl(){
        return playUrl;
    }


    public String getUser() {
        return user;
    }

    public String getPlayAltUrl(){
        String[] parts = playUrl.split("\\;");
        // playUrl needs a non-empty part after the ';', or this throws ArrayIndexOutOfBoundsException.
        return parts[1];
    }

    public void loadAltLogo(Context context){
        this.context = context;
        String logoUrl = getAltLogoUrl();
        // Checking the cache first means a logo that is already saved is not fetched again. The
        // key checked here is the URL that onPostExecute later saves under.
        if (logoUrl !=null && !logoUrl.equals("") && !ImageCache.isCached(context, logoUrl)){
            new AltImageTask().execute(logoUrl);
        }
    }


    public void loadLogo(Context context){
        this.context = context;
        String logoUrl = getLogoUrl();
        if (logoUrl !=null && !logoUrl.equals("") && !ImageCache.isCached(context, logoUrl)){
            new ImageTask().execute(logoUrl);
        }
    }

    private class AltImageTask extends AsyncTask<String, String, Bitmap> {
        protected void onPreExecute(){
            Log.i("ImageLoadTask", "Loading image...");
        }
        /**
         * Runs off the main thread. Any exception is printed and turned into a null bitmap, which
         * onPostExecute reports as a failure.
         */
        protected Bitmap doInBackground(String... args){
            Log.i("ImageLoadTask", "Attempting to load image URL: " + args[0]);
            Bitmap bitmap=null;
            try {
                bitmap = ImageCache.downloadBitmap(args[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onProgressUpdate(String... values){
        }

        protected void onPostExecute(Bitmap bm){
            if (bm != null) {
                Log.i("ImagesaveTask", "Successfully saved " + name + " image");
                // logoLink is set only in the constructor, so getAltLogoUrl() here gives the same
                // URL the task downloaded, and ImageCache can find the image by that key.
                ImageCache.saveBitmap(context, bm, getAltLogoUrl());
            }
            else {
                Log.e("ImageLoadTask", "Failed to load " + name + " image");
            }
        }
    }

    private class ImageTask extends AsyncTask<String, String, Bitmap> {
        protected void onPreExecute(){
            Log.i("ImageLoadTask", "Loading image...");
        }
        protected Bitmap doInBackground(String... args){
            Log.i("ImageLoadTask", "Attempting to load image URL: " + args[0]);
            Bitmap bitmap=null;
            try {
                bitmap = ImageCache.downloadBitmap(args[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onProgressUpdate(String... values){
        }

        protected void onPostExecute(Bitmap bm){
            if (bm != null) {
                Log.i("ImagesaveTask", "Successfully saved " + name + " image");
                // The image is saved under the primary logo URL, which is the key loadLogo checks.
                ImageCache.saveBitmap(context, bm, getLogoUrl());
            }
            else {
                Log.e("ImageLoadTask", "Failed to load " + name + " image");
            }
        }
    }

}
