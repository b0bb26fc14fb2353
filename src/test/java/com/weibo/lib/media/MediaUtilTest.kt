/*
 * Runs MediaUtil's speed change, AAC extraction and WAV extraction, plus QueuedMuxer, against the
 * fake extractor and the recording muxer. Input files exist only as tracks registered under a path
 * in the temporary folder. The muxer's static sample log is shared, so it is cleared before each
 * test. Expected times, byte counts and header fields are worked out from the small synthetic
 * tracks the helpers build.
 */
package com.weibo.lib.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.weibo.lib.media.transcode.QueuedMuxer
import com.weibo.lib.media.util.MediaUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeMediaExtractor::class, RecordingMediaMuxer::class])
class MediaUtilTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun clear() {
        RecordingMediaMuxer.SAMPLES.clear()
    }

    /**
     * Sample i holds size bytes counting up from i*16, wrapping as bytes, at time i*stepUs. With
     * the default step, four samples fall at 0, 40000, 80000 and 120000 µs.
     */
    private fun samples(vararg sizes: Int, stepUs: Long = 40000L) =
        sizes.mapIndexed { i, size -> FakeMediaExtractor.Sample(ByteArray(size) { (i * 16 + it).toByte() }, i * stepUs, 0) }

    /**
     * Every frame is 16 bytes, within the declared maximum input size of 64. The duration is count
     * frames at 25 fps.
     */
    private fun videoTrack(count: Int) = FakeMediaExtractor.Track(
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64)
            setInteger(MediaFormat.KEY_FRAME_RATE, 25)
            setLong(MediaFormat.KEY_DURATION, count * 40000L)
        }, samples(*IntArray(count) { 16 }))

    /**
     * Audio sample times step by 23220 µs, and the duration is the sample count times that step.
     */
    private fun audioTrack(vararg sizes: Int) = FakeMediaExtractor.Track(
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2).apply {
            setLong(MediaFormat.KEY_DURATION, sizes.size * 23220L)
        }, samples(*sizes, stepUs = 23220L))

    /**
     * Only registers the tracks and writes no file, so the path is usable only through the fake
     * extractor.
     */
    private fun file(name: String, vararg tracks: FakeMediaExtractor.Track): String {
        val path = File(folder.root, name).path
        FakeMediaExtractor.addFile(path, tracks.toList())
        return path
    }

    @Test
    fun speedChangeRetimesEveryFrameAfterTheFirst() {
        val input = file("clip.mp4", videoTrack(4))
        val output = File(folder.root, "fast.mp4").path

        assertTrue(MediaUtil.changeMediaSpeed(input, output, 2f, RuntimeEnvironment.getApplication()))

        // 25 fps at twice the speed: one frame every 20 ms, the second sample included.
        assertEquals(listOf(0L, 20000L, 40000L, 60000L), RecordingMediaMuxer.SAMPLES.map { it[1] })
        // Four 16-byte frames give 64 bytes of sample data, which the muxer shadow writes to the
        // file.
        assertEquals(64L, File(output).length())
    }

    @Test
    fun extractedAacHasAnAdtsHeaderBeforeEachFrame() {
        val input = file("song.mp4", videoTrack(1), audioTrack(200, 100))
        val output = File(folder.root, "song.aac")

        assertTrue(MediaUtil.extractAacAudio(input, output.path))

        val bytes = output.readBytes()
        // Only the audio track is written: frames of 200 and 100 bytes, each preceded by a 7-byte
        // header.
        assertEquals(207 + 107, bytes.size)
        // MPEG-4 AAC LC, 44.1 kHz, stereo, frame length 207 (header included), no CRC.
        assertArrayEquals(byteArrayOf(0xFF, 0xF1, 0x50, 0x80, 0x19, 0xFF, 0xFC), bytes.copyOfRange(0, 7))
        // The first audio sample's bytes run from 0 to 199 because its index is 0.
        assertArrayEquals(ByteArray(200) { it.toByte() }, bytes.copyOfRange(7, 207))
        val second = bytes.copyOfRange(207, 214)
        // Reads the 13-bit frame length spread over header bytes 3 to 5: the low two bits of byte
        // 3, all of byte 4, and the top three bits of byte 5.
        assertEquals(107, ((second[3].toInt() and 3) shl 11) or ((second[4].toInt() and 0xFF) shl 3) or ((second[5].toInt() and 0xFF) shr 5))
    }

    @Test
    fun decodedAudioIsWrittenAsWavWithItsHeaderSizes() {
        // Robolectric's stand-in codec passes the bytes through, so the PCM is the samples.
        val input = file("voice.mp4", audioTrack(300, 300, 120))
        val output = File(folder.root, "voice.wav")

        assertTrue(MediaUtil.extractAudioToWav(input, output.path))

        val bytes = output.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(44100, header.getInt(24))
        // The byte rate is the sample rate times 2 channels times 2 bytes per 16-bit sample.
        assertEquals(44100 * 4, header.getInt(28))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4))
        // The data size is 300 + 300 + 120 = 720 bytes. The RIFF size adds the 36 header bytes
        // that follow its own field, and the file is the 44-byte header plus the data.
        assertEquals(720, header.getInt(40))
        assertEquals(720 + 36, header.getInt(4))
        assertEquals(44 + 720, bytes.size)
    }

    @Test
    fun queuedMuxerHoldsSamplesUntilEveryTrackHasItsFormat() {
        val output = File(folder.root, "queued.mp4")
        // The muxer runs on the recording shadow, so SAMPLES shows what QueuedMuxer forwards.
        val queued = QueuedMuxer(MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4))
        queued.setMode(QueuedMuxer.MODE_VIDEO_AUDIO)
        fun write(type: QueuedMuxer.SampleType, value: Int, timeUs: Long) {
            // Offset 1 and size 2 mark only the two middle bytes as the sample, which is why every
            // recorded size is 2.
            val info = MediaCodec.BufferInfo().apply { set(1, 2, timeUs, 0) }
            queued.writeSampleData(type, ByteBuffer.wrap(byteArrayOf(0, value.toByte(), value.toByte(), 0)), info)
        }

        write(QueuedMuxer.SampleType.VIDEO, 1, 0)
        queued.setOutputFormat(QueuedMuxer.SampleType.VIDEO, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
        write(QueuedMuxer.SampleType.AUDIO, 2, 10)
        // With only the video format known, neither sample may reach the muxer yet.
        assertTrue(RecordingMediaMuxer.SAMPLES.isEmpty())

        queued.setOutputFormat(QueuedMuxer.SampleType.AUDIO, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
        // This write comes after both formats are known, so it follows the held samples straight
        // away.
        write(QueuedMuxer.SampleType.VIDEO, 3, 40)

        // Held samples go out in arrival order, on the track of their type; later ones at once.
        assertEquals(listOf(listOf(0L, 0L, 2L), listOf(1L, 10L, 2L), listOf(0L, 40L, 2L)),
            RecordingMediaMuxer.SAMPLES.map { it.toList() })
    }
}

/**
 * Lets header bytes be written as ints such as 0xFF, which Kotlin's own byteArrayOf rejects as out
 * of Byte range.
 */
private fun byteArrayOf(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
