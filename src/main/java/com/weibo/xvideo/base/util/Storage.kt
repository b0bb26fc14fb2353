/*
 * Builds fixed folder paths under a hidden ".xvideo" folder in external storage and a public DCIM
 * "xvideo" folder. The paths are computed once, when the object is first used. getDirectory maps
 * integer codes to these folders, creating each on demand and, for most, a ".nomedia" marker. The
 * two save methods name a file by timestamp in the temp image folder, and writeBitmap compresses
 * the bitmap there. For JPEG files with the flag set, writeBitmap then writes EXIF date, GPS and
 * orientation tags.
 */
package com.weibo.xvideo.base.util

import android.graphics.Bitmap
import android.location.Location
import android.media.ExifInterface
import android.os.Environment
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.MediaScanner
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Storage {

    private val externalRootDir = Environment.getExternalStorageDirectory().toString()
    private val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
    /**
     * Unlike the other folders, this one lives in public DCIM; it is the only folder that triggers
     * a media scan in writeBitmap.
     */
    private val xvideoDir = dcimDir + File.separator + "xvideo" + File.separator
    private val appDir = externalRootDir + File.separator + ".xvideo" + File.separator
    private val tempDir = appDir + "temp" + File.separator
    private val tempImageDir = appDir + "temp_image" + File.separator
    private val tempVideoDir = appDir + "temp_video" + File.separator
    private val tempMusicDir = appDir + "temp_music" + File.separator
    private val tempAdvertiseDir = appDir + "temp_advertise" + File.separator
    private val videoDraftDir = appDir + "video_draft" + File.separator
    private val videoCacheDir = appDir + "video_cache" + File.separator
    private val musicCacheDir = appDir + "music_cache" + File.separator
    private val advertiseCacheDir = appDir + "advertise_cache" + File.separator
    private val crashDir = appDir + "crash" + File.separator
    private val filtersDir = appDir + "filters" + File.separator
    private val effectCacheDir = appDir + "effect_cache" + File.separator
    private val logDir = appDir + "log" + File.separator

    /**
     * Codes 1, 12, 21, 24 and 25 get no ".nomedia" marker. An unknown code, such as 7, leaves dir
     * empty, and the separator check below turns it into "/".
     */
    fun getDirectory(type: Int): String {
        var dir = ""
        // type codes: 0-6 app and temp dirs, 11-13 caches, 21-25 other private dirs
        when (type) {
            0 -> {
                dir = ensureDirectory(appDir)
                createNoMediaFile(appDir)
            }
            1 -> dir = ensureDirectory(xvideoDir)
            2 -> {
                dir = ensureDirectory(tempImageDir)
                createNoMediaFile(tempImageDir)
            }
            3 -> {
                dir = ensureDirectory(tempVideoDir)
                createNoMediaFile(tempVideoDir)
            }
            4 -> {
                dir = ensureDirectory(tempMusicDir)
                createNoMediaFile(tempMusicDir)
            }
            5 -> {
                dir = ensureDirectory(tempAdvertiseDir)
                createNoMediaFile(tempAdvertiseDir)
            }
            6 -> {
                dir = ensureDirectory(videoDraftDir)
                createNoMediaFile(videoDraftDir)
            }
            11 -> {
                dir = ensureDirectory(videoCacheDir)
                createNoMediaFile(videoCacheDir)
            }
            12 ->
                dir = ensureDirectory(musicCacheDir)
            13 -> {
                dir = ensureDirectory(advertiseCacheDir)
                createNoMediaFile(advertiseCacheDir)
            }
            23 -> {
                dir = ensureDirectory(effectCacheDir)
                createNoMediaFile(effectCacheDir)
            }
            21 ->
                dir = ensureDirectory(crashDir)
            22 -> {
                dir = ensureDirectory(filtersDir)
                createNoMediaFile(filtersDir)
            }
            25 ->
                dir = ensureDirectory(logDir)
            24 ->
                dir = ensureDirectory(tempDir)
        }
        // Every built path already ends with the separator, so only the empty result of an unknown
        // code is changed here.
        if (!dir.endsWith(File.separator)) {
            dir += File.separator
        }
        return dir
    }

    /**
     * mkdirs runs when the path is missing or is a plain file; the same path string is returned
     * whether or not creation succeeded.
     */
    private fun ensureDirectory(path: String): String {
        val dir = File(path)
        if (!dir.exists() || !dir.isDirectory) {
            dir.mkdirs()
        }
        return path
    }

    /**
     * The ".png" name makes writeBitmap choose PNG, and the false flag skips the EXIF step.
     */
    fun saveBitmap(bitmap: Bitmap): String {
        val path = getDirectory(2) + createPngFileName()
        writeBitmap(bitmap, path, null, 0, false)
        return path
    }

    /**
     * The ".jpg" name together with the true flag is what lets writeBitmap add the EXIF date, GPS
     * and orientation tags.
     */
    fun saveImageWithLocation(bitmap: Bitmap, location: Location?, orientation: Int): String {
        val path = getDirectory(2) + createImageFileName()
        writeBitmap(bitmap, path, location, orientation, true)
        return path
    }

    private fun writeBitmap(bitmap: Bitmap, path: String, location: Location?, orientation: Int, sendMediaScan: Boolean) {
        val file = File(path)
        var out: BufferedOutputStream? = null
        try {
            out = BufferedOutputStream(FileOutputStream(file))
            // The format comes from the extension alone: ".png" gives PNG, and any other name
            // gives JPEG, both at quality 100.
            bitmap.compress(if (path.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
        } catch (e: IOException) {
            Logger.logException(e)
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                Logger.logException(e)
            }
        }

        // Takes the text up to and including the last "/", the folder of the file.
        val endIndex = path.lastIndexOf("/")
        // For example, "/sdcard/DCIM/xvideo/IMG_1.jpg" gives "/sdcard/DCIM/xvideo/". The
        // comparison is an exact string match, so it depends on xvideoDir's trailing separator.
        val parentPath = path.substring(0, endIndex + 1)
        if (xvideoDir == parentPath) {
            MediaScanner.scanFile(path)
        }

        // The flag gates only this EXIF block; the media scan above depends solely on the folder.
        if (sendMediaScan && path.endsWith(".jpg")) {
            try {
                val exifInterface = ExifInterface(path)
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
                if (location != null) {
                    // toExifRational drops the sign, so the hemisphere is carried by the REF tag
                    // on the next line.
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(location.latitude))
                    // The test is strict, so a latitude of exactly 0 is tagged "S" and a longitude
                    // of exactly 0 is tagged "W".
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (location.latitude > 0) "N" else "S")
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(location.longitude))
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (location.longitude > 0) "E" else "W")
                }
                var exOrientation = ExifInterface.ORIENTATION_NORMAL
                // Any value other than 90, 180 or 270, such as 0 or -90, keeps ORIENTATION_NORMAL.
                when (orientation) {
                    90 -> exOrientation = ExifInterface.ORIENTATION_ROTATE_90
                    180 -> exOrientation = ExifInterface.ORIENTATION_ROTATE_180
                    270 -> exOrientation = ExifInterface.ORIENTATION_ROTATE_270
                }
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, exOrientation.toString())
                exifInterface.saveAttributes()
            } catch (tr: Throwable) {
                Logger.logThrowable(tr)
            }

        }
    }

    private fun createNoMediaFile(path: String) {
        // The marker is made by plain concatenation, so path must end with a separator, as every
        // directory constant here does.
        val nomedia = File("$path.nomedia")
        try {
            if (!nomedia.exists() || !nomedia.isFile) {
                nomedia.parentFile.mkdirs()
                nomedia.createNewFile()
            }
        } catch (e: IOException) {
            Logger.logException(e)
        }

    }

    /**
     * Converts a coordinate to "deg/1,min/1,sec/1" and truncates the seconds. For example,
     * 116.3975 becomes degrees 116, minutes 23.85, so 23 minutes and 51 seconds, giving
     * "116/1,23/1,51/1".
     */
    private fun toExifRational(v: Double): String {
        var exLocation = Location.convert(Math.abs(v), Location.FORMAT_SECONDS)
        val arr = exLocation.split(":")
        exLocation = arr[0] + "/1," + arr[1] + "/1," + arr[2].split(".")[0] + "/1"
        return exLocation
    }
}
