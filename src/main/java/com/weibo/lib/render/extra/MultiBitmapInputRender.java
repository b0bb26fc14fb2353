/*
 * Filter that combines the upstream texture with extra still images, given either as drawable
 * resource IDs or as file paths. The upstream texture counts as input 1, so inputCount is the
 * number of images plus one, and each per-image array has inputCount - 1 slots. loadBitmap decodes
 * the images, either ahead of time through loadBitmaps or lazily on the first frame.
 * onTextureAcceptable uploads each one once as a GL texture, and passShaderValues binds them to
 * the uniforms inputImageTexture2, inputImageTexture3 and onward.
 */
package com.weibo.lib.render.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.weibo.lib.glcore.FilterRender;
import com.weibo.lib.glcore.GLRender;
import com.weibo.lib.glcore.util.BitmapUtil;
import com.weibo.lib.glcore.util.Path;

/**
 * Render with multiple bitmap inputs
 */

public class MultiBitmapInputRender extends FilterRender {

    // 输入数
    protected int inputCount = 1;
    // 各输入图像
    protected Bitmap[] bitmaps;
    // 图像资源文件地址
    protected String[] filePaths;
    // 图像资源ID
    protected int[] resourceIds;
    // 各输入图像在Shader中Location
    protected int[] inputLocations;
    // 各输入图像对应的纹理
    protected int[] textureIds;
    // App环境
    protected Context context;

    /**
     * With no sources, inputCount stays 1 and the arrays stay null. Every image loop is bounded by
     * inputCount - 1 or guarded by inputCount > 1, so the render then acts as a plain filter.
     */
    public MultiBitmapInputRender() {

    }

    public MultiBitmapInputRender(Context context, int[] resources) {
        setInputResources(context, resources);
    }


    public MultiBitmapInputRender(Context context, String[] filePaths) {
        setInputPaths(context, filePaths);
    }

    public MultiBitmapInputRender(Context context, int resource) {
        this(context, new int[]{resource});
    }

    public MultiBitmapInputRender(Context context, String filePath) {
        this(context, new String[]{filePath});
    }


    public void setInputResources(Context context, int[] resources) {
        this.context = context;
        if (resources != null) {
            // Example: two resource IDs give inputCount 3 and two slots in each array.
            this.inputCount = resources.length + 1;
            this.inputLocations = new int[inputCount - 1];
            this.textureIds = new int[inputCount - 1];
            this.bitmaps = new Bitmap[inputCount - 1];
            this.resourceIds = resources;
        } else {
            // A null array only resets the count. Earlier arrays and sources stay in place but are
            // no longer reached.
            this.inputCount = 1;
        }
    }


    public void setInputPaths(Context context, String[] files) {
        this.context = context;
        if (files != null) {
            this.inputCount = files.length + 1;
            this.inputLocations = new int[inputCount - 1];
            this.textureIds = new int[inputCount - 1];
            this.bitmaps = new Bitmap[inputCount - 1];
            this.filePaths = files;
        } else {
            this.inputCount = 1;
        }
    }

    private void releaseTextures() {
        if (textureIds != null) {
            for (int i = 0; i < textureIds.length; i++) {
                // Zero marks a slot with no texture, because GL never hands out 0 as a texture
                // name. Resetting a slot to 0 lets a later frame upload its bitmap again.
                if (textureIds[i] != 0) {
                    int[] textures = new int[]{textureIds[i]};
                    GLES20.glDeleteTextures(1, textures, 0);
                    textureIds[i] = 0;
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        releaseTextures();
    }

    @Override
    public void onTextureAcceptable(final int textureId, final GLRender producer) {
        inputTextureId = textureId;
        if (inputCount > 1) {
            // 为各输入分别生成纹理
            for (int i = 0; i < textureIds.length; i++) {
                // Each slot is uploaded on the GL thread, once. If its bitmap fails to load, the
                // slot stays 0: loading is retried on every frame, and passShaderValues skips the
                // slot.
                if (textureIds[i] == 0) {
                    loadBitmap(i);
                    if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                        textureIds[i] = BitmapUtil.loadTexture(bitmaps[i]);
                    }
                }
            }
        }

        setWidth(producer.getWidth());
        setHeight(producer.getHeight());
        drawFrame();
    }

    /**
     * Decodes every input image not decoded yet (no GL needed, so it may run off the GL thread).
     */
    public void loadBitmaps() {
        for (int i = 0; i < inputCount - 1; i++) {
            loadBitmap(i);
        }
    }

    private void loadBitmap(int i) {
        String bitmapSource = "";
        // Resource IDs win over file paths when both are set. The source string is also the cache
        // key; with neither set it stays empty and is never cached.
        if (resourceIds != null) {
            bitmapSource = Path.DRAWABLE.wrap("" + resourceIds[i]);
        } else if (filePaths != null) {
            bitmapSource = filePaths[i];
        }
        if (bitmaps[i] == null || bitmaps[i].isRecycled()) {
            if (bitmapCache != null) {
                Bitmap cache = bitmapCache.get(bitmapSource);
                if (cache != null && !cache.isRecycled()) {
                    bitmaps[i] = cache;
                } else {
                    bitmaps[i] = BitmapUtil.loadBitmap(context, bitmapSource);
                    if (!TextUtils.isEmpty(bitmapSource) && bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                        bitmapCache.put(bitmapSource, bitmaps[i]);
                    }
                }
            } else {
                bitmaps[i] = BitmapUtil.loadBitmap(context, bitmapSource);
            }
        }
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        for (int i = 0; i < inputCount - 1; i++) {
            // Needs the programHandle that super.initShaderHandles sets up. A uniform missing from
            // the shader gets location -1, which glUniform1i ignores.
            inputLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i + 2));
        }
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        // 为各个输入图像绑定纹理
        for (int i = 0; i < inputCount - 1; i++) {
            if (textureIds[i] != 0) {
                // Image i uses texture unit i + 1, so two images take GL_TEXTURE1 and GL_TEXTURE2.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                GLES20.glUniform1i(inputLocations[i], 1 + i);
            }
        }
    }
}
