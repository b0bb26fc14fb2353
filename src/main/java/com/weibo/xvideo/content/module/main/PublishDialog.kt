/*
 * Bottom-sheet dialog for starting a video: follow shoot, framed shoot, shoot now or pick from the
 * gallery, each tracked under one business id. The companion holds the shared flow behind follow
 * and framed shoots: checkLogin gates the request, then downloadVideo or downloadMusic gets a
 * local file, and the router opens a camera screen. buildSound packs the status's music, or audio
 * extracted from its video, into the "key_music" extra. The status is read through a lambda at
 * click time, so the dialog always acts on whatever the caller returns at that moment.
 */
package com.weibo.xvideo.content.module.main

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cn.ezandroid.ezpermission.EZPermission
import cn.ezandroid.ezpermission.Permission
import cn.ezandroid.ezpermission.PermissionCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.dialog.BaseBottomDialog
import com.weibo.xvideo.api.CameraService
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.extend.throttleClick
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.login.VerifiedFactor
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.base.util.createAacFileName
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.model.Video
import com.weibo.xvideo.content.manager.MusicDownloadFactor
import com.weibo.xvideo.content.manager.VideoDownloadFactor

/**
 * The status lambda may itself be null or return null; both cases end in the "no video to follow"
 * toast for the follow and framed buttons.
 */
class PublishDialog(val activity: BaseActivity, private val status: (() -> Status?)?) : BaseBottomDialog(activity) {

    /**
     * Assigned in createView; touching these views before the dialog builds its view throws an
     * uninitialized-property error.
     */
    private lateinit var followShoot: TextView
    private lateinit var framedShoot: TextView
    private lateinit var shootNow: TextView
    private lateinit var selectLocal: TextView

    override fun createView(context: Context?): View {
        val root = FrameLayout(context)
        val view = UIHelper.inflate<View>(context, R.layout.dialog_publish, root)
        followShoot = view.findViewById(R.id.publish_follow_shoot)
        shootNow = view.findViewById(R.id.publish_shoot_now)
        selectLocal = view.findViewById(R.id.publish_select_local)
        framedShoot = view.findViewById(R.id.publish_framed_shoot)
        // The null and duration checks here return before dismissAnimated, so a rejected tap shows
        // a toast and leaves the dialog open; follow repeats the duration check for callers
        // outside this dialog.
        followShoot.throttleClick {
            val item = status?.invoke()
            if (null == item?.video) {
                ToastUtils.show(R.string.no_video_to_follow)
                return@throttleClick
            }
            if (item.video!!.duration < 3000) { // 跟拍至少需要3s
                ToastUtils.show(R.string.time_limit)
                return@throttleClick
            }
            // The follow and framed events carry the status lid as "follow", so they can be told
            // apart only by their event ids.
            dismissAnimated { follow(activity, item); ActionTracker.trackEvent(BUSINESS_ID, "201", mapOf("follow" to "${item.lid}")) }
        }
        framedShoot.throttleClick {
            val item = status?.invoke()
            if (null == item?.video) {
                ToastUtils.show(R.string.no_video_to_follow)
                return@throttleClick
            }
            if (item.video!!.duration < 3000) { // 框拍至少需要3s
                ToastUtils.show(R.string.time_limit_framed)
                return@throttleClick
            }
            dismissAnimated { framed(activity, item); ActionTracker.trackEvent(BUSINESS_ID, "253", mapOf("follow" to "${item.lid}")) }
        }
        shootNow.throttleClick {
            // Navigation runs inside dismissAnimated, so the camera opens only after the dialog
            // has started closing.
            dismissAnimated {
                ARouter.getInstance().build("/camera/camera")
                        .withInt("key_duration", 15)
                        .navigation(activity)
                ActionTracker.trackEvent(BUSINESS_ID, "202")
            }
        }
        // Long press opens the same camera with 60 instead of 15 as "key_duration". It navigates
        // first and closes the dialog 400 ms later, with no animation. Returning true consumes the
        // press, so the tap handler does not also fire.
        shootNow.setOnLongClickListener {
            ARouter.getInstance().build("/camera/camera")
                    .withInt("key_duration", 60)
                    .navigation(activity)
            ActionTracker.trackEvent(BUSINESS_ID, "254")
            shootNow.postDelayed({ dismiss() }, 400)
            true
        }
        selectLocal.throttleClick {
            dismissAnimated {
                ARouter.getInstance().build("/camera/gallery")
                        .withInt("key_duration", 15)
                        .navigation(activity)
                ActionTracker.trackEvent(BUSINESS_ID, "203")
            }
        }
        // Same 60 versus 15 split as the shoot button, but routed to the gallery.
        selectLocal.setOnLongClickListener {
            ARouter.getInstance().build("/camera/gallery")
                    .withInt("key_duration", 60)
                    .navigation(activity)
            ActionTracker.trackEvent(BUSINESS_ID, "255")
            selectLocal.postDelayed({ dismiss() }, 400)
            true
        }
        return root
    }

    override fun show() {
        super.show()
        // The "200" event fires after super.show(), so it is sent only once show has been called
        // on the dialog.
        ActionTracker.trackEvent(BUSINESS_ID, "200")
    }

    companion object {

        /**
         * onSuccess runs only when a phone is bound. A logged-in user without one gets
         * verification, and a logged-out user gets a login then verification chain with an empty
         * action. In neither case is the request replayed, so the user has to tap again
         * afterwards.
         */
        fun checkLogin(activity: BaseActivity, onSuccess: () -> Unit) {
            if (LoginManager.isPhoneBound) {
                onSuccess()
            } else if (LoginManager.isLoggedIn) {
                VerifiedFactor(activity).execute()
            } else {
                DelayAction.getInstance().clear().addFactor(LoginFactor(activity)).addFactor(VerifiedFactor(activity, false)).setAction({}).start()
            }
        }

        /**
         * 跟拍
         */
        fun follow(activity: BaseActivity, status: Status?, propId: Long? = null) = checkLogin(activity) {
            // A null status or one without a video does nothing silently here, unlike the dialog
            // buttons, which show a toast.
            status?.video?.let { video ->
                if (video.duration < 3000) { // 跟拍至少需要3s
                    ToastUtils.show(R.string.time_limit)
                } else {
                    downloadVideo(activity, video, R.string.video_downloading, R.string.video_download_failed) {
                        launchCamera(activity, "/camera/dance", it, status, propId)
                    }
                }
            }
        }

        /**
         * 框拍
         */
        fun framed(activity: BaseActivity, status: Status?) = checkLogin(activity) {
            status?.video?.let { video ->
                if (video.duration < 3000) { // 框拍至少需要3s
                    ToastUtils.show(R.string.time_limit_framed)
                } else {
                    downloadVideo(activity, video, R.string.video_downloading, R.string.video_download_failed) {
                        launchCamera(activity, "/camera/framed", it, status)
                    }
                }
            }
        }

        /**
         * 跟音乐发布
         */
        fun followMusic(activity: BaseActivity, status: Status?, music: Boolean) = checkLogin(activity) {
            // A music URL decides the source: download the track when present, otherwise extract
            // audio from the status video. The music length is compared with 3 while video lengths
            // are compared with 3000, so the two fields use different units.
            if (status?.music?.url?.isNotEmpty() == true) {
                if (status.music!!.duration < 3) { // 合拍至少需要3s
                    ToastUtils.show(R.string.time_limit_polymerize)
                } else {
                    // The music flag only switches between "music" and "tone" strings; the
                    // download itself is the same.
                    val downloadToast = if (music) R.string.music_downloading else R.string.tone_downloading
                    val errorToast = if (music) R.string.music_download_failed else R.string.tone_download_failed
                    downloadMusic(activity, status.music!!, downloadToast, errorToast) { path ->
                        ARouter.getInstance().build("/camera/camera")
                                .withSerializable("key_music", buildSound(status, music = path))
                                .withInt("key_duration", 15)
                                .navigation(activity)
                    }
                }
            } else status?.video?.let { video ->
                if (video.duration < 3000) { // 合拍至少需要3s
                    ToastUtils.show(R.string.time_limit_polymerize)
                } else {
                    // The downloaded video path goes into buildSound's video argument. This branch
                    // runs only when the status has no music URL, so buildSound takes its
                    // extraction path.
                    downloadVideo(activity, video, R.string.tone_downloading, R.string.tone_download_failed) {
                        ARouter.getInstance().build("/camera/camera")
                                .withSerializable("key_music", buildSound(status, it))
                                .withInt("key_duration", 15)
                                .navigation(activity)
                    }
                }
            }
        }

        private fun downloadVideo(activity: BaseActivity, video: Video, downloadToast: Int, errorToast: Int, next: (String) -> Unit) {
            // The download toast is shown while fetching and the error toast on failure.
            val factor = VideoDownloadFactor(activity, video.url, { ToastUtils.show(errorToast) }, {}, downloadToast)
            if (factor.isValid()) { // 本地已下载，直接跳转
                next(factor.cachePath)
            } else if (NetworkUtil.isConnected(activity)) {
                EZPermission.permissions(Permission.STORAGE).apply(activity, object : PermissionCallback {
                    override fun onAllPermissionsGranted() {
                        // next runs as the DelayAction's action only after storage permission is
                        // granted; if it is refused, no callback here fires and nothing happens.
                        DelayAction.newInstance().clear().addFactor(factor).setAction({ next(factor.cachePath) }).start()
                    }
                })
            } else {
                ToastUtils.showWithIcon(R.string.error_network, R.drawable.toast_network_error)
            }
        }

        /**
         * Mirrors downloadVideo step for step, with a music entity instead of a video URL.
         */
        private fun downloadMusic(activity: BaseActivity, music: VideoDraftMusic, downloadToast: Int, errorToast: Int, next: (String) -> Unit) {
            val factor = MusicDownloadFactor(activity, music, { ToastUtils.show(errorToast) }, {}, downloadToast)
            if (factor.isValid()) { // 本地已下载，直接跳转
                next(factor.cachePath)
            } else if (NetworkUtil.isConnected(activity)) {
                EZPermission.permissions(Permission.STORAGE).apply(activity, object : PermissionCallback {
                    override fun onAllPermissionsGranted() {
                        DelayAction.newInstance().clear().addFactor(factor).setAction({ next(factor.cachePath) }).start()
                    }
                })
            } else {
                ToastUtils.showWithIcon(R.string.error_network, R.drawable.toast_network_error)
            }
        }

        /**
         * The video path is sent twice: as "key_video" and as the source for the sound extra.
         */
        private fun launchCamera(activity: BaseActivity, router: String, videoPath: String, status: Status, propId: Long? = null) {
            val postcard = ARouter.getInstance().build(router)
                    .withString("key_video", videoPath)
                    .withSerializable("key_music", buildSound(status, videoPath))
            // Challenge and prop id are attached only when present, so screens reading them must
            // handle their absence.
            status.challenge?.let {
                postcard.withSerializable("key_challenge", it)
            }
            propId?.let {
                postcard.withLong("key_prop_id", propId)
            }
            postcard.navigation(activity)
        }

        /**
         * When the status has a music URL, the video argument is ignored. The music path, when
         * given, fills both the cut path and the final path.
         */
        private fun buildSound(status: Status, video: String? = null, music: String? = null): VideoDraftSound? {
            return if (status.music?.url?.isNotEmpty() == true) {
                val sound = VideoDraftSound()
                sound.music = Music()
                sound.music?.url = status.music!!.url
                sound.music?.id = status.music!!.id
                sound.music?.artist = status.music!!.artist
                sound.music?.image = status.music!!.image
                sound.music?.type = status.music!!.type
                sound.music?.name = status.music!!.name
                sound.music?.duration = status.music!!.duration
                // From launchCamera, music is null, so the sound carries only metadata and no
                // local file.
                music?.let {
                    sound.musicCutPath = it
                    sound.music?.finalPath = it
                }
                sound
            } else {
                var sound: VideoDraftSound? = null
                // When the status has no music URL, a sound is built only if the camera service is
                // available; otherwise null is returned and the camera opens without a key_music
                // extra.
                CameraService.instance.service?.run {
                    sound = VideoDraftSound()
                    sound?.lid = status.lid
                    sound?.music = Music()
                    // The user's name stands in as the artist and the name, and their image as the
                    // cover.
                    sound?.music?.artist = ArrayList()
                    sound?.music?.artist?.add(status.user.name)
                    sound?.music?.image = status.user.image
                    sound?.music?.type = 2
                    sound?.music?.name = status.user.name
                    // A fresh file name is made on each call, so repeated extractions never
                    // overwrite one another's output.
                    val path = Storage.getDirectory(4) + createAacFileName()
                    // If video is null or extraction fails, the sound is still returned with
                    // metadata but without a path or duration.
                    if (video != null && extractAudio(video, path)) {
                        // getAudioDuration is divided by a million and rounded, for example
                        // 15,400,000 → 15.4 → 15. That puts it on the scale of the `< 3` check
                        // used for status music.
                        sound?.music?.duration = Math.round(getAudioDuration(path) / 1000f / 1000f)
                        sound?.musicCutPath = path
                        sound?.music?.finalPath = path
                    }
                }
                sound
            }
        }

        /**
         * Business id shared by every tracked event in this dialog and its helpers.
         */
        private const val BUSINESS_ID = "1033"

    }


}
