package com.weibo.xvideo.content.module.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.ClickUserEvent
import com.weibo.xvideo.content.module.push.PushStatusListFragment
import com.weibo.xvideo.content.module.user.UserActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A video feed of its own (a user's works or likes, a topic...): hosts [VideoListFragment] with
 * this intent's `key_tid`, `key_type` and `key_index`, or one video `key_lid` (a pushed or linked
 * video, then the recommended ones) with [PushStatusListFragment]; on leaving it hands back the page
 * it was on as `result_index`.
 */
@Route(path = "/content/video")
class VideoListActivity : BaseActivity() {

    private lateinit var listFragment: VideoListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_root })
        // A restored fragment is reused. Otherwise key_lid picks the single-video feed over the
        // plain list.
        listFragment = supportFragmentManager.findFragmentById(R.id.content_root) as VideoListFragment?
                ?: (if (intent.hasExtra("key_lid")) PushStatusListFragment() else VideoListFragment()).also {
                    // All extras are passed on, so the fragment reads key_tid, key_type, key_index
                    // or key_lid from its arguments.
                    it.arguments = intent.extras
                    supportFragmentManager.beginTransaction().add(R.id.content_root, it).commitNow()
                }
        EventBusUtils.register(this)
    }

    override fun onBackPressed() {
        // The page on screen is handed back so the caller can move to it. This is set only on back
        // press.
        setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_INDEX, listFragment.currentItem))
        super.onBackPressed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ClickUserEvent) {
        // Only the screen in front answers, since MainActivity listens for the same event.
        if (isVisible) UserActivity.start(this, event.user.id)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    companion object {
        /**
         * The code callers match in onActivityResult to read result_index.
         */
        const val REQUEST_CODE = 1001
        const val RESULT_INDEX = "result_index"

        /** Opens the feed of source [type] under key [id] (a topic id, a user id...) at [index]. */
        fun start(context: Context, id: String?, type: Int, index: Int) {
            val intent = Intent(context, VideoListActivity::class.java)
                    .putExtra("key_tid", id)
                    .putExtra("key_type", type)
                    .putExtra("key_index", index)
            // Only an Activity can get a result. From any other context the feed opens plainly,
            // and no result_index comes back.
            if (context is Activity) context.startActivityForResult(intent, REQUEST_CODE) else context.startActivity(intent)
        }

        /** Opens the video [lid], the recommended videos after it. */
        fun start(context: Context, lid: Long) {
            // Started without a request code, so this feed hands no result back.
            context.startActivity(Intent(context, VideoListActivity::class.java).putExtra("key_lid", lid))
        }
    }
}
