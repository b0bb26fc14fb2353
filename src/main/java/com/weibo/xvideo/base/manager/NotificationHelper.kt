/*
 * Registers the app's two notification channels, one at default importance for general messages
 * and one at high importance for update prompts. Before Android O nothing is registered, since
 * channels exist only from API 26.
 */
package com.weibo.xvideo.base.manager

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationHelper {

    private const val CHANNEL_ID_COMMON = "1000"
    private const val CHANNEL_ID_UPDATE = "1001"

    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, CHANNEL_ID_COMMON, "通知消息", NotificationManager.IMPORTANCE_DEFAULT)
            createChannel(context, CHANNEL_ID_UPDATE, "App更新提示", NotificationManager.IMPORTANCE_HIGH)
        }
    }

    @TargetApi(26)
    private fun createChannel(context: Context, id: String, name: String, importance: Int) {
        val channel = NotificationChannel(id, name, importance)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registering an id that already exists creates no second channel, so calling this on each
        // start is harmless.
        manager.createNotificationChannel(channel)
    }

}
