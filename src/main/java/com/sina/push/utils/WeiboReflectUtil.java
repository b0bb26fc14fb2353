/*
 * Calls two static helpers of the host app by reflection, so this code needs no compile-time
 * reference to them; both calls go ahead only when PushUtil.isWeiboAppId is true, that is, when
 * the stored app id is 1004. Every checked reflection failure is printed and swallowed: isLauncher
 * then returns false and openScheme does nothing. An exception thrown inside the called method
 * arrives as InvocationTargetException and is handled in the same way.
 */
package com.sina.push.utils;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeiboReflectUtil {

    /**
     * The result stays false unless the call completes, so every caught failure reads as "not the
     * launcher".
     */
    public static boolean isLauncher(Context context) {

        if (!PushUtil.isWeiboAppId(context)) {
            return false;
        }

        LogUtil.info("isLauncher start!!!");
        boolean result = false;
        try {
            Class oemutils = Class.forName("com.sina.weibo.utils.OEMUtils");
            Method method = null;

            LogUtil.info("before getMethod");
			// getMethod finds only a public method taking exactly one Context, including inherited
			// ones.
			method = oemutils.getMethod("isLauncher", Context.class);
			LogUtil.info("after getMethod");
			
			LogUtil.info("before method.invoke");
			// The null receiver calls isLauncher as a static method, and its Boolean result is
			// unboxed into result.
			result  = (Boolean) method.invoke(null, context);
			LogUtil.info("after method.invoke");
			
            LogUtil.info("isLauncher Finished, result = " + result);
        }
        catch (ClassNotFoundException e) {
            LogUtil.error("Class not found");
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            LogUtil.error("no such method as isLauncher");
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * The URL is passed on unchanged, without any check here.
     */
    public static void openScheme(Context context, String url) {
        if (!PushUtil.isWeiboAppId(context)) {
            return;
        }

        LogUtil.info("openScheme start!!!");
        try {
            Class schemeUtils = Class.forName("com.sina.weibo.utils.SchemeUtils");
            Method method = null;
			// getMethod needs a public method taking exactly a Context and a String.
			method = schemeUtils.getMethod("openScheme", Context.class, String.class);
			method.invoke(null, context, url);
            LogUtil.info("openScheme Finished");
        }
        catch (ClassNotFoundException e) {
            LogUtil.error("Class not found");
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            LogUtil.error("no such method as openScheme");
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
