/*
 * Keeps the process-wide list of prop material packs and turns a chosen pack into an Effect.
 * fetchPropList replaces propList from the API and caches it. downloadProp either reuses a cached
 * zip or downloads <id>.tmp, checks its MD5 and renames it to <id>.zip. unzipInBackground then
 * extracts the archive into propDir on a SimpleTaskKt and reads the Effect from the <id> folder.
 * downloadTasks tracks the downloads in flight, and currentProp records the last pack passed to
 * downloadProp.
 */
package com.weibo.xvideo.camera.manager.render

import android.text.TextUtils
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.download.DownloadTask
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.Md5Utils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.data.entity.MaterialPack
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriberExt
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.base.util.SimpleTaskKt
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.ApiHolder
import com.weibo.xvideo.camera.manager.render.effect.Effect
import com.weibo.xvideo.camera.manager.render.effect.EffectReader
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import java.io.File

object PropManager {
    /**
     * Holds <id>.tmp downloads, <id>.zip archives and the extracted <id> folders.
     */
    private val propDir: File
    /**
     * Downloads in flight; each is removed in its finish listener, and isDownloading reads this
     * list.
     */
    private val downloadTasks = ArrayList<DownloadTask>()
    var propList = ArrayList<MaterialPack>()
        private set
    /**
     * Set to true only after a fetch that returned at least one pack.
     */
    var propListLoaded: Boolean = false
    var currentProp: MaterialPack? = null
        private set

    interface IPropListDownListener {
        fun onResponse(stickers: java.util.ArrayList<MaterialPack>)
        fun onErrorResponse(error: Exception)
    }

    interface IPropDownUnzipListener {
        fun downProcess(prop: MaterialPack, progress: Int)
        fun downFinish(prop: MaterialPack)
        fun downFailed(prop: MaterialPack)
        fun unZipSuccess(prop: MaterialPack, effect: Effect)
        fun unZipFailed(prop: MaterialPack)
    }

    init {
        // Runs on first access to the object and restores the last cached list.
        propDir = File(Storage.getDirectory(23))
        @Suppress("UNCHECKED_CAST")
        val props = CacheManager.getInstance().get(EFFECT_CACHED_KEY) as ArrayList<MaterialPack>?
        if (props == null) {
            propList = ArrayList()
        } else {
            propList = props
            val fileList = listCachedFiles()
            var i = propList.size - 1
            while (i >= 0) {
                val prop = propList[i]
                if (!fileList.contains(prop.id.toString() + ".zip")) {
                    propList[i] = prop
                }
                i--
            }
        }
    }

    /**
     * An empty response is reported as an error and leaves both propList and propListLoaded
     * unchanged. A failed request also records its error message in ErrorCode.
     */
    fun fetchPropList(listener: IPropListDownListener) {
        ApiHolder.api.getProps().compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriberExt<ArrayList<MaterialPack>>(onSuccessCallback = {
                    if (CommonUtils.isNotEmpty(it)) {
                        // The list is refilled in place, so anyone holding the propList reference
                        // sees the new content.
                        propList.clear()
                        for (p in it!!) {
                            // Only packs of type 1 or 2 are kept and cached; the listener gets the
                            // same list, so its indices match propList.
                            if (p.type == 2 || p.type == 1) {
                                propList.add(p)
                            }
                        }
                        CacheManager.getInstance().set(EFFECT_CACHED_KEY, propList)
                        listener.onResponse(propList)
                        propListLoaded = true
                    } else {
                        listener.onErrorResponse(Exception("数据为空"))
                    }
                }, onFailedCallback = {
                    listener.onErrorResponse(it)
                    ErrorCode.setMessage(it.error)
                }, key = "props"))
    }

    /**
     * Linear scan that returns the first pack with this id, or null when there is none.
     */
    fun findPropById(pid: Long): MaterialPack? {
        val size = propList.size
        for (i in 0 until size) {
            val materialPack = propList[i]
            if (materialPack.id == pid) {
                return materialPack
            }
        }

        return null
    }

    /**
     * Returns the index of the first match, or -1 when the id is absent.
     */
    fun indexOfProp(pid: Long): Int {
        val size = propList.size
        for (i in 0 until size) {
            val materialPack = propList[i]
            if (materialPack.id == pid) {
                return i
            }
        }

        return -1
    }

    fun clearCurrentProp() {
        currentProp = null
    }

    fun downloadProp(prop: MaterialPack, listener: IPropDownUnzipListener) {
        // Set before any work starts, so it stays set even if the download later fails.
        currentProp = prop

        for (materialPack in propList) {
            // A pack that is already in the list and has a cached zip skips the network:
            // downFinish fires at once and extraction follows.
            if (materialPack == prop && materialPack.isZipCached) {
                listener.downFinish(prop)
                unzipInBackground(prop, listener)
                return
            }
        }

        val tmpFile = File(propDir, prop.id.toString() + ".tmp")
        // Deletes a leftover partial file, so the download writes to an empty file.
        if (tmpFile.exists()) {
            tmpFile.delete()
        }

        val task = DownloadTask(prop.zipUrl, tmpFile.path)
        task.setProgressListener { _, i -> listener.downProcess(prop, i) }
        task.setFinishListener {
            val md5 = Md5Utils.fileMd5(tmpFile)
            // A null or mismatching MD5 reports downFailed and leaves the .tmp file behind.
            if (md5 != null && md5 == prop.zipMd5) {
                // The .zip name is the one unzipInBackground looks for.
                tmpFile.renameTo(File(propDir, prop.id.toString() + ".zip"))
                val list = ArrayList<Int>()
                for (j in propList.indices) {
                    val materialPack = propList[j]
                    if (materialPack == prop) {
                        list.add(j)
                    }
                }
                for (i in list) {
                    propList[i] = prop
                }
                CacheManager.getInstance().set(EFFECT_CACHED_KEY, propList)
                downloadTasks.remove(task)
                listener.downFinish(prop)
                unzipInBackground(prop, listener)
            } else {
                downloadTasks.remove(task)
                listener.downFailed(prop)
            }
        }
        // The task is listed before start(), so a finish callback that fires at once still finds it
        // to remove.
        downloadTasks.add(task)
        task.start()
    }

    fun isDownloading(prop: MaterialPack): Boolean {
        var b = false
        if (!downloadTasks.isEmpty()) {
            for (downloadTask in downloadTasks) {
                // Matches when the pack's zipUrl contains the task's url as a case-sensitive
                // substring; a null zipUrl never matches.
                if (prop.zipUrl?.contains(downloadTask.url, false) == true) {
                    b = true
                    break
                }
            }
        }
        return b
    }

    /**
     * A missing zip yields null, which leads to unZipFailed. An existing folder is reused when
     * readEffect succeeds on it; otherwise the archive is extracted again.
     */
    private fun unzipInBackground(prop: MaterialPack, listener: IPropDownUnzipListener) {
        SimpleTaskKt<Effect?>(unzip@{
            val zip = File(propDir, prop.id.toString() + ".zip")
            if (!zip.exists()) {
                return@unzip null
            }

            val destDir = File(propDir, prop.id.toString())

            if (destDir.exists()) {
                try {
                    return@unzip readEffect(destDir.path)
                } catch (ignore: Exception) {
                    Logger.logWarn(ignore)
                }
            }

            try {
                val zipFile = ZipFile(zip)
                // Entry names in the archive are decoded as GBK.
                zipFile.setFileNameCharset("GBK")
                // An invalid archive is deleted and the failure is raised through the catch below,
                // not through unZipFailed.
                if (!zipFile.isValidZipFile()) {
                    zip.delete()
                    val list = ArrayList<Int>()
                    for (j in propList.indices) {
                        val materialPack = propList[j]
                        if (materialPack == prop) {
                            list.add(j)
                        }
                    }
                    for (i in list) {
                        propList[i] = prop
                    }
                    throw ZipException("压缩文件不合法,可能被损坏.")
                }
                if (zipFile.isEncrypted()) {
                    // The password is the MD5 of a fixed prefix plus the prop id, and it is
                    // applied only when that hash is non-empty.
                    val passWord = Md5Utils.md5("wbcamera_" + prop.id)
                    if (!TextUtils.isEmpty(passWord)) {
                        zipFile.setPassword(passWord!!.toCharArray())
                    }
                }
                // All entries are checked before anything is written, so a single bad name aborts
                // the whole extraction.
                for (header in zipFile.fileHeaders) {
                    val name = (header as FileHeader).fileName
                    if (name == null || !isInsideDir(propDir, name)) {
                        throw ZipException("压缩文件条目路径不合法.")
                    }
                }
                // Extraction targets propDir itself, so readEffect finds the files only if the
                // archive puts them under a top-level <id>/ folder.
                zipFile.extractAll(propDir.path)
                return@unzip readEffect(destDir.path)
            } catch (e: Exception) {
                try{
                    // Without the zip, a later unzipInBackground for this pack returns null
                    // instead of retrying a broken archive.
                    zip.delete()
                    // A partly extracted destDir goes too, so it is not read as a prop later.
                    destDir.deleteRecursively()
                } catch (ignore: Exception) {

                }
                throw e
            }
        }, {
            // A null result, from a missing zip, is reported as unZipFailed.
            if (it != null) {
                listener.unZipSuccess(prop, it)
            } else {
                listener.unZipFailed(prop)
            }
        }, onFailed = DownloadErrorHandler()).schedule()
    }

    /**
     * Shows the same fixed toast whatever the exception is.
     */
    private class DownloadErrorHandler : Function1<Exception?, Unit> {
        override fun invoke(error: Exception?) {
            showError(error)
        }
    }

    /**
     * Parses the prop's JSON with snake_case field names into Effect; EffectReader is given the
     * folder path with a trailing slash.
     */
    @Throws(Exception::class)
    private fun readEffect(path: String): Effect {
        val builder = GsonBuilder()
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        builder.serializeNulls()
        return EffectReader.read(BaseApplication.gContext, path + "/"
        ) { content -> builder.create().fromJson(content, Effect::class.java) }
    }


    /**
     * Canonical paths resolve ".." and symlinks, so an entry such as "../x" ends up outside base
     * and is rejected. The separator check stops a sibling like "props2" from passing as inside
     * "props".
     */
    private fun isInsideDir(dir: File, name: String): Boolean {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        return target.path == base.path || target.path.startsWith(base.path + File.separator)
    }

    /**
     * Returns only file names, or an empty list when the directory is missing or cannot be read.
     */
    private fun listCachedFiles(): List<String> {
        val list: Array<String>? = propDir.list()
        if (list == null) {
            return ArrayList()
        }
        return list.asList()
    }

    private const val EFFECT_CACHED_KEY = "effect_cached_key"

    private fun showError(error: Exception?) {
        ToastUtils.show(R.string.dynamic_stick_error)
    }
}
