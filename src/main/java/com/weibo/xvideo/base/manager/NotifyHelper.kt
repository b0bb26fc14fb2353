/*
 * Registers the app's notification channels on Android 8.0 (API 26) and above. Older versions have
 * no channels, so createChannels does nothing there. Notices get high importance with vibration;
 * update prompts get low importance without it.
 */
package com.weibo.xvideo.base.manager

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotifyHelper {
    /**
     * 创建所需Channel
     */
    @TargetApi(26)
    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            createChannel(context, "1000", "通知消息", NotificationManager.IMPORTANCE_HIGH, true)
            createChannel(context, "1002", "App更新提示", NotificationManager.IMPORTANCE_LOW, false)
        }
    }

    @TargetApi(26)
    private fun createChannel(context: Context, id: String, name: String, importance: Int, vibration: Boolean) {
        // If a channel with this id already exists, creating it again does not change its
        // importance or vibration.
        val channel = NotificationChannel(id, name, importance)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (vibration) {
            channel.enableVibration(true)
        } else {
            channel.enableVibration(false)
        }
        // Channel settings are only applied if set before the channel is registered
        nm.createNotificationChannel(channel)
    }
}
