/*
 * Extracts every entry of a zip archive into a target folder, creating that folder and the parents
 * of each entry as needed. Entries that would resolve outside the target are skipped. Each entry
 * is copied through one shared buffer, and its two streams are closed per entry, while the archive
 * itself is closed in the outer finally. IO errors are not caught here, so they reach the caller
 * and leave the entries already written in place.
 */
package com.weibo.xvideo.base.util

import org.apache.tools.zip.ZipFile
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object ZipUtil {

    @Throws(IOException::class, IllegalArgumentException::class)
    fun unzip(zipName: String, outputDirectory: String) {
        val outputDir = File(outputDirectory)
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        var zipFile: ZipFile? = null
        try {
            zipFile = ZipFile(zipName)
            val entries = zipFile.entries
            // One 1 KB buffer is reused for every entry.
            val buf1 = ByteArray(1024)
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val outputFile = File(outputDir, entry.name)
                // skip entries whose path leads outside the output directory
                if (!outputFile.canonicalPath.startsWith(outputDir.canonicalPath + File.separator)) {
                    continue
                }
                // Directory entries only create the folder and copy no data.
                if (entry.isDirectory) {
                    if (!outputFile.exists()) {
                        outputFile.mkdirs()
                    }
                    continue
                }
                if (!outputFile.exists()) {
                    outputFile.parentFile.mkdirs()
                    outputFile.createNewFile()
                }
                var zin: InputStream? = null
                var out: BufferedOutputStream? = null
                try {
                    zin = zipFile.getInputStream(entry)
                    // FileOutputStream truncates an existing file, so a file already present is
                    // overwritten by the entry's content.
                    out = BufferedOutputStream(FileOutputStream(outputFile))
                    var readLen = zin!!.read(buf1)
                    // read returns -1 at end of stream, which ends the copy; the loop also stops
                    // on a zero-length read.
                    while (readLen > 0) {
                        out.write(buf1, 0, readLen)
                        readLen = zin.read(buf1)
                    }
                    out.flush()
                } finally {
                    zin?.close()
                    out?.close()
                }
            }
        } finally {
            zipFile?.close()
        }
    }
}
