/*
 * Adds a "data" payload that Gson reads as a string-keyed map of typed values.
 */
package com.weibo.cd.base.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MapDataResponse<T> extends BaseResponse {

    @SerializedName("data")
    public Map<String, T> data;

}
