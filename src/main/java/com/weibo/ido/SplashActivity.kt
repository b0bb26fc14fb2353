package com.weibo.ido

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavCallback
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.xvideo.base.data.entity.Advertise
import com.weibo.xvideo.base.manager.AdManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * The launcher: asks for the splash ads ([AdManager]) and shows the one kept from the last start
 * from its downloaded file (or, while that file is missing, the one posted within 3 s) for its
 * display time; a tap opens its target. Then it opens the main screen (`/content/main`), handing
 * on what this intent carries, and closes; at once when no ad is kept.
 */
@Route(path = "/app/splash")
class SplashActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One runnable serves both the 3 s wait and the end of the ad. It is always removed before
     * being posted again, so at most one is pending.
     */
    private val next = Runnable { open(null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ad is read before fetchAds, so this start uses the ad already kept rather than
        // whatever the new fetch brings.
        val ad = AdManager.firstAd
        AdManager.fetchAds()
        when {
            ad == null -> open(null)
            ad.haveCache() -> show(ad)
            else -> {
                EventBusUtils.register(this)
                handler.postDelayed(next, 3000)
            }
        }
    }

    /** An ad posted by [AdManager] once its file is there. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ad: Advertise) {
        // An event whose file is not there is ignored, and the 3 s timer keeps running.
        if (ad.haveCache()) show(ad)
    }

    private fun show(ad: Advertise) {
        // Unregistering first means a later ad event cannot show a second ad over this one.
        EventBusUtils.unregister(this)
        setContentView(R.layout.activity_splash)
        if (ad.type == 2) {
            findViewById<VideoView>(R.id.splash_video).apply { visibility = View.VISIBLE; setVideoPath(ad.adFilePath); start() }
        } else {
            Glide.with(this).load(File(ad.adFilePath)).into(findViewById<ImageView>(R.id.splash_image))
        }
        findViewById<View>(R.id.splash_ad).setOnClickListener { open(ad) }
        // The ad's display time replaces the 3 s wait.
        handler.removeCallbacks(next)
        handler.postDelayed(next, ad.getDisplayDuration())
    }

    /** Opens the main screen and over it the target of [ad] by its target type, as the discovery banners do. */
    private fun open(ad: Advertise?) {
        handler.removeCallbacks(next)
        // The intent's extras go on to the main screen, so whatever launched the app still reaches
        // it.
        ARouter.getInstance().build("/content/main").with(intent.extras).navigation(this, object : NavCallback() {
            override fun onArrival(postcard: Postcard?) {
                // The ad's target opens only once the main screen has been reached, so the target
                // sits above it.
                ad?.openTarget(this@SplashActivity)
            }
        })
        // Finishing here keeps the splash out of the back stack.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending runnable stops open() from navigating after the activity is gone.
        handler.removeCallbacks(next)
        EventBusUtils.unregister(this)
    }
}
