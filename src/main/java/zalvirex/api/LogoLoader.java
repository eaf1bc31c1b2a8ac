/*
 * Loads images from the network with a disk cache, and scales image files down to JPEG. getBitmap
 * checks app-private storage first. On a miss it downloads the image, if the network is up, and
 * saves it as PNG under the same name, so the next call is served from disk. decodeSampledBitmap
 * reads the image size first, then decodes a subsampled copy. The two AsyncTask classes run that
 * decode and a JPEG re-encode off the UI thread, then pass a boolean to handleResult on the UI
 * thread.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogoLoader {

    static boolean cached = false;

    /**
     * path is the cache key, and url is used only on a miss. Returns null when nothing is cached
     * and there is no network, or when the download or decode fails.
     */
    public static Bitmap getBitmap(String url, String path, Context context) {

        Bitmap bm = null;

        if (isCached(context, path)) {

            bm = loadBitmapFromFile(context, path);

        } else {

            if (AppUtils.isNetworkAvailable(context)) {

                bm = downloadBitmap(url);
                // A failed download is not saved, so the next call tries the network again.
                if (bm!=null)
                saveBitmap(context, bm, path);

            } else {

                return null;

            }

        }

        return bm;
    }

    /**
     * decodeStream returns null for data that is not an image, and that null is passed on. On an
     * I/O error or OutOfMemoryError the method also returns null, and finally closes the stream
     * and disconnects on every path.
     */
    public static Bitmap downloadBitmap(String url) {

        HttpURLConnection httpconn = null;
        InputStream in = null;
        try {
            URL urlconn;
            urlconn = new URL(url);
            httpconn = (HttpURLConnection) urlconn.openConnection();
            httpconn.setDoInput(true);
            httpconn.connect();
            in = httpconn.getInputStream();
            Bitmap bmImg = BitmapFactory.decodeStream(in);
            httpconn.disconnect();
            in.close();
            return bmImg;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
            return null;
        }catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpconn != null) httpconn.disconnect();
        }
    }

    /**
     * getFileStreamPath resolves the name inside the app's files directory, the same place
     * openFileOutput writes to, so fileName must be a plain name without a path separator.
     */
    public static boolean isCached(Context context, String fileName) {

        boolean ex = context.getFileStreamPath(fileName).exists();

        return ex;
    }

    private static void saveBitmap(Context context, Bitmap bmp, String path) {

        FileOutputStream out = null;
        try {
            out = context.openFileOutput(path, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Log.d("Sfsd", "file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("Sdfds", "io exception");
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a missing or undecodable file, and for an OutOfMemoryError; the first two
     * are logged.
     */
    public static Bitmap loadBitmapFromFile(Context context, String fName) {

        FileInputStream in = null;
        Bitmap b = null;
        try {
            in = context.openFileInput(fName);
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (FileNotFoundException e) {
            Log.d("TAG", "file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("TAG", "io exception");
            e.printStackTrace();
        }catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    /**
     * Example: a 3000x4000 portrait image switches to 768x1024 bounds, so inSampleSize =
     * round(4000/1024) = 4, and 3000/4 = 750 fits 768, so 4 stays. For a 4000x1000 image with
     * width 1024 and height 768, the height gives round(1.30) = 1, but 4000 > 1024, so the width
     * check replaces it with round(3.91) = 4.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        int inSampleSize = 1;
        int ih = options.outHeight;
        int iw = options.outWidth;

        // RGB_565 uses 2 bytes per pixel and has no alpha channel, half of what ARGB_8888 needs.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Portrait images use fixed portrait bounds
        if (ih > iw) {
            height = 1024;
            width = 768;
        }

        if (ih > height) inSampleSize = Math.round((float)ih / (float)height);
        int ws = iw / inSampleSize;
        if (ws >width) inSampleSize = Math.round((float)iw / (float)width);


        // The decoder may round a sample size that is not a power of two down to one, so 3 can act
        // as 2.
        options.inSampleSize = inSampleSize;
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the image at sourcePath and writes it as a JPEG to destPath, leaving the source
     * unchanged.
     */
    public static class ResizeToFileTask extends AsyncTask<Integer, Void, Boolean> {

        private int attempts = 0;
        String sourcePath = "";
        String destPath = "";
        boolean success = false;


        @Override
        protected Boolean doInBackground(Integer... params) {

            Boolean success = saveScaledJpeg(params);

            return success;
        }

        /**
         * AsyncTask calls this on the UI thread with the value that doInBackground returned.
         */
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        /**
         * Runs on the UI thread after doInBackground. Subclasses override it to react to the
         * result; false means the image could not be decoded, an I/O error or out-of-memory.
         */
        protected void handleResult(Boolean result) {}

        public ResizeToFileTask (String sourcePath, String destPath) {
            this.sourcePath = sourcePath;
            this.destPath = destPath;
        }

        /**
         * Decodes within 1024 wide by 768 high, encodes as JPEG at quality 93 into memory, then
         * creates or truncates destPath and writes all the bytes at once. Returns false when the
         * decode gives null, or on an I/O error or OutOfMemoryError.
         */
        protected Boolean saveScaledJpeg(Integer... params) {
            try {

                Bitmap bitmap = LogoLoader.decodeSampledBitmap(sourcePath, 1024, 768);
                if (bitmap == null) {
                    success = false;
                    return success;
                }
                // The image is encoded fully in memory first, so the destination file is opened
                // only after encoding has succeeded.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 93, baos);

                File file = new File( destPath );
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(baos.toByteArray());
                } finally {
                    fileOutputStream.close();
                }

                // The bitmap's pixel memory is released only once the write has finished.
                bitmap.recycle();

                success = true;

            } catch (IOException e) {
                Log.d("Sdfds", "io exception");
                e.printStackTrace();
                success = false;
            }catch (OutOfMemoryError e) {
                success = false;
            }

            return success;

        }
    }



    /**
     * Same as ResizeToFileTask, but the scaled JPEG overwrites the source file itself.
     */
    public static class ResizeInPlaceTask extends AsyncTask<Integer, Void, Boolean> {

        private int attempts = 0;
        String sourcePath = "";
        boolean success = false;


        @Override
        protected Boolean doInBackground(Integer... params) {

            Boolean success = saveScaledJpeg(params);

            return success;
        }

        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        protected void handleResult(Boolean result) {}

        public ResizeInPlaceTask (String sourcePath) {
            this.sourcePath = sourcePath;
        }

        protected Boolean saveScaledJpeg(Integer... params) {
            try {


                Bitmap bitmap = LogoLoader.decodeSampledBitmap(sourcePath, 1024, 768);
                if (bitmap == null) {
                    success = false;
                    return success;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 93, baos);

                // Opening the stream truncates sourcePath. The image was already decoded and
                // encoded into baos above, so the original bytes are no longer needed at this
                // point.
                File file = new File( sourcePath );
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(baos.toByteArray());
                } finally {
                    fileOutputStream.close();
                }

                bitmap.recycle();

                success = true;

            } catch (IOException e) {
                Log.d("Sdfds", "io exception");
                e.printStackTrace();
                success = false;
            }catch (OutOfMemoryError e) {
                success = false;
            }

            return success;

        }
    }
}
