package com.weibo.lib.media.combine.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.weibo.lib.media.util.AdtsUtil;
import com.weibo.lib.media.util.CodecUtil;
import com.weibo.lib.media.util.VideoProcessor;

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
    private int sampleRate = 44100;
    private int channelCount = 2;

    public AudioEncoder(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Rate and channel count are kept for the ADTS headers, so they must match the PCM passed to
     * encode().
     */
    public void start(int sampleRate, int channelCount) throws Exception {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        outputStream = new FileOutputStream(outputPath);

        MediaFormat format = VideoProcessor.createAudioFormat(sampleRate, 12, channelCount);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Blocks for a free input buffer, then appends every ready AAC frame to the file. Encoded
     * output can trail input by several calls.
     */
    public void encode(byte[] buf, long pts) {
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer buffer = CodecUtil.getInputBuffer(codec, inputIndex);
            buffer.clear();
            buffer.put(buf);
            codec.queueInputBuffer(inputIndex, 0, buf.length, pts, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputIndex >= 0) {
            ByteBuffer buffer = CodecUtil.getOutputBuffer(codec, outputIndex);

            // 7-byte ADTS header followed by the encoded AAC frame
            byte[] outData = new byte[bufferInfo.size + 7];
            // The ADTS length field includes the header itself, so the full length is passed. For
            // example, a 200-byte AAC frame gives 207.
            AdtsUtil.addAdtsHeader(outData, outData.length, sampleRate, channelCount);
            // Copies bufferInfo.size bytes from the buffer's current position into the space after
            // the header.
            buffer.get(outData, 7, bufferInfo.size);

            // A failed write is logged and that frame is dropped, while encoding continues.
            try {
                outputStream.write(outData, 0, outData.length);
            } catch (IOException e) {
                Log.w("AudioEncoder", Log.getStackTraceString(e));
            }

            codec.releaseOutputBuffer(outputIndex, false);
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Nothing is drained here. Only frames already taken out by encode() reach the file.
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
        }

        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Log.w("AudioEncoder", Log.getStackTraceString(e));
            }
        }
    }
}
