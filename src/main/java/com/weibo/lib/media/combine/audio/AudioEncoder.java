/*
 * Encodes PCM chunks to AAC with MediaCodec and appends them to a file as a raw ADTS stream,
 * prefixing each frame with a 7-byte header. start() opens the file and the codec and must come
 * before encode(). encode() queues one chunk and writes only frames that are already ready. stop()
 * queues end-of-stream, drains with a 10 ms wait per poll, then closes everything. sampleRate and
 * channelCount are set by start() and read by drain() when it builds each ADTS header.
 */
package com.weibo.lib.media.combine.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.weibo.lib.media.util.AACUtil;
import com.weibo.lib.media.util.CodecUtil;
import com.weibo.lib.media.util.MediaUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * @class AudioEncoder
 * @desc 音频编码器
 */
public class AudioEncoder {

    private MediaCodec codec;
    private FileOutputStream outputStream;
    private String outputPath;
    /**
     * These defaults are overwritten by start(). They feed the ADTS header of every frame.
     */
    private int sampleRate = 44100;
    private int channelCount = 2;

    public AudioEncoder(String outputPath) {
        this.outputPath = outputPath;
    }

    public void start(int sampleRate, int channelCount) throws Exception {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        // FileOutputStream opened this way truncates any existing file at outputPath.
        outputStream = new FileOutputStream(outputPath);

        MediaFormat format = MediaUtil.createAudioFormat(sampleRate, 12, channelCount);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        // CONFIGURE_FLAG_ENCODE configures the codec as an AAC encoder rather than a decoder.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public void encode(byte[] buf, long pts) {
        // A timeout of -1 blocks until an input buffer is free.
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer buffer = CodecUtil.getInputBuffer(codec, inputIndex);
            buffer.clear();
            buffer.put(buf);
            codec.queueInputBuffer(inputIndex, 0, buf.length, pts, 0);
        }

        // A timeout of 0 writes only output that is already waiting. The rest is written by later
        // encode() calls or by stop().
        drain(0);
    }

    /**
     * Appends the ready AAC frames to the file; with a timeout above 0 it waits for output until
     * the end-of-stream frame.
     */
    private void drain(long timeoutUs) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        // With a timeout of 0 the loop ends at the first negative code. With a positive timeout it
        // polls again after format or buffer changes and stops only on INFO_TRY_AGAIN_LATER or
        // end-of-stream. For example, drain(10000) that gets INFO_OUTPUT_FORMAT_CHANGED enters the
        // loop and dequeues again.
        while (outputIndex >= 0 || (timeoutUs > 0 && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER)) {
            if (outputIndex < 0) {
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                continue;
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || bufferInfo.size == 0) {
                // The AudioSpecificConfig and the empty end-of-stream buffer carry no frame.
                codec.releaseOutputBuffer(outputIndex, false);
                // The end-of-stream buffer from stop() normally arrives here with size 0 and ends
                // the drain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                continue;
            }
            ByteBuffer buffer = CodecUtil.getOutputBuffer(codec, outputIndex);

            // 7-byte ADTS header followed by the encoded AAC frame
            byte[] outData = new byte[bufferInfo.size + 7];
            // The length passed is the whole frame including the header. For example, a 300-byte
            // AAC payload gives outData of 307 bytes, and 307 is the length given.
            AACUtil.addAdtsHeader(outData, outData.length, sampleRate, channelCount);
            // The payload is copied in after the 7 header bytes.
            buffer.get(outData, 7, bufferInfo.size);

            try {
                // A failed write is only logged. That frame is missing from the file, and encoding
                // continues.
                outputStream.write(outData, 0, outData.length);
            } catch (IOException e) {
                Log.w("AudioEncoder", Log.getStackTraceString(e));
            }

            codec.releaseOutputBuffer(outputIndex, false);
            // An end-of-stream flag on a buffer that carries data ends the drain after that frame
            // is written.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        }
    }

    /**
     * Ends the stream: the encoder gets end-of-stream, its last frames are written, then it is
     * released.
     */
    public void stop() {
        if (codec != null) {
            // drain(10000) runs only if the end-of-stream buffer could be queued.
            int inputIndex = codec.dequeueInputBuffer(-1);
            if (inputIndex >= 0) {
                codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(10000);
            }
        }
        // release() runs even when start() was never called, so an open stream is still closed.
        release();
    }

    /**
     * Nothing is drained here (stop() drains first). Only frames already taken out reach the file.
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
        }

        if (outputStream != null) {
            try {
                // The stream is flushed and closed even if stopping the codec had nothing to
                // drain.
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Log.w("AudioEncoder", Log.getStackTraceString(e));
            }
        }
    }
}
