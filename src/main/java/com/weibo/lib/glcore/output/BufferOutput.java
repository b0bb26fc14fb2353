/*
 * Reads the current GL framebuffer as RGBA bytes into a buffer the subclass creates and hands it
 * to the subclass's consume, each time readPixels runs after the parent's own step.
 */
package com.weibo.lib.glcore.output;

import android.opengl.GLES20;

import com.weibo.lib.glcore.FilterRender;

import java.nio.Buffer;

/**
 * 将OpenGL输出为Buffer，支持子类继承实现个性化处理
 */
public abstract class BufferOutput<T extends Buffer> extends FilterRender {

    protected T buffer;

    @Override
    protected void readPixels() {
        super.readPixels();
        // Reallocated only when missing or when the inherited sizeChanged flag is set, so one
        // buffer is reused across frames of the same size.
        if (buffer == null || sizeChanged) {
            buffer = createBuffer(getWidth(), getHeight());
        }
        GLES20.glReadPixels(0, 0, getWidth(), getHeight(),
                GLES20.GL_RGBA,
                // GL_UNSIGNED_BYTE 这个参数表示将填充到Buffer中的数据格式
                GLES20.GL_UNSIGNED_BYTE,
                buffer);
        consume(buffer);
    }

    public abstract T createBuffer(int width, int height);

    public abstract void consume(T buffer);

    @Override
    public void release() {
        super.release();
        if (buffer != null) {
            buffer.clear();
            buffer = null;
        }
    }
}
