/*
 * Gson envelope holding the status code and message of an API reply.
 */
package com.weibo.cd.base.network.request;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("code")
    public int code;
    @SerializedName("msg")
    public String message;

    /**
     * Zero is success; any other code is a failure.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public String getMsg() {
        return message;
    }
}
