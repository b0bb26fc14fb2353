/*
 * Wraps three commonApi requests so callers get plain callbacks instead of observables. Each
 * request goes through RxUtil.applySchedulers and is handed to an HttpResultSubscriber, whose
 * success and error lambdas pass the result to the caller's callbacks.
 */
package com.weibo.xvideo.base.manager

import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.data.response.PollingResponse
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.net.ResultException
import com.weibo.xvideo.base.module.login.LoginInfo

/**
 * The signed-in user's profile with the new notice counts, push settings and phone binding
 * (user/profile); onFinish gets null when the request fails.
 */
fun getUserProfile(onFinish: (PollingResponse?) -> Unit) {
    // A null type asks for the profile without a request type; a success passes its body on as it
    // is, even when that body is null.
    ApiProvider.commonApi.getUserProfile(null)
            .compose(RxUtil.applySchedulers())
            .subscribe(HttpResultSubscriber<PollingResponse?>(null, { onFinish(it) }, { onFinish(null) }))
}

/**
 * [getUserProfile] for a given request type, with onStart called when the request starts.
 */
fun getUserProfile(type: Int, onStart: (() -> Unit)? = null, onFinish: (PollingResponse?) -> Unit) {
    // doOnSubscribe sits after compose, so onStart runs once, when subscribe below attaches the
    // subscriber and before any result arrives.
    ApiProvider.commonApi.getUserProfile(type)
            .compose(RxUtil.applySchedulers())
            .doOnSubscribe { onStart?.invoke() }
            .subscribe(HttpResultSubscriber<PollingResponse?>(null, { onFinish(it) }, { onFinish(null) }))
}

/**
 * Trades a Weibo token for an app session (user/login); onFail gets null when the answer holds no
 * login.
 */
fun loginByToken(accessToken: String, uid: String, onStart: () -> Unit, onSuccess: (LoginInfo) -> Unit, onFail: (ResultException?) -> Unit) {
    // A success with a null body goes to onFail(null), so onSuccess only ever gets a non-null
    // LoginInfo; a failed request passes its ResultException to onFail.
    ApiProvider.commonApi.login(accessToken, uid)
            .compose(RxUtil.applySchedulers())
            .doOnSubscribe { onStart() }
            .subscribe(HttpResultSubscriber<LoginInfo?>(null, { if (it != null) onSuccess(it) else onFail(null) }, { onFail(it) }))
}
