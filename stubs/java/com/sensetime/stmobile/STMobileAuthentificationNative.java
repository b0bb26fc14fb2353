// Stand-in for SenseTime's STMobile SDK (native, proprietary, served by no registry): the licence
// calls that STLicenseUtils makes. It holds no key and never activates: no activation code is
// made and none is accepted, so the licence check never passes here.
package com.sensetime.stmobile;

import android.content.Context;

public class STMobileAuthentificationNative {

    /** The SDK's "invalid licence" error code. */
    public static final int ST_E_INVALID_AUTH = -13;

    /** Makes the activation code for a licence: never here (null). */
    public static String generateActiveCodeFromBuffer(Context context, String licenseBuffer, int licenseSize) {
        return null;
    }

    /** Checks an activation code against a licence: always refused. */
    public static int checkActiveCodeFromBuffer(Context context, String licenseBuffer, int licenseSize,
                                                String activationCode, int codeSize) {
        return ST_E_INVALID_AUTH;
    }
}
