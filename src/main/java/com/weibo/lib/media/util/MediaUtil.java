/*
 * Builds H.264 and AAC formats for MediaCodec and runs file-level media jobs with MediaExtractor
 * and MediaMuxer: changing playback speed, pulling audio out as ADTS AAC or 16-bit WAV, muxing one
 * file's video with another file's audio, transcoding, reversing video, and reading durations and
 * metadata. findTracks feeds most of these jobs by locating the first video and first audio track.
 * Speed changes for files with audio run extractAacAudio, then changeAudioTempo (WAV decode,
 * SoundTouch, AAC encode), then muxVideoAndAudio, which respaces the copied video frames to fill
 * the new audio duration. Intermediate files go in the input's or output's directory, named with
 * System.nanoTime(). Jobs that process files report failure with a false return, logging any
 * exception they catch.
 */
package com.weibo.lib.media.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import com.weibo.ffmpeg.cmd.FFmpegExecutor;
import com.weibo.lib.media.combine.audio.AudioDecoder;
import com.weibo.lib.media.combine.audio.AudioEncoder;
import com.weibo.lib.media.combine.video.Callback;
import com.weibo.lib.media.combine.video.VideoDecoder;
import com.weibo.lib.media.combine.video.VideoEncoder;
import com.weibo.lib.media.combine.wav.WavFileHeader;
import com.weibo.lib.media.combine.wav.WavFileReader;
import com.weibo.lib.media.combine.wav.WavFileWriter;
import com.weibo.lib.media.transcode.AudioTrackTranscoder;
import com.weibo.lib.media.transcode.QueuedMuxer;
import com.weibo.lib.media.transcode.VideoTrackTranscoder;
import com.weibo.soundtouch.SoundTouch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds no state; every method is static, and callers pass file paths and get back booleans,
 * durations or small result objects.
 */
public class MediaUtil {

    /**
     * Result of findTracks, holding the first video track and the first audio track it found. A
     * missing side keeps index -1 and null format and mime. The private constructor means only
     * code in MediaUtil creates instances.
     */
    public static class Track {
        public int videoTrackIndex;
        public int audioTrackIndex;
        public MediaFormat videoFormat;
        public MediaFormat audioFormat;
        public String videoMime;
        public String audioMime;

        private Track() {
        }
    }

    /**
     * Rounds n up to the next multiple of 16. For example 1080 % 16 = 8, so the result is 1080 /
     * 16 * 16 + 16 = 1088, while 720 is returned unchanged. Zero is returned as is, and so is a
     * negative n, because its remainder is never above 0.
     */
    private static int alignTo16(int n) {
        if (n % 16 > 0) {
            return n/16*16+16;
        }

        return n;
    }

    /**
     * The format uses the Surface color format, so the encoder takes its frames from an input
     * Surface. Aligning here and again in the next method gives the same result, because an
     * aligned value stays the same.
     */
    public static MediaFormat createVideoFormat(int width, int height) {
        return createVideoFormatWithColor(alignTo16(width), alignTo16(height),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

    public static MediaFormat createVideoFormatWithColor(int width, int height, int colorFormat) {
        // Bit rate comes from the unaligned size: 1280 x 720 gives 9,216,000 bit/s. The int
        // product overflows only above about 214 million pixels.
        int bitRate = width * height * 10;
        return buildVideoFormat(alignTo16(width), alignTo16(height), bitRate,  colorFormat);
    }

    /**
     * Width and height are used exactly as given, with no alignment. The frame rate is fixed at
     * 24, and a 1-second I-frame interval asks for a keyframe every second.
     */
    public static MediaFormat buildVideoFormat(int width, int height, int bitRate, int colorFormat) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    /**
     * The format is always AAC-LC at 96 kbit/s, with input buffers of up to 256 KiB. The channel
     * mask and the channel count are both taken from the caller, and they should describe the same
     * layout.
     */
    public static MediaFormat createAudioFormat(int sampleRate, int channelMask, int channelCount) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024);
        return format;
    }

    public static Track findTracks(MediaExtractor extractor) {
        // Tracks are scanned in index order and only the first track of each kind is kept, so
        // later video or audio tracks are ignored.
        Track result = new Track();
        result.videoTrackIndex = -1;
        result.audioTrackIndex = -1;

        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (result.videoTrackIndex < 0 && mime.startsWith("video/")) {
                result.videoTrackIndex = i;
                result.videoMime = mime;
                result.videoFormat = format;
            } else if (result.audioTrackIndex < 0 && mime.startsWith("audio/")) {
                result.audioTrackIndex = i;
                result.audioMime = mime;
                result.audioFormat = format;
            }
            // Stops scanning once both kinds are found; the remaining tracks are never read.
            if (result.videoTrackIndex >= 0 && result.audioTrackIndex >= 0)
                break;
        }

        // Null is returned only when neither kind exists. Otherwise one side may still be -1 or
        // null, so each caller must check the side it uses.
        if (result.videoTrackIndex < 0 && result.audioTrackIndex < 0) {
            Log.e("ExtractorUtil", "Not found video/audio track.");
            return null;
        }

        return result;
    }

    /**
     * Changes audio tempo without changing pitch. It decodes input to a temporary WAV, runs the
     * PCM through SoundTouch into a second WAV, and then encodes that WAV to AAC at output. A
     * factor of 1.0 or 0 is refused with false, and no file is written.
     */
    private static boolean changeAudioTempo(String input, String output, float tempoChange) {
        if (tempoChange == 1.0 || tempoChange == 0)
            return false;

        // Temporary files go in output's parent directory, so output must contain a '/'. Otherwise
        // lastIndexOf returns -1 and substring throws, and this happens outside the try block.
        String tempFile = output.substring(0, output.lastIndexOf("/"));
        // The _1 and _2 suffixes keep the two names distinct even if both nanoTime calls return
        // the same value.
        String srcWav = tempFile + "/" + System.nanoTime() + "_1.wav";
        String dstWav = tempFile + "/" + System.nanoTime() + "_2.wav";

        /** audio decode aac --> wav */
        if (!extractAudioToWav(input, srcWav))
            return false;

        try {
            WavFileReader wavReader = new WavFileReader();
            wavReader.openFile(srcWav);
            WavFileHeader wavFileHeader = wavReader.getHeader();
            // Channel count, rate and sample width from the source header are reused for the
            // writer and SoundTouch, so the processed WAV keeps the source layout.
            short c = wavFileHeader.numChannels;
            int sampleRate = wavFileHeader.sampleRate;
            short bitsPerSample = wavFileHeader.bitsPerSample;

            WavFileWriter wavWriter = new WavFileWriter();
            wavWriter.openFile(dstWav, sampleRate, bitsPerSample, c);

            SoundTouch soundTouch = SoundTouch.getInstance();
            // The third argument is bytes per sample, so 16-bit PCM gives 16 / 8 = 2.
            soundTouch.setup(c, sampleRate, bitsPerSample/8);
            // The factor is passed as a percentage change: 1.5 becomes 50 and 0.8 becomes -20.
            soundTouch.setTempoChange((tempoChange - 1.0f)*100);

            /** soundtouch handle pcm wav -> wav */
            int len;
            int read;
            byte[] array = new byte[4096];
            // Only the bytes the last read returned are fed in.
            while ((read = wavReader.readData(array, 0, array.length)) > 0) {
                // The copy is needed because array is reused just below as the buffer that
                // receives processed output. Without it, that output could overwrite input
                // SoundTouch has not consumed yet.
                soundTouch.putBytes(Arrays.copyOf(array, read));
                // Drains whatever processed bytes are ready after each put, until getBytes returns
                // 0, so the buffered output stays small.
                do {
                    len = soundTouch.getBytes(array);
                    wavWriter.writeData(array, 0, len);
                } while (len != 0);
            }
            // finish releases the samples SoundTouch still holds, and the loop below drains them
            // into the WAV.
            soundTouch.finish();
            do {
                len = soundTouch.getBytes(array);
                wavWriter.writeData(array, 0, len);
            } while (len != 0);

            // Both WAV files are closed here, before dstWav is reopened below as the encoder's
            // input.
            wavReader.closeFile();
            wavWriter.closeFile();

            /** audio encode wav -> aac */
            AudioEncoder ae = new AudioEncoder(output);
            // The encoder takes the source WAV's sample rate and channel count, which the
            // processed WAV shares.
            ae.start(sampleRate, c);

            WavFileReader wavReader2 = new WavFileReader();
            wavReader2.openFile(dstWav);
            while ((read = wavReader2.readData(array, 0, array.length)) > 0) {
                // Timestamps come from the wall clock in microseconds rather than from the count
                // of samples written. They only grow between calls.
                ae.encode(Arrays.copyOf(array, read), System.nanoTime() / 1000);
            }

            wavReader2.closeFile();
            ae.stop();

            (new File(srcWav)).delete();
            (new File(dstWav)).delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /** change both video and audio of the input file */
    public static boolean changeMediaSpeed(String input, String output, float tempoChange, Context context) {
        // Returns false for a factor of 1.0 or 0 before any file is touched.
        if (tempoChange == 1.0 || tempoChange == 0)
            return false;

        // With an audio track, the audio is re-timed and the video is respaced to fit it. Without
        // one, only the video frames are respaced.
        boolean audio = hasAudioTrack(input);
        if (audio) {
            /** handle audio */
            /** input --> video + audio */
            String tempFile = input.substring(0, input.lastIndexOf("/"));
            // Temporary AAC files sit in the input's directory, so input must contain a '/'.
            String sourceAac = tempFile + "/" + System.nanoTime() + "_1.aac";
            String changeAac = tempFile + "/" + System.nanoTime() + "_2.aac";

            boolean success = false;
            try {
                // Each step runs only if the previous one succeeded, through the && short-circuit.
                // The finally block deletes both temporary files whether or not the chain
                // succeeds.
                success = extractAacAudio(input, sourceAac);
                success = success && changeAudioTempo(sourceAac, changeAac, tempoChange);
                success = success && muxVideoAndAudio(input, changeAac, output);
            } finally {
                (new File(sourceAac)).delete();
                (new File(changeAac)).delete();
            }

            return success;
        } else {
            /** only handle video */
            return changeVideoSpeed(input, output, tempoChange);
        }
    }

    /** extract mp4 audio track,  mp4 -> aac */
    public static boolean extractAacAudio(String input, String output) {
        // Copies the first audio track's compressed samples to output without decoding. Each
        // sample gets a 7-byte ADTS header, so the result is a raw .aac stream that other readers
        // can parse.
        MediaExtractor audioExtractor = new MediaExtractor();
        FileOutputStream fos = null;
        try {
            audioExtractor.setDataSource(input);
            Track track = findTracks(audioExtractor);
            if (track == null)
                return false;

            // These values are written into every ADTS header.
            int sampleRate = track.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = track.audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Each sample must fit in 256 KiB.
            int maxBufferSize = 256 * 1024;
            ByteBuffer audioByteBuffer = ByteBuffer.allocate(maxBufferSize);

            audioExtractor.selectTrack(track.audioTrackIndex);
            fos = new FileOutputStream(output);
            while (true) {
                int readSampleCount = audioExtractor.readSampleData(audioByteBuffer, 0);
                if (readSampleCount < 0) {
                    break;
                }

                // Seven bytes is the ADTS header size without CRC. buffer.length, header included,
                // is passed as the frame length, so a 371-byte sample becomes a 378-byte frame.
                byte[] buffer = new byte[readSampleCount + 7];
                AACUtil.addAdtsHeader(buffer, buffer.length, sampleRate, channelCount);
                audioByteBuffer.get(buffer, 7, readSampleCount);
                fos.write(buffer, 0, buffer.length);

                // Resets position and limit so the next readSampleData starts at offset 0.
                audioByteBuffer.clear();
                audioExtractor.advance();
            }
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return false;
        } finally {
            // The extractor is released and the stream flushed and closed on every path, including
            // failure.
            audioExtractor.release();
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    Log.w("MediaUtil", e);
                }
            }
        }

        return true;
    }

    /**
     * Runs two FFmpeg steps through FFmpegExecutor: it converts the input to an intermediate MP4
     * in the input's directory, then applies filter from that MP4 into output. A zero return code
     * means success for each step.
     */
    public static boolean transcodeWithFfmpeg(String input, String output, String filter, Context context) {
        FFmpegExecutor ffmpeg = FFmpegExecutor.getInstance(context);
        /** input --> mp4 */
        String temp = input.substring(0, input.lastIndexOf("/"));
        String mp4temp = temp + "/" + System.nanoTime() + ".mp4";
        if (ffmpeg.convertToMp4(input, mp4temp) != 0) {
            return false;
        }

        /** mp4 --> filter --> output */
        boolean success = (ffmpeg.applyFilter(mp4temp, output, filter) == 0);

        (new File(mp4temp)).delete();

        return success;
    }

    /**
     * Copies the first video track of video and the first audio track of audio into an MP4 at
     * output without re-encoding. Audio keeps its own timestamps, and video timestamps are
     * rewritten so the frames spread evenly across the audio duration.
     */
    public static boolean muxVideoAndAudio(String video, String audio, String output) {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(video);
            Track track = findTracks(videoExtractor);
            if (track == null)
                return false;
            // The video buffer is sized from KEY_MAX_INPUT_SIZE, and the same buffer is reused for
            // audio samples. getInteger throws when the key is absent, which ends in a false
            // return.
            int videoMaxBufferSize = track.videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

            audioExtractor.setDataSource(audio);
            Track track2 = findTracks(audioExtractor);
            if (track2 == null)
                return false;
            long audioDurationUs = track2.audioFormat.getLong(MediaFormat.KEY_DURATION);
            MediaFormat audioFormat = track2.audioFormat;
            // Makes the AAC config available under csd-0, the key the muxer's addTrack reads.
            fixAacCodecSpecificData(audioFormat);

            MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer needs every track added before start and no track added after it.
            final int videoTrack = muxer.addTrack(track.videoFormat);
            final int audioTrack = muxer.addTrack(audioFormat);
            muxer.start();

            ByteBuffer inputByteBuffer = ByteBuffer.allocate(videoMaxBufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            boolean firstSample = true;

            long perFrameSpanUs;
            if (track.videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                long videoDurationUs = track.videoFormat.getLong(MediaFormat.KEY_DURATION);
                int fps = track.videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                // Frames are spaced so that all video frames together last as long as the audio.
                // With 10 s of audio, 20 s of video at 30 fps: 10,000,000 * 1e6 / (30 *
                // 20,000,000) = 16,666 us, and 600 frames x 16,666 us is about 10 s.
                perFrameSpanUs = (long)(audioDurationUs*1E06F / (fps*videoDurationUs));
            } else {
                // Without a frame rate, the audio duration is divided by the counted video
                // samples: 10,000,000 us over 300 samples gives 33,333 us.
                perFrameSpanUs = (long)(audioDurationUs*1.0f / countSamples(videoExtractor, track.videoTrackIndex));
            }

            // Selected here, after countSamples, which selects and unselects the same track
            // itself.
            videoExtractor.selectTrack(track.videoTrackIndex);
            while (true) {
                int sampleCount = videoExtractor.readSampleData(inputByteBuffer, 0);
                if (sampleCount < 0) {
                    break;
                }

                bufferInfo.size = sampleCount;
                bufferInfo.offset = 0;
                bufferInfo.flags = videoExtractor.getSampleFlags();
                // The first sample takes the extractor's time. Every later sample is spaced by
                // perFrameSpanUs, which rewrites the video timing.
                if (firstSample) {
                    firstSample = false;
                    bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                } else {
                    bufferInfo.presentationTimeUs += perFrameSpanUs;
                }
                muxer.writeSampleData(videoTrack, inputByteBuffer, bufferInfo);
                videoExtractor.advance();
            }

            // Audio is written after all video. Each sample keeps the extractor's own timestamp,
            // so the new tempo set earlier is preserved.
            audioExtractor.selectTrack(track2.audioTrackIndex);
            while (true) {
                int sampleCount = audioExtractor.readSampleData(inputByteBuffer, 0);
                if (sampleCount < 0) {
                    break;
                }

                outputBufferInfo.size = sampleCount;
                outputBufferInfo.offset = 0;
                outputBufferInfo.flags = audioExtractor.getSampleFlags();
                outputBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();

                muxer.writeSampleData(audioTrack, inputByteBuffer, outputBufferInfo);

                audioExtractor.advance();
            }

            // stop finalizes the MP4; the output is not complete until it returns.
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return false;
        } finally {
            videoExtractor.release();
            audioExtractor.release();
        }

        return true;
    }

    /**
     * Decodes the first audio track to PCM and writes it as a WAV file with the source sample rate
     * and channel count. The sample width is always 16 bits.
     */
    public static boolean extractAudioToWav(String input, String output) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);
            Track track = findTracks(extractor);
            if (track == null)
                return false;

            int sampleRate = track.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = track.audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            WavFileWriter wavWriter = new WavFileWriter();
            wavWriter.openFile(output, sampleRate, 16, channelCount);

            AudioDecoder  ad = new AudioDecoder(track.audioMime, track.audioFormat);
            // The decoder hands back decoded PCM chunks, which are appended in the order they
            // arrive.
            ad.setCallback((data, presentTime) -> {
                wavWriter.writeData(data, 0, data.length);
            });

            int maxBufferSize = 256 * 1024;
            ByteBuffer audioByteBuffer = ByteBuffer.allocate(maxBufferSize);

            extractor.selectTrack(track.audioTrackIndex);
            while (true) {
                int sampleCount = extractor.readSampleData(audioByteBuffer, 0);
                if (sampleCount < 0) {
                    break;
                }

                long pts = extractor.getSampleTime();
                // Copies exactly sampleCount bytes, so the decoder never sees stale bytes from a
                // larger earlier sample.
                byte[] buffer = new byte[sampleCount];
                audioByteBuffer.get(buffer);

                ad.decode(buffer, pts);

                audioByteBuffer.clear();
                extractor.advance();
            }

            // The decoder's last chunks come out after end-of-stream. The WAV writer is only closed
            // on success. An exception leaves it open.
            ad.signalEndOfStream();
            ad.release();
            wavWriter.closeFile();
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return false;
        } finally {
            extractor.release();
        }

        return true;
    }

    /**
     * Writes only the first video track of input to output, unchanged in content, with timestamps
     * respaced for tempoChange. Any audio is dropped.
     */
    private static boolean changeVideoSpeed(String input, String output, float tempoChange) {
        MediaExtractor videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(input);
            Track track = findTracks(videoExtractor);
            if (track == null)
                return false;
            int videoMaxBufferSize = track.videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            long perFrameSpanUs;
            if (track.videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                float fps = track.videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                // With a frame rate, the span is one second divided by fps times the factor: 30
                // fps at 2.0 gives 1,000,000 / 60 = 16,666 us, so playback runs twice as fast.
                perFrameSpanUs = (long) (1000000 / (fps * tempoChange));
            } else {
                long videoDurationUs = track.videoFormat.getLong(MediaFormat.KEY_DURATION);
                // Without a frame rate, duration is divided by samples times the factor: 10 s, 300
                // samples, factor 2 gives 10,000,000 / 600 = 16,666 us.
                perFrameSpanUs = (long)(videoDurationUs / (countSamples(videoExtractor, track.videoTrackIndex)*tempoChange));
            }

            MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            final int videoTrack = muxer.addTrack(track.videoFormat);
            muxer.start();

            ByteBuffer inputByteBuffer = ByteBuffer.allocate(videoMaxBufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean firstSample = true;

            videoExtractor.selectTrack(track.videoTrackIndex);
            while (true) {
                int sampleCount = videoExtractor.readSampleData(inputByteBuffer, 0);
                if (sampleCount < 0) {
                    break;
                }

                bufferInfo.size = sampleCount;
                bufferInfo.offset = 0;
                bufferInfo.flags = videoExtractor.getSampleFlags();
                if (firstSample) {
                    firstSample = false;
                    bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                } else {
                    bufferInfo.presentationTimeUs += perFrameSpanUs;
                }
                muxer.writeSampleData(videoTrack, inputByteBuffer, bufferInfo);
                videoExtractor.advance();
            }

            // The track is unselected before the muxer stops.
            videoExtractor.unselectTrack(track.videoTrackIndex);
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return false;
        } finally {
            videoExtractor.release();
        }

        return true;
    }

    /**
     * Re-encodes the first video track to H.264 at width x height, and re-encodes the first audio
     * track to AAC when present, through track transcoders that share one QueuedMuxer. Video bit
     * rate is the source bit rate scaled by tempoChange.
     */
    public static boolean transcodeVideo(String input, String out, int width, int height,
                                         float tempoChange) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);
            Track vt = findTracks(extractor);

            // get rotation
            int rotation = 0;
            // A missing video track fails the call, even when audio exists.
            if (vt == null || vt.videoFormat == null) {
                return false;
            } else if (vt.videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = vt.videoFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                // When the track format has no rotation key, the retriever's metadata is used
                // instead.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(input);
                    String rotationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    // Missing metadata makes parseInt throw a NumberFormatException, a
                    // RuntimeException. It is caught and logged, and rotation stays 0.
                    rotation = Integer.parseInt(rotationStr);
                } catch (RuntimeException e) {
                    Log.w("MediaUtil", e);
                } finally {
                    mmr.release();
                }
            }

            // For portrait sources the requested size is swapped with XOR: 1280 x 720 becomes 720
            // x 1280.
            if (rotation == 90 || rotation == 270) {
                width = width ^ height;
                height = width ^ height;
                width = width ^ height;
            }

            Metadata metadata = getMetadata(input);
            // For example, a 2,000,000 bit/s source with factor 1.5 gives 3,000,000. getMetadata
            // passes 1 as the bit-rate fallback, so a source with no bit rate gives a bit rate
            // near zero.
            int bitRate = (int)(tempoChange*metadata.bitrate);
            // The size is passed without 16-alignment, unlike in createVideoFormat.
            MediaFormat outputVideoFormat = buildVideoFormat(width,
                    height, bitRate, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            MediaMuxer muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            QueuedMuxer queuedMuxer = new QueuedMuxer(muxer);

            if (vt.audioFormat != null) {
                // Missing source keys fall back to 44,100 Hz, a stereo channel mask and 2
                // channels.
                MediaFormat outAudioFormat = createAudioFormat(
                        getIntOrDefault(vt.audioFormat, MediaFormat.KEY_SAMPLE_RATE, 44100),
                        getIntOrDefault(vt.audioFormat, MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO),
                        getIntOrDefault(vt.audioFormat, MediaFormat.KEY_CHANNEL_COUNT, 2));

                queuedMuxer.setMode(QueuedMuxer.MODE_VIDEO_AUDIO);
                VideoTrackTranscoder vte = new VideoTrackTranscoder(extractor,
                        vt.videoTrackIndex, outputVideoFormat, queuedMuxer);
                AudioTrackTranscoder ate = new AudioTrackTranscoder(extractor,
                        vt.audioTrackIndex, outAudioFormat, queuedMuxer);
                // Both transcoders share one extractor and one QueuedMuxer, and both are set up
                // before stepping starts.
                vte.setup();
                ate.setup();

                boolean check;
                while (!vte.isFinished() || !ate.isFinished()) {
                    // the audio pipeline is only stepped when the video pipeline made no progress
                    check = vte.stepPipeline() || ate.stepPipeline();
                    if (!check) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Transcoders are released before the muxer is stopped below.
                vte.release();
                ate.release();
            } else {
                // The muxer is set to expect a single video track.
                queuedMuxer.setMode(QueuedMuxer.MODE_VIDEO_ONLY);
                VideoTrackTranscoder vte = new VideoTrackTranscoder(extractor,
                        vt.videoTrackIndex, outputVideoFormat, queuedMuxer);
                vte.setup();

                boolean check;
                while (!vte.isFinished()) {
                    check = vte.stepPipeline();
                    if (!check) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                vte.release();
            }

            // finish
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return false;
        } finally {
            extractor.release();
        }

        return true;
    }

    /**
     * Decodes every video frame to a raw YUV file beside output, then re-encodes the frames from
     * last to first with evenly spaced timestamps starting at 0. The source's own timing, and any
     * audio, are dropped.
     */
    public static boolean reverseVideo(String input, String output) {
        MediaExtractor extractor = new MediaExtractor();

        // The temporary file name comes from output without its extension, so output must contain
        // a '.'.
        String yuvFile = output.substring(0, output.lastIndexOf("."))
                + "_" + System.nanoTime() + ".yuv";

        QueuedMuxer queuedMuxer;
        VideoEncoder videoEncoder = null;
        MediaMuxer muxer = null;
        RandomAccessFile accessFile = null;
        try {
            extractor.setDataSource(input);
            Track vt = findTracks(extractor);
            if (vt == null)
                return false;

            // Speed 1 gives the source's own frame spacing, for example 33,333 us at 30 fps.
            long perFrameSpanUs = computeFrameDurationUs(extractor, vt,1);

            Log.d("MediaUtil", "Decode format:" + vt.videoFormat);
            FileOutputStream fos = new FileOutputStream(yuvFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            // One-element arrays act as mutable counters, because the anonymous callback can only
            // capture effectively final locals.
            int frameCount[] = new int[1];
            int frameSize[] = new int[1];
            VideoDecoder  vd = new VideoDecoder(extractor, vt.videoTrackIndex);
            vd.decode(new Callback() {

                // Allocated once, with the first frame's size. get(buf) reads exactly buf.length
                // bytes, so each frame is written at that fixed size.
                private byte[] buf;

                @Override
                public void onCallback(ByteBuffer byteBuffer,
                                       MediaCodec.BufferInfo bufferInfo) {
                    if (buf == null) {
                        buf = new byte[bufferInfo.size];
                    }
                    byteBuffer.get(buf);
                    try{
                        bos.write(buf);
                        bos.flush();
                    } catch (Exception e) {
                    }

                    frameCount[0]++;
                    // frameSize ends up as the last frame's size, and the reader below uses it as
                    // the stride between frames in the file.
                    frameSize[0] = bufferInfo.size;
                }
            });

            // The decoder's output format carries the stride and slice-height keys that
            // alignResolution reads.
            MediaFormat actualFormat = vd.getOutputFormat();
            Log.d("MediaUtil", "Actual format:" + actualFormat);

            vd.release();

            // Streams are closed so the file can be reopened below for random-access reads.
            bos.close();
            fos.close();
            Log.i("MediaUtil", "Decode finish:" + yuvFile);
            Log.i("MediaUtil", "frame count:" + frameCount[0] + " frame size:" + frameSize[0]);

            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            queuedMuxer = new QueuedMuxer(muxer);
            queuedMuxer.setMode(QueuedMuxer.MODE_VIDEO_ONLY);

            int width, height;
            Size align;

            // The encoder takes raw byte buffers in this color format rather than a Surface.
            int colorFormat = CodecUtil.getColorFormat();
            Log.d("MediaUtil", "colorFormat:" + colorFormat);

            width = vt.videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            // With crop keys, the visible width is right + 1 - left: a crop from 0 to 1919 gives
            // 1920.
            if (vt.videoFormat.containsKey(MediaFormat.KEY_CROP_LEFT)
                    && vt.videoFormat.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                width = vt.videoFormat.getInteger(MediaFormat.KEY_CROP_RIGHT)
                        + 1 - vt.videoFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
            }

            height = vt.videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            if (vt.videoFormat.containsKey(MediaFormat.KEY_CROP_TOP)
                    && vt.videoFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                height = vt.videoFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM)
                        + 1 - vt.videoFormat.getInteger(MediaFormat.KEY_CROP_TOP);
            }

            // Finds the padded layout whose 4:2:0 byte size equals one decoded frame.
            align = alignResolution(actualFormat, width, height, frameSize[0]);

            // Only the width is aligned to 16. The height stays as alignResolution returned it.
            width = alignTo16(align.width);
            height = align.height;
            Log.d("MediaUtil", "reverse resolution:" + width + "x" + height);
            MediaFormat encodeFormat = buildVideoFormat(width, height, width * height * 10, colorFormat);
            // Each encoder input buffer must hold one whole raw frame.
            encodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize[0]);

            videoEncoder = new VideoEncoder(encodeFormat, queuedMuxer);
            // Encoded output goes straight to the queued muxer as video samples.
            videoEncoder.setCallback((data, info) -> {
                queuedMuxer.writeSampleData(QueuedMuxer.SampleType.VIDEO, data, info);
            });

            long ptsOffset = 0L;
            accessFile = new RandomAccessFile(yuvFile,"r");
            byte[] buffer = new byte[frameSize[0]];
            // Walks the frames from last to first so the output plays backwards, frame 0 included.
            // Each frame starts at i * frameSize, which assumes every decoded frame has the same
            // size.
            for (int i = frameCount[0]-1; i >= 0; i--) {
                // The long cast keeps the offset from overflowing int: frame 1000 x 3,133,440
                // bytes is about 3.1 billion.
                accessFile.seek((long)i * frameSize[0]);
                accessFile.read(buffer, 0, frameSize[0]);

                videoEncoder.encodeFrame(buffer, buffer.length, ptsOffset);

                ptsOffset += perFrameSpanUs;
            }
            // End of stream lets the encoder hand out the frames it still holds.
            videoEncoder.signalEndOfStream();
        } catch (Exception e) {
            Log.w("MediaUtil", Log.getStackTraceString(e));
            return false;
        } finally {
            // Cleanup runs on success and failure alike: extractor, encoder, file handle, muxer,
            // then the YUV file.
            extractor.release();

            if (videoEncoder != null) {
                videoEncoder.release();
            }
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    Log.w("MediaUtil", Log.getStackTraceString(e));
                }
            }

            // The muxer is stopped only here, so a successful run also finishes its output in this
            // block. An exception from stop is logged.
            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    Log.w("MediaUtil", Log.getStackTraceString(e));
                }
            }

            (new File(yuvFile)).delete();
        }

        return true;
    }

    /**
     * Returns the stride and slice height of a YUV 4:2:0 frame of size bytes, where size = stride
     * x sliceHeight x 3 / 2. Values the decoder reports are used; otherwise padding to a power of
     * two from 16 to 128 is tried.
     */
    private static Size alignResolution(MediaFormat format, int width, int height, int size) {
        Log.i("MediaUtil", "before align:" + width + "x" + height);

        int stride = 0;
        if (format.containsKey("stride")) {
            stride = format.getInteger("stride");
        }

        int sliceHeight = 0;
        if (format.containsKey("slice-height")) {
            sliceHeight = format.getInteger("slice-height");
        }

        // Searching happens only when no slice height was reported. A reported slice height is
        // kept as it is.
        if (sliceHeight == 0) {
            if (stride == 0) {
                boolean found = false;
                // The loop tries stride padding i and height padding j, with j no larger than i.
                // For 1920 x 1080 and size 3,133,440, the first try (16, 16) gives 1920 x 1088,
                // and 1920 x 1088 x 3 / 2 matches.
                for (int i = 16; i <= 128; i <<= 1) {
                    for (int j = 16; j <= i; j <<= 1) {
                        stride = ((width-1)/i+1)*i;
                        sliceHeight = ((height-1)/j+1)*j;
                        if (stride*sliceHeight*3/2 == size) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }
            } else {
                // With a known stride, only the height padding is searched.
                for (int i = 16; i <= 128; i <<= 1) {
                    sliceHeight = ((height-1)/i+1)*i;
                    if (stride*sliceHeight*3/2 == size) {
                        break;
                    }
                }
            }

            // If no padding matches, the unpadded width and height are used.
            if (stride*sliceHeight*3/2 != size) {
                stride = width;
                sliceHeight = height;
            }
        }

        // An exact unpadded match overrides any reported or found values.
        if (width*height*3/2 == size) {
            stride = width;
            sliceHeight = height;
        }

        Log.i("MediaUtil", "after align:" + stride + "x" + sliceHeight);

        return new Size(stride, sliceHeight);
    }

    /**
     * Returns the first video track's duration in microseconds. It returns 0 when there is no
     * video track, and 0 when the key is missing or the file cannot be opened, since those
     * exceptions are caught.
     */
    public static long getVideoDurationUs(String input) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);

            int videoTrackIndex = -1;
            MediaFormat videoFormat = null;
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    videoTrackIndex = i;
                    videoFormat = format;
                    break;
                }
            }

            if (videoTrackIndex >= 0) {
                return videoFormat.getLong(MediaFormat.KEY_DURATION);
            }

            return 0;
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * Returns the first audio track's duration in microseconds, or 0 when there is no audio track
     * or an exception is caught.
     */
    public static long getAudioDurationUs(String input) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);

            int audioTrackIndex = -1;
            MediaFormat audioFormat = null;
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = format;
                    break;
                }
            }

            if (audioTrackIndex >= 0) {
                return audioFormat.getLong(MediaFormat.KEY_DURATION);
            }

            return 0;
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * Uses the same formula as changeVideoSpeed: 1,000,000 / (fps x speed), or duration / (samples
     * x speed) when no frame rate is known.
     */
    private static long computeFrameDurationUs(MediaExtractor extractor,Track track , float speed) {
        long perFrameSpanUs;
        if (track.videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            float fps = track.videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            perFrameSpanUs = (long) (1000000 / (fps * speed));
        } else {
            long videoDurationUs = track.videoFormat.getLong(MediaFormat.KEY_DURATION);
            perFrameSpanUs = (long)(videoDurationUs / (countSamples(extractor, track.videoTrackIndex)*speed));

        }
        return perFrameSpanUs;
    }

    /**
     * Counts a track's samples by reading each one into a 256 KiB buffer. The track is selected
     * for the count and unselected afterwards, so callers select it again before reading it.
     */
    private static int countSamples(MediaExtractor extractor, int videoTrackIndex) {
        extractor.selectTrack(videoTrackIndex);
        int sampleCount = 0;
        ByteBuffer inputByteBuffer = ByteBuffer.allocate(256*1024);
        while (extractor.readSampleData(inputByteBuffer, 0) >= 0) {
            sampleCount++;
            extractor.advance();
        }
        extractor.unselectTrack(videoTrackIndex);
        return sampleCount;
    }

    /**
     * Copies the AAC config to csd-0 only when csd-0 is absent, so an existing csd-0 is never
     * replaced. A null format is ignored.
     */
    private static void fixAacCodecSpecificData(MediaFormat trackFormat) {
        if (trackFormat != null && !trackFormat.containsKey("csd-0")
                && trackFormat.containsKey("aac-codec-specific-data")) {
            trackFormat.setByteBuffer("csd-0", trackFormat.getByteBuffer("aac-codec-specific-data"));
        }
    }

    /**
     * Returns true at the first audio/ track, and false when there is none or the file cannot be
     * opened.
     */
    public static boolean hasAudioTrack(String input) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("MediaUtil", e);
            return false;
        } finally {
            extractor.release();
        }

        return false;
    }

    /**
     * Reads container metadata through MediaMetadataRetriever into a Metadata object. A
     * RuntimeException gives a Metadata with default field values instead.
     */
    public static Metadata getMetadata(String input) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input);

            // duration, size, bitrate, mime type, rotation and number of tracks
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String trackCountStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);

            Metadata metadata = new Metadata();
            metadata.duration = NumberUtil.toLong(durationStr);
            metadata.width = NumberUtil.toInt(widthStr);
            metadata.height = NumberUtil.toInt(heightStr);
            // Bit rate falls back to 1, so callers that scale or divide by it do not get 0.
            metadata.bitrate = NumberUtil.toIntOrDefault(bitrateStr, 1);
            metadata.rotation = NumberUtil.toInt(rotationStr);
            metadata.trackCount = NumberUtil.toInt(trackCountStr);
            metadata.mimeType = mime;

            return metadata;
        } catch (RuntimeException e) {
            Log.w("MediaUtil", e);
            return new Metadata();
        } finally {
            // release is declared to throw IOException on newer platform versions, so the call is
            // wrapped and any error is logged.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w("MediaUtil", e);
            }
        }
    }

    /**
     * Returns defaultValue when getInteger throws, which covers a missing key or a value of
     * another type.
     */
    private static int getIntOrDefault(MediaFormat format, String key, int defaultValue) {
        try {
            return format.getInteger(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
