/*
 * Parses a little-endian RIFF/WAVE header into a WavFileHeader, walking chunks until the data
 * chunk, and leaves the stream at the first PCM byte so readData hands out raw samples in order.
 * openFile must come before readData, and closeFile ends the reading.
 */
package com.weibo.lib.media.combine.wav;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * @class WavFileReader
 * @desc 读取WAV音频：解析文件头，再读出PCM数据
 */
public class WavFileReader {

    private DataInputStream stream;
    private WavFileHeader header;

    /**
     * Opens the file and reads its header, up to the start of the PCM data; chunks other than
     * "fmt " and "data" are skipped.
     */
    public boolean openFile(String filePath) throws IOException {
        if (stream != null) {
            closeFile();
        }
        stream = new DataInputStream(new FileInputStream(filePath));
        header = readHeader();
        return header != null;
    }

    public WavFileHeader getHeader() {
        return header;
    }

    /**
     * Returns the number of bytes read, or -1 at the end of the data.
     */
    public int readData(byte[] buffer, int offset, int count) throws IOException {
        // Also -1 before openFile or after closeFile.
        if (stream == null) {
            return -1;
        }
        return stream.read(buffer, offset, count);
    }

    public void closeFile() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    private WavFileHeader readHeader() throws IOException {
        WavFileHeader h = new WavFileHeader();
        h.riffId = readId();
        h.chunkSize = readInt();
        h.waveId = readId();
        // Returns null, with the stream still open, when the first twelve bytes are not a
        // RIFF/WAVE preamble.
        if (!"RIFF".equals(h.riffId) || !"WAVE".equals(h.waveId)) {
            return null;
        }
        // Each pass reads an id and a size; a file that ends before a data chunk throws
        // EOFException from readFully.
        while (true) {
            String id = readId();
            int size = readInt();
            if ("fmt ".equals(id)) {
                h.fmtId = id;
                h.fmtSize = size;
                h.audioFormat = readShort();
                h.numChannels = readShort();
                h.sampleRate = readInt();
                h.byteRate = readInt();
                h.blockAlign = readShort();
                h.bitsPerSample = readShort();
                // The fields above take 16 bytes; any extension is skipped, e.g. fmtSize 18 skips
                // 2.
                skip(size - 16);
            } else if ("data".equals(id)) {
                h.dataId = id;
                h.dataSize = size;
                // Stops without reading the samples, so the stream sits at the first PCM byte.
                return h;
            } else {
                skip(size);
            }
        }
    }

    private void skip(int count) throws IOException {
        if (count > 0) {
            stream.skipBytes(count);
        }
    }

    private String readId() throws IOException {
        byte[] bytes = new byte[4];
        stream.readFully(bytes);
        return new String(bytes, "US-ASCII");
    }

    private int readInt() throws IOException {
        byte[] bytes = new byte[4];
        stream.readFully(bytes);
        // Example: bytes 44 AC 00 00 read as 0x0000AC44, which is 44100.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private short readShort() throws IOException {
        byte[] bytes = new byte[2];
        stream.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }
}
