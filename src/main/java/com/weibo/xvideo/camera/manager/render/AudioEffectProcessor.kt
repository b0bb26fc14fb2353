/*
 * Changes the tempo and pitch of recorded audio by passing it through a SoundTouch processor.
 * setPlaybackParams installs an encoder on the recorder. That encoder's encode feeds each incoming
 * buffer to SoundTouch and returns whatever processed bytes come back, and its setup forwards the
 * stream format. removeEncoder detaches the encoder. If the recorder is null, the encoder calls do
 * nothing, but tempo and pitch are still set on the SoundTouch object.
 */
package com.weibo.xvideo.camera.manager.render

import com.weibo.lib.media.record.IAudioExtraEncoder
import com.weibo.lib.media.record.RecordableRender
import com.weibo.soundtouch.SoundTouch
import java.nio.ByteBuffer

class AudioEffectProcessor(private val recorder: RecordableRender?) {

    private var soundTouch: SoundTouch = SoundTouch.getInstance()

    fun setPlaybackParams(tempo: Float, pitchSemiTones: Float) {
        recorder?.setAudioExtraEncoder(object : IAudioExtraEncoder {
            override fun encode(buf: ByteBuffer?): ByteBuffer {
                // Copies the buffer's remaining bytes, which advances its position to its limit.
                val temp = ByteArray(buf!!.remaining())
                val len = temp.size
                buf.get(temp, 0, len)
                val bytes = ByteArray(4096)
                soundTouch.putBytes(temp)
                val outputs = ArrayList<Byte>()
                // Drain processed samples until none are left
                while (true) {
                    val count = soundTouch.getBytes(bytes)
                    for (i in 0 until count) {
                        outputs.add(bytes[i])
                    }
                    // The check runs after copying, so every nonzero chunk is kept whole and the
                    // loop stops on the first empty read.
                    if (count == 0) break
                }
                val tempBytes = ByteArray(outputs.size)
                for (i in tempBytes.indices) {
                    tempBytes[i] = outputs[i]
                }
                return ByteBuffer.wrap(tempBytes)
            }

            override fun setup(channel: Int, sampleRate: Int, bytesPerSample: Int) {
                soundTouch.setup(channel, sampleRate, bytesPerSample)
            }

            override fun release() {}
        })
        soundTouch.setTempo(tempo)
        soundTouch.setPitchSemiTones(pitchSemiTones)
    }

    fun removeEncoder() {
        recorder?.setAudioExtraEncoder(null)
    }

    fun flush() {
        soundTouch.finish()
    }
}
