/*
 * Runs Weibo SSO authorization, then trades the returned token for an app login. setCallbacks
 * stores the caller's callbacks and starts authorization at once, and the hosting activity must
 * pass its onActivityResult here so the SSO handler can finish. A successful token goes to the
 * login API. A non-null response is stored through LoginManager, broadcast as a LoginEvent and
 * reported to the callbacks.
 */
package com.weibo.xvideo.base.module.login

import android.content.Intent
import android.text.TextUtils
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.manager.ApiProvider
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WeiboLogin(val activity: BaseActivity) {
    private val ssoHandler = SsoHandler(activity)
    private var callbacks: LoginCallbacks? = null
    private var failed = false
    /**
     * Starts true and is cleared on the first auth failure. Nothing here sets it back, so each
     * instance retries at most once.
     */
    private var idle = true
    private val authListener = object : WbAuthListener {
        override fun onSuccess(token: Oauth2AccessToken) {
            loginWithToken(token)
        }

        override fun cancel() {
            callbacks?.onCancel?.invoke()
        }

        override fun onFailure(message: WbConnectErrorMessage) {
            if (failed) return
            // The first failure triggers one retry; later failures go to the caller.
            if (idle) {
                idle = false
                authorize()
            } else {
                callbacks?.onFailed?.invoke()
                if (!idle && !TextUtils.isEmpty(message.errorMessage)) {
                    ToastUtils.show(message.errorMessage)
                }
            }
        }

    }

    fun setCallbacks(callbacks: LoginCallbacks?) {
        this.callbacks = callbacks
        authorize()
    }

    private fun authorize() {
        ssoHandler.authorize(authListener)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Throwables from the SDK callback are logged and swallowed instead of reaching the
            // activity.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data)
        } catch (e: Throwable) {
            Logger.logWarn(e)
        }

    }

    private fun loginWithToken(token: Oauth2AccessToken) {
        // The first subscribeOn puts the network call on the io scheduler. The second makes
        // doOnSubscribe run on the main thread, so the progress dialog is shown from there.
        ApiProvider.commonApi
                .login(token.token, token.uid)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { _ ->
                    activity.showProgressDialog(R.string.logining, true)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HttpResultSubscriber<LoginInfo?>(null, {
                    activity.dismissProgressDialog()
                    if (it != null) {
                        // The SDK token's uid, token, refresh token and expiry are attached to the
                        // response before LoginManager stores it.
                        it.token = LoginInfo.AccessToken(token.uid, token.token, token.refreshToken, token.expiresTime)
                        LoginManager.login(it)
                        EventBusUtils.post(LoginEvent("action_login"))
                        callbacks?.onSuccess?.invoke()
                    } else {
                        callbacks?.onFailed?.invoke()
                    }
                    // Tracked for every response on this path, including a null one that is
                    // reported as a failure.
                    ActionTracker.onEvent("1005", "100", mapOf("login" to "yes"))
                }) {
                    activity.dismissProgressDialog()
                    ErrorCode.handle(it.error)
                    callbacks?.onFailed?.invoke()
                })
    }

    class LoginCallbacks(
        val onSuccess: () -> Unit = {},
        val onFailed: () -> Unit = {},
        val onCancel: () -> Unit = {}
    )
}
