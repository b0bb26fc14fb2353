package com.weibo.lib.glcore;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Chains an input render, the filter renders in order, and an end point that draws the last
 * texture into the bound surface at the surface size. Outputs (e.g. a BufferOutput) hang off any
 * render of the chain and receive its texture too.
 */
public class RenderPipeline implements GLSurfaceView.Renderer {

    public interface OnFilterRendersChangedListener {
        void onFilterRendersChanged();
    }

    private FBORender rootRender;
    private final List<FBORender> filterRenders = new ArrayList<>();
    private final Map<FBORender, List<OnTextureAcceptableListener>> outputs = new LinkedHashMap<>();
    /** The chain links this pipeline made, so that relinking leaves other targets alone. */
    private final Map<FBORender, OnTextureAcceptableListener> links = new LinkedHashMap<>();
    private final EndPointRender endPointRender = new EndPointRender();
    private OnFilterRendersChangedListener filterRendersChangedListener;
    private volatile boolean rendering;
    private int width;
    private int height;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context: every GL object of the old one is gone.
        for (GLRender render : getRenders()) {
            // A rebuild is forced at the next draw. Framebuffer ids are dropped without glDelete
            // because they belong to the old context and could name other objects in the new one.
            render.reInitialize();
            if (render instanceof FBORender) {
                ((FBORender) render).dropFrameBuffer();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // Only the end point takes the surface size; every other render takes its producer's size.
        endPointRender.setRenderSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Targets the screen and clears it to transparent, so a paused pipeline or one with no
        // root shows nothing stale.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        FBORender root;
        // The root is read under the lock; drawing happens outside it, so add and remove calls
        // from other threads are not blocked for a whole frame.
        synchronized (this) {
            root = rootRender;
        }
        // One call drives the whole chain: each FBORender hands its texture to its targets, ending
        // at endPointRender.
        if (rendering && root != null) {
            root.drawFrame();
        }
    }

    /**
     * Frees every render; call on the GL thread when the surface goes away.
     */
    public void onSurfaceDestroyed() {
        rendering = false;
        for (GLRender render : getRenders()) {
            render.destroy();
        }
    }

    public void startRender() {
        rendering = true;
    }

    public void pauseRender() {
        rendering = false;
    }

    public boolean isRendering() {
        return rendering;
    }

    /**
     * Surface width and height.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public synchronized void addRootRender(FBORender root) {
        rootRender = root;
        relink();
    }

    public synchronized FBORender getInput() {
        return rootRender;
    }

    public synchronized void addRender(FBORender render) {
        addRender(filterRenders.size(), render);
    }

    public synchronized void addRender(int index, FBORender render) {
        // A render already in the chain is ignored, so it appears once.
        if (!filterRenders.contains(render)) {
            // An index past the end appends; a negative index throws from ArrayList.add.
            filterRenders.add(Math.min(index, filterRenders.size()), render);
            relink();
            notifyFilterRendersChanged();
        }
    }

    public synchronized void removeRender(FBORender render) {
        if (filterRenders.remove(render)) {
            relink();
            notifyFilterRendersChanged();
        }
    }

    public void addFilter(FBORender render) {
        addRender(render);
    }

    public void addFilter(int index, FBORender render) {
        addRender(index, render);
    }

    public void removeFilter(FBORender render) {
        removeRender(render);
    }

    public synchronized List<FBORender> getFilterRenders() {
        // A copy, so callers can iterate it without holding the pipeline lock.
        return new ArrayList<>(filterRenders);
    }

    /**
     * The render whose texture reaches the end point: the last filter, else the input.
     */
    public synchronized FBORender getLastRender() {
        return filterRenders.isEmpty() ? rootRender : filterRenders.get(filterRenders.size() - 1);
    }

    /**
     * Every render of the pipeline: input, filters, outputs, end point.
     */
    public synchronized List<GLRender> getRenders() {
        List<GLRender> renders = new ArrayList<>();
        if (rootRender != null) {
            renders.add(rootRender);
        }
        renders.addAll(filterRenders);
        for (List<OnTextureAcceptableListener> list : outputs.values()) {
            for (OnTextureAcceptableListener output : list) {
                // Listeners that are not GLRender are skipped, and duplicates too, so destroy()
                // runs once per render.
                if (output instanceof GLRender && !renders.contains(output)) {
                    renders.add((GLRender) output);
                }
            }
        }
        renders.add(endPointRender);
        return renders;
    }

    public synchronized void addOutput(FBORender render, OnTextureAcceptableListener output) {
        List<OnTextureAcceptableListener> list = outputs.get(render);
        if (list == null) {
            list = new ArrayList<>();
            outputs.put(render, list);
        }
        if (!list.contains(output)) {
            list.add(output);
        }
        // Output targets are not recorded in links, so relink() leaves them in place.
        render.addTarget(output);
    }

    public synchronized void removeOutput(FBORender render, OnTextureAcceptableListener output) {
        List<OnTextureAcceptableListener> list = outputs.get(render);
        if (list != null) {
            list.remove(output);
        }
        render.removeTarget(output);
    }

    public void setOnFilterRendersChangedListener(OnFilterRendersChangedListener listener) {
        this.filterRendersChangedListener = listener;
    }

    private void notifyFilterRendersChanged() {
        if (filterRendersChangedListener != null) {
            // Runs on the caller's thread while the pipeline lock is still held by
            // addRender/removeRender.
            filterRendersChangedListener.onFilterRendersChanged();
        }
    }

    /**
     * Input -> filters in order -> end point; outputs and targets set by others stay.
     */
    private void relink() {
        // Only links made here are undone. Root A with filters B, C gives A->B, B->C, C->end;
        // removing B gives A->C, C->end.
        for (Map.Entry<FBORender, OnTextureAcceptableListener> link : links.entrySet()) {
            link.getKey().removeTarget(link.getValue());
        }
        links.clear();
        List<FBORender> chain = new ArrayList<>();
        if (rootRender != null) {
            chain.add(rootRender);
        }
        chain.addAll(filterRenders);
        for (int i = 0; i < chain.size(); i++) {
            FBORender render = chain.get(i);
            // The last render feeds the end point; with no filters, the root feeds it directly.
            OnTextureAcceptableListener next = i + 1 < chain.size() ? chain.get(i + 1) : endPointRender;
            render.addTarget(next);
            links.put(render, next);
        }
    }

    /**
     * Draws the texture it gets into the bound surface (framebuffer 0) at the surface size.
     */
    private static class EndPointRender extends GLRender {
        @Override
        public void onTextureAcceptable(int textureId, GLRender producer) {
            // Keeps the surface size from onSurfaceChanged instead of taking the producer's size.
            inputTextureId = textureId;
            drawFrame();
        }
    }
}
