package com.weibo.xvideo.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Gallery

/**
 * The framed screen's shot types (tap, long press) as a sideways strip: the one in the middle is
 * selected.
 */
@Suppress("DEPRECATION")
class CameraTypeGallery @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.galleryStyle
) : Gallery(context, attrs, defStyleAttr) {

    init {
        // The selection is reported once a fling settles, not for each label passed.
        setCallbackDuringFling(false)
        // Labels other than the selected one show at half opacity.
        setUnselectedAlpha(0.5f)
    }
}
