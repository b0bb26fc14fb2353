/*
 * Maps numeric result codes to enum constants that carry user-facing text, and decides which codes
 * the app reports on its own. Subscribers turn a rejected response into a ResultException whose
 * error comes from fromCode. Their default failure callback then passes that error to handleError.
 * Messages are read from string resources when the enum is first loaded.
 */
package com.weibo.xvideo.base.manager.net

import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.CommonUtils

/**
 * message is a var, so a change made through any reference is seen everywhere that constant is
 * used.
 */
enum class ErrorCode(val code: Int, var message: String) {
    ERROR_PARSE(
            -102, CommonUtils.getString(R.string.error_parse)
    ),
    ERROR_NETWORK(
            -101, CommonUtils.getString(R.string.error_network)
    ),UNKNOWN(
            -100,
            CommonUtils.getString(R.string.error_unknown)
    ),
    INVALID_SIGNATURE(
            -4,
            CommonUtils.getString(R.string.error_signature_invalid)
    ), INVALID_TIMESTAMP(
            -3,
            CommonUtils.getString(R.string.error_invalid_timestamp)
    ), INVALID_NONCESTR(
            -2,
            CommonUtils.getString(R.string.error_duplicated_nonce_str)
    ),
    SERVER_EXCEPTION(
            -1,
            CommonUtils.getString(R.string.error_server_exception)
    ),
    SUCCESS(
            0,
            CommonUtils.getString(R.string.error_success)
    ),
    FAILED(
            1, CommonUtils.getString(R.string.error_failed)
    ),
    NO_PERMISSION(
            2, CommonUtils.getString(R.string.error_no_permission)
    ),
    FREQUENT_OPERATION(
            3, CommonUtils.getString(R.string.error_frequent_operation)
    ),DUPLICATE_OPERATION(
            4, CommonUtils.getString(R.string.error_repeated_operation)
    ),
    NO_DATA(5, CommonUtils.getString(R.string.error_no_data)),
    NO_QUOTA(6, CommonUtils.getString(R.string.error_no_quota)),
    /**
     * Codes 7 and 8 are the cases where the server's own msg is shown: checkResult toasts that
     * text, and these constants reuse the plain failed and success strings.
     */
    FAILED_WITH_MSG(7, CommonUtils.getString(R.string.error_failed)), SUCCESS_WITH_MSG(8, CommonUtils.getString(R.string.error_success)),
    INVALID_SESSION(9, CommonUtils.getString(R.string.error_invalid_session_id)),INVALID_STATUS(10, CommonUtils.getString(R.string.error_invalid_status)),
    COMMENT_NOT_ALLOW(7000,CommonUtils.getString(R.string.error_comment_not_allow)),
    COMMENT_REPEAT(7001,CommonUtils.getString(R.string.error_comment_repeat)),
    COMMENT_NOT_FOLLOW(7002,CommonUtils.getString(R.string.error_comment_not_follow)),
    TOPIC_OFFLINE(7010,CommonUtils.getString(R.string.error_topic_offline));

    companion object {
        /**
         * Scans values() in declaration order and returns the first constant whose code matches.
         * For example, 7001 gives COMMENT_REPEAT, and a code that is not listed, such as 42, falls
         * back to UNKNOWN.
         */
        fun fromCode(code: Int, msg:String): ErrorCode {
            for (en in values()) {
                if (en.code == code) {
                    // The server's text for codes 7 and 8 stays with the exception that carries
                    // it; the shared enum constant keeps its own message.
                    return en
                }
            }
            return UNKNOWN
        }

        /**
         * Returns true exactly when it has shown a toast, which tells callers the user has already
         * been informed. UNKNOWN is only logged and gives false, as does every code not listed
         * here, such as NO_DATA.
         */
        fun handleError(code: ErrorCode) = when (code) {
            ERROR_NETWORK -> {
                ToastUtils.showToast(ERROR_NETWORK.message, R.drawable.toast_network_error)
                true
            }
            UNKNOWN -> {
                Logger.logWarn("Request", UNKNOWN.message)
                false
            }
            INVALID_SIGNATURE -> {
                ToastUtils.showToast(R.string.error_retry, R.drawable.toast_network_error)
                true
            }
            INVALID_TIMESTAMP -> {
                ToastUtils.showToast(CommonUtils.getString(R.string.error_retry), R.drawable.toast_network_error)
                true
            }
            INVALID_NONCESTR -> {
                ToastUtils.showToast(CommonUtils.getString(R.string.error_retry), R.drawable.toast_network_error)
                true
            }
            SERVER_EXCEPTION -> {
                // The Throwable is created only to log the current call stack, since no exception
                // reaches this point.
                Logger.logWarn("Request", Throwable("服务器异常调用栈跟踪"))
                ToastUtils.showToast(R.string.error_server_exception, R.drawable.toast_network_error)
                true
            }
            INVALID_SESSION -> {
                ToastUtils.showToast(R.string.error_invalid_session_id, R.drawable.toast_network_error)
                // An invalid session also ends the login, after the toast is shown.
                LoginManager.logout()
                true
            }
            else -> false
        }

        /**
         * [handleError] under the other names its callers use.
         */
        fun handle(code: ErrorCode) = handleError(code)

        fun setMessage(code: ErrorCode) = handleError(code)

        fun showError(code: ErrorCode) = handleError(code)

        fun handleCommonError(code: ErrorCode) = handleError(code)
    }
}
