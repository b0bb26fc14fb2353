/*
 * Loads the native "signature" library once and exposes its external function.
 */
package com.weibo.xvideo.base.util

import android.content.Context

object SignatureUtil {

    init {
        System.loadLibrary("signature")
    }

    external fun signature(context: Context, text: String): String
}
