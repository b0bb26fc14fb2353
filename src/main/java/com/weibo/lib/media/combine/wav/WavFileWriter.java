package com.weibo.lib.media.combine.wav;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * @class WavFileWriter
 * @desc 生成WAV音频
 */
public class WavFileWriter {

    /**
     * Counts PCM payload bytes only, never the 44-byte header. closeFile() writes this count into the
     * header.
     */
    private int bytesWritten = 0;
    private DataOutputStream stream;
    private String filePath;

    /**
     * 打开工作文件
     *
     * @param wavFilePath   音频文件路径地址
     * @throws IOException  Exception
     */
    public synchronized boolean openFile(String wavFilePath, int sampleRate, int bitsPerSample, int numChannels) throws IOException {
        // Reopening finishes the previous file first, so its header sizes still get patched.
        if (stream != null) {
            closeFile();
        }
        // Kept so updateHeaderSizes() can reopen the file to patch the header.
        filePath = wavFilePath;
        // Reset so sizes from a previous file do not carry over.
        bytesWritten = 0;
        // FileOutputStream truncates any existing file at this path.
        stream = new DataOutputStream(new FileOutputStream(wavFilePath));
        // The header goes out with zero sizes because the data length is only known at closeFile().
        return writeHeader(sampleRate, bitsPerSample, numChannels);
    }

    /**
     * 关闭工作文件
     *
     * @return  boolean
     * @throws IOException  Exception
     */
    public synchronized boolean closeFile() throws IOException {
        // Stays true when no file is open.
        boolean ok = true;
        if (stream != null) {
            // The header must be patched before the stream is nulled, because updateHeaderSizes()
            // returns false once stream is null.
            ok = updateHeaderSizes();
            // DataOutputStream over FileOutputStream does not buffer, so every PCM byte is already
            // in the file when the header is patched through a second handle.
            stream.close();
            stream = null;
        }
        return ok;
    }

    /**
     * 写入PCM音频帧
     *
     * @param buffer    buffer
     * @param offset    offset
     * @param length    length
     * @return          boolean
     */
    public boolean writeData(byte[] buffer, int offset, int length) {
        // False before openFile() or after closeFile().
        if (stream == null) {
            return false;
        }
        try {
            stream.write(buffer, offset, length);
            // Counted only after the write succeeds, so a failed chunk never enters the header
            // sizes.
            bytesWritten += length;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 写入音频帧头
     *
     * @param sampleRate    采样率
     * @param bitsPerSample 采样位数
     * @param numChannels   声道数
     * @return              boolean
     */
    private boolean writeHeader(int sampleRate, int bitsPerSample, int numChannels) {
        if (stream == null) {
            return false;
        }
        WavFileHeader header = new WavFileHeader(sampleRate, bitsPerSample, numChannels);
        // Order and widths here fix the byte offsets that updateHeaderSizes() later seeks to.
        try {
            // Byte layout: 0 "RIFF", 4 RIFF size, 8 "WAVE", 12 "fmt ", 16 fmt size, 20 format, 22
            // channels, 24 sample rate, 28 byte rate, 32 block align, 34 bits, 36 "data", 40 data
            // size. That is 44 bytes in all. writeBytes emits the low byte of each char, so each
            // id takes 4 bytes.
            stream.writeBytes(header.riffId);
            stream.write(intToBytes(header.chunkSize), 0, 4);
            stream.writeBytes(header.waveId);
            stream.writeBytes(header.fmtId);
            stream.write(intToBytes(header.fmtSize), 0, 4);
            stream.write(shortToBytes(header.audioFormat), 0, 2);
            stream.write(shortToBytes(header.numChannels), 0, 2);
            stream.write(intToBytes(header.sampleRate), 0, 4);
            stream.write(intToBytes(header.byteRate), 0, 4);
            stream.write(shortToBytes(header.blockAlign), 0, 2);
            stream.write(shortToBytes(header.bitsPerSample), 0, 2);
            stream.writeBytes(header.dataId);
            stream.write(intToBytes(header.dataSize), 0, 4);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 更新音频文件头适应文件大小
     *
     * @return boolean
     */
    private boolean updateHeaderSizes() {
        if (stream == null) {
            return false;
        }
        try {
            // Mode "rw" opens the file without truncating it, so the PCM data is kept.
            RandomAccessFile target = new RandomAccessFile(filePath, "rw");
            // Offset 4 holds the RIFF size, which is the file length minus 8, i.e. data + 36. For
            // example, 1000 data bytes gives 1036.
            target.seek(4);
            target.write(intToBytes(bytesWritten + 36), 0, 4);
            // Offset 40 holds the data chunk size, right after the "data" tag at offset 36.
            target.seek(40);
            target.write(intToBytes(bytesWritten), 0, 4);
            target.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * int转小端字节码
     *
     * @param value int
     * @return bytes
     */
    private static byte[] intToBytes(int value) {
        // WAV stores multi-byte fields little-endian, while ByteBuffer defaults to big-endian.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value)
                .array();
    }

    /**
     * short转小端字节码
     *
     * @param value short
     * @return bytes
     */
    private static byte[] shortToBytes(short value) {
        // Little-endian, for the same reason as intToBytes.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value)
                .array();
    }
}
