/*
 * Draws into a Surface on behalf of a view and then asks the GL environment for a new render. Each
 * canvas returned by lockCanvas must be handed to postCanvas, which unlocks and posts it.
 */
package com.weibo.lib.render.view.glview;

import android.graphics.Canvas;
import android.view.Surface;

import com.weibo.lib.glcore.environment.IGLEnvironment;

/**
 * 将Canvas的内容绘制到Surface
 */

public class SurfaceCanvasRenderer {

    private Surface surface;
    private IGLEnvironment glEnvironment;

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setGLEnvironment(IGLEnvironment glEnvironment) {
        this.glEnvironment = glEnvironment;
    }

    /**
     * Returns null when no Surface is set, which tells callers to draw on their own canvas
     * instead.
     */
    public Canvas lockCanvas(Canvas oldCanvas) {
        if (surface != null) {
            // A null dirty rectangle locks the whole Surface, so the caller must redraw every
            // pixel.
            return surface.lockCanvas(null /* everything */);
        }
        return null;
    }

    public void postCanvas(Canvas canvas) {
        if (surface != null && canvas != null) {
            surface.unlockCanvasAndPost(canvas);
            // The render request follows the post, so the GL side sees the newly posted frame.
            if (glEnvironment != null) {
                glEnvironment.requestRender();
            }
        }
    }
}
