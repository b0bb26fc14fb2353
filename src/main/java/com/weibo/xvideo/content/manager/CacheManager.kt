/*
 * Reports and clears the app's cache: the internal cache directory, the external cache directory
 * when external storage is mounted, and whatever CacheCleaner holds. getCacheSizeText sums their
 * sizes and formats the byte count, while clearCache deletes both directories bottom-up and then
 * asks CacheCleaner to clear its own caches.
 */
package com.weibo.xvideo.content.manager

import android.content.Context
import android.os.Environment
import com.weibo.cd.base.util.CacheCleaner
import com.weibo.cd.base.util.FileUtils
import java.io.File
import java.math.BigDecimal

object CacheManager {

    fun getCacheSizeText(context: Context): String {
        var cacheSize = 0L
        // If any size lookup throws, the sum gathered up to that point is still formatted and
        // returned.
        try {
            cacheSize = FileUtils.getFileSize(context.cacheDir)
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                cacheSize += FileUtils.getFileSize(context.externalCacheDir)
            }
            cacheSize += CacheCleaner.getInstance().cacheSize
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return formatSize(cacheSize.toDouble())
    }

    fun clearCache(context: Context) {
        deleteRecursively(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteRecursively(context.externalCacheDir)
        }
        CacheCleaner.getInstance().clearCaches()
    }

    private fun deleteRecursively(file: File?): Boolean {
        if (file == null) {
            return true
        }

        if (file.isDirectory) {
            // A null listing, as on an I/O error, skips the children and only tries deleting the
            // directory itself.
            val children = file.list() ?: return file.delete()
            for (s in children) {
                val success = deleteRecursively(File(file, s))
                // The first child that fails to delete stops the walk, leaving later siblings and
                // every parent in place.
                if (!success) {
                    return false
                }
            }
        }

        return file.delete()
    }

    private fun formatSize(size: Double): String {
        val kiloByte = size / 1024
        // Anything under 1024 bytes, including zero, shows as "0K".
        if (kiloByte < 1) {
            return "0K"
        }

        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            // For example 1536 bytes gives 1.5 kilobytes, rounded half up to "1.50KB".
            return BigDecimal(kiloByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB"
        }

        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            return BigDecimal(megaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M"
        }

        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            return BigDecimal(gigaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
        }

        return BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }
}
