/*
 * Short-lived service that, when started, logs who launched it and initializes push handling
 * through PushHelper if the push service is not found running. On Android O and later, onCreate
 * first puts it in the foreground with a notification. onStartCommand then does one check, stops
 * the service and returns the superclass's start mode. Binding is not supported, since onBind
 * returns null.
 */
package com.weibo.ido.service

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.base.module.push.PushHelper

class IdoService : Service() {

    companion object {
        private const val TAG = "IdoService"
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // This applies only to API 26 and later; on older versions the service runs without a
        // foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, NotificationCompat.Builder(applicationContext, "1000")
                    .setContentTitle("I'm here")
                    .setContentText("I'm running")
                    .build())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Either the intent or its extras may be null, and logging happens only when both exist,
        // with default text for missing keys.
        intent?.apply {
            extras?.apply {
                Logger.d(TAG, "Started from: ${this.getString("from", "unknown source")} , device: ${this.getString("did", "unknown device id")}")
            }
        }
        if (!isPushServiceAlive(this)) {
            Logger.d(TAG, "PushService is not alive.")
            // Uses the application context from BaseApplication, not this service's context, so
            // the setup does not depend on this short-lived service.
            PushHelper.sInstance.init(BaseApplication.gContext)
        } else {
            Logger.d(TAG, "PushService is alive.")
        }
        // The service stops right after one check, so each start makes exactly one pass.
        stopSelf()
        return super.onStartCommand(intent, flags, startId)
    }

    // Looks for a started SinaPushService running in this app's ":remote" process.
    private fun isPushServiceAlive(context: Context): Boolean {
        try {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Asks for at most 1000 running services, and a match needs both the process name and
            // the class to agree.
            val runningServices = manager.getRunningServices(1000)
            if (runningServices != null && runningServices.isNotEmpty()) {
                for (service in runningServices) {
                    if (context.packageName + ":remote" == service.process) {
                        if ("com.sina.push.service.SinaPushService" == service.service.shortClassName && service.started) {
                            return true
                        }
                    }
                }
            }
        } catch (ignore: Throwable) {
        }
        // Reached when no entry matched or when any Throwable was thrown during the lookup; both
        // cases count as not alive.
        return false
    }
}
