/*
 * Holds the field values of the 44-byte PCM WAV header (RIFF, fmt and data chunks), which
 * WavFileWriter writes in field order. The three-argument constructor derives byteRate and
 * blockAlign. The no-argument constructor leaves both at 0.
 */
package com.weibo.lib.media.combine.wav;

/**
 * @class WavFileHeader
 * @desc WAV音频文件标准帧头
 */
public class WavFileHeader {

    public String riffId = "RIFF";
    /**
     * chunkSize and dataSize stay 0 here. WavFileWriter writes the real values into the file when
     * it closes it.
     */
    public int chunkSize = 0;
    public String waveId = "WAVE";

    public String fmtId = "fmt ";
    public int fmtSize = 16;
    public short audioFormat = 1;
    public short numChannels = 2;
    public int sampleRate = 44100;
    public int byteRate = 0;
    public short blockAlign = 0;
    public short bitsPerSample = 16;

    public String dataId = "data";
    public int dataSize = 0;

    public WavFileHeader() {
        
    }

    public WavFileHeader(int sampleRate, int bitsPerSample, int numChannels) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = (short) bitsPerSample;
        this.numChannels = (short) numChannels;

        // For 44100 Hz, 16 bits and 2 channels, byteRate is 44100*2*16/8 = 176400 and blockAlign
        // is 2*16/8 = 4.
        this.byteRate = this.sampleRate * this.numChannels * this.bitsPerSample / 8;
        this.blockAlign = (short) (this.numChannels * this.bitsPerSample / 8);
    }
}
