package com.weibo.xvideo.content.module.main

import android.os.Bundle
import com.weibo.xvideo.content.module.video.VideoListFragment

/**
 * The star feed of the home page (source type 5).
 */
class StarFragment : VideoListFragment() {

    init {
        // Set in init, so type 5 is there however the fragment is made, a restore included.
        arguments = Bundle().apply { putInt("key_type", 5) }
    }

    override fun getPageId(): String = "1004"
}
