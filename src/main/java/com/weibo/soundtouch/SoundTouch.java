/*
 * Java side of the SoundTouch JNI binding (tempo and pitch change of 16-bit PCM). Its native
 * library, libsoundtouch.so, is not shipped with this build: here getInstance() throws, and the
 * callers treat that as a failed step.
 */
package com.weibo.soundtouch;

import android.util.Log;

public class SoundTouch {

    /**
     * False when the library failed to load. The native methods must not be called then, so every
     * path goes through getInstance's check.
     */
    private static final boolean LOADED;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("soundtouch");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("SoundTouch", "native library not available", e);
        }
        LOADED = loaded;
    }

    private static SoundTouch instance;

    /**
     * Set once per instance and passed to every native call.
     */
    private final long handle;

    private SoundTouch() {
        handle = nativeCreate();
    }

    /**
     * The shared instance; IllegalStateException when the native library is missing.
     */
    public static synchronized SoundTouch getInstance() {
        if (!LOADED) {
            throw new IllegalStateException("libsoundtouch is not available");
        }
        // One native object for the whole process. The method is synchronized so that concurrent
        // first calls create only one.
        if (instance == null) {
            instance = new SoundTouch();
        }
        return instance;
    }

    /** Describes the PCM that putBytes() will get; clears what was queued. */
    public void setup(int channels, int sampleRate, int bytesPerSample) {
        nativeSetup(handle, channels, sampleRate, bytesPerSample);
    }

    /** Tempo change in percent: +50 plays 1.5 times as fast, -50 half as fast. */
    public void setTempoChange(float percent) {
        nativeSetTempoChange(handle, percent);
    }

    /** Tempo as a factor: 1 is unchanged. */
    public void setTempo(float tempo) {
        nativeSetTempo(handle, tempo);
    }

    /** Pitch change in semitones. */
    public void setPitchSemiTones(float semiTones) {
        nativeSetPitchSemiTones(handle, semiTones);
    }

    /** Queues PCM bytes for processing. */
    public void putBytes(byte[] input) {
        // The whole array is queued, so it must hold exactly the bytes to process.
        nativePutBytes(handle, input, input.length);
    }

    /** Copies processed PCM into output; returns the byte count, 0 when none is ready. */
    public int getBytes(byte[] output) {
        // At most output.length bytes are written, and only the returned count of them is valid.
        return nativeGetBytes(handle, output, output.length);
    }

    /** Flushes the samples still held, so that getBytes() returns the tail. */
    public void finish() {
        nativeFinish(handle);
    }

    private static native long nativeCreate();

    private static native void nativeSetup(long handle, int channels, int sampleRate, int bytesPerSample);

    private static native void nativeSetTempoChange(long handle, float percent);

    private static native void nativeSetTempo(long handle, float tempo);

    private static native void nativeSetPitchSemiTones(long handle, float semiTones);

    private static native void nativePutBytes(long handle, byte[] input, int length);

    private static native int nativeGetBytes(long handle, byte[] output, int length);

    private static native void nativeFinish(long handle);
}
