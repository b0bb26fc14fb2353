/*
 * Decides whether an action chain may go on based on whether the user has a bound phone. isValid
 * reads LoginManager.isPhoneBound; when that fails, doAction either interrupts at once with the
 * bind dialog or runs execute. execute refreshes the binding state from the user profile, caches
 * it under key_bind_phone and then continues or interrupts the ChainCallback. The progress dialog
 * stays up at least 800 ms through delay, and the bind dialog leads to the user's Weibo page.
 */
package com.weibo.xvideo.base.module.login

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.Gravity

import com.alibaba.android.arouter.launcher.ARouter
import com.sina.weibo.sdk.WeiboAppManager
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.action.ChainCallback
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.manager.getUserProfile

/**
 * 判断是否绑定微博手机
 */
class VerifiedFactor(
        val activity: BaseActivity?,
        private val needRequest: Boolean = true): Factor {

    override fun isValid(): Boolean {
        return LoginManager.isPhoneBound
    }

    override fun doAction(callback: ChainCallback) {
        if (needRequest) {
            // With needRequest, the binding is rechecked against the server before deciding;
            // without it, the chain stops and the dialog shows straight away.
            execute(callback)
        } else {
            callback.onInterrupt()
            showDialog()
        }
    }

    fun execute(callback: ChainCallback? = null) {
        if (NetworkUtil.isConnected(BaseApplication.gContext)) {
            var startTime = 0L
            // The first lambda stamps the start time and shows progress; if it never runs,
            // startTime stays 0, so delay runs the result block at once. A null profile counts as
            // unbound.
            getUserProfile(1, { startTime = System.currentTimeMillis(); activity?.showProgressDialog(null, true) }, { it ->
                val bound = it?.mobileBinding == true
                // Cached so that later offline calls can still decide from the last known state.
                PreferenceUtil.putBoolean("key_bind_phone", bound)
                delay(startTime) {
                    activity?.dismissProgressDialog()
                    if (bound) {
                        callback?.onContinue()
                    } else {
                        callback?.onInterrupt()
                        showDialog()
                    }
                }
            })
        } else {
            // Offline, a cached false interrupts and shows the bind dialog, while a cached true
            // only shows the network error; both stop the chain.
            if (!PreferenceUtil.getBoolean("key_bind_phone")) {
                callback?.onInterrupt()
                showDialog()
            } else {
                callback?.onInterrupt()
                ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            }
        }
    }

    /**
     * 保证从开始请求起至少经过800毫秒再执行
     */
    private fun delay(startTime: Long, function: () -> Unit) {
        val duration = System.currentTimeMillis() - startTime
        if (duration >= 800) {
            function()
        } else {
            // Example: a response after 300 ms posts the block 500 ms later on the looper of the
            // current thread.
            Handler().postDelayed({ function() }, 800 - duration)
        }
    }

    private fun showDialog() {
        activity?.let {
            SimpleAlertDialog.createBuilder(it)
                    .setMessage(R.string.no_bind_phone, Gravity.CENTER)
                    .setLeftButton(R.string.cancel)
                    .setRightButton(R.string.go_binding) { dialog, _ ->
                        dialog.dismiss()
                        // With no logged-in user, tapping the button only dismisses the dialog.
                        LoginManager.user?.let { user ->
                            val instance = WeiboAppManager.getInstance(BaseApplication.gContext)
                            val appInfo = instance.wbAppInfo
                            // Opens the Weibo app's user page when its installed app info checks
                            // out; otherwise opens the same profile in the in-app web page, titled
                            // with the user's name.
                            if (appInfo != null && appInfo.isLegal) {
                                it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?uid=${user.id}")))
                            } else {
                                val dest = "http://m.weibo.cn/u/${user.id}?luicode=10000360&lfid=OP_YOUR_APP_KEY"
                                ARouter.getInstance()
                                        .build("/content/web")
                                        .withString("key_url", dest)
                                        .withString("key_title", user.name)
                                        .navigation(it)
                            }
                        }
                    }.build().show()
        }
    }
}
