/*
 * Uploads a recorded video and a cover image to the server in chunks, then publishes them as a
 * story and reports progress and outcome. The event-bus path starts in publish behind a login
 * check and extracts a cover frame. Each later stage starts from the network callback of the one
 * before: cover fileinit, cover chunks, video fileinit, video chunks, then the publish request.
 * Every stage reads the shared currentEvent, adds to PublishDraftHolder.ratio and posts
 * UploadEvents. The upload entry point runs the same fileinit-then-chunks protocol through
 * uploadFile and uploadChunks. It sends chunks strictly in order and reports to PublishManager
 * through callbacks.
 */
package com.weibo.xvideo.base.module.publish

import android.media.MediaMetadataRetriever
import android.text.TextUtils
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.Md5Utils
import com.weibo.cd.base.util.NumberUtils
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.manager.ApiHelper
import com.weibo.xvideo.base.manager.ApiProvider
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.upload.entity.UploadResultEntity
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.base.util.subscribeResult
import io.reactivex.functions.Consumer
import okhttp3.MediaType
import okhttp3.RequestBody
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.base.module.upload.entity.UploadInitEntity
import io.reactivex.Flowable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.ArrayList

object VideoPublisher {

    /**
     * Set by startPublish for each run and read by every later callback of that run to tag its
     * UploadEvent.
     */
    private lateinit var currentEvent: PublishEvent

    /**
     * Clears the ActionRunner singleton and queues startPublish as an Action behind a LoginFactor;
     * proceed() starts the run.
     */
    fun publish(event: PublishEvent, activity: BaseActivity) {
        ActionRunner.getInstance()
                .clear()
                .addFactor(LoginFactor(activity))
                .addAction(Action { startPublish(event) })
                .proceed()
    }

    private fun startPublish(event: PublishEvent) {
        // event.tag is used as the video path. When that path is gone, the draft holder is emptied
        // and failure is posted with the passed event, since currentEvent is not yet assigned for
        // this run.
        if (!FileUtils.pathExists(event.tag)) {
            PublishDraftHolder.draft = null
            PublishDraftHolder.ratio = 0f
            EventBusUtils.post(UploadEvent(UploadEvent.failed, event))
            return
        }
        PublishDraftHolder.ratio = 0f
        EventBusUtils.post(UploadEvent(UploadEvent.started, event))
        // Must precede extractCoverPath, which reads currentEvent.tag; on the first run a read of
        // the lateinit before this line would throw.
        currentEvent = event
        val path = extractCoverPath()
        // extractCoverPath returns an empty string on any failure, so that case lands in reset and
        // the run ends as failed.
        if (FileUtils.pathExists(path)) {
            val file = File(path)
            // Progress with one cover chunk: 3 here, 7 and 2 in uploadImageChunks, 3 per cover
            // chunk and 15 over cover responses. The video adds 3, 7 and 5, then 45 over its
            // responses, and publishStory adds 5. That makes 95 before success sets 100.
            addProgress(3f)
            val md5 = Md5Utils.fileMd5(file)
            initImageUpload(file, md5)
        } else {
            reset()
        }
    }

    private fun initImageUpload(file: File, md5: String) {
        val param = HttpParam()
        param.put("type", "image")
        param.put("name", file.name)
        param.put("check", md5)
        param.put("length", file.length())
        ApiProvider.commonApi.initStory(param)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<UploadInitEntity?>(null, { info ->
                    if (info == null || TextUtils.isEmpty(info.fileToken) || info.length <= 0) {
                        // A missing token or a non-positive chunk size ends the run as failed
                        // without reaching the chunk step.
                        EventBusUtils.post(UploadEvent(UploadEvent.failed, currentEvent))
                    } else {
                        uploadImageChunks(file, md5, info.fileToken, info.length * 1024)
                    }
                }, { error ->
                    ErrorCode.setMessage(error.error)
                    reset()
                }))
    }

    private fun uploadImageChunks(file: File, md5: String, fileToken: String, chunkSize: Long) {
        addProgress(7f)
        val length = file.length()
        // Example: a 2,500,000-byte file with chunkSize 1,048,576 gives ceil(2.38) = 3 chunks. A
        // zero-length file gives 0 chunks, so nothing is read or sent.
        val chunkCount = Math.ceil(length * 1.0 / chunkSize).toInt()
        val chunkList = ArrayList<ByteArray>()
        var success = true
        try {
            // The whole file is read into memory before any request goes out, so a read error
            // posts failure without contacting the server.
            DataInputStream(FileInputStream(file)).use { fis ->
            for (i in 0 until chunkCount) {
                var size = length - i * chunkSize
                if (size < 0) {
                    size = -size
                }
                // Every buffer is chunkSize except the last, which holds the remainder: 2,500,000
                // - 2 × 1,048,576 = 402,848 bytes in the example.
                val bytes = ByteArray(if (size < chunkSize) size.toInt() else chunkSize.toInt())
                // readFully fills each buffer or fails, and the stream is closed either way.
                fis.readFully(bytes)
                chunkList.add(bytes)
            }
            }
        } catch (e: Exception) {
            Logger.logWarn("VideoPublisher", e)
            success = false
        }
        if (success) {
            addProgress(2f)
            // Each chunk request starts here without waiting for the previous one, so responses
            // can reach handleUploadResult in any order.
            for (i in 0 until chunkCount) {
                val bytes = chunkList[i]
                uploadImageChunk(bytes, chunkCount, i, fileToken, i * chunkSize, length, md5)
            }
        } else {
            EventBusUtils.post(UploadEvent(UploadEvent.failed, currentEvent))
        }
    }

    private fun uploadImageChunk(
        bytes: ByteArray,
        chunkCount: Int,
        chunkIndex: Int,
        fileToken: String,
        startLocation: Long,
        fileLength: Long,
        fileCheck: String
    ) {
        val param = HttpParam()
        param.put("filetoken", fileToken)
        param.put("sectioncheck", Md5Utils.md5(bytes))
        param.put("startloc", startLocation)
        param.put("client", "android")
        param.put("chunkcount", chunkCount)
        param.put("chunkindex", chunkIndex)
        param.put("chunksize", bytes.size)
        param.put("filelength", fileLength)
        param.put("filecheck", fileCheck)
        param.put("ua", CommonUtils.getEncodedUserAgent())
        param.put("access_token", LoginManager.accessToken)
        val body = RequestBody.create(MediaType.parse("image/jpeg"), bytes)
        // Each cover chunk adds 3 when its request is built, before any response arrives.
        addProgress(3f)
        ApiProvider.weiboApi.uploadStory(param, body)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribeResult(onError = {
                    reset()
                }, onNext = {
                    handleUploadResult(chunkCount, it)
                })
    }

    private fun handleUploadResult(chunkCount: Int, result: UploadResultEntity) {
        // A response with fid set starts the video stage, using that fid as the cover id. A
        // response with succ true and no fid only adds its share of 15, and succ false posts
        // failure.
        addProgress(15f / chunkCount)
        if (!TextUtils.isEmpty(result.fid)) {
            initVideoUpload(currentEvent.tag!!, result.fid)
        } else if (!result.succ) {
            EventBusUtils.post(UploadEvent(UploadEvent.failed, currentEvent))
        }
    }

    private fun initVideoUpload(path: String, coverFid: String) {
        addProgress(3f)
        val file = File(path)
        // Hashes the whole video inside the cover-upload callback, before the fileinit request is
        // built.
        val check = Md5Utils.fileMd5(file)
        // The name is the part of the path after its last slash, or the whole path when there is
        // none.
        val name = path.substring(path.lastIndexOf("/") + 1)
        val param = HttpParam()
        param.put("type", "video")
        param.put("name", name)
        param.put("check", check)
        param.put("length", file.length())
        ApiProvider.commonApi.initStory(param).compose(RxSchedulers.ioToMainTransformer()).subscribe(HttpResultSubscriber<UploadInitEntity?>(null, { info ->
            if (info == null || TextUtils.isEmpty(info.fileToken) || info.length <= 0) {
                reset()
            } else {
                uploadVideoChunks(coverFid, file, check, info.fileToken, info.length * 1024)
            }
        }, { error ->
            ErrorCode.setMessage(error.error)
            reset()
        }))
    }

    private fun uploadVideoChunks(coverFid: String, file: File, fileCheck: String, fileToken: String, chunkSize: Long) {
        addProgress(7f)
        val length = file.length()
        val chunkCount = Math.ceil(length * 1.0 / chunkSize).toInt()
        val fileList = ArrayList<ByteArray>()
        var success = true
        try {
            DataInputStream(FileInputStream(file)).use { fis ->
            for (i in 0 until chunkCount) {
                // Same chunk layout as uploadImageChunks, but the remaining byte count is taken
                // from file.length() again at each index.
                var size = file.length() - i * chunkSize
                if (size < 0) {
                    size = -size
                }
                val bytes = ByteArray(if (size < chunkSize) size.toInt() else chunkSize.toInt())
                fis.readFully(bytes)
                fileList.add(bytes)
            }
            }
        } catch (e: Exception) {
            Logger.logWarn("VideoPublisher", e)
            success = false
        }
        if (success) {
            addProgress(5f)
            for (i in 0 until chunkCount) {
                val bytes = fileList[i]
                // As with the cover, every video chunk request starts at once and responses may
                // arrive in any order.
                uploadVideoChunk(bytes, chunkCount, i, fileToken, i * chunkSize, length, fileCheck, coverFid)
            }
        } else {
            reset()
        }
    }

    private fun uploadVideoChunk(
        bytes: ByteArray,
        chunkCount: Int,
        chunkIndex: Int,
        fileToken: String,
        startLocation: Long,
        fileLength: Long,
        fileCheck: String,
        coverFid: String
    ) {
        val param = HttpParam()
        param.put("filetoken", fileToken)
        param.put("sectioncheck", Md5Utils.md5(bytes))
        param.put("startloc", startLocation)
        param.put("client", "android")
        param.put("chunkcount", chunkCount)
        param.put("chunkindex", chunkIndex)
        param.put("chunksize", bytes.size)
        param.put("filelength", fileLength)
        param.put("filecheck", fileCheck)
        param.put("ua", CommonUtils.getEncodedUserAgent())
        param.put("access_token", LoginManager.accessToken)
        val body = RequestBody.create(MediaType.parse("video/mp4"), bytes)
        ApiProvider.weiboApi.uploadStory(param, body)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(Consumer {
                    // Each response adds 45/chunkCount, 15 each for 3 chunks. The response
                    // carrying fid goes on to publishStory with the cover fid; a refused chunk or
                    // any error posts failure.
                    addProgress(45f / chunkCount)
                    if (!TextUtils.isEmpty(it.fid)) {
                        publishStory(it.fid, coverFid)
                    } else if (!it.succ) {
                        reset()
                    }
                }, Consumer {
                    reset()
                })
    }

    private fun publishStory(fid: String, coverFid: String) {
        addProgress(5f)
        val param = HttpParam()
        param.put("type", "video")
        param.put("fid", fid)
        // A query value can't be null, so an event without music or topic sends them empty.
        param.put("music_id", currentEvent.musicId ?: "")
        param.put("topic_id", currentEvent.topicId ?: "")
        // share_content is the event's text followed by the localized tip with the download URL
        // formatted into it.
        param.put("share_content", currentEvent.shareContent + String.format(CommonUtils.getString(R.string.publish_weibo_tip), ApiHelper.downloadUrl))
        param.put("auto_share", if (currentEvent.autoShare) 1 else 0)
        // The cover id travels as a small JSON object in extprops, sent only when a cover fid
        // exists.
        if (!TextUtils.isEmpty(coverFid)) {
            param.put("extprops", "{\"video_cover\":\"$coverFid\"}")
        }
        ApiProvider.commonApi.publishStory(param)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(ResultSubscriber(null, { result ->
                    PublishDraftHolder.ratio = 100f
                    // Success sets the ratio straight to 100 rather than adding, so it ends at 100
                    // whatever the earlier sums reached.
                    EventBusUtils.post(UploadEvent(UploadEvent.succeeded, currentEvent))
                }, {
                    ErrorCode.setMessage(it.error)
                    reset()
                }))
    }

    private fun addProgress(progress: Float) {
        // The ratio is capped at 100, so 98 plus 5 is stored as 100. Only startPublish and
        // publishStory set it outright.
        PublishDraftHolder.ratio += progress
        PublishDraftHolder.ratio = if (PublishDraftHolder.ratio > 100) 100f else PublishDraftHolder.ratio
    }

    private fun extractCoverPath(): String {
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            // Takes a frame from the video and its rotation metadata, 0 when absent or unparsable,
            // and saves the image through Storage, returning the saved path.
            retriever.setDataSource(currentEvent.tag!!)
            val bitmap = retriever.frameAtTime
            val rotation = NumberUtils.parseIntOrDefault(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0)
            return Storage.saveImageWithLocation(bitmap, null, rotation)
        } catch (e: Throwable) {
            Logger.logError("VideoPublisher", e)
        } finally {
            // Release runs on success and on failure; retriever stays null if the constructor
            // itself threw.
            retriever?.release()
        }
        // Reached only after a throwable, so the caller gets a path that does not exist.
        return ""
    }

    /**
     * Only posts a failed UploadEvent for currentEvent; the ratio and draft holder are left as
     * they are.
     */
    private fun reset() {
        EventBusUtils.post(UploadEvent(UploadEvent.failed, currentEvent))
    }

    /**
     * The upload step of PublishManager: the cover, then the video, each announced by fileinit and
     * sent chunk by chunk in order; ends in PublishManager.publish(fid, coverFid), or in
     * PublishManager.reportError. Progress goes to PublishManager's steps 1 to 4.
     */
    fun upload(videoPath: String, coverPath: String, cameraMusic: VideoDraftSound?) {
        // The video upload starts only from the cover's onDone, so coverFid is captured by that
        // closure. Any cover failure, fileinit included, reports step 2; any video failure reports
        // step 4.
        uploadFile(File(coverPath), "image", 1, { coverFid ->
            uploadFile(File(videoPath), "video", 3, { fid ->
                PublishManager.publish(fid, coverFid)
            }, { PublishManager.reportError(4, it) })
        }, { PublishManager.reportError(2, it) })
    }

    private fun uploadFile(file: File, type: String, initStep: Int, onDone: (String) -> Unit, onFail: (String) -> Unit) {
        // The same md5 is sent as check here and passed to uploadChunks as filecheck for every
        // chunk.
        val md5 = Md5Utils.fileMd5(file)
        val param = HttpParam()
        param.put("type", type)
        param.put("name", file.name)
        param.put("check", md5)
        param.put("length", file.length())
        ApiProvider.commonApi.initStory(param)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<UploadInitEntity?>(null, { info ->
                    if (info == null || TextUtils.isEmpty(info.fileToken) || info.length <= 0) {
                        onFail("$type fileinit returned no token")
                    } else {
                        // Marks the fileinit step complete; chunk progress then goes to the next
                        // step number.
                        PublishManager.addProgress(initStep, 100f)
                        // The server's length is the chunk size in KB.
                        uploadChunks(file, type, md5, info.fileToken, info.length * 1024, initStep + 1, onDone, onFail)
                    }
                }, { onFail("$type fileinit failed: ${it.error}") }))
    }

    private fun uploadChunks(file: File, type: String, md5: String, fileToken: String, chunkSize: Long, step: Int,
                             onDone: (String) -> Unit, onFail: (String) -> Unit) {
        val length = file.length()
        val chunkCount = Math.ceil(length * 1.0 / chunkSize).toInt()
        // concatMap subscribes to one chunk's request only after the previous one completes, so
        // chunks are read and sent strictly in index order.
        Flowable.range(0, chunkCount)
                .concatMap { i ->
                    val bytes = ByteArray(Math.min(chunkSize, length - i * chunkSize).toInt())
                    // Each chunk opens its own RandomAccessFile and seeks to its offset, so only
                    // one chunk is in memory at a time. A read error becomes onError and thus
                    // onFail.
                    RandomAccessFile(file, "r").use {
                        it.seek(i * chunkSize)
                        it.readFully(bytes)
                    }
                    val param = HttpParam()
                    param.put("filetoken", fileToken)
                    param.put("sectioncheck", Md5Utils.md5(bytes))
                    param.put("startloc", i * chunkSize)
                    param.put("client", "android")
                    param.put("chunkcount", chunkCount)
                    param.put("chunkindex", i)
                    param.put("chunksize", bytes.size)
                    param.put("filelength", length)
                    param.put("filecheck", md5)
                    param.put("ua", CommonUtils.getEncodedUserAgent())
                    param.put("access_token", LoginManager.accessToken)
                    val mediaType = MediaType.parse(if (type == "image") "image/jpeg" else "video/mp4")
                    ApiProvider.weiboApi.uploadStory(param, RequestBody.create(mediaType, bytes))
                }
                // Stops at the first chunk the server does not take.
                .takeUntil { !it.succ || !TextUtils.isEmpty(it.fid) }
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribeResult(onError = {
                    onFail("$type upload failed: ${it.message}")
                }, onNext = {
                    PublishManager.addProgress(step, 100f / chunkCount)
                    if (!TextUtils.isEmpty(it.fid)) {
                        // takeUntil passes the matching item on before completing, so the response
                        // with fid, or the refused one, still reaches onNext. Each response adds
                        // 100/chunkCount, about 33.3 for 3 chunks.
                        onDone(it.fid)
                    } else if (!it.succ) {
                        onFail("$type chunk was refused")
                    }
                })
    }
}
