/*
 * Extension helpers that let Rx subscribers read server results and thrown errors. handleResult
 * reads a Result's code, shows a toast when the code carries a message and returns whether it
 * succeeded; toApiException maps any throwable by its type to an ApiException and logs it under
 * the "Request" tag.
 */
package com.weibo.xvideo.base.manager.net

import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.weibo.cd.base.network.request.Result
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R

import io.reactivex.subscribers.DisposableSubscriber

import java.io.IOException

import retrofit2.HttpException

/**
 * 对Result的进一步处理 返回执行成功的标志
 */
fun <T> DisposableSubscriber<T>.handleResult(result: Result): Boolean {
    var success = false
    // Both success codes count as success; only SUCCESS_WITH_MSG also shows the server message.
    if (result.code == ErrorCode.SUCCESS.code || result.code == ErrorCode.SUCCESS_WITH_MSG.code) {
        success = true
        if (result.code == ErrorCode.SUCCESS_WITH_MSG.code) {
            ToastUtils.showToast(result.msg, 0, 1)
        }
    } else if (result.code == ErrorCode.FAILED_WITH_MSG.code) {
        ToastUtils.showToast(result.msg, R.drawable.toast_network_error, 1)
    }
    // Any code other than the two success codes returns false; only FAILED_WITH_MSG among them
    // shows a network-error toast.
    return success
}

/**
 * 异常处理
 */
fun <T> DisposableSubscriber<T>.toApiException(e: Throwable): ApiException {
    var apiException: ApiException
    if (e is HttpException) {

        val responseBody = e.response()?.errorBody()
        // The error body is read as text only for the log, falling back to the exception's own
        // message when there is no body.
        val errorMsg = responseBody?.string() ?: e.message()
        Logger.e("Request", "HttpException [code:" + e.code() + "] [msg:" + errorMsg + "]", e)

        // Status 422, 423 and 424 map to the nonce, timestamp and signature codes; any other
        // status, such as 500, becomes SERVER_EXCEPTION.
        when (e.code()) {
            422 -> apiException = ApiException(e, ErrorCode.INVALID_NONCESTR)
            423 -> apiException = ApiException(e, ErrorCode.INVALID_TIMESTAMP)
            424 -> apiException = ApiException(e, ErrorCode.INVALID_SIGNATURE)
            else -> apiException = ApiException(e, ErrorCode.SERVER_EXCEPTION)
        }
    } else if (e is JsonParseException || e is JsonIOException || e is JsonSyntaxException) {
        Logger.e("Request", "JsonException: " + e.message, e)
        apiException = ApiException(e, ErrorCode.ERROR_PARSE)
    } else if (e is IOException) {
        Logger.e("Request", "IOException: " + e.message, e)
        apiException = ApiException(e, ErrorCode.ERROR_NETWORK)
    } else if (e is ApiException) {
        Logger.e("Request", "ApiException [code:" + e.error.code + "] [msg:" + e.message + "]", e)
        // An ApiException that is already built passes through unchanged, so it keeps its original
        // error code.
        apiException = e
    } else {
        Logger.e("Request", "UnknownException: " + e.message, e)
        apiException = ApiException(e, ErrorCode.UNKNOWN)
    }
    return apiException
}
