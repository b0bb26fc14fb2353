/*
 * Helps drive MediaCodec across API levels and picks an input color format for an AVC encoder.
 * getColorFormat walks MediaCodecList for the first encoder that lists AVC and supports one of the
 * two YUV 4:2:0 formats in preferredColorFormats, then returns the first such format in that
 * encoder's own list, or 0 when no encoder qualifies. The buffer getters use the per-index API
 * from Lollipop on and index the buffer arrays before it.
 */
package com.weibo.lib.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class CodecUtil {

    /**
     * Only membership counts here: the codec's own order in colorFormats decides which matching
     * format wins.
     */
    private static int[] preferredColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
    };

    /**
     * Android 5.0 (API 21) 前后获取InputBuffer等手段不一样
     */
    public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        ByteBuffer inputBuffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuffer = codec.getInputBuffer(index);
        } else {
            inputBuffer = codec.getInputBuffers()[index];
        }
        return inputBuffer;
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        ByteBuffer outputBuffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outputBuffer = codec.getOutputBuffer(index);
        } else {
            outputBuffer = codec.getOutputBuffers()[index];
        }
        return outputBuffer;
    }


    /**
     * 查找 AVC 格式的编码器，返回其支持的颜色模式
     */
    public static int getColorFormat() {
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaCodecInfo encoder = findEncoder(mimeType);
        if (encoder == null) {
            return 0;
        }
        // findEncoder already checked this encoder, so this call repeats the capabilities query
        // and returns a nonzero format.
        return selectColorFormat(encoder, mimeType);
    }

    /**
     * 查找编码器
     */
    private static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    int colorFormat = selectColorFormat(codecInfo, mimeType);
                    // Encoders that list AVC but no preferred format are passed over in favor of
                    // later ones.
                    if (colorFormat > 0) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 选择合适的颜色模式
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities;
        try {
            // Priority is raised only around the capabilities query and set back to NORM_PRIORITY
            // in finally, even if the query throws; the thread's earlier priority is not restored.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            capabilities = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        int colorFormat = 0;
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int f = capabilities.colorFormats[i];
            if (isPreferredColorFormat(f)) {
                colorFormat = f;
                break;
            }
        }
        // 0 doubles as the not-found result, which findEncoder tests with > 0.
        if (colorFormat == 0) {
            Log.e("CodecUtil", "couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
        }
        return colorFormat;
    }

    /**
     * 判断是否为合适的颜色模式
     */
    private static boolean isPreferredColorFormat(int colorFormat) {
        int matched = 0;
        if (preferredColorFormats != null) {
            matched = preferredColorFormats.length;
        }
        for (int i = 0; i < matched; i++) {
            if (preferredColorFormats[i] == colorFormat) {
                return true;
            }
        }
        return false;
    }
}
