package com.meituan.android.walle;

import android.content.Context;

/**
 * Stand-in for Walle's channel reader (not served). Walle reads the channel that a packaging step
 * wrote into the APK's signing block; this build makes no APK and writes no channel, so there is
 * none to read (null, as Walle answers for an APK without one).
 */
public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        // The context is ignored and no APK is read, unlike Walle, which reads the installed APK's
        // signing block.
        return null;
    }
}
