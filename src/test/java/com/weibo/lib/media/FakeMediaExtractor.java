/*
 * Serves as a Robolectric shadow of MediaExtractor that replays tracks registered in a static
 * path-keyed map, and otherwise asks ffprobe about a real file. setDataSource picks the track list
 * and gives each track a read position at its first sample. selectTrack and unselectTrack keep the
 * selected set. Every read method calls getSampleTrackIndex, which picks the selected track whose
 * next sample has the earliest time, so samples come out interleaved by time. readSampleData,
 * getSampleTime and getSampleFlags only look at that sample, and only advance moves its track on
 * by one.
 */
package com.weibo.lib.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test shadow: a MediaExtractor over tracks registered by path, each a format and samples with
 * their times; another real file's tracks are read by ffprobe (formats only). Like the platform's, readSampleData writes at the offset and leaves the buffer's
 * position at the offset and its limit after the sample.
 */
@Implements(MediaExtractor.class)
public class FakeMediaExtractor {

    /**
     * One sample: the bytes readSampleData copies out, the time in microseconds used to interleave
     * tracks, and the flags getSampleFlags returns.
     */
    public static final class Sample {
        final byte[] data;
        final long timeUs;
        final int flags;

        public Sample(byte[] data, long timeUs, int flags) {
            this.data = data;
            this.timeUs = timeUs;
            this.flags = flags;
        }
    }

    /**
     * The samples are read in list order, but the read position for them is kept by the extractor,
     * not by the track.
     */
    public static final class Track {
        final MediaFormat format;
        final List<Sample> samples;

        public Track(MediaFormat format, List<Sample> samples) {
            this.format = format;
            this.samples = samples;
        }
    }

    /**
     * Shared by every extractor instance. A path added here wins over probing the disk, and adding
     * the same path again replaces its tracks.
     */
    private static final Map<String, List<Track>> FILES = new HashMap<>();

    public static void addFile(String path, List<Track> tracks) {
        FILES.put(path, tracks);
    }

    private List<Track> tracks = new ArrayList<>();
    /**
     * Next sample index for each track, parallel to tracks. A track is used up once its position
     * equals its sample count.
     */
    private int[] positions = new int[0];
    /**
     * Indices in selection order, and selectTrack refuses duplicates. When times tie, this order
     * decides which track reads first.
     */
    private final List<Integer> selected = new ArrayList<>();

    @Implementation
    protected void setDataSource(String path) throws java.io.IOException {
        // A registered path is served even when no file exists on disk. Otherwise probe returns
        // null for a missing file, which leads to the IOException.
        List<Track> file = FILES.containsKey(path) ? FILES.get(path) : probe(path);
        if (file == null) {
            throw new java.io.IOException("no such file " + path);
        }
        tracks = file;
        positions = new int[file.size()];
    }

    /** A real media file's tracks (type and length, no samples), as the host's ffprobe reads them. */
    private static List<Track> probe(String path) throws java.io.IOException {
        if (!new java.io.File(path).isFile()) {
            return null;
        }
        // Asks ffprobe for each stream's type and duration in seconds, one comma-separated line
        // per stream.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "csv=p=0", path).start();
        List<Track> tracks = new ArrayList<>();
        for (String line : new String(process.getInputStream().readAllBytes()).trim().split("\n")) {
            String[] stream = line.split(",");
            // Any stream not reported as video becomes an AAC audio format. Width, height, sample
            // rate and channel count are fixed values, not the file's own.
            MediaFormat format = stream[0].equals("video")
                    ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 0, 0)
                    : MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
            // Converts seconds to microseconds, so a duration of 2.5 becomes 2500000.
            format.setLong(MediaFormat.KEY_DURATION, (long) (Double.parseDouble(stream[1]) * 1_000_000));
            tracks.add(new Track(format, new ArrayList<>()));
        }
        return tracks;
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Returns a copy, so a caller that edits the format leaves the registered track unchanged.
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (!selected.contains(index)) {
            selected.add(index);
        }
    }

    @Implementation
    protected void unselectTrack(int index) {
        // Boxing with Integer.valueOf makes remove drop that value rather than the element at that
        // list position.
        selected.remove(Integer.valueOf(index));
    }

    /** The selected track whose next sample comes first, -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        // Only a strictly earlier time replaces best, so a tie keeps the track selected first. For
        // example, video at 40000 and audio at 23220 gives the audio track.
        int best = -1;
        for (int index : selected) {
            if (positions[index] < tracks.get(index).samples.size()
                    && (best < 0 || current(index).timeUs < current(best).timeUs)) {
                best = index;
            }
        }
        return best;
    }

    private Sample current(int index) {
        return tracks.get(index).samples.get(positions[index]);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return -1;
        }
        byte[] data = current(track).data;
        // clear resets the position and limit so the put at offset has the full capacity. Then the
        // limit is set to end at the sample and the position goes back to offset, so remaining()
        // equals the sample length.
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return false;
        }
        // Returns whether any selected track still has a sample, so advancing past the last sample
        // returns false.
        positions[track]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        return track < 0 ? -1 : current(track).timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        int track = getSampleTrackIndex();
        return track < 0 ? 0 : current(track).flags;
    }

    @Implementation
    protected void release() {
    }
}
