package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.content.model.update.UpdateInfo

/**
 * Equality and hashing are value-based over both fields, so two updates parsed from identical JSON
 * compare equal and hash alike.
 */
class AppUpdateInfo(
    @SerializedName("is_upgrade")
    val isUpgrade: Boolean,
    @SerializedName("version_info")
    val appVersion: UpdateInfo
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return other is AppUpdateInfo
                && isUpgrade == other.isUpgrade
                && appVersion == other.appVersion
    }

    override fun hashCode(): Int {
        var result = if (isUpgrade) 1 else 0
        result = 31 * result + appVersion.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppUpdateInfo(isUpgrade=$isUpgrade, appVersion=$appVersion)"
    }
}
