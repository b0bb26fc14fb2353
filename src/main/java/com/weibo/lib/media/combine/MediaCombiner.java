/*
 * Builds output videos with FFmpeg commands: combineVideos retimes each clip to its own speed,
 * joins the clips into the target and deletes the retimed copies, and mixAudioIntoVideo trims an
 * audio track to the video's length and muxes it in. Intermediate files are named by inserting an
 * underscore and the current millisecond time before the extension.
 */
package com.weibo.lib.media.combine;

import android.content.Context;

import com.weibo.ffmpeg.cmd.FfmpegCommand;
import com.weibo.lib.media.util.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MediaCombiner {

    /**
     * Copies in 1 KB chunks and returns false if opening, reading or writing fails; errors while
     * closing are only printed and leave the result unchanged.
     */
    private static boolean copyFile(File src, File dest) {
        boolean success = true;
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            while((len=is.read(buf)) != -1){
                os.write(buf,0,len);
            }
        } catch (FileNotFoundException e) {
            success = false;
            e.printStackTrace();
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(os!=null){
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * 按各自的速度处理视频后进行合并，然后保存到目标文件；失败时返回空字符串
     */
    public static String combineVideos(List<String> src,
                                     Map<String, Float> speed,
                                     String target,
                                     Context context) {
        boolean success = false;

        if (!src.isEmpty()) {
            success = true;
            int size = src.size();
            String[] strings = new String[size];
            for (int i = 0; i < size; i++) {
                String s = src.get(i);
                // Each path needs an entry in speed, since the value is unboxed to a float.
                strings[i] = scaleVideo(s, speed.get(s), context);
            }

            // Several clips are joined by FFmpeg, where exit code 0 means success; a single clip
            // is just copied to the target.
            if (size > 1) {
                success = FfmpegCommand.getInstance(context).concatVideos(target, strings) == 0;
            } else {
                success = copyFile(new File(strings[0]), new File(target));
            }

            for (String string : strings) {
                // Only files made by scaleVideo differ from every input path, so the source clips
                // are never deleted.
                if (!src.contains(string)) {
                    new File(string).delete();
                }
            }
        }
        return success ? target : "";
    }

    private static String scaleVideo(String src, float speed, Context context) {
        // e.g. clip.mp4 becomes clip_1234.mp4 when the clock reads 1234 ms; every ".mp4" in the
        // path is replaced.
        String mTempOutputFile = src.replace(".mp4", "_" + System.currentTimeMillis() + ".mp4");
        // A speed of exactly 1 skips retiming without calling changeMediaSpeed, and a failed
        // retiming falls back to the source path.
        return speed != 1.0f && MediaUtil.changeMediaSpeed(src, mTempOutputFile, speed, context) ? mTempOutputFile : src;
    }

    /**
     * 将音频裁剪到视频时长后混入视频，失败时返回原视频路径
     */
    public static String mixAudioIntoVideo(String videoSource, String audioSource, Context context) {
        String mixed = videoSource.replace(".mp4", "_" + System.currentTimeMillis() + ".mp4");
        // The duration in microseconds is divided by 1000 here and again below, so the trim length
        // passed is in seconds.
        float dur = MediaUtil.getVideoDurationUs(videoSource) / 1000f;
        String bgmSource = audioSource.replace(".aac", "_" + System.currentTimeMillis() + ".aac");
        FfmpegCommand ffmpegCommand = FfmpegCommand.getInstance(context);
        // The trim runs from 0 for the video's length, e.g. 10,000,000 µs becomes 10000 and then
        // 10 s; the merge runs only if the trim returned 0.
        boolean success = ffmpegCommand.trimAudio(audioSource, bgmSource, 0.0f, dur / 1000f) == 0 &&
                ffmpegCommand.mergeAudioVideo(videoSource, bgmSource, mixed) == 0;
        return success ? mixed : videoSource;
    }
}
