/*
 * Keeps the current login in memory and mirrors it as JSON in private preferences. init reloads a
 * saved login; login stores and saves, updateUser replaces the user and saves, and logout wipes
 * everything. Push tags change on login and logout, and logouts and user updates are posted as
 * LoginEvents.
 */
package com.weibo.xvideo.base.module.login

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.module.push.PushRegister

object LoginManager {

    /**
     * Read when the object first loads, so BaseApplication.gContext must already be set by then.
     */
    private val prefs: SharedPreferences = BaseApplication.gContext.getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
    private var info: LoginInfo? = null

    fun init() {
        loadLoginInfo()
    }

    fun login(info: LoginInfo) {
        this.info = info
        saveLoginInfo()
        PushRegister.replaceTag(1, 0)
    }

    fun logout() {
        if (isLoggedIn) {
            clearLoginInfo()
            PushRegister.replaceTag(1, 1)
            EventBusUtils.post(LoginEvent("action_logout"))
        }
    }

    /**
     * All getters below answer "", null or false unless this holds.
     */
    val isLoggedIn: Boolean
        get() = info != null && info!!.user != null && !TextUtils.isEmpty(info!!.sessionId)

    val user: User?
        get() = if (isLoggedIn) info!!.user else null

    val uid: String
        get() = if (isLoggedIn) info!!.user?.id ?: "" else ""

    val sessionId: String?
        get() = if (isLoggedIn) info!!.sessionId else ""

    val accessToken: String?
        get() = if (isLoggedIn) info!!.token?.accessToken else ""

    /**
     * Whether the Weibo account has a bound phone, as the last profile request said.
     */
    val isPhoneBound: Boolean
        get() = PreferenceUtil.getBoolean("key_bind_phone")

    fun isCurrentUser(user: User?): Boolean {
        return isLoggedIn && user != null && user == this.user
    }

    fun updateUser(user: User?) {
        if (null != user && isLoggedIn) {
            info!!.user = user
            saveLoginInfo()
            EventBusUtils.post(LoginEvent("action_update"))
        }
    }

    /**
     * If parsing throws, the error is logged and info stays null, so the app starts logged out.
     */
    private fun loadLoginInfo() {
        try {
            val str = prefs.getString("login_info", "")
            if (!TextUtils.isEmpty(str)) {
                info = JsonUtil.fromJson(str, LoginInfo::class.java)
            }
        } catch (e: Exception) {
            Logger.logError("LoginManager", e)
        }
    }

    private fun saveLoginInfo() {
        if (info != null) {
            val editor = prefs.edit()
            editor.putString("login_info", JsonUtil.toJson(info))
            editor.apply()
        }
    }

    private fun clearLoginInfo() {
        val editor = prefs.edit()
        // clear removes every key in these preferences, not only login_info.
        editor.clear()
        editor.apply()
        info = null
    }
}
