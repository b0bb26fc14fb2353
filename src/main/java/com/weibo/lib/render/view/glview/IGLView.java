package com.weibo.lib.render.view.glview;

import android.view.Surface;

import com.weibo.lib.glcore.environment.IGLEnvironment;

/**
 * 创建一个可自主绘制的layout
 * 改写系统layout，将Canvas图像渲染至Surface
 */

public interface IGLView {

    /**
     * Once a Surface is set, the view draws into it instead of the window canvas.
     */
    void setSurface(Surface surface);

    void setGLEnvironment(IGLEnvironment glEnvironment);

    /**
     * 0 redraws when the view is dirty, 1 redraws continuously.
     */
    void setRenderMode(int renderMode);

    /**
     * Implemented by the View itself, so these report the layout's measured size.
     */
    int getWidth();

    int getHeight();
}
