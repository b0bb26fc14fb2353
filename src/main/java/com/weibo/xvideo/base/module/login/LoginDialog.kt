/*
 * Full-screen dialog that slides a login panel up from the bottom and, on the login button, hands
 * the current callback to WeiboLogin while forwarding the activity's results for two request codes
 * to it through a lifecycle listener. The cancel button and back key slide the panel out and
 * report onCancel. Hiding always ends in dismiss, whose listener unregisters the result listener.
 * setCallback has to be called before the login tap, since the tap passes along whatever callback
 * is set then.
 */
package com.weibo.xvideo.base.module.login

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.LifecycleListener
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.manager.tracker.ActionTracker

class LoginDialog(private val mActivity: BaseActivity) : Dialog(mActivity) {
    /**
     * Stays null until setCallback; every use goes through safe calls, so a dialog without a
     * callback only closes itself.
     */
    private var callback: WeiboLogin.LoginCallbacks? = null
    private val loginHandler = WeiboLogin(mActivity)
    private lateinit var mLoginLayout: RelativeLayout
    private val resultListener = object : LifecycleListener {
        // Only the two request codes are passed on; results for any other request are left to the
        // activity's other listeners.
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // forward authorization results to the login handler
            if (requestCode == 32973 || requestCode == 32974) {
                loginHandler.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    init {
        initViews()
    }

    fun setCallback(callback: WeiboLogin.LoginCallbacks): LoginDialog {
        this.callback = callback
        return this
    }

    private fun initViews() {
        setCancelable(true)
        // Touching the dim area does nothing; only the cancel button or the back key close the
        // dialog.
        setCanceledOnTouchOutside(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = window
        if (null != window) {
            // Semi-transparent black fills the window behind the panel.
            window.setBackgroundDrawable(ColorDrawable(0x66000000))
            // Clearing the decor padding lets the MATCH_PARENT window reach the screen edges.
            window.decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        val view = UIHelper.inflate<View>(mActivity, R.layout.dialog_login, null)
        setContentView(view)
        // initViews runs from init, so this lateinit field is set before show or hide can animate
        // it.
        mLoginLayout = view.findViewById(R.id.login_layout)
        view.findViewById<View>(R.id.cancel).setOnClickListener { v ->
            hide()
            callback?.onCancel?.invoke()
        }
        view.findViewById<View>(R.id.login).setOnClickListener { v ->
            // The listener is registered before the login starts so the authorization result comes
            // back through the activity; it is one listener per dialog (taps add it once) and it
            // stays until the dialog goes, so the result of a retried sign-in arrives too.
            mActivity.addLifecycleListener(resultListener)
            loginHandler.setCallbacks(callback)
        }
        setOnDismissListener { mActivity.removeLifecycleListener(resultListener) }
    }

    override fun show() {
        super.show()
        // Page tracking begun here ends in hide with the same page id.
        mLoginLayout.startAnimation(AnimationUtils.loadAnimation(mActivity,
                R.anim.push_bottom_in))
        ActionTracker.onPageStart("1005")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the first down event of the back key counts, so holding it does not fire cancel
        // again; all other keys go to Dialog.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0) {
            hide()
            callback?.onCancel?.invoke()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Plays the slide-out animation and dismisses when it ends instead of just hiding the window;
     * the work is posted to the UI thread so hide can be called from a callback on another thread.
     * Tracking ends at once, before the animation finishes.
     */
    override fun hide() {
        mActivity.runOnUiThread {
            val animation = AnimationUtils.loadAnimation(mActivity, R.anim.push_bottom_out)
            animation.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    dismiss()
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            mLoginLayout.startAnimation(animation)
        }
        ActionTracker.onPageEnd("1005")
    }

    companion object
}
