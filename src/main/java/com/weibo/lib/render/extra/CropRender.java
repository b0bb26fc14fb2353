/*
 * Draws a 0..1 sub-rectangle of an upstream texture into this render's framebuffer. setCropRect
 * turns the rectangle into four texture-coordinate arrays and hands them to FBORender through
 * setTextureCoordinates. On each frame, onTextureAcceptable sizes the output, either from setSize
 * or from the producer's size scaled by the rectangle, and then draws.
 */
package com.weibo.lib.render.extra;

import android.graphics.RectF;

import com.weibo.lib.glcore.FBORender;
import com.weibo.lib.glcore.GLRender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 裁剪渲染器
 */
public class CropRender extends FBORender {

    /**
     * Edges are in 0..1 texture space, and the default covers the whole input. getCropRect returns
     * this same object, so changing it alters the per-frame output size but not the coordinate
     * buffers, until setCropRect runs again.
     */
    private RectF cropRect = new RectF(0, 0, 1, 1);
    private int outputWidth;
    private int outputHeight;

    public RectF getCropRect() {
        return cropRect;
    }

    /**
     * A fixed output size, in place of the crop of the producer's size.
     */
    public void setSize(int width, int height) {
        // Width and height are checked separately on each frame. A value of 0 or less falls back
        // to the crop-derived size for that side only.
        outputWidth = width;
        outputHeight = height;
    }

    public void setCropRect(RectF cropRect) {
        this.cropRect = cropRect;

        // All four arrays list the same four crop corners, each in a different order. Each layout
        // therefore places the crop's corners at different vertices of the quad.
        FloatBuffer[] buffers = new FloatBuffer[4];

        //x_PIP
        float[] x_PIP_OFFSET = new float[]{
                cropRect.left, cropRect.top, cropRect.right, cropRect.top,
                cropRect.left, cropRect.bottom, cropRect.right, cropRect.bottom,
        };
        // Each array holds eight floats (four x,y corners), which is 32 bytes. GL reads client
        // vertex data from direct, native-order memory. position(0) rewinds after put so that
        // reading starts at the first float.
        ByteBuffer x_PIP_BB = ByteBuffer.allocateDirect(x_PIP_OFFSET.length * 4);
        x_PIP_BB.order(ByteOrder.nativeOrder());
        buffers[0] = x_PIP_BB.asFloatBuffer();
        ((Buffer) buffers[0].put(x_PIP_OFFSET)).position(0);

        //youtube_PIP
        float[] youtube_PIP_OFFSET = new float[]{
                cropRect.right, cropRect.top, cropRect.right, cropRect.bottom,
                cropRect.left, cropRect.top, cropRect.left, cropRect.bottom
        };
        ByteBuffer youtube_PIP_BB = ByteBuffer.allocateDirect(youtube_PIP_OFFSET.length * 4);
        youtube_PIP_BB.order(ByteOrder.nativeOrder());
        buffers[1] = youtube_PIP_BB.asFloatBuffer();
        ((Buffer) buffers[1].put(youtube_PIP_OFFSET)).position(0);

        //instagram_PIP
        float[] instagram_PIP_OFFSET = new float[]{
                cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom,
                cropRect.right, cropRect.top, cropRect.left, cropRect.top
        };
        ByteBuffer instagram_PIP_BB = ByteBuffer.allocateDirect(instagram_PIP_OFFSET.length * 4);
        instagram_PIP_BB.order(ByteOrder.nativeOrder());
        buffers[2] = instagram_PIP_BB.asFloatBuffer();
        ((Buffer) buffers[2].put(instagram_PIP_OFFSET)).position(0);

        //none_PIP
        float[] none_PIP_OFFSET = new float[]{
                cropRect.left, cropRect.bottom, cropRect.left, cropRect.top,
                cropRect.right, cropRect.bottom, cropRect.right, cropRect.top
        };
        ByteBuffer none_PIP_BB = ByteBuffer.allocateDirect(none_PIP_OFFSET.length * 4);
        none_PIP_BB.order(ByteOrder.nativeOrder());
        buffers[3] = none_PIP_BB.asFloatBuffer();
        ((Buffer) buffers[3].put(none_PIP_OFFSET)).position(0);

        setTextureCoordinates(buffers);
    }

    @Override
    public void onTextureAcceptable(int textureId, GLRender producer) {
        this.inputTextureId = textureId;
        // Example: a 1280x720 producer cropped to 0.25..0.75 across and 0..0.5 down gives a
        // 640x360 output.
        setWidth(outputWidth > 0 ? outputWidth : Math.round(producer.getWidth() * cropRect.width()));
        setHeight(outputHeight > 0 ? outputHeight : Math.round(producer.getHeight() * cropRect.height()));
        drawFrame();
    }
}
