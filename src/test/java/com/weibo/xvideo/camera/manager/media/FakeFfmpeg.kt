package com.weibo.xvideo.camera.manager.media

import com.weibo.ffmpeg.cmd.FFmpegExecutor
import com.weibo.cd.base.BaseApplication
import com.weibo.xvideo.camera.R
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A shell script in place of the ffmpeg stand-in, to see the command lines and give exit codes
 * (as in MediaCombinerTest), where MediaKit's runner (made once, by the first test that used it)
 * looks for it: it notes the arguments of each run, exits with the code in "code" and, when that
 * is 0, writes its last argument (the output file).
 */
class FakeFfmpeg {

    /**
     * The private "binary" field of MediaKit.FFMPEG is read by reflection, so the script lands at
     * the exact path that runner executes.
     */
    private val dir = (FFmpegExecutor::class.java.getDeclaredField("binary").apply { isAccessible = true }
            .get(MediaKit.FFMPEG) as File).parentFile.apply { mkdirs() }

    init {
        // Arguments and an exit code left by an earlier instance in this folder are removed, so
        // runs() starts empty and runs exit 0.
        listOf("args", "code").forEach { File(dir, it).delete() }
        File(dir, "ffmpeg").apply {
            // The script writes one argument per line and ends each run with a "--" line. A
            // missing code file means 0. Only on 0 is "out" written to the last argument, so an
            // output file appears only after a successful run.
            writeText("#!/bin/sh\nd=\$(dirname \"\$0\")\nfor a in \"\$@\"; do echo \"\$a\" >> \"\$d/args\"; last=\$a; done\n" +
                "echo -- >> \"\$d/args\"\nc=\$(cat \"\$d/code\" 2>/dev/null || echo 0)\n" +
                "[ \"\$c\" = 0 ] && echo out > \"\$last\"\nexit \$c\n")
            setExecutable(true)
        }
    }

    /**
     * The script reads the code file on every run, so a new value applies from the next run.
     */
    var code: Int = 0
        set(value) = File(dir, "code").writeText("$value")

    /** The arguments of each run so far. */
    fun runs(): List<List<String>> = File(dir, "args").takeIf { it.exists() }?.readText()
        ?.split("--\n")?.filter { it.isNotEmpty() }?.map { it.trimEnd().lines() } ?: emptyList()

    companion object {
        private fun run(vararg command: String): String {
            // Stderr is merged into stdout, so a failing command's message becomes the check's
            // failure text. Output is read before waitFor, so a full pipe cannot stall the
            // process.
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { output }
            return output
        }

        /** Puts the build's ffmpeg stand-in (the raw resource) where the runners look for it. */
        fun useStandIn() {
            val app = BaseApplication.gContext
            // The MediaKit runner and the app-wide FFmpegExecutor each get the binary at their own
            // private path.
            for (executor in listOf(MediaKit.FFMPEG, FFmpegExecutor.getInstance(app))) {
                val binary = FFmpegExecutor::class.java.getDeclaredField("binary").apply { isAccessible = true }.get(executor) as File
                binary.apply { parentFile.mkdirs() }.writeBytes(app.resources.openRawResource(R.raw.ffmpeg).readBytes())
                binary.setExecutable(true)
            }
        }

        /** A real H.264 clip (test pattern), with an AAC tone or silent, made by the host's ffmpeg. */
        fun clip(file: File, seconds: Float, sound: Boolean = true): File {
            val video = arrayOf("-f", "lavfi", "-i", "testsrc=size=64x64:rate=15:duration=$seconds")
            val tone = if (sound) arrayOf("-f", "lavfi", "-i", "sine=duration=$seconds", "-c:a", "aac") else emptyArray()
            // -nostdin keeps ffmpeg off the test's stdin, and -y overwrites a file left by an
            // earlier run.
            run("ffmpeg", "-nostdin", "-v", "error", "-y", *video, *tone, "-c:v", "libx264", file.path)
            return file
        }

        /**
         * A real tone of [seconds], in the format its name says, made by the host's ffmpeg: 100 Hz in
         * its first second, 100 Hz higher in each next one, so [pitch] tells where a part of it began.
         */
        fun tone(file: File, seconds: Float): File {
            // At t in [k, k+1) the pitch is 100·(k+1) Hz. For example, 2.3 s plays 300 Hz.
            run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "aevalsrc=0.5*sin(2*PI*100*(1+floor(t))*t):d=$seconds", file.path)
            return file
        }

        /** The pitch in Hz of a tone file from [from] s (its zero crossings over half a second, decoded by the host's ffmpeg). */
        fun pitch(file: String, from: Float): Int {
            val raw = File("$file.raw")
            // Half a second from [from] is decoded as mono 16-bit little-endian PCM into a .raw
            // file beside the source.
            run("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", file, "-ss", "$from", "-t", "0.5", "-f", "s16le", "-ac", "1", raw.path)
            val samples = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // A sine changes sign twice per cycle, so over 0.5 s the crossings equal the
            // frequency: a 300 Hz part gives about 300.
            return (1 until samples.limit()).count { (samples[it - 1] < 0) != (samples[it] < 0) }
        }

        /** The length in seconds and the stream types of a media file, as ffprobe reads them. */
        fun probe(file: String): Pair<Float, List<String>> {
            // csv=p=0 prints bare values, so the output parses as one float and as one codec type
            // per line.
            val duration = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file).trim().toFloat()
            val streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file).trim().lines()
            return duration to streams
        }
    }
}
