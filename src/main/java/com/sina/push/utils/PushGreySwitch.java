/*
 * Reads a feature flag by reflection from a class loaded by name, and reports it as on only when
 * that flag is true and the device runs API 26 or later; a failure before the flag is read yields
 * false.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PushGreySwitch {

    // 开关key
    private static String featureKey = "wb_new_push_service_enabled";

    public static boolean isNewServiceEnabled(Context context) {
        boolean svcFlag = false;

        try {
            Class<?> utilClass = Class.forName("com.sina.weibo.utils.GreyScaleUtils");
            Constructor<?>[] constructors = utilClass.getDeclaredConstructors();
            // All declared constructors are made accessible at once, then each is called with no
            // arguments; the last successful call decides the flag, and a throw ends the loop.
            AccessibleObject.setAccessible(constructors, true);
            for (Constructor<?> constructor : constructors) {
                if (constructor.isAccessible()) {
                    Object utilObject = constructor.newInstance();

                    Method isSwitchOpen = utilClass.getMethod("isFeatureEnabled", String.class);
                    svcFlag = (Boolean) isSwitchOpen.invoke(utilObject, featureKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (svcFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            svcFlag = true;
        } else {
            svcFlag = false;
        }

        LogUtil.info("PushGreySwitchUtil: isNewServiceEnabled return = " + svcFlag);
        return svcFlag;
    }

}
