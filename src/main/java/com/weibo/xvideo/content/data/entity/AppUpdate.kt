package com.weibo.xvideo.content.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Equality and hashing are value-based over both fields, so two updates parsed from identical JSON
 * compare equal and hash alike.
 */
class AppUpdate(
    @SerializedName("is_upgrade")
    val isUpgrade: Boolean,
    @SerializedName("version_info")
    val appVersion: AppVersion
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return other is AppUpdate
                && isUpgrade == other.isUpgrade
                && appVersion == other.appVersion
    }

    override fun hashCode(): Int {
        var result = if (isUpgrade) 1 else 0
        result = 31 * result + appVersion.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppUpdate(isUpgrade=$isUpgrade, appVersion=$appVersion)"
    }
}
