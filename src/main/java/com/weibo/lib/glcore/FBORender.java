/*
 * Draws into an offscreen framebuffer whose colour attachment is a texture the size of the render.
 * Each drawFrame first rebuilds that framebuffer if it is missing or the size changed. It then
 * binds the framebuffer around GLRender's draw and restores the default one. Finally it hands the
 * texture id to every target. A GLRender target adopts the texture and size and draws at once, so
 * a whole chain renders in one synchronous call on the GL thread. The target list has its own
 * lock, so targets can be added or removed from other threads.
 */
package com.weibo.lib.glcore;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * A render that draws into its own framebuffer texture and hands that texture to its targets
 * after each frame.
 */
public class FBORender extends GLRender {

    protected final List<OnTextureAcceptableListener> targets = new ArrayList<>();
    protected int frameBufferId;
    protected int textureOutId;
    private int fboWidth;
    private int fboHeight;

    public void addTarget(OnTextureAcceptableListener target) {
        synchronized (targets) {
            // Duplicates are ignored, so each target draws once per frame.
            if (!targets.contains(target)) {
                targets.add(target);
            }
        }
    }

    public void removeTarget(OnTextureAcceptableListener target) {
        synchronized (targets) {
            targets.remove(target);
        }
    }

    public void clearTargets() {
        synchronized (targets) {
            targets.clear();
        }
    }

    /**
     * This returns the live list, not a copy; its monitor guards it.
     */
    public List<OnTextureAcceptableListener> getTargets() {
        return targets;
    }

    /**
     * The texture this render draws into (0 before the first frame).
     */
    public int getTextureOut() {
        return textureOutId;
    }

    @Override
    protected void drawFrame() {
        // A rebuild happens on the first frame (id 0) or after a resize, e.g. 720x1280 to
        // 1080x1920 frees the old texture and allocates a 1080x1920 one.
        if (frameBufferId == 0 || fboWidth != getWidth() || fboHeight != getHeight()) {
            initFrameBuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        super.drawFrame();
        // Unbinding first means a plain GLRender target draws into the default framebuffer, not
        // into this texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        synchronized (targets) {
            for (OnTextureAcceptableListener target : targets) {
                target.onTextureAcceptable(textureOutId, this);
            }
        }
    }

    private void initFrameBuffer() {
        // Freeing the old ids first keeps a resize from leaking GL objects.
        releaseFrameBuffer();
        fboWidth = getWidth();
        fboHeight = getHeight();
        // One array serves both gen calls; each id is copied out before the next call overwrites
        // it.
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glGenTextures(1, ids, 0);
        textureOutId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureOutId);
        // Null data only allocates storage: 4 bytes per pixel, so 720x1280 takes about 3.7 MB.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fboWidth, fboHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping keeps samples at the borders from wrapping to the opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureOutId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void releaseFrameBuffer() {
        // Zero means nothing is held, so calling this twice is harmless.
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        if (textureOutId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureOutId}, 0);
            textureOutId = 0;
        }
    }

    /**
     * Forgets the framebuffer without deleting it, for a new GL context where the old ids mean
     * nothing.
     */
    void dropFrameBuffer() {
        // Zeroing makes the next drawFrame build fresh objects instead of using ids from the old
        // context.
        frameBufferId = 0;
        textureOutId = 0;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The program goes first, then the framebuffer and texture; this must run on the GL
        // thread.
        releaseFrameBuffer();
    }
}
