/*
 * Extracts the entries of a zip archive into an output directory, creating that directory first if
 * needed. Entries are handled in archive order: a directory entry is only created, and a file
 * entry is streamed through one reused 1 KB buffer into its target file. Entries whose path
 * resolves outside the output directory are skipped. Each entry's streams, and the archive itself,
 * are closed in finally blocks, so an IOException still releases them before it propagates.
 */
package com.weibo.xvideo.base.util

import org.apache.tools.zip.ZipEntry
import org.apache.tools.zip.ZipFile

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ZipUtils {

    @Throws(IOException::class)
    fun unzip(zipName: String, outputDirectory: String) {
        val rootFile = File(outputDirectory)
        if (!rootFile.exists()) {
            rootFile.mkdirs()
        }
        var zis: ZipFile? = null
        try {
            zis = ZipFile(zipName)
            val entries = zis.entries
            val buffer = ByteArray(1024)
            while (entries.hasMoreElements()) {
                val entry: ZipEntry = entries.nextElement()
                val entryFile = File(rootFile, entry.name)
                // skip entries that would resolve outside the output directory
                if (!entryFile.canonicalPath.startsWith(rootFile.canonicalPath + File.separator)) {
                    continue
                }
                if (entry.isDirectory) {
                    if (!entryFile.exists()) {
                        entryFile.mkdirs()
                    }
                    continue
                }
                if (!entryFile.exists()) {
                    // Parent directories are created here because a file entry may come before, or
                    // without, its directory entry.
                    entryFile.parentFile.mkdirs()
                    entryFile.createNewFile()
                }
                var bis: InputStream? = null
                var bos: BufferedOutputStream? = null
                try {
                    bis = zis.getInputStream(entry)
                    bos = BufferedOutputStream(FileOutputStream(entryFile) as OutputStream)
                    // read returns -1 at the end of the entry, which ends the loop; an existing
                    // target file is truncated by FileOutputStream, so it is overwritten.
                    var len = bis!!.read(buffer)
                    while (len > 0) {
                        bos.write(buffer, 0, len)
                        len = bis.read(buffer)
                    }
                    bos.flush()
                } finally {
                    bis?.close()
                    bos?.close()
                }
            }
        } finally {
            zis?.close()
        }
    }

}
