package zalvirex.api;

import android.content.Context;

import com.bumptech.glide.d_2;

public class CustomCachingGlideModule extends com.bumptech.glide.d.a {
    @Override
    public void a(Context context, d_2 builder) {
        // 60 * 1024 * 1024 is 62,914,560 bytes, passed together with the context.
        builder.a(new com.bumptech.glide.c.b.b.f(context, 60 * 1024 * 1024));
    }
}
