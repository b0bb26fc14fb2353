/*
 * Factor that passes when the user is logged in; otherwise it shows LoginDialog and calls
 * callback.onSuccess on login, or onFailed on failure, cancel or a missing activity.
 */
package com.weibo.xvideo.base.module.login

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.action.FactorCallback

open class LoginFactor constructor(
        private val mActivity: BaseActivity?,
        val onFailed: () -> Unit = {}
) : Factor {

    override fun isValid(): Boolean = LoginManager.isLoggedIn

    override fun doAction(callback: FactorCallback) {
        // With no activity there is nothing to show the dialog on.
        if (mActivity == null) {
            onFailed()
            return
        }
        val dialog = LoginDialog(mActivity)
        dialog.setCallback(WeiboLogin.LoginCallbacks(onSuccess = {
            dialog.hide()
            callback.onSuccess()
        }, onFailed = {
            dialog.hide()
            onFailed()
        }, onCancel = {
            dialog.hide()
            onFailed()
        }))
        dialog.show()
    }
}
