/*
 * Gives VideoGridActivity the music's id as source key and source type 7. The name passed in the
 * intent titles the screen at once. The first page then replaces it with the server's name and
 * fills the header with the artists and the number of videos.
 */
package com.weibo.xvideo.content.module.polymerize

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.common.VideoGridActivity
import com.weibo.xvideo.content.response.PolymerizeResponse
import com.weibo.xvideo.content.response.StatusListBase

/**
 * The videos made with one music (`key_music`): its name, artists and number of videos, and the
 * videos (music/statuses, source type 7).
 */
class PolymerizeActivity : VideoGridActivity() {

    /**
     * The cast is non-null, so the intent must carry a VideoDraftMusic under key_music, as start
     * puts it. Being lazy, it is read only on first use, after the intent is available.
     */
    private val music: VideoDraftMusic by lazy { intent.getSerializableExtra("key_music") as VideoDraftMusic }
    /**
     * This is a getter on the music id, turned to text.
     */
    override val sourceKey: String get() = music.id.toString()
    override val sourceType = 7

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(music.name ?: "")
    }

    override fun onFirstPage(page: StatusListBase) {
        val music = (page as PolymerizeResponse).music ?: return
        setTitle(music.name ?: "")
        // The artists come from generateArtistName, and the total is written as plain text, for
        // example 12 becomes "12".
        header.text = getString(R.string.discovery_header_format, music.generateArtistName(), music.total.toString())
    }

    companion object {
        fun start(context: Context, music: VideoDraftMusic) {
            context.startActivity(Intent(context, PolymerizeActivity::class.java).putExtra("key_music", music))
        }
    }
}
