/*
 * Wraps a single Tencent SDK instance, created with the application context the first time the
 * object is used. It shares a link card to QQ or Qzone and checks whether a QQ client is
 * installed. Both share methods pack their arguments into a Bundle and hand it, together with the
 * caller's IUiListener, to the SDK. QqShareListener is a ready-made listener that shows a toast on
 * success, failure or cancel.
 */
package com.weibo.xvideo.base.module.share

import android.app.Activity
import android.os.Bundle

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R

object QqShareManager {
    private val tencent: Tencent = Tencent.createInstance("YOUR_QQ_APP_ID", BaseApplication.gContext)

    fun isQqInstalled(): Boolean {
        // Scans every installed package and returns true if com.tencent.mobileqq or
        // com.tencent.tim is present. A null package list counts as not installed.
        val packageInfos = BaseApplication.gContext.packageManager.getInstalledPackages(0)
                ?: return false
        val packageNames: List<String?> = packageInfos.map { it.packageName }
        val existQQ = packageNames.filter { "com.tencent.mobileqq" == it || "com.tencent.tim" == it }
        if (!existQQ.isEmpty()) {
            return true
        }
        return false
    }

    fun shareToQq(activity: Activity, title: String, summary: String, targetUrl: String, imageUrl: String, listener: IUiListener) {
        val params = Bundle()
        params.putInt("req_type", 1)
        params.putString("title", title)
        params.putString("summary", summary)
        params.putString("targetUrl", targetUrl)
        params.putString("imageUrl", imageUrl)
        tencent.shareToQQ(activity, params, listener)
    }


    fun shareToQzone(activity: Activity, title: String, summary: String, targetUrl: String, image: String, listener: IUiListener) {
        val params = Bundle()
        params.putInt("req_type", 1)
        //分享的标题。
        params.putString("title", title)
        //分享的消息摘要。
        params.putString("summary", summary)
        //分享的消息跳转URL。
        params.putString("targetUrl", targetUrl)
        //分享的图片，以ArrayList<String>的类型传入。
        val imageUrls = ArrayList<String>(1)
        imageUrls.add(image)
        // Qzone takes its image as a one-element string list under imageUrl. shareToQq instead
        // passes a single string under the same key.
        params.putStringArrayList("imageUrl", imageUrls)
        tencent.shareToQzone(activity, params, listener)
    }

    class QqShareListener : IUiListener {
        override fun onComplete(response: Any) {
            ToastUtils.show(R.string.share_success)
        }

        override fun onError(e: UiError) {
            Logger.logWarn("QQManager", "QQ/Qzone share error: ${e.errorMessage}")
            ToastUtils.show(R.string.share_failed)
        }

        override fun onCancel() {
            ToastUtils.show(R.string.share_cancel)
        }
    }
}
