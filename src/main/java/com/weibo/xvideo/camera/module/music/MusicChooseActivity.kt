/*
 * Shows music tags in a pager, fetched once from the API with TAG_COUNT as the count. The screen
 * finishes as soon as any CutMusicEvent arrives on the event bus. onCreate registers on the bus
 * and starts the request, and onDestroy disposes the request and unregisters.
 */
package com.weibo.xvideo.camera.module.music

import android.os.Bundle
import android.support.v4.view.ViewPager
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.manager.ApiHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

/**
 * The music tags, 8 a page; a tag opens its list ([MusicListActivity]). Extras: key_is_from_camera,
 * music_duration. Closes once a music is chosen (a [CutMusicEvent]).
 */
class MusicChooseActivity : BaseActivity() {

    lateinit var adapter: MusicTagListAdapter
    private var disposable: Disposable? = null

    override fun getPageId(): String = "1019"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_choose)
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        // key_is_from_camera defaults to false and is handed straight to the adapter. This screen
        // does not read music_duration itself.
        adapter = MusicTagListAdapter(this, intent.getBooleanExtra("key_is_from_camera", false))
        findViewById<ViewPager>(R.id.tag_pager).adapter = adapter
        EventBusHelper.register(this)
        // The result arrives on the main thread. A response without data passes null to
        // setMusicTags, and an error is only printed.
        disposable = ApiHolder.api.getMusicTag(TAG_COUNT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ adapter.setMusicTags(it.data?.tags) }, { it.printStackTrace() })
    }

    @Subscribe
    fun onCutMusic(event: CutMusicEvent) {
        // Any cut-music event closes this screen, whatever music it carries.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        EventBusHelper.unregister(this)
    }

    companion object {
        /**
         * The number of tags requested in a single call.
         */
        private const val TAG_COUNT = 40
    }
}
