/*
 * Measures and clears the app's cache in three places: the internal cache directory, the external
 * one when storage is mounted, and the cache held by FileSystem. getCacheSize adds the three sizes
 * and turns the total into a short label through formatSize. clearCache empties the same places,
 * using the recursive deleteDir for both directories.
 */
package com.weibo.xvideo.content.manager

import android.content.Context
import android.os.Environment
import com.weibo.cd.base.util.FileSystem
import com.weibo.cd.base.util.FileUtil
import java.io.File
import java.math.BigDecimal

object DataCleanManager {
    fun getCacheSize(context: Context): String {
        var size = 0L
        try {
            size += FileUtil.getFolderSize(context.cacheDir)
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                size += FileUtil.getFolderSize(context.externalCacheDir)
            }
            size += FileSystem.getInstance().getCacheSize()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return formatSize(size.toDouble())
    }

    fun clearCache(context: Context) {
        deleteDir(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.externalCacheDir)
        }
        FileSystem.getInstance().clearCache()
    }

    /**
     * Deletes children depth first and returns false at the first child it cannot remove; a plain
     * file skips the loop and is deleted directly, and null counts as success.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
                    ?: return dir.delete()
            for (i in children) {
                val success = deleteDir(File(dir, i))
                if (!success) {
                    return false
                }
            }
        }
        return dir == null || dir.delete()
    }

    /**
     * Divides by 1024 at each step and prints the first unit that stays below 1024, with two
     * decimals rounded half up. For example, 1536 bytes gives 1.50KB, and anything under 1024
     * bytes gives 0K.
     */
    private fun formatSize(size: Double): String {
        val kiloByte = size / 1024
        if (kiloByte < 1) {
            return "0K"
        }

        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            val result1 = BigDecimal(kiloByte.toString())
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB"
        }

        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            val result2 = BigDecimal(megaByte.toString())
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M"
        }
        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            val result3 = BigDecimal(gigaByte.toString())
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
        }
        val result4 = BigDecimal(teraBytes)
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }
}
