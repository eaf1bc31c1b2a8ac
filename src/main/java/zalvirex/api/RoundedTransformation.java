/*
 * Glide bitmap transformation that centre-crops an image to a square and draws it as a rounded
 * rectangle inset by a margin. equals, hashCode and updateDiskCacheKey all fold in radius and
 * margin, so Glide caches each variant apart.
 */
package zalvirex.api;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class RoundedTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    /**
     * Identifier bytes written first into the disk cache key; hashCode uses the same string.
     */
    private static final byte[] idBytes = "zalvirex.api.RoundedTransformationGlide".getBytes(Charset.forName("UTF-8"));

    private final int radius;
    private final int margin;
    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        // The square side is the shorter source edge, so the output size comes from the source and
        // ignores outWidth and outHeight.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());

        // Example: a 200 by 120 source gives size 120, x 40 and y 0. The shader is shifted left by
        // 40, so the middle 120 columns fill the square.
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        // Reuses a pooled bitmap when Glide has one of this size and config, otherwise allocates a
        // new one.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        if (x != 0 || y != 0) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            paint.getShader().setLocalMatrix(matrix);
        }
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        // Example: with margin 4 and size 120, the shape spans 4 to 116 on both axes, with corners
        // of the given radius.
        RectF rectF = new RectF(margin, margin, size - margin, size - margin);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return result;


    }

    /**
     * Equality and the cache keys use both radius and margin, so transforms differing in either
     * do not share cached results.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedTransformation
                && radius == ((RoundedTransformation) o).radius
                && margin == ((RoundedTransformation) o).margin;
    }

    @Override
    public int hashCode() {
        // Combines the class id hash with radius and margin, matching equals so that equal
        // transforms hash alike.
        return Util.hashCode("zalvirex.api.RoundedTransformationGlide".hashCode(),
                Util.hashCode(radius, Util.hashCode(margin)));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);

        // The radius and margin are written as 4 big-endian bytes each so the disk cache key changes
        // whenever either does.
        byte[] radiusData = ByteBuffer.allocate(8).putInt(radius).putInt(margin).array();
        messageDigest.update(radiusData);
    }
}
