package com.weibo.xvideo.camera.util

import android.content.Context
import com.sensetime.stmobile.STMobileAuthentificationNative
import java.io.IOException

/**
 * SenseTime licence check: the licence file from the assets is activated once and its activation
 * code kept in the preferences; every later check verifies the kept code.
 */
object STLicenseUtils {

    private const val LICENSE_NAME = "SenseME.lic"
    private const val PREF_ACTIVATE_CODE_FILE = "activate_code_file"
    private const val PREF_ACTIVATE_CODE = "activate_code"

    /**
     * True when the licence is active; false without a licence file or when the SDK refuses it.
     */
    @JvmStatic
    fun checkLicense(context: Context): Boolean {
        val license = try {
            // A missing asset throws IOException and the check returns false.
            context.assets.open(LICENSE_NAME).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            return false
        }
        if (license.isEmpty()) {
            return false
        }
        val preferences = context.applicationContext.getSharedPreferences(PREF_ACTIVATE_CODE_FILE, Context.MODE_PRIVATE)
        val code = preferences.getString(PREF_ACTIVATE_CODE, null)
        // The kept code is tried first; 0 from the SDK means it is valid.
        if (code != null && STMobileAuthentificationNative.checkActiveCodeFromBuffer(context, license, license.length, code, code.length) == 0) {
            return true
        }
        // With no kept code, or one that fails, a new one is made from the licence. Null or empty
        // returns false and leaves the old code in place.
        val newCode = STMobileAuthentificationNative.generateActiveCodeFromBuffer(context, license, license.length)
        if (newCode.isNullOrEmpty()) {
            return false
        }
        // apply writes in the background. Later checks verify this code instead of activating
        // again.
        preferences.edit().putString(PREF_ACTIVATE_CODE, newCode).apply()
        return true
    }
}
