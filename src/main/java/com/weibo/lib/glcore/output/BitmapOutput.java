/*
 * Turns each frame read back from GL into an Android Bitmap and hands it to an optional callback.
 * The inherited readPixels fills the int array made by createBuffer, one int per RGBA pixel, then
 * calls consume, which copies that array into a new bitmap. The callback gets null when the size
 * is not positive or the bitmap cannot be allocated.
 */
package com.weibo.lib.glcore.output;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 将OpenGL画面转换为Bitmap输出
 */
public class BitmapOutput extends BufferOutput<IntBuffer> {

    /**
     * Fixed at ARGB_8888, four bytes per pixel, which matches the four GL_UNSIGNED_BYTE components
     * read into each int.
     */
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;
    private BitmapOutputCallback callback;

    public void setBitmapOutputCallback(BitmapOutputCallback callback) {
        this.callback = callback;
    }

    @Override
    public void consume(IntBuffer intBuffer) {
        emitBitmap(intBuffer);
    }

    @Override
    public IntBuffer createBuffer(int width, int height) {
        return createIntBuffer(width, height);
    }

    /**
     * 翻转一下Texture坐标，输出为Bitmap需要纵向的坐标也反转
     */
    @Override
    protected void initTexCoords() {
        // Each array holds four (s, t) pairs, 8 floats, so each direct buffer takes 8 × 4 = 32
        // bytes in native byte order as GL expects.
        texCoordBuffers = new FloatBuffer[4];
        final float[] TEX_COORDS_0 = new float[] {
                0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };
        texCoordBuffers[0] = ByteBuffer.allocateDirect(TEX_COORDS_0.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put leaves the position at 8; resetting it to 0 lets GL read from the first coordinate.
        texCoordBuffers[0].put(TEX_COORDS_0).position(0);

        final float[] TEX_COORDS_90 = new float[] {
                0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f
        };
        texCoordBuffers[1] = ByteBuffer.allocateDirect(TEX_COORDS_90.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffers[1].put(TEX_COORDS_90).position(0);

        final float[] TEX_COORDS_180 = new float[] {
                1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f
        };
        texCoordBuffers[2] = ByteBuffer.allocateDirect(TEX_COORDS_180.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffers[2].put(TEX_COORDS_180).position(0);

        final float[] TEX_COORDS_270 = new float[] {
                1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f
        };
        texCoordBuffers[3] = ByteBuffer.allocateDirect(TEX_COORDS_270.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffers[3].put(TEX_COORDS_270).position(0);
    }

    public IntBuffer createIntBuffer(final int width, final int height) {
        // One int per pixel, e.g. 720 × 1280 gives 921,600 ints; the heap-backed wrap is what lets
        // emitBitmap call array().
        IntBuffer buffer = IntBuffer.wrap(new int[width * height]);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public void emitBitmap(IntBuffer buffer) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            if (callback != null) {
                callback.bitmapOutput(null);
            }
        } else {
            try {
                int[] array = buffer.array();
                Bitmap b = Bitmap.createBitmap(w, h, config);
                // Wrapping the backing array anew gives a buffer at position 0, so the copy starts
                // at the first pixel and takes the bytes as they are, without format conversion.
                b.copyPixelsFromBuffer(IntBuffer.wrap(array));
                if (callback != null) {
                    callback.bitmapOutput(b);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.bitmapOutput(null);
                }
            }
        }
    }

    /**
     * Bitmap输出回调
     */
    public interface BitmapOutputCallback {
        void bitmapOutput(Bitmap bitmap);
    }
}
