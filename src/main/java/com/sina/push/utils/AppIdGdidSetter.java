/*
 * Runnable that reads the app id and gdid from the content-provider URIs that Const builds for the
 * shared PreferenceUtil's context, and stores both in that PreferenceUtil's config.
 */
package com.sina.push.utils;

import com.sina.push.datacenter.Const;

class AppIdGdidSetter implements Runnable {

    final PreferenceUtil preferenceUtil;
    
    AppIdGdidSetter(PreferenceUtil preferenceUtil) {
        this.preferenceUtil = preferenceUtil;
    }

    @Override
    public void run() {
        LogUtil.verbose("start a thread to set appid  and gdid");
        try {
            preferenceUtil.config.setAppid(preferenceUtil.mProviderUtil.getProviderValue(Const.get_URI_APPID(preferenceUtil.mContext)));
            preferenceUtil.config.setGdid(preferenceUtil.mProviderUtil.getProviderValue(Const.get_URI_GDID(preferenceUtil.mContext)));
        } catch (Exception e) {
            // A failure in either lookup is only printed; if the app id step throws, the gdid step
            // is skipped.
            e.printStackTrace();
        }
    }
}
