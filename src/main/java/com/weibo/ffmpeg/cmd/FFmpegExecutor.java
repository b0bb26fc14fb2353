/*
 * Holds one process-wide instance whose constructor copies the bundled executable into the files
 * directory, unless a non-empty copy is already there. execute builds the command from that path
 * plus the arguments and merges stderr into stdout. A reader thread logs every output line, and
 * execute blocks until both the process and the reader are done. The other methods are fixed
 * argument lists for common edits; each starts with -y, so an existing output file is overwritten.
 * Every call blocks its thread for as long as ffmpeg runs.
 */
package com.weibo.ffmpeg.cmd;

import android.content.Context;
import android.util.Log;

import com.weibo.ido.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Runs the ffmpeg executable that the raw resource "ffmpeg" holds. It is copied into the app's
 * files directory once and made executable. Each call waits for the process and returns its exit
 * code: 0 means success, -1 that it could not be run at all.
 */
public class FFmpegExecutor {

    private static final String TAG = "FFmpeg";
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FFmpegExecutor instance;

    private final File binary;

    private FFmpegExecutor(Context context) {
        binary = new File(context.getFilesDir(), "ffmpeg");
        install(context);
    }

    public static FFmpegExecutor getInstance(Context context) {
        if (instance == null) {
            synchronized (FFmpegExecutor.class) {
                if (instance == null) {
                    // The application context is kept so the singleton holds no Activity. Only the
                    // first caller's context is ever used.
                    instance = new FFmpegExecutor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void install(Context context) {
        // A non-empty file counts as installed, so the copy runs once for the app's files
        // directory, not once per process.
        if (binary.exists() && binary.length() > 0) {
            return;
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.ffmpeg);
             OutputStream out = new FileOutputStream(binary)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot install ffmpeg", e);
            // A failed copy deletes the partial file, so a later process start copies it again
            // instead of running a truncated binary.
            binary.delete();
        }
        binary.setExecutable(true);
    }

    /**
     * Runs ffmpeg with the arguments; its output is logged line by line.
     */
    public int execute(String... args) {
        List<String> command = new ArrayList<>();
        // The program path comes first and each argument is its own list element. No shell parsing
        // or quoting takes place, so a path with spaces stays one argument.
        command.add(binary.getAbsolutePath());
        command.addAll(Arrays.asList(args));
        Log.d(TAG, command.toString());
        try {
            // ffmpeg writes its log and progress to stderr, so merging the streams lets one reader
            // drain everything. Draining keeps the process from stalling on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ConsoleReader reader = new ConsoleReader(process.getInputStream(), line -> Log.d(TAG, line));
            reader.start();
            int code = process.waitFor();
            // Waiting for the reader ensures every output line is logged before the exit code is
            // returned.
            reader.join();
            return code;
        } catch (IOException e) {
            Log.w(TAG, "cannot run ffmpeg", e);
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Re-encodes any input to an mp4 (H.264/AAC by the file name). */
    public int convertToMp4(String input, String output) {
        return execute("-y", "-i", input, "-c:v", "libx264", "-c:a", "aac", output);
    }

    /** Applies a video filter graph (ffmpeg -vf syntax); the audio is copied. */
    public int applyFilter(String input, String output, String filter) {
        return execute("-y", "-i", input, "-vf", filter, "-c:a", "copy", output);
    }

    /** Keeps the video track only. */
    public int removeAudio(String input, String output) {
        return execute("-y", "-i", input, "-an", "-c:v", "copy", output);
    }

    /** Keeps the audio track only, as it is. */
    public int extractAudio(String input, String output) {
        return execute("-y", "-i", input, "-vn", "-c:a", "copy", output);
    }

    /** Mixes an audio file into the video's own sound, for the video's length. */
    public int mixAudio(String video, String audio, String output) {
        // Input 0 is the video and input 1 the extra audio. Only the video stream is copied, and
        // the mixed track is re-encoded to AAC.
        return execute("-y", "-i", video, "-i", audio, "-filter_complex",
                "[0:a][1:a]amix=inputs=2:duration=first[a]", "-map", "0:v", "-map", "[a]",
                "-c:v", "copy", "-c:a", "aac", output);
    }

    /** Converts an audio file to the format its output name says (e.g. mp3 to aac). */
    public int convertAudio(String input, String output) {
        return execute("-y", "-i", input, "-vn", output);
    }

    /** Cuts the audio between two times in seconds. */
    public int cutAudio(String input, String output, float start, float end) {
        // Example: start 1.5 and end 4.25 become "-ss 1.500 -to 4.250".
        return execute("-y", "-i", input, "-ss", seconds(start), "-to", seconds(end), "-vn", output);
    }

    /** Joins audio files of one format, in order. */
    public int concatAudio(String output, String... inputs) {
        // Example: inputs a.mp3 and b.mp3 give "concat:a.mp3|b.mp3"; with no inputs the string is
        // just "concat:". ffmpeg's concat protocol joins the files byte by byte, which is why they
        // must share one format.
        StringBuilder concat = new StringBuilder("concat:");
        for (int i = 0; i < inputs.length; i++) {
            if (i > 0) {
                concat.append('|');
            }
            concat.append(inputs[i]);
        }
        return execute("-y", "-i", concat.toString(), "-c", "copy", output);
    }

    static String seconds(float value) {
        // Locale.US keeps a dot as the decimal mark whatever the device locale, e.g. 2.5f becomes
        // "2.500" rather than "2,500".
        return String.format(Locale.US, "%.3f", value);
    }
}
