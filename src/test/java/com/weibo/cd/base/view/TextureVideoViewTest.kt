/*
 * Checks that a TextureVideoView whose surface texture arrives before any player is set still
 * passes that surface to a player set later, and that play then reaches the PLAY state. A
 * recording subclass of the player keeps the surface handed to setSurface.
 */
package com.weibo.cd.base.view

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import com.weibo.cd.base.media.DefaultMediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TextureVideoViewTest {

    private class RecordingPlayer : DefaultMediaPlayer() {
        var given: Surface? = null
        override fun setSurface(surface: Surface?) {
            given = surface
            super.setSurface(surface)
        }
    }

    @Test
    fun aPlayerSetAfterTheSurfaceCameGetsItAndPlaysOnceReady() {
        val path = "/sdcard/clip.mp4"
        // Registers the path with Robolectric's shadow player as a 5000 ms clip that prepares
        // after 10 ms, so the 100 ms idle below covers preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 10))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TextureVideoView(activity)
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)

        val player = RecordingPlayer()
        view.setMediaPlayer(player)
        view.setDataSource(path)
        view.play()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

        assertNotNull(player.given)
        assertEquals(TextureVideoView.PlaybackState.PLAY, view.state)
        assertTrue(view.isPlaying)
    }
}
