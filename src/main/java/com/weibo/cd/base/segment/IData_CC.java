package com.weibo.cd.base.segment;

/**
 * Static forms of the IData default methods; each takes the receiver explicitly and does nothing.
 */
public final class IData_CC {
    public static void $default$registerDataChangedListener(IData data, IDataChangedListener listener) {
    }

    public static void $default$unregisterDataChangedListener(IData data, IDataChangedListener listener) {
    }

    public static void $default$notifyDataChanged(IData data) {
    }
}
