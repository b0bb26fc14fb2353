/*
 * Toggles the edited video's sound from the sound button and keeps the button's icon and the
 * player's volume matching the voice flag in data. A click flips the flag and then calls
 * updateIcon, and refreshIcon lets the owner resync after the flag was set elsewhere.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.PixelUtil
import com.weibo.xvideo.camera.R

class VideoVoiceSegment(mActivity: BaseActivity, data: VideoEditData) : BaseSegment<VideoEditData>(mActivity, data) {

    private val voiceButton: TextView

    init {
        voiceButton = mActivity.findViewById(R.id.sound_btn)
        voiceButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                data.setVoiceOn(!data.isVoiceOn())
                updateIcon()
            }
        })
    }

    /**
     * Shows the 42dp top icon for the current state and sets both player channels to 0 when muted
     * or to 1 otherwise. Bounds are set explicitly because setCompoundDrawables draws using the
     * drawable's own bounds.
     */
    private fun updateIcon() {
        val size = PixelUtil.dpToPx(42f)
        if (!data.isVoiceOn()) {
            val icon = ContextCompat.getDrawable(activity, R.drawable.selector_edit_voice_mute)
            icon!!.setBounds(0, 0, size, size)
            voiceButton!!.setCompoundDrawables(null, icon, null, null)
            data.getPlayer().setVolume(0.0f, 0.0f)
        } else {
            val icon = ContextCompat.getDrawable(activity, R.drawable.selector_edit_voice)
            icon!!.setBounds(0, 0, size, size)
            voiceButton!!.setCompoundDrawables(null, icon, null, null)
            data.getPlayer().setVolume(1.0f, 1.0f)
        }
    }

    fun refreshIcon() {
        updateIcon()
    }
}
