package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.weibo.cd.base.glide.VideoGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The registration that Glide's annotation processor would generate for the app's module: Glide
 * looks this class up by name at its first use and runs VideoGlideModule through it.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * Each GeneratedAppGlideModuleImpl holds its own VideoGlideModule, and every call below goes
     * to it.
     */
    private final VideoGlideModule appGlideModule = new VideoGlideModule();

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The module decides whether Glide also reads modules declared in the manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // No module classes are excluded.
        return Collections.emptySet();
    }
}
