/*
 * Hosts a RenderPipeline in a TextureView. When the SurfaceTexture becomes available, a GLThread
 * builds an EGL context and window surface on it. Size changes, render requests, queued events and
 * exit are all posted to that thread's Handler, so the pipeline's onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame run there in place of a GLSurfaceView. Measuring goes through
 * FitViewHelper with the aspect ratio the caller sets. With exitGLThreadOnDetached off, the thread
 * and its SurfaceTexture outlive a detach, and the kept texture is put back on reattach.
 */
package com.weibo.lib.glcore.environment;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.weibo.lib.glcore.RenderPipeline;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A TextureView that runs a RenderPipeline on its own GL thread and sizes itself to the content's
 * aspect ratio by its ScaleType.
 */
public class TextureFitView extends TextureView implements TextureView.SurfaceTextureListener, IGLEnvironment, IFitView {

    /**
     * Config attribute requested in initEGL together with 8-bit RGBA and the ES 2 renderable type.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final FitViewHelper fitViewHelper = new FitViewHelper();
    /**
     * May be set before any GL thread exists; onSurfaceTextureAvailable hands it to the thread it
     * starts.
     */
    private RenderPipeline pipeline;
    private GLThread glThread;
    /**
     * When true, detaching or losing the SurfaceTexture ends the GL thread and its context; when
     * false, both are kept for reuse.
     */
    private boolean exitGLThreadOnDetached = true;
    /** Kept while detached when the GL thread outlives the window. */
    private SurfaceTexture keptSurfaceTexture;

    public TextureFitView(Context context) {
        this(context, null);
    }

    public TextureFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setRenderPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
        if (glThread != null) {
            glThread.setPipeline(pipeline);
        }
        // Does nothing until a GL thread runs; that thread draws once on its own after EGL setup
        // and picks the pipeline up then.
        requestRender();
    }

    public RenderPipeline getRenderPipeline() {
        return pipeline;
    }

    public void setScaleType(FitViewHelper.ScaleType scaleType) {
        fitViewHelper.setScaleType(scaleType);
        requestLayout();
    }

    /**
     * Content width / height.
     */
    public void setAspectRatio(float ratio) {
        if (fitViewHelper.setAspectRatio(ratio)) {
            // post queues requestLayout on the UI thread, so the ratio may be set from any thread;
            // an unchanged ratio asks for no layout.
            post(this::requestLayout);
        }
    }

    /**
     * Whether the GL thread (and its context) ends when the view leaves the window.
     */
    public void setExitGLThreadOnDetached(boolean exit) {
        this.exitGLThreadOnDetached = exit;
    }

    @Override
    public void requestRender() {
        if (glThread != null) {
            glThread.requestRender();
        }
    }

    /**
     * Runs the task on the GL thread, where the EGL context is current; without a thread the task
     * is dropped.
     */
    public void queueEvent(Runnable runnable) {
        if (glThread != null) {
            glThread.post(runnable);
        }
    }

    @Override
    public int getPreviewWidth() {
        return getMeasuredWidth();
    }

    @Override
    public int getPreviewHeight() {
        return getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: specs of 1080x1920 with ratio 0.75 and CENTER_INSIDE give contentWider (0.75 >
        // 0.5625), so 1080 wide and round(1080 / 0.75) = 1440 high.
        fitViewHelper.calculate(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(fitViewHelper.getMeasuredWidth(), fitViewHelper.getMeasuredHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach that kept the thread, the old SurfaceTexture, which the GL thread's
        // window surface still draws into, is put back on the view.
        if (keptSurfaceTexture != null && getSurfaceTexture() != keptSurfaceTexture) {
            setSurfaceTexture(keptSurfaceTexture);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (exitGLThreadOnDetached) {
            keptSurfaceTexture = null;
            exitGLThread();
        }
        super.onDetachedFromWindow();
    }

    private void exitGLThread() {
        if (glThread != null) {
            // exit only queues the teardown, so the thread may still be finishing after this field
            // is cleared.
            glThread.exit();
            glThread = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Only the first available texture builds a thread; a later call reuses the running
        // thread, whose EGL surface stays on the texture it was built with.
        if (glThread == null) {
            glThread = new GLThread(surface);
            glThread.setPipeline(pipeline);
            glThread.start();
        }
        // Sent right after start; post waits for the thread's Handler if onLooperPrepared has not
        // run yet.
        glThread.onSizeChanged(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (glThread != null) {
            glThread.onSizeChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false keeps the SurfaceTexture from being released by TextureView, so the GL
        // thread's window surface stays valid for onAttachedToWindow to restore.
        if (!exitGLThreadOnDetached && glThread != null) {
            keptSurfaceTexture = surface;
            return false;
        }
        exitGLThread();
        // Returning true lets TextureView release the texture once the teardown is queued.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * EGL context + window surface on the SurfaceTexture, drawing one frame per request.
     */
    private static class GLThread extends HandlerThread {
        private final SurfaceTexture surfaceTexture;
        /**
         * Set while a draw is queued, so a burst of requestRender calls becomes one draw.
         */
        private final AtomicBoolean renderPending = new AtomicBoolean();
        private volatile RenderPipeline pipeline;
        /**
         * The pipeline that last got onSurfaceCreated on this context; read and written only on
         * the GL thread.
         */
        private RenderPipeline createdPipeline;
        private Handler handler;
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private int width;
        private int height;
        private boolean sizeChanged;

        GLThread(SurfaceTexture surfaceTexture) {
            super("TextureFitView-GL");
            this.surfaceTexture = surfaceTexture;
        }

        void setPipeline(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        @Override
        protected void onLooperPrepared() {
            // Set before initEGL, so posts from other threads can proceed while EGL is being set
            // up; their tasks run after this callback returns.
            handler = new Handler(getLooper());
            initEGL();
            requestRender();
        }

        private synchronized Handler handler() {
            // Polls every 5 ms until onLooperPrepared sets the handler; returns null, and the
            // caller drops its task, if the thread is not alive or the wait is interrupted.
            while (handler == null && isAlive()) {
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return handler;
        }

        void post(Runnable runnable) {
            Handler h = handler();
            if (h != null) {
                h.post(runnable);
            }
        }

        void onSizeChanged(int width, int height) {
            post(() -> {
                this.width = width;
                this.height = height;
                sizeChanged = true;
                drawFrame();
            });
        }

        void requestRender() {
            if (renderPending.compareAndSet(false, true)) {
                post(() -> {
                    // Cleared before drawing so a request arriving during the draw queues another
                    // frame.
                    renderPending.set(false);
                    drawFrame();
                });
            }
        }

        void exit() {
            // Teardown runs on the GL thread, where the context is current, so the pipeline frees
            // its GL objects before EGL is released; quit drops any tasks queued behind this one.
            post(() -> {
                if (createdPipeline != null) {
                    createdPipeline.onSurfaceDestroyed();
                }
                releaseEGL();
                quit();
            });
        }

        private void drawFrame() {
            RenderPipeline current = pipeline;
            // Nothing is drawn without a pipeline or after initEGL failed to make the surface
            // current.
            if (current == null || eglSurface == EGL14.EGL_NO_SURFACE) {
                return;
            }
            // A newly set pipeline is treated as on a fresh context and then told the current
            // size, since it has not yet seen one.
            if (current != createdPipeline) {
                createdPipeline = current;
                current.onSurfaceCreated(null, null);
                sizeChanged = true;
            }
            if (sizeChanged) {
                current.onSurfaceChanged(null, width, height);
                sizeChanged = false;
            }
            current.onDrawFrame(null);
            // Presents the frame on the TextureView's SurfaceTexture.
            EGL14.eglSwapBuffers(display, eglSurface);
        }

        private void initEGL() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture,
                    new int[]{EGL14.EGL_NONE}, 0);
            // On failure the surface is marked absent so every drawFrame returns early.
            if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                Log.e("TextureFitView", "eglMakeCurrent failed: " + EGL14.eglGetError());
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
        }

        private void releaseEGL() {
            if (display != EGL14.EGL_NO_DISPLAY) {
                // Unbinds before destroying; the fields are reset below, so a second call finds no
                // display and does nothing.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, eglSurface);
                }
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
            display = EGL14.EGL_NO_DISPLAY;
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}
