package com.weibo.lib.glcore.environment;

/**
 * Where a pipeline draws: something that can be asked for one more frame.
 */
public interface IGLEnvironment {
    /**
     * Asks for one more frame of the pipeline to be drawn.
     */
    void requestRender();
}
