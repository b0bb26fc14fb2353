/*
 * Lays out children as a RelativeLayout but, when a Surface is present, renders the whole view
 * tree into that Surface and asks the GL environment to render; otherwise it draws on the system
 * canvas. Mode 0 redraws only when a pre-draw pass finds the layout dirty, while mode 1
 * invalidates again after every Surface frame for continuous output.
 */
package com.weibo.lib.render.view.glview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.weibo.lib.glcore.environment.IGLEnvironment;

/**
 * 支持GL绘制的RelativeLayout
 */
public class GLRelativeLayout extends RelativeLayout implements IGLView {

    private SurfaceCanvasRenderer renderer = new SurfaceCanvasRenderer();
    // 0: redraw when dirty, 1: redraw continuously
    private int renderMode = 0;

    public GLRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerPreDrawListener();
    }

    private void registerPreDrawListener() {
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The dirty check drives redraws in mode 0 only; in mode 1, draw keeps
                    // invalidating by itself.
                    if (GLRelativeLayout.this.isDirty() && GLRelativeLayout.this.renderMode == 0) {
                        GLRelativeLayout.this.invalidate();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void setSurface(Surface surface) {
        renderer.setSurface(surface);
    }

    @Override
    public void setGLEnvironment(IGLEnvironment glEnvironment) {
        renderer.setGLEnvironment(glEnvironment);
    }

    @Override
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Override
    public void draw(Canvas canvas) {
        Canvas newCanvas = renderer.lockCanvas(canvas);
        // No Surface is set, so the normal canvas is drawn and no GL render is requested.
        if (newCanvas == null) {
            super.draw(canvas);
        } else {
            super.draw(newCanvas);
            renderer.postCanvas(newCanvas);
            // Mode 1 requests another frame only after a frame was posted to the Surface.
            if (renderMode == 1) {
                invalidate();
            }
        }
    }
}
