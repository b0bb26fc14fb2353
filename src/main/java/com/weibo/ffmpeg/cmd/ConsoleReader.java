/*
 * Runs a background thread that reads an input stream line by line and passes each line to an
 * optional callback. I/O failures are logged under the FFmpeg tag rather than thrown.
 */
package com.weibo.ffmpeg.cmd;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class ConsoleReader extends Thread {
    private InputStream input;
    private LogCallback logCallback;

    ConsoleReader(InputStream input, LogCallback cb) {
        this.input = input;
        this.logCallback = cb;
    }

    @Override
    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(input);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // Loops until end of stream. With a null callback, lines are still read and discarded.
            while ((line = br.readLine()) != null) {
                if (logCallback != null) {
                    logCallback.print(line);
                }
            }
            br.close();
            isr.close();
        } catch (IOException e) {
            Log.w("FFmpeg", Log.getStackTraceString(e));
        }
    }

    public interface LogCallback {
        void print(String content);
    }
}
