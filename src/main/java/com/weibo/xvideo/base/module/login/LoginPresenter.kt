/*
 * Signs a user in by running Weibo SSO authorization through SsoHandler, then trading the returned
 * OAuth token for an app session with loginByToken. Outcomes reach the caller through the
 * LoginCallback passed to login, which is held in shared state and invoked from both the SDK
 * listener and the network lambdas. The hosting activity must forward its onActivityResult here,
 * or the SSO result never reaches authListener.
 */
package com.weibo.xvideo.base.module.login

import android.content.Intent
import android.text.TextUtils
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.manager.getUserProfile
import com.weibo.xvideo.base.manager.loginByToken
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.tracker.ActionTracker

class LoginPresenter(val activity: BaseActivity?) {

    class LoginCallback(val onLogining: () -> Unit = {},
                        val onSuccess: () -> Unit = {},
                        val onFailed: () -> Unit = {},
                        val onCancel: () -> Unit = {})

    private val ssoHandler = SsoHandler(activity)
    private var callback: LoginCallback? = null
    private var suppressed = false
    /**
     * Set to false by the first authorization failure, which is retried silently. It is never
     * reset, so the retry happens once per presenter and every later failure is reported.
     */
    private var firstAttempt = true
    private val authListener = object : WbAuthListener {

        override fun onSuccess(token: Oauth2AccessToken) {
            requestLogin(token)
        }

        override fun cancel() {
            callback?.onCancel?.invoke()
        }

        override fun onFailure(message: WbConnectErrorMessage) {
            if (!suppressed) {
                // On the first failure, authorization reruns with no callback or toast. On a later
                // failure, onFailed fires and the SDK message is shown if it is not empty.
                if (firstAttempt) {
                    firstAttempt = false
                    authorize()
                } else {
                    callback?.onFailed?.invoke()
                    if (!firstAttempt && !TextUtils.isEmpty(message.errorMessage)) {
                        ToastUtils.show(message.errorMessage)
                    }
                }
            }
        }
    }

    fun login(callback: LoginCallback?) {
        // Replaces any earlier callback, so a previous login call is no longer notified.
        this.callback = callback
        authorize()
    }

    private fun authorize() {
        ssoHandler.authorize(authListener)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Exceptions thrown by the SDK while handling the result are logged and swallowed.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data)
        } catch (t: Throwable) {
            Logger.error(t)
        }
    }

    private fun requestLogin(token: Oauth2AccessToken) {
        loginByToken(token.token, token.uid, {
            callback?.onLogining?.invoke()
            activity?.showProgressDialog(R.string.logining, true)
        }, {
            // Copies the SDK token fields onto the server's login result before LoginManager
            // stores it.
            it.token = LoginInfo.AccessToken(token.uid, token.token, token.refreshToken, token.expiresTime)
            LoginManager.login(it)
            EventBusHelper.post(LoginEvent("action_login"))
            ActionTracker.trackEvent("1005", "100", mapOf<String, String?>(Pair("login", "yes")))
            // onSuccess fires only after the profile request returns. A null profile stores false
            // for key_bind_phone.
            getUserProfile(1) {
                PreferenceUtil.putBoolean("key_bind_phone", it?.mobileBinding == true)
                activity?.dismissProgressDialog()
                callback?.onSuccess?.invoke()
            }
        }, {
            activity?.dismissProgressDialog()
            // A failure may carry no error object, but onFailed is called either way.
            if (it != null) {
                ErrorCode.handleError(it.error)
            }
            callback?.onFailed?.invoke()
        })
    }

}
