/*
 * Plays a generated WAV file through ExoMediaPlayer under Robolectric. It prepares the file, reads
 * the duration, seeks, sets the speed and starts playback. Listeners count the prepare and seek
 * callbacks, and `waitFor` advances the main looper until the wanted count appears.
 */
package com.weibo.cd.base.media

import android.os.Looper
import com.weibo.cd.base.media.exo.ExoMediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExoMediaPlayerTest {

    /** One second of 8 kHz mono 16-bit silence as a WAV file. */
    private fun wav(): File {
        // The data is 8000 samples of 2 bytes each.
        val data = 8000 * 2
        // The 44 bytes of header come before the samples, and WAV fields are little-endian.
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        b.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        // deleteOnExit removes the temp file when the JVM exits.
        return File.createTempFile("tone", ".wav").apply { writeBytes(b.array()); deleteOnExit() }
    }

    /** ExoPlayer's own thread runs by the clock Robolectric keeps, so the clock is moved on too. */
    private fun waitFor(what: () -> Boolean) {
        // The loop ends quietly after 10 seconds, and the asserts that follow report the failure.
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            // Each turn moves the looper's clock on by 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun preparesAFileThenSeeksAndReportsBoth() {
        val player = ExoMediaPlayer(RuntimeEnvironment.getApplication())
        var prepared = 0
        var seeks = 0
        player.setOnPreparedListener { prepared++ }
        player.setOnSeekCompleteListener { seeks++ }
        player.setDataSource(wav().absolutePath)
        player.prepareAsync()
        waitFor { prepared > 0 }
        assertEquals(1, prepared)
        // 16000 bytes of samples at the header's byte rate of 16000 per second give 1000 ms.
        assertEquals(1000, player.duration)

        player.seekTo(500)
        waitFor { seeks > 0 }
        assertEquals(1, seeks)
        // Playback has not started yet, so the position stays at the seek target.
        assertEquals(500, player.currentPosition)
        player.setPlaybackSpeed(2f)
        assertEquals(2f, player.playbackSpeed)
        player.start()
        // isPlaying is expected to be true right after start, without waiting.
        assertTrue(player.isPlaying)
        player.release()
    }
}
