/*
 * Top-level helpers that send a like, follow, delete, share, report or block request for a Status
 * or User through ApiManager.api. Each request runs with RxSchedulers.ioToMainTransformer and
 * reports back through a ResultSubscriber bound to the optional LifecycleOwner. On success, most
 * helpers set a flag on the passed object before calling onSuccess. The like and follow pairs then
 * post an EventBus event carrying the object and its new state. Failures show a toast, and all but
 * the report helper call onFailed. Every helper except the like pair first checks network
 * availability and returns early with a toast.
 */
package com.weibo.xvideo.content.manager

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.manager.ApiHelper
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.AttentionEvent
import com.weibo.xvideo.content.event.PraiseEvent
import com.weibo.xvideo.content.model.Status

/**
 * 点赞
 */
fun likeStory(status: Status, owner: LifecycleOwner?, onSuccess: () -> Unit, onFailed: () -> Unit) {
    // Unlike the other helpers, no network check runs here, so the request is always sent.
    ApiManager.api.addToLike(status.sid, status.lid, status.user.id)
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                // The flag is set before onSuccess so the callback sees the new state, and the
                // PraiseEvent is posted afterwards with the same mutated status and true.
                status.isLike = true
                onSuccess.invoke()
                EventBusUtils.post(PraiseEvent(status, true))
            }, {
                // The failure path leaves status.isLike unchanged, so any UI state changed before
                // the call must be restored in onFailed.
                ToastUtils.showToast(R.string.do_fail)
                onFailed.invoke()
            })
            )
}

/**
 * 取消点赞
 */
fun unlikeStory(status: Status, owner: LifecycleOwner?, onSuccess: () -> Unit, onFailed: () -> Unit) {
    ApiManager.api.cancelLike(status.sid, status.lid, status.user.id)
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                status.isLike = false
                onSuccess.invoke()
                EventBusUtils.post(PraiseEvent(status, false))
            }, {
                ToastUtils.showToast(R.string.do_fail)
                onFailed.invoke()
            })
            )
}

/**
 * 加关注
 */
fun followUser(user: User, owner: LifecycleOwner? = null,onSuccess: () -> Unit = {}, onFailed: () -> Unit = {}) {
    // When offline, onFailed runs synchronously before returning, so the caller still gets its
    // failure callback even though no request is made.
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        onFailed.invoke()
        return
    }
    // The API takes a numeric id, so the String user.id is converted with NumberUtil.parseLong
    // first.
    ApiManager.api.addFollow(NumberUtil.parseLong(user.id))
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                user.following = true
                onSuccess.invoke()
                EventBusUtils.post(AttentionEvent(user, true))
            }, {
                // The failure lambda receives the error object from ResultSubscriber, and
                // ErrorCode.NO_PERMISSION gets its own toast, separate from every other error.
                if (it.error == ErrorCode.NO_PERMISSION) {
                    ToastUtils.showToast(R.string.black_follow_fail)
                } else {
                    ToastUtils.showToast(R.string.add_follow_fail)
                }
                onFailed.invoke()
            }))
}

/**
 * 取消关注
 */
fun unfollowUser(user: User, owner: LifecycleOwner? = null,onSuccess: () -> Unit = {}, onFailed: () -> Unit = {}) {
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        onFailed.invoke()
        return
    }
    ApiManager.api.cancelFollow(NumberUtil.parseLong(user.id))
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                // This mirrors followUser, but every failure gets the generic do_fail toast, with
                // no NO_PERMISSION branch.
                user.following = false
                onSuccess.invoke()
                EventBusUtils.post(AttentionEvent(user, false))
            }, {
                ToastUtils.showToast(R.string.do_fail)
                onFailed.invoke()
            }))
}

/**
 * 删除
 */
fun deleteStory(status: Status, owner: LifecycleOwner? = null,onSuccess: () -> Unit = {}, onFailed: () -> Unit = {}) {
    // When offline, this returns without calling onFailed, unlike the follow and block helpers, so
    // the caller receives no callback at all.
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        return
    }
    // Only status.lid identifies the story, and nothing on status is changed on success, so
    // removing it from any list is left to onSuccess.
    ApiManager.api.deleteStory(status.lid)
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                ToastUtils.showToast(CommonUtils.getString(R.string.del_succeed))
                onSuccess.invoke()
            }, {
                ToastUtils.showToast(CommonUtils.getString(R.string.del_failed))
                onFailed.invoke()
            }))
}

/**
 * 分享，内容后附下载提示
 */
fun shareStory(status: Status, text: String, owner: LifecycleOwner? = null, onSuccess: () -> Unit = {}, onFailed: () -> Unit = {}) {
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        return
    }
    // The posted content is the caller's text followed by the share_weibo_tip template formatted
    // with ApiHelper.downloadUrl. For example, text "Nice" with a template " via %s" yields "Nice
    // via " plus the URL.
    var content = "$text${String.format(CommonUtils.getString(R.string.share_weibo_tip), ApiHelper.downloadUrl)}"

    ApiManager.api.shareStory(status.lid, status.sid, content)
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                ToastUtils.showToast(CommonUtils.getString(R.string.share_success))
                onSuccess.invoke()
            }, {
                ToastUtils.showToast(CommonUtils.getString(R.string.share_failed))
                onFailed.invoke()
            }))
}

/**
 * 举报
 */
fun accuseStory(status: Status, owner: LifecycleOwner?) {
    // Reporting takes no callbacks, so the toast is the only outcome a caller can observe.
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        return
    }
    ApiManager.api.accuseStory(status.lid, status.sid)
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                ToastUtils.showToast(CommonUtils.getString(R.string.accuse_success))
            }, {
                ToastUtils.showToast(CommonUtils.getString(R.string.accuse_failed))
            }))
}

/**
 * 加黑名单
 */
fun blockUser(user: User,owner: LifecycleOwner? = null, onSuccess: () -> Unit = {}, onFailed: () -> Unit = {}) {
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        onFailed.invoke()
        return
    }
    ApiManager.api.createBlack(NumberUtil.parseLong(user.id)).compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                // user.black is set before onSuccess runs, and no EventBus event is posted for
                // block changes, unlike follow.
                user.black = true
                onSuccess.invoke()
                ToastUtils.showToast(CommonUtils.getString(R.string.black_success))
            }, {
                // Here onFailed runs before the toast, the reverse of the order used by the like
                // and follow helpers.
                onFailed.invoke()
                ToastUtils.showToast(CommonUtils.getString(R.string.black_failed))
            }))
}

/**
 * 去黑名单
 */
fun unblockUser(user: User, owner: LifecycleOwner? = null,onSuccess: () -> Unit = {}, onFailed: () -> Unit = {}) {
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        onFailed.invoke()
        return
    }
    ApiManager.api.destroyBlack(NumberUtil.parseLong(user.id)).compose(RxSchedulers.ioToMainTransformer())
            .subscribe(ResultSubscriber(owner, {
                // This mirrors blockUser, clearing user.black on success before onSuccess and the
                // toast.
                user.black = false
                onSuccess.invoke()
                ToastUtils.showToast(CommonUtils.getString(R.string.cancel_black_success))
            }, {
                onFailed.invoke()
                ToastUtils.showToast(CommonUtils.getString(R.string.cancel_black_failed))
            }))
}
