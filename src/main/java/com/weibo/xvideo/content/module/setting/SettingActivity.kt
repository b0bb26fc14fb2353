/*
 * The settings screen links its views to their actions. The two push boxes start from per-user
 * preferences, and a toggle of either one sends both values to the server. Only a successful
 * answer stores them. Feedback is sent only when non-blank and is cleared on success. The cache
 * size is shown on open, and after clearing it is shown again. The update button calls
 * AppUpdateManager.
 */
package com.weibo.xvideo.content.module.setting

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.manager.AppUpdateManager
import com.weibo.xvideo.content.manager.CacheManager
import io.reactivex.Flowable

/**
 * The settings, opened from the ME page's menu and the home drawer: the push switches for likes
 * and comments (setting/push, kept per user as [com.weibo.xvideo.base.manager.NoticeNumberManager]
 * stores them from the profile), the blacklist ([BlacklistActivity]), feedback (setting/feedback),
 * the cache size and its clearing ([CacheManager]) and the update check ([AppUpdateManager]).
 */
class SettingActivity : BaseActivity() {

    private lateinit var pushLike: CheckBox
    private lateinit var pushComment: CheckBox
    private lateinit var cacheSize: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        pushLike = findViewById(R.id.push_like)
        pushComment = findViewById(R.id.push_comment)
        // Keys are prefixed with the logged-in uid, so each account keeps its own switches. Both
        // default to true until a value is stored.
        pushLike.isChecked = SpUtils.getBoolean(LoginManager.uid + "_setting_push_like", true)
        pushComment.isChecked = SpUtils.getBoolean(LoginManager.uid + "_setting_push_comment", true)
        // One listener serves both boxes because setPushSet takes both values. Toggling either box
        // sends the current state of the two together.
        val onPush = CompoundButton.OnCheckedChangeListener { _, _ -> updatePush() }
        pushLike.setOnCheckedChangeListener(onPush)
        pushComment.setOnCheckedChangeListener(onPush)
        findViewById<View>(R.id.black_list).setOnClickListener {
            startActivity(Intent(this, BlacklistActivity::class.java))
        }
        val feedback: EditText = findViewById(R.id.feedback_input)
        findViewById<View>(R.id.feedback_send).setOnClickListener { sendFeedback(feedback) }
        cacheSize = findViewById(R.id.cache_size)
        showCacheSize(false)
        findViewById<View>(R.id.clear_cache).setOnClickListener { showCacheSize(true) }
        findViewById<View>(R.id.check_update).setOnClickListener { AppUpdateManager.sInstance.setResumed(false) }
    }

    private fun updatePush() {
        // Both values are captured before the request, so the values stored on success are the
        // ones that were sent, even if a box changes meanwhile.
        val like = pushLike.isChecked
        val comment = pushComment.isChecked
        ApiManager.api.setPushSet(like, comment).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(ResultSubscriber(this, {
                    SpUtils.putBoolean(LoginManager.uid + "_setting_push_like", like)
                    SpUtils.putBoolean(LoginManager.uid + "_setting_push_comment", comment)
                }))
    }

    private fun sendFeedback(input: EditText) {
        // Input is trimmed first, so whitespace alone sends nothing: "  " becomes "" and the
        // method returns.
        val content = input.text.toString().trim()
        if (content.isEmpty()) {
            return
        }
        // The device model from Build.MODEL goes along with the text.
        ApiManager.api.feedBack(content, Build.MODEL).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(ResultSubscriber(this, {
                    // The box is cleared only on success, so text whose send failed stays there.
                    input.setText("")
                    ToastUtils.show(R.string.setting_feedback_success)
                }))
    }

    /** Shows the cache size, after clearing the cache when [clear]. */
    private fun showCacheSize(clear: Boolean) {
        // Clearing and reading share one callable, so the size shown is always read after the
        // clear has finished.
        Flowable.fromCallable {
            if (clear) {
                CacheManager.clearCache(this)
            }
            CacheManager.getCacheSizeText(this)
        }.compose(RxSchedulers.ioToMainTransformer()).subscribe { cacheSize.text = it }
    }
}
