/*
 * Callback that receives an integer texture id along with a GLRender instance.
 */
package com.weibo.lib.glcore;

public interface OnTextureAcceptableListener {
    void onTextureAcceptable(int textureId, GLRender renderer);
}
