package com.weibo.xvideo.camera.module.framed;

import com.weibo.soundtouch.SoundTouch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * libsoundtouch is not shipped: with this shadow (and com.weibo.soundtouch instrumented, so its
 * native methods do nothing) the recorders' voice processor can be made on the host.
 */
@Implements(SoundTouch.class)
public class ShadowSoundTouch {

    /**
     * getInstance is replaced so the native library never loads.
     */
    @Implementation
    protected static SoundTouch getInstance() {
        // Built through the constructor by reflection, which also works when the constructor is
        // not public.
        return ReflectionHelpers.callConstructor(SoundTouch.class);
    }
}
