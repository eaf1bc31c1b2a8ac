/*
 * Gives Glide a disk cache in the app's internal cache directory, capped at 60 × 1024 × 1024 =
 * 62,914,560 bytes.
 */
package zalvirex.api;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;

@GlideModule
public class CustomCachingGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, 60 * 1024 * 1024));
    }
}
