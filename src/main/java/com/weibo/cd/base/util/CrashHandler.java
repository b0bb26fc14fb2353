/*
 * Installs a process-wide uncaught-exception handler that, in debuggable builds, writes the crash
 * to a log in the background, then passes it to the previously installed default handler and kills
 * the process.
 */
package com.weibo.cd.base.util;

import com.weibo.cd.base.BaseApplication;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Only the first call installs the handler; later calls, whatever their tag, change nothing.
     */
    public static void init(String tag) {
        if (instance == null) {
            instance = new CrashHandler(tag);
        }
    }

    private CrashHandler(String tag) {
        this.tag = tag;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (e != null) {
            if (AppUtil.isDebuggable()) {
                Logger.writeLogInBackground(BaseApplication.instance, tag, e);
            }
            defaultHandler.uncaughtException(t, e);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private static CrashHandler instance;
    private String tag;
    private Thread.UncaughtExceptionHandler defaultHandler;

}
