/*
 * Keeps the push client ids (gdid and aid) in preferences and sends the push service's requests:
 * binding a registration id, moving tags from an old client id to a new one, and setting the uid,
 * version and last-access tags either in one batch or one at a time. updateClientId drives the
 * flow: a new gdid is migrated, stored and then every tag is rewritten. Each tag request builds an
 * HttpParam, adds the common parameters, signs the built string with MD5 and sends that signature
 * as a header. Each returns early without a gdid or a network connection, and results are only
 * logged.
 */
package com.weibo.xvideo.base.module.push

import android.support.v4.util.ArrayMap
import android.text.TextUtils
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.MD5Util
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.data.constant.Build
import com.weibo.cd.base.network.request.BaseResponse
import com.weibo.xvideo.base.manager.ApiHelper
import com.weibo.xvideo.base.manager.ApiProvider
import com.weibo.xvideo.base.manager.net.ResultException
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.push.payload.PushResult
import com.weibo.xvideo.base.util.UserAgentEncoded
import io.reactivex.functions.Consumer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Manage the push API
 */
object PushRegister {
    /**
     * The ids live under these keys so they survive restarts; the fields below load from them when
     * the object is first used.
     */
    private const val SP_KEY_GDID = "key_push_gdid"
    private const val SP_KEY_AID = "key_push_aid"

    private const val CONFIG_PUSH_APP_ID = "YOUR_PUSH_APP_ID"
    private const val CONFIG_CD_APP_ID = "YOUR_CD_APP_ID"
    private const val THIRD_PARTY_PUSH_APP_MASTER_SECRET = "YOUR_PUSH_MASTER_SECRET"

    /**
     * Tag kinds taken by replaceTag and tagNameOf; any other value sends no request and gives an
     * empty name.
     */
    private const val TAG_TYPE_UID = 1
    private const val TAG_TYPE_VERSION = 2
    private const val TAG_TYPE_OPEN_TIME = 3

    /**
     * Empty until updateClientId stores one; bindExtraInfo, updateAllTags and replaceTag all
     * return without sending anything while it is empty.
     */
    private var gdid: String? =
        PreferenceUtil.getString(SP_KEY_GDID)
    private var aid: String? =
        PreferenceUtil.getString(SP_KEY_AID)

    fun updateClientId(gdid: String?, aid: String) {
        // An empty aid keeps the stored one, so a call that carries only a gdid does not wipe it.
        if (!TextUtils.isEmpty(aid)) {
            this.aid = aid
            PreferenceUtil.putString(SP_KEY_AID, this.aid)
        }
        if (!TextUtils.isEmpty(gdid)) {
            // Migration runs before this.gdid is overwritten so that it still receives the old id.
            // For example, a stored "a" and a new "b" migrate "b" from "a". An unchanged gdid
            // skips migration but still stores the id and rewrites the tags.
            if (gdid != this.gdid) {
                migrateClientId(gdid, this.gdid)
            }
            this.gdid = gdid
            PreferenceUtil.putString(SP_KEY_GDID, this.gdid)
            // Every non-empty gdid rewrites all three tags, with the new id as clientId.
            updateAllTags()
        }
    }

    fun bindExtraInfo(regId: String?, bid: String) {
        // Both ids are needed; a missing one sends nothing and logs nothing.
        if (TextUtils.isEmpty(gdid) || TextUtils.isEmpty(regId)) {
            return
        }
        val param = HttpParam()
        param.put("app_id", CONFIG_PUSH_APP_ID)
        param.put("bid", bid)
        // The ua value is the encoded user agent followed by ";ido " and the app's version name.
        param.put("ua", UserAgentEncoded + ";ido " + Build.getConfig().getVersionName())
        param.put("regid", regId)
        param.put("gdid", gdid)
        // Unlike the tag requests, this one carries no signature header; its result and any error
        // are only logged.
        ApiProvider.pushApi
            .bind(ApiHelper.pushUrl + "bind", param)
            .compose(RxUtil.applySchedulers())
            .subscribe(
                Consumer<PushResult> { result ->
                    if (result != null && result.success) {
                        Logger.d("PushHelper", "Bind regid [$regId] success.")
                    } else {
                        // A null result logs the failure with an empty description.
                        val desc = if (result != null) "${result.errorCode} ${result.errorMessage}" else ""
                        Logger.e("PushHelper", "Bind regid [$regId] failed. $desc")
                    }
                },
                Consumer<Throwable> { e -> Logger.e("PushHelper", "Bind regid [$regId] failed. ", e) }
            )
    }


    /**
     * 迁移ClientId
     */
    private fun migrateClientId(newClientId: String?, oldClientId: String?) {
        // 无网络不进行此请求
        if (!NetworkUtil.isConnected(BaseApplication.gContext) || TextUtils.isEmpty(newClientId)) {
            return
        }
        val parameters = HttpParam()
        // "-" is sent when there is no previous id, as on the first gdid ever stored.
        parameters["oldClientId"] =
            if (TextUtils.isEmpty(oldClientId)) "-" else oldClientId
        parameters["newClientId"] = newClientId
        // Common parameters go in before build() so that the signature below is taken over them
        // too.
        addCommonParams(parameters)
        val signature =
            MD5Util.md5(parameters.build() + THIRD_PARTY_PUSH_APP_MASTER_SECRET)
        val header =
            ArrayMap<String, String>()
        header["signature"] = signature
        ApiProvider.pushApi
            .register(header, parameters)
            .compose(RxUtil.applySchedulers())
            .subscribe(ResultSubscriber())
    }

    /**
     * 更新全部标签
     */
    fun updateAllTags() {
        // 无设备id不进行此请求
        if (TextUtils.isEmpty(gdid) || !NetworkUtil.isConnected(BaseApplication.gContext)) {
            return
        }
        val parameters = HttpParam()
        parameters["clientId"] = gdid
        parameters["aid"] = aid
        // ops carries all three set operations from buildTags as one JSON array string.
        parameters["ops"] = buildTags().toString()
        addCommonParams(parameters)
        val signature =
            MD5Util.md5(parameters.build() + THIRD_PARTY_PUSH_APP_MASTER_SECRET)
        val header =
            ArrayMap<String, String>()
        header["signature"] = signature
        ApiProvider.pushApi
            .batch(header, parameters)
            .compose(RxUtil.applySchedulers())
            .subscribe(ResultSubscriber(
                onSuccessCallback = { result: BaseResponse? ->
                    if (result != null && result.isSuccess()) {
                        Logger.d("PushHelper", "Update all tag success.")
                    } else {
                        Logger.w("PushHelper", "Update all tag failed:" + (result?.message))
                    }
                },
                onFailedCallback = { e: ResultException ->
                    Logger.w(
                        "PushHelper",
                        "Update all tag failed:$e"
                    )
                }
            ))
    }

    /**
     * 更新某个标签
     */
    fun replaceTag(type: Int, oldVersion: Int) {
        // 无设备id不进行此请求
        if (TextUtils.isEmpty(gdid) || !NetworkUtil.isConnected(BaseApplication.gContext)) {
            return
        }
        val parameters = HttpParam()
        parameters["clientId"] = gdid
        parameters["aid"] = aid
        // oldVersion is passed as putTagParams' mode; only the uid tag reads it.
        putTagParams(parameters, type, oldVersion)
        addCommonParams(parameters)
        // putTagParams leaves tagName out for an unknown type, and for the uid tag when mode is
        // not 1 and no one is logged in; such calls send nothing.
        if (!parameters.containsKey("tagName")) {
            return
        }
        val signature =
            MD5Util.md5(parameters.build() + THIRD_PARTY_PUSH_APP_MASTER_SECRET)
        val header =
            ArrayMap<String, String>()
        header["signature"] = signature
        // The name is only used in the log lines below.
        val tagName = tagNameOf(type)
        ApiProvider.pushApi
            .replace(header, parameters)
            .compose(RxUtil.applySchedulers())
            .subscribe(ResultSubscriber(
                onSuccessCallback = { result: BaseResponse? ->
                    if (result != null && result.isSuccess()) {
                        Logger.d("PushHelper", "Update tag [$tagName] success.")
                    } else {
                        Logger.w("PushHelper", "Update tag [$tagName] failed: " + (result?.message))
                    }
                },
                onFailedCallback = { e: ResultException ->
                    Logger.w(
                        "PushHelper",
                        "Update tag [$tagName] failed: $e"
                    )
                }
            ))
    }

    /**
     * Added to every signed request: the app id, the fixed token "xvideo", the platform, the
     * version name and the device id.
     */
    private fun addCommonParams(param: HttpParam) {
        param["cdAppid"] = CONFIG_CD_APP_ID
        param["token"] = "xvideo"
        param["platform"] = "ANDROID"
        param["version"] = Build.getConfig().getVersionName()
        param["device"] = AppUtil.getDeviceId()
    }

    private fun putTagParams(param: HttpParam, type: Int, mode: Int) {
        when (type) {
            TAG_TYPE_UID -> {
                // Mode 1 sets the uid tag to 0 whatever the login state; any other mode sends the
                // real uid, and only while logged in.
                if (1 == mode) {
                    param["tagType"] = "INT"
                    param["tagName"] = "uid"
                    param["intValues"] = "0"
                } else if (LoginManager.isLoggedIn) {
                    param["tagType"] = "INT"
                    param["tagName"] = "uid"
                    param["intValues"] = LoginManager.uid
                }
            }
            TAG_TYPE_VERSION -> {
                param["tagType"] = "TEXT"
                param["tagName"] = "version"
                param["textValues"] = Build.getConfig().getVersionName()
            }
            TAG_TYPE_OPEN_TIME -> {
                param["tagType"] = "INT"
                param["tagName"] = "lastAccess"
                // Seconds since the epoch as text: 123456789 ms becomes "123456".
                param["intValues"] = (System.currentTimeMillis() / 1000).toString()
            }
            else -> {
            }
        }
    }

    /**
     * The ops go in the order uid, version, lastAccess, each built as a separate JSON object.
     */
    private fun buildTags(): JSONArray {
        val ops = JSONArray()
        ops.put(uidTag())
        ops.put(versionTag())
        ops.put(lastAccessTag())
        return ops
    }


    private fun uidTag(): JSONObject {
        val result = JSONObject()
        try {
            result.put("type", 2)
            result.put("tag_type", "INT")
            result.put("tag_name", "uid")
            val values = JSONArray()
            // The logged-in uid, or 0 when no one is logged in, the same value replaceTag's mode 1
            // sends.
            values.put(if (LoginManager.isLoggedIn) LoginManager.uid else 0)
            result.put("int_values", values)
        } catch (e: JSONException) {
            Logger.e("PushHelper", e)
        }
        return result
    }


    private fun versionTag(): JSONObject {
        val result = JSONObject()
        try {
            result.put("type", 2)
            result.put("tag_type", "TEXT")
            result.put("tag_name", "version")
            val values = JSONArray()
            values.put(Build.getConfig().getVersionName())
            result.put("text_values", values)
        } catch (e: JSONException) {
            Logger.e("PushHelper", e)
        }
        return result
    }

    private fun lastAccessTag(): JSONObject {
        val result = JSONObject()
        try {
            result.put("type", 2)
            result.put("tag_type", "INT")
            result.put("tag_name", "lastAccess")
            val values = JSONArray()
            // Whole seconds, the same unit replaceTag sends for lastAccess.
            values.put(System.currentTimeMillis() / 1000)
            result.put("int_values", values)
        } catch (e: JSONException) {
            Logger.e("PushHelper", e)
        }
        return result
    }

    /**
     * Returns "" for an unknown type; the name only labels log messages.
     */
    private fun tagNameOf(type: Int): String {
        var name = ""
        when (type) {
            TAG_TYPE_UID -> name = "uid"
            TAG_TYPE_VERSION -> name = "version"
            TAG_TYPE_OPEN_TIME -> name = "lastAccess"
            else -> {
            }
        }
        return name
    }
}
