/*
 * Filter that draws once for each round in which inputCount distinct producers have each delivered
 * a texture. orderedRenders decides which input a producer feeds. acceptedRenders records who has
 * delivered in the current round and is cleared after each draw.
 */
package com.weibo.lib.render.extra;

import android.opengl.GLES20;

import com.weibo.lib.glcore.FilterRender;
import com.weibo.lib.glcore.GLRender;

import java.util.ArrayList;
import java.util.List;

/**
 * Render for multiple input
 */

public class MultiInputFilterRender extends FilterRender {

    // 输入数
    protected int inputCount;

    // 各输入在Shader中Location
    protected int[] inputLocations;
    protected int[] textureIds;
    protected List<GLRender> acceptedRenders;
    protected List<GLRender> orderedRenders;

    /**
     * inputCount must be at least 1, because the arrays get inputCount - 1 slots; 0 throws
     * NegativeArraySizeException.
     */
    public MultiInputFilterRender(int inputCount) {
        this.inputCount = inputCount;
        inputLocations = new int[inputCount - 1];
        textureIds = new int[inputCount - 1];
        acceptedRenders = new ArrayList<>(inputCount);
        orderedRenders = new ArrayList<>(inputCount);
    }

    @Override
    public synchronized void onTextureAcceptable(final int textureId, final GLRender producer) {
        if (!acceptedRenders.contains(producer)) {
            acceptedRenders.add(producer);
        }

        // Position 0, or a producer missing from orderedRenders (index -1), feeds the main input;
        // position k feeds textureIds[k - 1]. Example: with [A, B, C], B fills textureIds[0] and C
        // fills textureIds[1].
        int order = orderedRenders.lastIndexOf(producer);
        if (order > 0) {
            textureIds[order - 1] = textureId;
        }else {
            inputTextureId = textureId;
        }

        // 收集到全部输入图像数据后进行渲染
        if (acceptedRenders.size() == inputCount) {
            setWidth(producer.getWidth());
            setHeight(producer.getHeight());
            drawFrame();
            acceptedRenders.clear();
        }
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();

        // 获取多输入图像对应Location
        for (int i = 0; i < inputCount - 1; i++) {
            inputLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i + 2));
        }
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // 为各个输入图像绑定纹理
        for (int i = 0; i < inputCount - 1; i++) {
            if (textureIds[i] != 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                GLES20.glUniform1i(inputLocations[i], 1 + i);
            }
        }
    }

    public void clearOrderedRenders() {
        orderedRenders.clear();
    }

    public void addOrderedRender(GLRender render) {
        if (!orderedRenders.contains(render)) {
            orderedRenders.add(render);
        }
    }

    public void insertOrderedRender(GLRender render, int index) {
        if (orderedRenders.contains(render)) {
            orderedRenders.remove(render);
        }
        // Removing first keeps the list free of duplicates. The index then refers to the shortened
        // list and must lie in 0..size; every render after it moves one input later.
        orderedRenders.add(index, render);
    }
}
