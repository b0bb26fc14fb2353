/*
 * Lets the edit screen mute or unmute the video. A click on the sound button flips the shared
 * EditData.soundOn flag, then updateSoundIcon swaps the button icon and sets the video volume to
 * match. The init block wires the click but does not apply the current flag; onSoundChanged does
 * that without a click.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.DensityUtils
import com.weibo.xvideo.camera.R

class SoundSegment(mActivity: BaseActivity, data: EditData) :
        BaseSegment<EditData>(mActivity, data) {

    private lateinit var soundButton: TextView

    init {
        soundButton = mActivity.findViewById(R.id.sound_btn)
        soundButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@SoundSegment.data.soundOn = !this@SoundSegment.data.soundOn
                updateSoundIcon()
            }
        })
    }

    private fun updateSoundIcon() {
        // Both icons get the same 42dp square, converted to pixels, and are set as the button's
        // top drawable.
        val width = DensityUtils.dpToPx(42f)
        if (!data.soundOn) {
            val drawable: Drawable = ContextCompat.getDrawable(mActivity,
                    R.drawable.selector_edit_voice_mute)!!
            drawable.setBounds(0, 0, width, width)
            soundButton.setCompoundDrawables(null, drawable, null, null)
            // Muted sets both volume arguments to 0; sound on sets both back to 1.
            data.videoData.setVolume(0f, 0f)
        }
        else {
            val drawable: Drawable = ContextCompat.getDrawable(mActivity,
                    R.drawable.selector_edit_voice)!!
            drawable.setBounds(0, 0, width, width)
            soundButton.setCompoundDrawables(null, drawable, null, null)
            data.videoData.setVolume(1f, 1f)
        }
    }

    fun onSoundChanged() {
        updateSoundIcon()
    }
}
