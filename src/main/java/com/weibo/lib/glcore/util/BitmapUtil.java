package com.weibo.lib.glcore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images named by a Path-style string, and uploads bitmaps as GL textures.
 */
public class BitmapUtil {

    /**
     * Same as loadBitmap with no size limit, so the image decodes at full resolution.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        return loadBitmap(context, path, 0, 0);
    }

    /**
     * With a width and height above 0 the image is subsampled by powers of two while it stays at
     * least that large. Lookup tables need their exact pixels, so resources are never scaled by
     * density. Returns null when the image cannot be read.
     */
    public static Bitmap loadBitmap(Context context, String path, int reqWidth, int reqHeight) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        if (reqWidth > 0 && reqHeight > 0) {
            // The first pass fills only outWidth and outHeight and returns no bitmap. The second
            // pass reuses the same options with the computed inSampleSize.
            options.inJustDecodeBounds = true;
            decode(context, path, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }
        return decode(context, path, options);
    }

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // Example: a 4000x3000 image with 1000x700 requested gives 4 (1000x750). 8 would give
        // 500x375, which is below the request.
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        try {
            // A drawable path must carry a decimal resource id. Anything else throws
            // NumberFormatException, which is caught below and turns into null.
            switch (Path.ofUri(path)) {
                case DRAWABLE:
                    return BitmapFactory.decodeResource(context.getResources(),
                            Integer.parseInt(Path.DRAWABLE.unwrap(path)), options);
                case ASSETS:
                case ASSETS_SHORT:
                    // Unwrapping through the matched scheme reduces both asset prefixes to the
                    // asset-relative name.
                    try (InputStream in = context.getAssets().open(Path.ofUri(path).unwrap(path))) {
                        return BitmapFactory.decodeStream(in, null, options);
                    }
                case FILE:
                    return BitmapFactory.decodeFile(Path.FILE.unwrap(path), options);
                default:
                    // A path with no known scheme is used as a plain file path.
                    return BitmapFactory.decodeFile(path, options);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("BitmapUtil", "cannot load " + path, e);
            return null;
        }
    }

    /**
     * Uploads the bitmap to a new 2D texture (call on the GL thread); 0 for a missing bitmap.
     */
    public static int loadTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Format and type come from the bitmap itself. The bitmap is not recycled here, so the
        // caller still owns it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinding keeps later texture calls from altering this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
