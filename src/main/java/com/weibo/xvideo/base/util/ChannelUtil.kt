/*
 * Resolves the install channel name and code from the Walle channel string, storing the raw string
 * in preferences under the configured channel version. It is re-read from the package only when
 * that version changes. Both getters parse on demand until a value is cached.
 */
package com.weibo.xvideo.base.util

import android.text.TextUtils
import com.meituan.android.walle.WalleChannelReader
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.data.config.AppConfig

object ChannelUtil {

    private var channel: String? = null
    private var cachedChannelCode = ""
    private var cachedChannelName = ""

    val channelCode: String
        get() {
            if (TextUtils.isEmpty(cachedChannelCode)) {
                parseChannel()
            }
            return cachedChannelCode
        }

    val channelName: String
        get() {
            if (TextUtils.isEmpty(cachedChannelName)) {
                parseChannel()
            }
            return cachedChannelName
        }

    private fun loadChannel(): String {
        // The fallback value is treated like a missing one, so a later call asks Walle again.
        if (TextUtils.isEmpty(channel) || "\u9ed8\u8ba4\u6e20\u9053&Default&0" == channel) {
            channel = WalleChannelReader.getChannel(BaseApplication.instance)
            if (TextUtils.isEmpty(channel)) {
                channel = "\u9ed8\u8ba4\u6e20\u9053&Default&0"
            }
        }
        return channel!!
    }

    private fun parseChannel() {
        val cache: String
        if (AppConfig.config.channelVersion == PreferenceUtil.getInt("key_channel_version")) {
            cache = PreferenceUtil.getString("key_channel")
        } else {
            cache = loadChannel()
            // The fallback is never stored, so a later parse retries the read.
            if ("\u9ed8\u8ba4\u6e20\u9053&Default&0" != cache) {
                PreferenceUtil.putString("key_channel", cache)
                PreferenceUtil.putInt("key_channel_version", AppConfig.config.channelVersion)
            }
        }
        val array = cache.split("&")
        // For "a&Name&42" this yields name "Name" and code "42"; with fewer than three parts both
        // stay empty and every getter call parses again.
        if (array.size >= 3) {
            cachedChannelName = array[1]
            cachedChannelCode = array[2]
        }
    }
}
