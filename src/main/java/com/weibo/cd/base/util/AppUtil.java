/*
 * Static helpers that read facts about the app, the process and the device through
 * BaseApplication.instance, so that instance must be set before any call. Identifier and
 * debug-flag lookups cache their result in the static fields at the bottom of the class. Lookups
 * that can fail log a warning and fall back to false, null or an empty string instead of throwing.
 */
package com.weibo.cd.base.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.weibo.cd.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "SameParameterValue", "WeakerAccess"})
public final class AppUtil {

    // Computed once from the FLAG_DEBUGGABLE bit of the application info and cached in the Boolean
    // field, whose null means not yet computed.
    public static boolean isDebuggable() {
        if (debuggable == null) {
            Context context = BaseApplication.instance;
            //noinspection ConstantConditions
            debuggable = context.getApplicationInfo() != null && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        return debuggable;
    }

    // The main process runs under the package name, so a match with the current process name means
    // this is it; any failure counts as not main.
    public static boolean isMainProcess() {
        try {
            PackageInfo info = BaseApplication.instance.getPackageManager().getPackageInfo(BaseApplication.instance.getPackageName(), 0);
            String mainProcess = info.packageName;
            if (!TextUtils.isEmpty(mainProcess) && mainProcess.equals(getCurrentProcessName())) {
                return true;
            }
        } catch (Throwable e) {
            Logger.logWarn(TAG, e);
        }
        return false;
    }

    // Scans the running processes for this pid; returns null when none matches or the service is
    // missing.
    public static String getCurrentProcessName() {
        int currentPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) BaseApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == currentPid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    // Hashes the device id followed by the Android id with MD5, skipping whichever is empty; the
    // hash is computed even when both are empty and is then kept for later calls.
    public static String getUniqueId() {
        if (TextUtils.isEmpty(uniqueId)) {
            StringBuilder sb = new StringBuilder();
            String deviceId = getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                sb.append(deviceId);
            }
            String androidId = getAndroidId();
            if (!TextUtils.isEmpty(androidId)) {
                sb.append(androidId);
            }
            uniqueId = Md5Utils.md5(sb.toString());
        }
        return uniqueId;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(BaseApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        // Checking emptiness rather than null means a lookup that produced an empty value is tried
        // again on the next call, for instance after the phone-state permission is granted.
        if (TextUtils.isEmpty(deviceId)) {
            try {
                // Preset to empty so a missing permission or a missing service leaves an empty
                // result.
                deviceId = "";
                Context context = BaseApplication.instance;
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (manager != null) {
                        deviceId = manager.getDeviceId();
                    }
                }
            } catch (Throwable e) {
                deviceId = "";
                Logger.logWarn(TAG, e);
            }
        }
        return deviceId;
    }

    public static String getScreenResolution() {
        WindowManager windowManager = (WindowManager) BaseApplication.instance.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Height comes first: a display 1920 pixels high and 1080 wide gives "1920x1080".
            return (metrics.heightPixels + "x" + metrics.widthPixels);
        }
        return "";
    }

    /**
     * A system property such as "ro.miui.ui.version.name"; empty when it is not set or can't be
     * read.
     */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is hidden from the public SDK, so its get(key, default) is reached
            // by reflection, passing an empty default.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            Logger.logWarn(TAG, e);
            return "";
        }
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // Collects the name of every installed package and checks membership; a null package list
    // gives false.
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> paklist = pManager.getInstalledPackages(0);
        List<String> planameList = new ArrayList<>();
        if (paklist != null) {
            for (int i = 0; i < paklist.size(); i++) {
                PackageInfo pak = paklist.get(i);
                planameList.add(pak.packageName);
            }
        }
        return planameList.contains(packageName);
    }

    // Caches for the lookups above; null or empty means not yet fetched.
    private static Boolean debuggable;
    private static String uniqueId;
    private static String androidId;
    private static String deviceId;

    private static final String TAG = "AppUtil";

}
