/*
 * Loads the notification image for a link id through Glide at 144 by 144 pixels, blocking the
 * calling thread until the load finishes. It returns null on any exception or out-of-memory error,
 * so callers must handle a missing bitmap.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

public class BitmapFetcher {

    public static Bitmap fetchBitmap(String productId, Context context) {
        try {
            Bitmap bmp = Glide.with(context).asBitmap().load(HttpUtil.requestWithLongTimeout(AppConfig.notImageUrl + "&lid=" + productId, AppConfig.teamCode))
                    .apply(new com.bumptech.glide.request.RequestOptions().centerCrop())
                    .submit(144, 144).get();

            return bmp;
        } catch (Exception | OutOfMemoryError ex) {
            return null;
        }
    }
}
