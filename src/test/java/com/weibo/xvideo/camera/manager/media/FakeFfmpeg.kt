package com.weibo.xvideo.camera.manager.media

import com.weibo.ffmpeg.cmd.FFmpegExecutor
import java.io.File

/**
 * The ffmpeg executable is not shipped, so a shell script takes its place (as in MediaCombinerTest),
 * where MediaKit's runner (made once, by the first test that used it) looks for it: it notes the
 * arguments of each run, exits with the code in "code" and, when that is 0, writes its last
 * argument (the output file).
 */
class FakeFfmpeg {

    private val dir = (FFmpegExecutor::class.java.getDeclaredField("binary").apply { isAccessible = true }
            .get(MediaKit.FFMPEG) as File).parentFile.apply { mkdirs() }

    init {
        listOf("args", "code").forEach { File(dir, it).delete() }
        File(dir, "ffmpeg").apply {
            writeText("#!/bin/sh\nd=\$(dirname \"\$0\")\nfor a in \"\$@\"; do echo \"\$a\" >> \"\$d/args\"; last=\$a; done\n" +
                "echo -- >> \"\$d/args\"\nc=\$(cat \"\$d/code\" 2>/dev/null || echo 0)\n" +
                "[ \"\$c\" = 0 ] && echo out > \"\$last\"\nexit \$c\n")
            setExecutable(true)
        }
    }

    var code: Int = 0
        set(value) = File(dir, "code").writeText("$value")

    /** The arguments of each run so far. */
    fun runs(): List<List<String>> = File(dir, "args").takeIf { it.exists() }?.readText()
        ?.split("--\n")?.filter { it.isNotEmpty() }?.map { it.trimEnd().lines() } ?: emptyList()
}
