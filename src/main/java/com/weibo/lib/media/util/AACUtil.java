package com.weibo.lib.media.util;

/**
 * ADTS framing for raw AAC frames, so that a bare .aac file can be read back.
 */
public class AACUtil {

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    /**
     * Writes a 7-byte ADTS header (MPEG-4, AAC LC, no CRC) at the start of packet; packetLength
     * counts the header and the frame after it. A rate not in the ADTS table is written as 44100.
     */
    public static void addAdtsHeader(byte[] packet, int packetLength, int sampleRate, int channelCount) {
        int profile = 2; // AAC LC
        // Index 4 is 44100, kept when sampleRate is not in the table.
        int freqIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                freqIndex = i;
                break;
            }
        }
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        // The profile field holds the object type minus one, so AAC LC (2) is written as 1. The
        // high bit of the 3-bit channel count also goes here.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (channelCount >> 2));
        // The 13-bit length (at most 8191) spans bytes 3 to 5. For example, 1000 splits into 0,
        // 125 and 0.
        packet[3] = (byte) (((channelCount & 3) << 6) + (packetLength >> 11));
        packet[4] = (byte) ((packetLength & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
