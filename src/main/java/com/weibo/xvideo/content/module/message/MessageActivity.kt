package com.weibo.xvideo.content.module.message

import android.os.Bundle
import android.widget.FrameLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.content.R

/**
 * The messages page on its own screen (the home drawer's messages entry): hosts [MessageFragment].
 */
class MessageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_root })
        // On a recreate the restored MessageFragment is already in the container. Adding only when
        // it is empty keeps a second copy from stacking over it.
        if (supportFragmentManager.findFragmentById(R.id.content_root) == null) {
            supportFragmentManager.beginTransaction().add(R.id.content_root, MessageFragment()).commitNow()
        }
    }
}
