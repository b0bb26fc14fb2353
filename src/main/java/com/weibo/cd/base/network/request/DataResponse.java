/*
 * Adds a typed payload, read from the "data" key, to the response envelope.
 */
package com.weibo.cd.base.network.request;

import com.google.gson.annotations.SerializedName;

public class DataResponse<T> extends BaseResponse {

    @SerializedName("data")
    public T data;

}
