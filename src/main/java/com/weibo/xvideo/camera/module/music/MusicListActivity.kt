package com.weibo.xvideo.camera.module.music

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.manager.ApiHolder
import com.weibo.xvideo.camera.model.MusicTag
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

/**
 * The musics of one tag (key_tag), each playable and usable ([MusicItem]); key_is_from_camera
 * goes on to the [CutMusicEvent]. Closes once a music is chosen.
 */
class MusicListActivity : BaseActivity() {

    lateinit var playController: MusicListPlayController
    lateinit var adapter: BaseRecyclerCommonAdapter<Music>
    private var disposable: Disposable? = null

    override fun getPageId(): String = "1019"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_list)
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        // key_tag is required; the cast throws when it is missing.
        val tag = intent.getSerializableExtra("key_tag") as MusicTag
        val fromCamera = intent.getBooleanExtra("key_is_from_camera", false)
        findViewById<TextView>(R.id.title).text = tag.name
        // One controller serves every row, so only one music plays at a time.
        playController = MusicListPlayController(this)
        val list = findViewById<RecyclerView>(R.id.music_list)
        list.layoutManager = LinearLayoutManager(this)
        adapter = object : BaseRecyclerCommonAdapter<Music>(list) {
            // Each row shares the controller and passes fromCamera on.
            override fun createItem(type: Any?): Item<Music> = MusicItem(this@MusicListActivity, playController, fromCamera)
        }
        list.adapter = adapter
        EventBusHelper.register(this)
        // A single request loads up to PAGE_SIZE (20) musics of the tag. Null data gives an empty
        // list, and errors are only printed.
        disposable = ApiHolder.api.getMusicByTag(tag.id, "0", PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ adapter.setList(it.data?.musics ?: arrayListOf()) }, { it.printStackTrace() })
    }

    @Subscribe
    fun onCutMusic(event: CutMusicEvent) {
        finish()
    }

    override fun onPause() {
        super.onPause()
        // The preview stops while the screen is not in front.
        playController.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        // The player is freed after the request is disposed.
        playController.release()
        EventBusHelper.unregister(this)
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
