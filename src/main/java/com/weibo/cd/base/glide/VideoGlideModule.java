/*
 * Glide app module that adds StringUriLoader for String models producing InputStream,
 * ParcelFileDescriptor and AssetFileDescriptor, and leaves Glide's builder defaults as they are.
 */
package com.weibo.cd.base.glide;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

public class VideoGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append places these after the loaders already registered for the same model and data
        // types.
        registry.append(String.class, InputStream.class, new StringUriLoader.InputStreamFactory())
                .append(String.class, ParcelFileDescriptor.class, new StringUriLoader.ParcelFileDescriptorFactory())
                .append(String.class, AssetFileDescriptor.class, new StringUriLoader.AssetFileDescriptorFactory());
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // false stops Glide from also reading GlideModule entries from the manifest.
        return false;
    }
}
