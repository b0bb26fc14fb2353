package com.weibo.lib.media;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow: Robolectric's MediaMuxer (which writes the sample bytes to the file) that also
 * notes each sample's track, time and size.
 */
@Implements(MediaMuxer.class)
public class RecordingMediaMuxer extends ShadowMediaMuxer {

    /** {track, presentationTimeUs, size} per written sample, in order. */
    public static final List<long[]> SAMPLES = new ArrayList<>();

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer byteBuf,
                                                int offset, int size, long presentationTimeUs, int flags) {
        // Noted first, then passed to Robolectric's own implementation so the file still receives
        // the bytes. The size is recorded, not the offset.
        SAMPLES.add(new long[]{trackIndex, presentationTimeUs, size});
        ShadowMediaMuxer.nativeWriteSampleData(handle, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
    }
}
