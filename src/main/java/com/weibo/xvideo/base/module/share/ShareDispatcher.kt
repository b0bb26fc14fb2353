/*
 * Builds the share menu and sends web page shares to WeChat chat, WeChat Moments, QQ or QZone.
 * shareItems lists only the targets whose apps are installed. The four action lambdas map a
 * ShareModel onto the public share functions, which hand off to private helpers. The WeChat path
 * loads and shrinks the thumbnail in a background task before sending. The QQ and QZone paths
 * register a lifecycle listener on the activity, so the SDK's activity result reaches the share
 * listener.
 */
package com.weibo.xvideo.base.module.share

import android.content.Intent
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.tencent.tauth.Tencent
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.LifecycleListener
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.util.SimpleTaskKt
import java.util.ArrayList

// Share targets: 1000 Weibo, 1001 WeChat, 1002 Moments, 1003 QQ, 1004 QZone
object ShareDispatcher {

/**
 * Target 1001 makes shareWeixinWithThumb send to a chat session rather than the timeline.
 */
val wechatAction: (BaseActivity, ShareModel) -> Unit = { ui, model ->
    shareWeixin(ui, model.title, model.shareUrl, model.description, model.thumbnailUrl, 1001)
}

/**
 * 1002 is the only value that selects the timeline in shareWeixinWithThumb.
 */
val momentsAction: (BaseActivity, ShareModel) -> Unit = { ui, model ->
    shareWeixin(ui, model.title, model.shareUrl, model.description, model.thumbnailUrl, 1002)
}

val qqAction: (BaseActivity, ShareModel) -> Unit = { ui, model ->
    shareQq(ui, model.title, model.shareUrl, model.description, model.thumbnailUrl)
}

val qzoneAction: (BaseActivity, ShareModel) -> Unit = { ui, model ->
    shareQzone(ui, model.title, model.shareUrl, model.description, model.thumbnailUrl)
}

/**
 * Rebuilt on every read, so it reflects apps installed or removed since the last read. Weibo is
 * always first, WeChat adds two entries and QQ two more, giving one to five items. For example,
 * with only QQ installed the list is 1000, 1003, 1004.
 */
val shareItems: ArrayList<ShareMenu>
    get() {
        val dataSource = arrayListOf(
            ShareMenu(R.drawable.share_weibo, R.string.share_weibo, 1000)
        )
        if (WeChatShare.isInstalled) {
            dataSource.add(ShareMenu(R.drawable.share_wechat, R.string.share_weixin, 1001))
            dataSource.add(ShareMenu(R.drawable.share_monents, R.string.share_pyq, 1002))
        }
        if (QqShareManager.isQqInstalled()) {
            dataSource.add(ShareMenu(R.drawable.share_qq, R.string.share_qq, 1003))
            dataSource.add(ShareMenu(R.drawable.share_qzone, R.string.share_qq_zone, 1004))
        }
        return dataSource
    }

fun shareQq(ui: BaseActivity, title: String, url: String, desc: String, thumb: String) {
    shareQqWithListener(ui, title, url, desc, thumb)
}

fun shareWeixin(ui: BaseActivity, title: String, url: String, desc: String, thumb: String, target: Int) {
    shareWeixinWithThumb(ui, title, url, desc, thumb, target)
}

fun shareQzone(ui: BaseActivity, title: String, url: String, desc: String, thumb: String) {
    shareQzoneWithListener(ui, title, url, desc, thumb)
}

/**
 * The thumbnail is fetched and compressed in the first block, off the caller's thread, because
 * Glide's get() blocks. The second block sends the share, the third shows a progress dialog first,
 * and onFailed covers exceptions from the load.
 */
private fun shareWeixinWithThumb(ui: BaseActivity, title: String, url: String, desc: String, thumb: String, target: Int) {
    SimpleTaskKt(
        {
            // Blocks until Glide decodes the image, requested at 150 by 150. A failed load throws
            // here and is handled by onFailed.
            val loadedImage = Glide.with(BaseApplication.instance)
                    .asBitmap()
                    .load(thumb)
                    .submit(150, 150)
                    .get()
            WeChatShare.compressThumbnail(loadedImage)
        },
        { result: Bitmap? ->
            if (null != result) {
                // Any target other than 1002, including 1001, goes to a chat session.
                if (1002 == target) {
                    WeChatShare.sendWebpageToTimeline(title, url, desc, result)
                } else {
                    WeChatShare.sendWebpageToSession(title, url, desc, result)
                }
            } else {
                ToastUtils.show(R.string.data_error)
            }
            // Dismissed in both branches, so the dialog opened in the third block does not stay up
            // after a send or an error toast.
            ui.dismissProgressDialog()
        },
        {
            ui.showProgressDialog(R.string.prepare_data, true)
        },
        onFailed = {
            // The task then finishes with a null bitmap, which shows the error.
            ui.dismissProgressDialog()
        }
    ).schedule()
}

private fun shareQqWithListener(ui: BaseActivity, title: String, url: String, desc: String, thumb: String) {
    val listener = QqShareManager.QqShareListener()
    // Registered before the share starts so that the QQ activity's result is caught. The listener
    // removes itself only for request code 10103, so it stays in place for other results.
    ui.addLifecycleListener(object : LifecycleListener {

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // QQ share request code
            if (10103 == requestCode) {
                Tencent.onActivityResultData(requestCode, resultCode, data, listener)
                ui.removeLifecycleListener(this)
            }
        }
    })
    QqShareManager.shareToQq(ui, title, desc, url, thumb, listener)
}

private fun shareQzoneWithListener(ui: BaseActivity, title: String, url: String, desc: String, thumb: String) {
    val listener = QqShareManager.QqShareListener()
    // Same pattern as the QQ path, but it matches request code 10104.
    ui.addLifecycleListener(object : LifecycleListener {

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // QZone share request code
            if (10104 == requestCode) {
                Tencent.onActivityResultData(requestCode, resultCode, data, listener)
                ui.removeLifecycleListener(this)
            }
        }
    })
    QqShareManager.shareToQzone(ui, title, desc, url, thumb, listener)
}
}
