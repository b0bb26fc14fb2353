package com.weibo.cd.base.glide;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.weibo.cd.base.BaseApplication;
import com.weibo.cd.base.util.NumberUtils;

import java.io.File;
import java.io.InputStream;

/**
 * 支持加载的图片来源: 1. /.../abc.png
 * <p>
 * 2. file://abc.png
 * <p>
 * 3. file:///android_asset/abc.png
 * <p>
 * 4. drawable://R.drawable.abc
 * <p>
 */
public class StringUriLoader<Data> implements ModelLoader<String, Data> {

    /**
     * Obtained from MultiModelLoaderFactory for Uri models, so whatever Uri support Glide has
     * registered applies to the converted string.
     */
    private final ModelLoader<Uri, Data> uriLoader;

    public StringUriLoader(ModelLoader<Uri, Data> uriLoader) {
        this.uriLoader = uriLoader;
    }

    @Nullable
    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        return buildUriLoadData(model, width, height, options);
    }

    @Override
    public boolean handles(@NonNull String model) {
        return isSupported(model);
    }

    public ModelLoader.LoadData<Data> buildUriLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        Uri uri = parseUri(model);
        // An empty string yields a null Uri, and then null is returned here without calling the
        // Uri loader.
        return uri == null ? null : uriLoader.buildLoadData(uri, width, height, options);
    }

    @Nullable
    private static Uri parseUri(String model) {
        Uri uri;
        if (TextUtils.isEmpty(model)) {
            return null;
        } else if (model.charAt(0) == '/') {
            uri = fileUri(model);
        } else {
            boolean fileScheme = UriScheme.FILE.matches(model) && !UriScheme.ASSETS.matches(model);
            if (fileScheme) {
                uri = fileUri(UriScheme.FILE.stripScheme(model));
            } else if (UriScheme.DRAWABLE.matches(model)) {
                uri = resourceUri(NumberUtils.parseInt(UriScheme.DRAWABLE.stripScheme(model)));
            } else {
                uri = Uri.parse(model);
                // Strings with no scheme, such as relative paths, are treated as files, like the
                // leading '/' case.
                if (uri.getScheme() == null) {
                    uri = fileUri(model);
                }
            }
        }
        return uri;
    }

    /**
     * Transform an absolute file path into a Uri in URI Scheme.
     */
    private static Uri fileUri(String imagePath) {
        return Uri.fromFile(new File(imagePath));
    }

    /**
     * Returns a Uri for resource.
     *
     * @param resourceId Resource ID of an Android resource.
     */
    private static Uri resourceUri(int resourceId) {
        Resources resources = BaseApplication.instance.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(resourceId) /* package */ +
                '/' + resources.getResourceTypeName(resourceId) /* type */ + '/' + resources.getResourceEntryName(resourceId) /* entity name */);
    }

    public boolean isSupported(@NonNull String model) {
        // Always true, so handles claims every String model for this loader's data types.
        return true;
    }

    /**
     * Loads {@link InputStream}s from {@link String}s using {@link Uri}s.
     */
    public static class InputStreamFactory implements ModelLoaderFactory<String, InputStream> {
        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new StringUriLoader<>(multiFactory.build(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    /**
     * Loads {@link ParcelFileDescriptor}s from {@link String}s using {@link Uri}s.
     */
    public static class ParcelFileDescriptorFactory implements ModelLoaderFactory<String, ParcelFileDescriptor> {
        @NonNull
        @Override
        public ModelLoader<String, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            return new StringUriLoader<>(multiFactory.build(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    /**
     * Loads {@link AssetFileDescriptor}s from {@link String}s using {@link Uri}s.
     */
    public static final class AssetFileDescriptorFactory implements ModelLoaderFactory<String, AssetFileDescriptor> {
        @Override
        public ModelLoader<String, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            return new StringUriLoader<>(multiFactory.build(Uri.class, AssetFileDescriptor.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
