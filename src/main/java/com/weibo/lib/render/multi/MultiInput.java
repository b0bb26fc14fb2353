/*
 * Merges several source renders, each driven by its own RenderPipeline, into one frame. addSource
 * builds a pipeline rooted at the source, adds a new proxy FBORender after it, and makes this
 * object the proxy's target. drawFrame first draws every pipeline, so that the proxies' textures
 * land in the input slots through onTextureAcceptable, and then draws itself. Receiving a texture
 * only stores it and never triggers a draw.
 */
package com.weibo.lib.render.multi;

import android.opengl.GLES20;

import com.weibo.lib.glcore.FBORender;
import com.weibo.lib.glcore.GLRender;
import com.weibo.lib.glcore.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public class MultiInput extends FBORender {

    // 输入数
    protected int inputCount;
    // 各输入在Shader中Location
    protected int[] inputLocations;
    protected int[] textureIds;
    // 源Render列表
    protected List<FBORender> sourceRenders;
    // 代理Render列表，与源Render一一对应
    protected List<FBORender> proxyRenders;
    protected List<RenderPipeline> pipelines;

    public MultiInput(int inputCount) {
        this.inputCount = inputCount;
        this.inputLocations = new int[inputCount - 1];
        this.textureIds = new int[inputCount - 1];
        sourceRenders = new ArrayList<>(inputCount);
        proxyRenders = new ArrayList<>(inputCount);
        pipelines = new ArrayList<>(inputCount);
    }

    @Override
    public synchronized void onTextureAcceptable(final int textureId, final GLRender producer) {
        // Lookup is by proxy, not by source, and slots follow addSource order. The first source's
        // proxy feeds the main input, and the n-th feeds textureIds[n - 2], so at most inputCount
        // sources fit.
        int order = proxyRenders.lastIndexOf(producer);
        if (order > 0) {
            textureIds[order - 1] = textureId;
        } else {
            inputTextureId = textureId;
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

    /**
     * Unhooks every proxy and forgets all sources, so the next addSource starts again at the main
     * input slot.
     */
    public void detachAll() {
        for (FBORender proxy : proxyRenders) {
            proxy.removeTarget(this);
        }
        sourceRenders.clear();
        proxyRenders.clear();
        pipelines.clear();
    }

    public void addSource(FBORender render) {
        if (!sourceRenders.contains(render)) {
            FBORender proxy = new FBORender();
            proxy.addTarget(this);

            sourceRenders.add(render);
            proxyRenders.add(proxy);

            RenderPipeline pipeline = new RenderPipeline();
            pipeline.onSurfaceCreated(null, null);
            // The pipeline is sized from the source's size at the moment it is added. Later size
            // changes are not passed on here.
            pipeline.onSurfaceChanged(null, render.getWidth(), render.getHeight());
            pipeline.addRootRender(render);
            pipeline.addRender(proxy);
            pipeline.startRender();
            pipelines.add(pipeline);
        }
    }

    public List<RenderPipeline> getPipelines() {
        return pipelines;
    }

    @Override
    public void drawFrame() {
        for (RenderPipeline pipeline : pipelines) {
            pipeline.onDrawFrame(null);
        }
        super.drawFrame();
    }

    @Override
    public void destroy() {
        super.destroy();
        for (RenderPipeline pipeline : pipelines) {
            pipeline.onSurfaceDestroyed();
        }
    }
}
