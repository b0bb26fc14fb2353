package com.weibo.lib.glcore.environment;

/**
 * A view that shows the preview at a size fitted to its content's aspect ratio.
 */
public interface IFitView {
    /**
     * The size the view measured itself to after fitting, not the content size.
     */
    int getPreviewWidth();

    int getPreviewHeight();
}
