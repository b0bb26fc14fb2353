/*
 * Holds the user part of an action report for Gson. The uid and device id are set by the caller,
 * while the network type and the phone maker and model are read once, when the object is built.
 */
package com.weibo.xvideo.base.manager.report

import android.os.Build

import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.NetworkUtil

class ActionUser {
    @SerializedName("uid")
    private var uid: String? = null
    @SerializedName("devid")
    private var devId: String? = null
    @SerializedName("network")
    private var network = NetworkUtil.getNetworkType(BaseApplication.gContext)
    @SerializedName("phone")
    private var phone: String = Build.MANUFACTURER + " " + Build.MODEL

    fun setUid(uid: String?) {
        this.uid = uid
    }

    fun setDevId(devId: String?) {
        this.devId = devId
    }
}
