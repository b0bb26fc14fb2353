// Stand-in for SenseTime's STMobile SDK (native, proprietary, served by no registry): the human
// action detector the face code calls. Without an activated licence (and the stand-in licence never
// activates) the SDK creates no instance and detects nothing: every call fails or returns null.
package com.sensetime.stmobile;

import android.content.res.AssetManager;

import com.sensetime.stmobile.model.STHumanAction;

public class STMobileHumanActionNative {

    /** The SDK's "no licence for this capability" error code. */
    public static final int ST_E_NO_CAPABILITY = -15;

    public int createInstanceFromAssetFile(String modelPath, int config, AssetManager assetManager) {
        return ST_E_NO_CAPABILITY;
    }

    public STHumanAction humanActionDetect(byte[] imageData, int imageFormat, long detectConfig,
                                           int orientation, int imageWidth, int imageHeight) {
        return null;
    }

    public void destroyInstance() {
    }
}
