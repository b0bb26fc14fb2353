/*
 * Static helpers for the push client: reading streams, building multipart form text, caching
 * notification icons on external storage, hashing device identifiers, scaling bitmaps to the
 * screen, building a user agent, checking the stored app id against fixed values, and finding,
 * probing and starting the push service. The icon methods share one directory from getIconDir and
 * one naming rule from toSafeFileName, so saveIconFile and loadIconFile reach the same file for
 * the same URL. App id checks read PreferenceUtil on every call. PushGreySwitch decides whether
 * service checks and starts use SinaPushNewService or SinaPushService.
 */
package com.sina.push.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sina.push.datacenter.PushConfig;
import com.sina.push.gdid.HttpRequester;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PushUtil {


    /**
     * readLine drops line endings, so multi-line input comes back joined with no separators; the
     * platform default charset is used, and the reader (and with it the stream) is closed only
     * when reading succeeds.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
        } catch (IOException e) {
            throw e;
        }
        return buffer.toString();
    }

    /**
     * Writes each entry as a form-data part followed by a boundary line, so the caller must write
     * the opening boundary first; a null bundle gives "". Example: {"a":"b c"} with boundary X
     * gives name="a", a blank line, "b+c", then "--X".
     */
    public static String buildFormData(Bundle params, String boundary) {
        if (null == params) return "";
        
        StringBuilder sb = new StringBuilder();
        Set<String> keys = params.keySet();
        String value = null;
        String key = null;
        Object object;
        for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
            key = iter.next();
            object = params.get(key);
            // Byte array values are skipped entirely, since they cannot go into this text body.
            if (object != null && (object instanceof byte[])) continue;
            // Bundle.getString returns null for a value that is not a String, which is then sent
            // as an empty value.
            value = params.getString(key);
            if (null == value) value = "";
            sb.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode(key) + "\"\r\n\r\n" + URLEncoder.encode(value));
            sb.append("\r\n--" + boundary + "\r\n");
        }
        return sb.toString();
    }

    public static String getLocale(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        // Every English locale collapses to "en", so "en_US" becomes "en", while other locales
        // keep their full lowercase form, such as "zh_cn".
        String locale = conf.locale.toString().toLowerCase();
        if (!TextUtils.isEmpty(locale) && locale.startsWith("en")) {
            locale = "en";
        }
        return locale;
    }

    /**
     * Reads bytes big-endian, with the last byte least significant: {0x01, 0x02} gives 1 << 8 + 2
     * = 258. An empty array gives 0.
     */
    public static int bytesToInt(byte[] src) {
        int value = 0;
        int n = src.length - 1;
        for (int i = n; i >= 0; i--) {
            value += (src[i] & 0xFF) << ((n - i) * 8);
        }
        return value;
    }

    /**
     * Each byte is printed as unpadded hex, so {0x0A, (byte) 0xFF} logs "label: a ff ".
     */
    public static void logBytes(String label, byte[] data) {
        if (null == data || 0 == data.length) return;
        StringBuilder sb = new StringBuilder(label + ": ");
        for (byte b : data) {
            sb.append(Integer.toHexString(b & 0xff) + " ");
        }
        LogUtil.info(sb.toString());
    }

    public static boolean isSdCardExist() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogUtil.info("isSDCardExist = true");
            return true;
        } else {
            LogUtil.info("isSDCardExist = false");
            return false;
        }
    }

    /**
     * Returns -1 when the argument is not a directory, including a plain file; otherwise it sums
     * file lengths, recursing into subdirectories.
     */
    public static long folderSize(File file) {
        if (!file.isDirectory()) {
            return -1;
        }

        long size = 0;
        File[] filelist = file.listFiles();

        for (int i = 0; i < filelist.length; i++) {
            if (filelist[i].isDirectory()) {
                size = size + folderSize(filelist[i]);
            } else {
                size = size + filelist[i].length();
            }
        }
        return size;
    }

    /**
     * Null means the external storage is not mounted, and callers take it as "no icon cache".
     */
    public final static String getIconDir() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().toString() + "/sina/mps/icon/";
        } else {
            return null;
        }
    }

    /**
     * Returns null for an empty URL, unmounted storage, a missing file or a file that cannot be
     * opened; the finally block closes the stream whatever the decode returns.
     */
    public final static Bitmap loadIconFile(String iconURL) {
        FileInputStream fis = null;
        try {
            if (TextUtils.isEmpty(iconURL)) return null;
            String dirStr = getIconDir();
            if (dirStr == null) return null;
            File iconFile = new File(dirStr, toSafeFileName(iconURL));
            if (iconFile.exists()) {
                fis = new FileInputStream(iconFile);
                return BitmapFactory.decodeStream(fis);
            } else return null;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Tries the cached file first and downloads only when that is missing; the downloaded bitmap
     * is not written to the cache here.
     */
    public final static Bitmap loadIcon(String iconURL) {
        Bitmap bmp = loadIconFile(iconURL);
        if(bmp!=null) return bmp;
        
        return HttpRequester.downloadBitmap(iconURL);
    }

    public static String toSafeFileName(String name) {
        return (name == null || "".equals(name.trim())) ? null : name.replace('/', '_').replace(':', '_');
    }

    public static void saveIconFile(String Url, Bitmap bmp) throws FileNotFoundException {

        String dirStr = getIconDir();
        if (dirStr == null) return;

        File dir = new File(dirStr);
        // mkdirs creates the whole path the first time an icon is saved.
        if (!dir.exists()) dir.mkdirs();

        File iconFile = new File(dirStr, toSafeFileName(Url));

        FileOutputStream fos = new FileOutputStream(iconFile);

        // Any URL containing "png" anywhere, in any case, is stored as PNG and all others as JPEG,
        // both at quality 100.
        if (Url.toLowerCase().contains("png")) {
            bmp.compress(CompressFormat.PNG, 100, fos);
        } else {
            bmp.compress(CompressFormat.JPEG, 100, fos);
        }
    }

    /**
     * Joins IMEI, IMSI and MAC, where a null part is appended as "null", and passes the result to
     * Md5Util.md5Hex; any exception, such as a SecurityException from the telephony call, gives
     * null.
     */
    public static String getDeviceHash(Context context) {
        String hash = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            String imsi = tm.getSubscriberId();
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();

            StringBuilder sb = new StringBuilder();

            sb.append(imei).append(imsi).append(mac);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("deviceInfo : imei = ").append(imei).append(",imsi = ").append(imsi).append(",mac = ").append(mac);
            LogUtil.verbose(sb2.toString());
            hash = Md5Util.md5Hex(sb.toString());
            return hash;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            hash = null;
        }

        return hash;
    }

    /**
     * Returns null if any step throws.
     */
    public static String getMacAddress(Context context) {

        try {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();

            LogUtil.verbose("device mac: " + mac);

            return mac;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Fits the bitmap into a 350-by-350 box measured against a 480-by-800 reference screen scaled
     * to the real display, and never enlarges it. Example on a 480x800 screen: a 700x500 bitmap
     * gives widthScale 0.5 and heightScale 0.7, so scale 0.5 and a 350x250 result.
     */
    public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {

        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();

        float scale = 0;

        double heightRatio = (double) context.getResources().getDisplayMetrics().heightPixels
                / 800;

        double widthRatio = (double) context.getResources().getDisplayMetrics().widthPixels
                / 480;

        // For example, a 1600-pixel-high screen gives heightRatio = 2, so a 700-pixel-high bitmap
        // gets heightScale = 350*2/700 = 1.
        double heightScale = 350 * heightRatio / bmHeight;
        double widthScale;

        widthScale = 350 * widthRatio / bmWidth;

        // The four branches together pick the smaller of the two scales, capped at 1.
        if (heightScale >= 1 && widthScale >= 1) {
            scale = 1;
        }
        else if (heightScale >= 1 && widthScale < 1) {
            scale = (float) widthScale;
        }
        else if (heightScale < 1 && widthScale >= 1) {
            scale = (float) heightScale;
        }
        else if (heightScale < 1 && widthScale < 1) {
            scale = (float) ((heightScale > widthScale) ? widthScale : heightScale);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap newbmp = null;

        // If createBitmap throws, the exception is printed and null is returned.
        try {
            newbmp = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
            LogUtil.verbose("bmWidth bmHeight f1 d3 d6 :" + bmWidth + " " + bmHeight + " " + scale + " " + heightScale + " " + widthScale + "   " + newbmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return newbmp;
    }

    /**
     * {"a","b"} gives "{a,b}"; a null or empty array gives "{}", and a null element prints as
     * "null".
     */
    public static String joinArray(String[] arr) {
        StringBuffer sb = new StringBuffer("{");
        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                sb.append(arr[i]);
                if (i != (arr.length - 1)) {
                    sb.append(",");
                }
            }
        }
        return sb.append("}").toString();
    }

    /**
     * Uses the same format as joinArray, for lists.
     */
    public static String joinList(List<String> list) {
        StringBuffer sb = new StringBuffer("{");
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                sb.append("" + list.get(i));
                if (i != (list.size() - 1)) {
                    sb.append(",");
                }
            }
        }
        return sb.append("}").toString();
    }

    /**
     * Builds "manufacturer model__sinaweibo__versionName__android" followed by the release; the
     * version part stays empty if the package lookup fails.
     */
    public static String getUserAgent(Context context) {
        String versionCode = "";
        String deviceInfo = "";
        String OSInfo = "";
        String source_name = "sinaweibo";

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi != null) {
                versionCode = pi.versionName;
            }
        }
        catch (NameNotFoundException e) {
        }
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
        OSInfo = "android" + Build.VERSION.RELEASE;

        String userAgent = String.format("%s__%s__%s__%s", new Object[] {
                deviceInfo, source_name, versionCode, OSInfo
        });

        return userAgent;
    }

    /**
     * An empty app id gives false; a non-numeric one makes Integer.valueOf throw
     * NumberFormatException to the caller.
     */
    public static boolean isAppIdInRange(Context context) {
        PreferenceUtil preference = PreferenceUtil.getInstance(context);
        if (TextUtils.isEmpty(preference.getAppid())) {
            return false;
        }

        int appid = Integer.valueOf(preference.getAppid());
        if (appid > 19999 && appid < 30000) {
            return true;
        }

        return false;
    }
    
    /**
     * Apps in the fixed-gateway range (20000 to 29999) keep only an aid and register no gdid.
     */
    public static boolean isAidOnlyMode(Context context) {
        return isAppIdInRange(context);
    }

    /**
     * The basic login carries no app version; it is used while none is known.
     */
    public static boolean useBasicLogin(Context context) {
        return TextUtils.isEmpty(PreferenceUtil.getInstance(context).getVersion());
    }

    /**
     * Parses the app id the same way as isAppIdInRange and is true only for 1004.
     */
    public static boolean isWeiboAppId(Context context) {
        PreferenceUtil preference = PreferenceUtil.getInstance(context);
        if (TextUtils.isEmpty(preference.getAppid())) {
            return false;
        }

        int appid = Integer.valueOf(preference.getAppid());
        if (appid == 1004) {
            return true;
        }

        return false;
    }

    /**
     * Turns an implicit service intent into an explicit one.
     * 
     * @param context
     * @param implicitIntent
     * @return
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        LogUtil.info("getExplicitIntent");
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        // Only the action is copied into the query, so the implicit intent's data, categories and
        // package play no part in matching.
        Intent queryIntent = new Intent(implicitIntent.getAction());
        List<ResolveInfo> resolveInfos = null;
        try {
            resolveInfos = pm.queryIntentServices(queryIntent, 0);
        }
        catch (Throwable e) {
            LogUtil.error("Exception when getExplicitIntent", e);
        }

        // Fall back when no service matches
        if (resolveInfos == null || resolveInfos.size() < 1) {
            LogUtil.info("resolveInfos == null || resolveInfos.size() < 1");

            // From API 21 startService rejects implicit intents, so with no match the intent is
            // pointed at SinaPushService in this package; older versions get the original intent
            // back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogUtil.info("SDK_INT >= 21 need Explicit intent to start service");
                Intent target = new Intent(implicitIntent);
                target.setPackage(context.getPackageName());
                target.setClass(context, SinaPushService.class);
                return target;
            }
            return implicitIntent;
        }

        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resolveInfos.get(0);
        // if find other service that have the same pkg with this app, bind it
        for (ResolveInfo rsif : resolveInfos) {
            if (rsif.serviceInfo.packageName.equals(context.getPackageName())) {
                serviceInfo = rsif;
            }
        }

        String packageName = serviceInfo.serviceInfo.packageName;
        LogUtil.info("PackageName=" + packageName);
        String className = serviceInfo.serviceInfo.name;
        LogUtil.info("ComponentName=" + className);
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Check if the SinaPushService is alive.
     * 
     * @param context
     * @return
     *         true : the SinaPushService is alive.
     *         false : the SinaPushService is not alive.
     */
    public static boolean isPushServiceAlive(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Inspects up to 1000 running services, and counts only those in this app's ":remote"
        // process.
        List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(1000);
        if (serviceInfos == null || serviceInfos.size() == 0) {
            LogUtil.warning("SinaPushService is not alive, serviceInfos == null");
            return false;
        }
        boolean bAlive = false;

        boolean newService = PushGreySwitch.isNewServiceEnabled(context);
        String push_service_class_name = newService? "com.sina.push.service.SinaPushNewService" : "com.sina.push.service.SinaPushService";

        for (RunningServiceInfo runningServiceInfo : serviceInfos) {
            if (!(context.getPackageName() + ":remote").equals(runningServiceInfo.process))
                continue;

            // getShortClassName drops the package prefix when the class lies inside the
            // component's package, so this full-name comparison matches only when the app package
            // is not a prefix of the class name.
            if (push_service_class_name.equals(runningServiceInfo.service.getShortClassName())) {
                // The new service counts as alive as soon as it is listed; the old one must also
                // have started set.
                if (newService) {
                    bAlive = true;
                    LogUtil.info("SinaPushNewService is alive \uff1a"
                            + "activeSince=" + runningServiceInfo.activeSince + ","
                            + "crashCount=" + runningServiceInfo.crashCount + ", "
                            + "restarting=" + runningServiceInfo.restarting + ","
                            + "started=" + runningServiceInfo.started);
                    break;
                }else {
                    if (runningServiceInfo.started) {
                        bAlive = true;
                        LogUtil.info("SinaPushService is alive \uff1a"
                                + "activeSince=" + runningServiceInfo.activeSince + ","
                                + "crashCount=" + runningServiceInfo.crashCount + ", "
                                + "restarting=" + runningServiceInfo.restarting + ","
                                + "started=" + runningServiceInfo.started);
                        break;
                    }
                }

            }
        }
        if (!bAlive) {
            LogUtil.warning("SinaPushService is not alive, no running SinaPushService ");
        }

        return bAlive;
    }

    /**
     * Turns the push sound off and turns it back on after a delay.
     * 
     * @param context
     */
    public static void suspendSound(Context context) {
        // The flag is cleared at once and set again by a new thread after
        // PushConfig.timeoutMillis. Each call starts its own thread, so with overlapping calls the
        // first delay to end turns sound back on.
        PreferenceUtil.getInstance(context).setSoundAvailable(false);
        new Thread(new SoundResetTask(context)).start();
    }

    private static class SoundResetTask implements Runnable {

        private Context context;

        public SoundResetTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(PushConfig.timeoutMillis);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            finally{
                // Because this runs in finally, an interrupted sleep still restores the sound
                // flag, only sooner.
                PreferenceUtil.getInstance(context).setSoundAvailable(true);
            }
        }
    }

    /**
     * Starts the push service, through the new service when it is enabled.
     * 
     * @param context
     * @param intent
     */
    public static void startServiceSafely(Context context, Intent intent) {
        // A null context or intent is ignored without logging.
        if (context == null || intent == null) {
            return;
        }
        boolean newService = PushGreySwitch.isNewServiceEnabled(context);
        LogUtil.info("startServiceSafely, newServiceEnabled = " + newService);
        // Exceptions from enqueueIntent are not caught here, while failures of startService are
        // logged and swallowed.
        if (newService) {
            SinaPushNewService.enqueueIntent(context, intent);
        }else {
            try {
                context.startService(intent);
            } catch (Exception e) {
                LogUtil.error("start Service Error", e);
            }
        }
    }

    public static class MetaDataReader{
        /** 
         * Reads a meta-data value of this application's manifest.
         * 
         * @param context 
         * @param key 
         * @return the value, or null if it is missing
         */ 
        private static Object readMetaData(Context context, String key) {
            // Any exception, including a missing package, is printed and gives null.
            String pkName = context.getPackageName();  
            Object obj = null;
            try { 
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkName, 
                        PackageManager.GET_META_DATA); 
                if (appInfo.metaData != null) {
                    obj = appInfo.metaData.get(key);
                } 

            }catch (Exception e) {  
                e.printStackTrace(); 
            } 
            return obj ;
        }

        /** 
         * Reads an integer meta-data value of this application's manifest.
         *  
         * @param context 
         * @param key 
         * @return the value, or 0 if it is missing
         */ 
        public static int getMetaInt(Context context, String key) {

            // The meta-data is read twice; a value that is not an Integer, such as a string,
            // throws ClassCastException, and a missing key returns 0, the same as a stored 0.
            if (readMetaData(context,key) != null) {
                return (Integer) readMetaData(context,key);
            }else {
                return 0;
            }
             
        }

        
    }

}
