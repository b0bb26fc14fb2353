/*
 * Checks whether the app may post notifications and, when it may not, uses a JSON CheckStatus
 * record stored in preferences to decide whether to show a dialog that can send the user to a
 * settings screen. checkPermission returns at once if notifications are enabled. Otherwise a
 * Flowable reads and updates the record and emits only when the prompt is due, and its subscriber
 * builds the message and shows the dialog. The dialog's right button calls jumpToPermissionPage,
 * which picks an intent by Build.MANUFACTURER and falls back to the general Settings screen if
 * starting it throws. The record under KEY_NEED_CHECK is the only state kept between calls.
 */
package com.weibo.xvideo.content.manager

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity

import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.xvideo.content.R

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe

/**
 * 通知权限检测
 */
object NotifyPermissionManager {
    /**
     * Preference key under which the CheckStatus JSON is stored; every branch of the check reads
     * or rewrites this one entry.
     */
    private const val KEY_NEED_CHECK = "key_need_check"
    /**
     * Written into each saved record; a stored record whose version differs is reset to count 1
     * without prompting, so changing this constant restarts the prompt cycle.
     */
    private const val VERSION = "1.6.0"

    fun checkPermission(activity: Activity) {
        val manager = NotificationManagerCompat.from(activity)
        val isOpenNotify = manager.areNotificationsEnabled()
        if (isOpenNotify) {
            return
        }
        // Trace: with no record, the first call saves count 1 and completes with no dialog. The
        // second call finds count 1, raises it to 2, sets hasChecked and emits, so the dialog
        // appears. Later calls see hasChecked and complete. The prompt therefore appears at most
        // once per VERSION, on the second check made while notifications are off.
        Flowable.create(FlowableOnSubscribe<Boolean> {
            val jsonStatus: String? = PreferenceUtil.getString(KEY_NEED_CHECK)
            // No saved record is treated as the first check: start the count at 1 and finish
            // without emitting.
            if (TextUtils.isEmpty(jsonStatus)) {
                val status: CheckStatus = CheckStatus()
                status.version = VERSION
                status.count = 1
                status.hasChecked = false
                PreferenceUtil.putString(KEY_NEED_CHECK, JsonUtil.toJson(status))
                it.onComplete()
            } else {
                try {
                    val status: CheckStatus = JsonUtil.fromJson(jsonStatus, CheckStatus::class.java)
                    if (VERSION == status.version) {
                        // Either flag ends the cycle; count alone stops it even if hasChecked was
                        // not saved as true.
                        if (status.hasChecked || status.count >= 2) {
                            it.onComplete()
                        } else {
                            // Count goes from 1 to 2, and hasChecked follows the new count, so the
                            // record saved here blocks any further prompt.
                            status.count++
                            status.hasChecked = status.count >= 2
                            PreferenceUtil.putString(KEY_NEED_CHECK, JsonUtil.toJson(status))
                            it.onNext(true)
                        }
                    } else {
                        // A record from another version is overwritten with a fresh count of 1,
                        // and this call shows nothing.
                        status.version = VERSION
                        status.count = 1
                        status.hasChecked = false
                        PreferenceUtil.putString(KEY_NEED_CHECK, JsonUtil.toJson(status))
                        it.onComplete()
                    }
                } catch (e: Exception) {
                    // A record that cannot be parsed is replaced exactly as if none existed, so
                    // bad JSON never raises the dialog.
                    val status: CheckStatus = CheckStatus()
                    status.version = VERSION
                    status.count = 1
                    status.hasChecked = false
                    PreferenceUtil.putString(KEY_NEED_CHECK, JsonUtil.toJson(status))
                    it.onComplete()
                }

            }
        }, BackpressureStrategy.DROP).compose(RxUtil.flowableTransformer()).subscribe {
            // The message is the base tip followed by a manufacturer-specific hint; the hint's
            // start and end offsets are recorded so only that part is styled.
            val builder: SpannableStringBuilder = SpannableStringBuilder()
            builder.append(activity.getString(R.string.notify_tip))
            val startLength: Int = builder.length
            val tipStr: String = getOpenTip(activity)
            builder.append(tipStr)
            val endLength: Int = builder.length
            // The second argument true makes 11 a size in density-independent pixels;
            // exclusive-exclusive keeps the span from spreading to text appended at either edge.
            builder.setSpan(AbsoluteSizeSpan(11, true), startLength, endLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 0xffbbbbbb does not fit in Int, so Kotlin types it as Long and toInt() is needed to
            // pass it as the Int color.
            builder.setSpan(ForegroundColorSpan(0xffbbbbbb.toInt()), startLength, endLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Both button handlers call dismiss themselves, so the dialog closes whichever button
            // is pressed.
            SimpleAlertDialog.createBuilder(activity).setAutoDismiss(false)
                    .setTitle(R.string.notify_tip_title)
                    .setMessage(builder, Gravity.CENTER)
                    .setLeftButton(R.string.not_open) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .setRightButton(R.string.go_open) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        jumpToPermissionPage(activity)
                    }
                    .create()
                    .showDialog()
        }
    }

    /**
     * Gson model of the stored record; version, hasChecked and count together decide whether the
     * prompt is due.
     */
    class CheckStatus {
        /**
         * 版本号
         */
        @SerializedName("version") var version: String? = null
        /**
         * 是否已经检测过
         */
        @SerializedName("hasCheck") var hasChecked: Boolean = false
        /**
         * 计数
         */
        @SerializedName("count") var count: Int = 1
    }

    /**
     * The when compares Strings with equals, so Build.MANUFACTURER must match the constant's exact
     * case; for example "HUAWEI" would fall to the else branch.
     */
    private fun getOpenTip(activity: Activity): String {
        val manufacturer: String = Build.MANUFACTURER

        return when (manufacturer) {
            Manufacturer.huawei,
            Manufacturer.xiaomi,
            Manufacturer.vivo,
            Manufacturer.oppo -> {
                activity.getString(R.string.notify_open_tip_other)
            }
            else -> {
                activity.getString(R.string.notify_open_tip)
            }
        }
    }

    private fun jumpToPermissionPage(activity: Activity) {
        val intent = Intent()
        // The intent is built from the activity but still gets FLAG_ACTIVITY_NEW_TASK, and the
        // fallback intent carries the same flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val manufacturer: String = Build.MANUFACTURER

        when (manufacturer) {
            Manufacturer.huawei -> {
                intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity")
                intent.putExtra("packageName", activity.packageName)
            }
            Manufacturer.meizu -> {
                intent.action = "com.meizu.safe.security.SHOW_APPSEC"
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.putExtra("packageName", activity.packageName)
            }
            Manufacturer.xiaomi -> {
                // MIUI V6/V7 and V8/V9 are sent to different permission editor activities, and any
                // other value goes to the standard app details screen.
                val miuiVersion: String = AppUtil.getSystemProperty("ro.miui.ui.version.name")!!
                if ("V6".equals(miuiVersion, true) || "V7".equals(miuiVersion, true)) {
                    intent.action = "miui.intent.action.APP_PERM_EDITOR"
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                    intent.putExtra("extra_pkgname", activity.packageName)
                } else if ("V8".equals(miuiVersion, true) || "V9".equals(miuiVersion, true)) {
                    intent.action = "miui.intent.action.APP_PERM_EDITOR"
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    intent.putExtra("extra_pkgname", activity.packageName)
                } else {
                    // Standard Android app details page, addressed by a package: URI built from
                    // this app's package name.
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                }
            }
            Manufacturer.sony -> {
                intent.putExtra("packageName", activity.packageName)
                intent.component = ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity")
            }
            Manufacturer.oppo -> {
                intent.putExtra("pkg_name", activity.packageName)
                intent.putExtra("app_name", activity.getString(R.string.app_name))
                intent.putExtra("class_name", "com.welab.notificationdemo.MainActivity")
                intent.component = ComponentName("com.coloros.notificationmanager", "com.coloros.notificationmanager.AppDetailPreferenceActivity")
            }
            Manufacturer.letv -> {
                intent.putExtra("packageName", activity.packageName)
                intent.component = ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps")
            }
            Manufacturer.lg -> {
                intent.action = "android.intent.action.MAIN"
                intent.putExtra("packageName", activity.packageName)
                intent.component = ComponentName("com.android.settings", "com.android.settings.Settings\$AccessLockSummaryActivity")
            }
            // These manufacturers get the same app details intent as the else branch.
            Manufacturer.samsung,
            Manufacturer.smartisan,
            Manufacturer.vivo,
            Manufacturer.lenovo,
            Manufacturer.zte,
            Manufacturer.yulong -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
            }
            else -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
            }
        }
        // If no activity can handle the chosen intent, startActivity throws; the error is logged
        // and the general Settings screen is opened instead.
        try {
            activity.startActivity(intent)
        } catch (exception: Exception) {
            Logger.e("NotifyPermissionManager", "Don't support jumping permission page in the os:${Build.MANUFACTURER}")
            val systemIntent = Intent()
            systemIntent.action = Settings.ACTION_SETTINGS
            systemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(systemIntent)
        }
    }

    /**
     * String constants compared against Build.MANUFACTURER; their mixed casing is the exact text
     * each when branch matches.
     */
    private interface Manufacturer {
        companion object {
            val huawei: String = "Huawei"
            val meizu: String = "Meizu"
            val xiaomi: String = "Xiaomi"
            val sony: String = "Sony"
            val samsung: String = "samsung"
            val letv: String = "Letv"
            val zte: String = "ZTE"
            val yulong: String = "YuLong"
            val lenovo: String = "LENOVO"
            val lg: String = "LG"
            val oppo: String = "OPPO"
            val vivo: String = "vivo"
            val smartisan: String = "Smartisan"
        }
    }

}
