/*
 * Loads one font from the app assets the first time the object is used, and shares the resulting
 * Typeface.
 */
package com.weibo.xvideo.base.util

import android.graphics.Typeface
import com.weibo.cd.base.BaseApplication

object TypeFaceUtil {
    val typeface: Typeface = Typeface.createFromAsset(BaseApplication.gContext.assets, "fonts/MFLiHei_Noncommercial-Regular.ttf")
}
