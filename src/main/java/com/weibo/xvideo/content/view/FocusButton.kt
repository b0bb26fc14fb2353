/*
 * A compound follow button for a User: it inflates its icon, mask and label into itself, shows one
 * of four states, and on click follows or unfollows through followUser and unfollowUser. bindUser
 * must run first, because it stores the success callback and sets the user as the view's tag,
 * which onClick reads. updateFocusState switches the state at once and, when loading, starts a
 * clip animation driven by Handler messages until the final icon shows. mClickLocked is held from
 * the start of a request until either callback runs, so clicks made during a request are dropped.
 */
package com.weibo.xvideo.content.view

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.LinearLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.util.DelayHandler
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.manager.followUser
import com.weibo.xvideo.content.manager.unfollowUser

class FocusButton : LinearLayout, View.OnClickListener {

    private lateinit var mRootView: View
    private lateinit var mFocusImage: ImageView
    private lateinit var mFocusImageMask: ImageView
    private lateinit var mFocusText: TextView
    private var mUser: User? = null
    /**
     * Set when a request starts and cleared by both its success and failure callbacks.
     */
    private var mClickLocked = false
    /**
     * -1 matches no state, so the first updateFocusState call from initView always applies.
     */
    private var mFocusState = -1
    /**
     * Receives 0 after a successful follow and 1 after a successful unfollow; it is replaced on
     * every bindUser.
     */
    private var mOnSuccess: (Int) -> Unit = {}

    /**
     * Each read builds a new DelayHandler around the same callback, so every message goes to
     * FocusAnimationCallback, including the repeats it posts itself.
     */
    private val delayHandler: DelayHandler get() = DelayHandler(mHandlerCallback)
    private val mHandlerCallback: Handler.Callback = FocusAnimationCallback()
    private inner class FocusAnimationCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // Each message raises the mask's level by 800 and reposts itself 1 ms later until the
            // level reaches 10000. Starting at 0, the 13th message brings it to 10400 and ends the
            // loop. msg.what carries the target state through every repeat and picks the final
            // static icon.
            val clipDrawable = mFocusImageMask.drawable as ClipDrawable
            clipDrawable.level = clipDrawable.level + 800
            if (clipDrawable.level < 10000) {
                delayHandler.sendEmptyMessageDelayed(msg.what, 1)
            } else when (msg.what) {
                1 -> {
                    mFocusImageMask.visibility = View.GONE
                    mFocusImage.setImageResource(R.drawable.fan_icon_focused)
                }
                2 -> {
                    mFocusImageMask.visibility = View.GONE
                    mFocusImage.setImageResource(R.drawable.fan_icon_add)
                }
                3 -> {
                    mFocusImageMask.visibility = View.GONE
                    mFocusImage.setImageResource(R.drawable.fan_icon_both)
                }
            }
            return true
        }
    }

    constructor(context: Context) : super(context) { initView() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initView() }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initView() }

    private fun initView() {
        // With a non-null root, the layout is attached to this view and the root itself is
        // returned. So mRootView is this button, and onClick receives this view, whose tag
        // bindUser sets.
        mRootView = LayoutInflater.from(context).inflate(R.layout.vw_focus_button, this)
        mFocusImage = mRootView.findViewById(R.id.focus_image)
        mFocusImageMask = mRootView.findViewById(R.id.focus_mask)
        mFocusText = mRootView.findViewById(R.id.focus_text)
        mRootView.setOnClickListener(this)
        gravity = Gravity.CENTER
        updateFocusState(2, false)
    }

    // state: 0 hidden, 1 followed, 2 not followed, 3 followed by both
    private fun updateFocusState(state: Int, loading: Boolean) {
        // Repeating the current state does nothing, so an animation is never restarted for the
        // same state.
        if (mFocusState == state) return
        mFocusState = state
        mFocusText.setText(when (state) { 1 -> R.string.focused; 3 -> R.string.focus_both; else -> R.string.focus })
        when (state) {
            1 -> {
                mRootView.visibility = View.VISIBLE
                // When loading, the mask is shown over the icon and revealed step by step by the
                // handler; otherwise the final icon is set at once.
                if (loading) {
                    mFocusImageMask.visibility = View.VISIBLE
                    mFocusImageMask.setImageResource(R.drawable.focused_clip)
                    delayHandler.sendEmptyMessage(1)
                } else {
                    mFocusImageMask.visibility = View.GONE
                    mFocusImage.setImageResource(R.drawable.fan_icon_focused)
                }
            }
            2 -> {
                mRootView.visibility = View.VISIBLE
                if (loading) {
                    mFocusImageMask.visibility = View.VISIBLE
                    mFocusImageMask.setImageResource(R.drawable.focused_add_clip)
                    delayHandler.sendEmptyMessage(2)
                    mFocusImageMask.visibility = View.VISIBLE
                } else {
                    mFocusImageMask.visibility = View.GONE
                    mFocusImage.setImageResource(R.drawable.fan_icon_add)
                }
            }
            3 -> {
                mRootView.visibility = View.VISIBLE
                if (loading) {
                    mFocusImageMask.visibility = View.VISIBLE
                    mFocusImageMask.setImageResource(R.drawable.focused_both_clip)
                    delayHandler.sendEmptyMessage(3)
                } else {
                    mFocusImageMask.visibility = View.GONE
                    mFocusImage.setImageResource(R.drawable.fan_icon_both)
                }
            }
            0 -> {
                mRootView.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        // The checks run in this order: network, then the lock, then the tag. A missing network
        // therefore shows a toast even while a request is running.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            return
        }
        if (mClickLocked) return
        val user = v.tag as? User ?: return
        when (mFocusState) {
            // The unfollowed state is shown before the request finishes; on failure the state
            // returns to 1, even if it was 3 before.
            1, 3 -> {
                mClickLocked = true
                updateFocusState(2, true)
                val context = context
                unfollowUser(
                        user,
                        context as? LifecycleOwner,
                        { mOnSuccess(1); mClickLocked = false },
                        { updateFocusState(1, false); mClickLocked = false }
                )
            }
            2 -> {
                val context = context
                // Follow happens only when the context is a BaseActivity. The lock and the
                // optimistic state change are made only inside execute(), which is queued behind a
                // LoginFactor on the shared ActionRunner after clear().
                if (context is BaseActivity) {
                    ActionRunner.getInstance()
                            .clear()
                            .addFactor(LoginFactor(context))
                            .addAction(object : Action {
                                override fun execute() {
                                    mClickLocked = true
                                    updateFocusState(1, true)
                                    followUser(
                                            user,
                                            context,
                                            { mOnSuccess(0); mClickLocked = false },
                                            { updateFocusState(2, false); mClickLocked = false }
                                    )
                                }
                            })
                            .proceed()
                }
            }
        }
    }

    fun bindUser(user: User, onSuccess: (Int) -> Unit = {}) {
        mOnSuccess = onSuccess
        mUser = user
        // Logged-out users see the follow prompt, so a click can go through the login factor.
        if (!LoginManager.isLoggedIn) {
            visibility = View.VISIBLE
            updateFocusState(2, false)
            tag = user
            return
        }
        if (!LoginManager.isCurrentUser(user)) {
            visibility = View.VISIBLE
            updateFocusState(if (user.following) 1 else 2, false)
            tag = user
            return
        }
        // For the current user the whole button is hidden and the tag is left unchanged.
        visibility = View.GONE
    }

    companion object
}
