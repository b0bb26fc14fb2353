package com.weibo.ffmpeg.cmd;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The ffmpeg jobs of the recorders: join clips, trim the music, put music under a video. Each
 * returns ffmpeg's exit code (0 = success).
 */
public class FfmpegCommand {

    private static volatile FfmpegCommand instance;

    private final FFmpegExecutor executor;

    private FfmpegCommand(Context context) {
        executor = FFmpegExecutor.getInstance(context);
    }

    public static FfmpegCommand getInstance(Context context) {
        if (instance == null) {
            synchronized (FfmpegCommand.class) {
                if (instance == null) {
                    instance = new FfmpegCommand(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Joins clips of one encoding, in order, without re-encoding (ffmpeg's concat demuxer reads
     * the list from a file next to the target).
     */
    public int concatVideos(String target, String[] inputs) {
        // The list sits next to the target. It is deleted in the finally block whether ffmpeg
        // succeeds or fails.
        File list = new File(target + ".txt");
        try (Writer writer = new FileWriter(list)) {
            for (String input : inputs) {
                // Each single quote is closed, escaped and reopened, so a path with one in it
                // stays one quoted entry for the concat demuxer.
                writer.write("file '" + input.replace("'", "'\\''") + "'\n");
            }
        } catch (IOException e) {
            Log.w("FFmpeg", "cannot write the concat list", e);
            return -1;
        }
        try {
            // -safe 0 lets the list hold absolute paths, which the demuxer otherwise refuses.
            return executor.execute("-y", "-f", "concat", "-safe", "0", "-i", list.getAbsolutePath(), "-c", "copy", target);
        } finally {
            list.delete();
        }
    }

    /** Keeps duration seconds of the audio from start (seconds). */
    public int trimAudio(String input, String output, float start, float duration) {
        // With -ss before -i, ffmpeg seeks in the input. With -c copy the cut falls on packet
        // boundaries, so the start may be a little off.
        return executor.execute("-y", "-ss", FFmpegExecutor.seconds(start), "-t", FFmpegExecutor.seconds(duration),
                "-i", input, "-c", "copy", output);
    }

    /** Puts the audio under the video in place of its own sound; the shorter one sets the length. */
    public int mergeAudioVideo(String video, String audio, String output) {
        return executor.execute("-y", "-i", video, "-i", audio, "-map", "0:v", "-map", "1:a",
                "-c:v", "copy", "-c:a", "copy", "-shortest", output);
    }
}
