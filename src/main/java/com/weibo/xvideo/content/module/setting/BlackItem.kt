/*
 * Renders one row of a block list. bindView caches the row's views. bindUser then fills in the
 * name, avatar and subtitle, and sets the block button to the user's current state. Tapping the
 * button unblocks at once, or blocks after a confirmation dialog; both happen only when the
 * network is up. In either case the mask over the button gets a clip drawable, and mCallback
 * raises its level through a chain of messages until the icon and label switch to the new state.
 */
package com.weibo.xvideo.content.module.setting

import android.content.DialogInterface
import android.graphics.drawable.ClipDrawable
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.WeakHandler
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.manager.blockUser
import com.weibo.xvideo.content.manager.unblockUser
import com.weibo.xvideo.content.view.AvatarView

class BlackItem(val activity: BaseActivity) : Item<User> {

    /**
     * All six views are lateinit and assigned only in bindView, so bindUser called before bindView
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mUserName: TextView

    private lateinit var mUserHead: AvatarView

    private lateinit var mContent: TextView

    private lateinit var mBlackButton: ImageView

    private lateinit var mBlackImageMask: ImageView

    private lateinit var mBlackText: TextView

    // Grows the clip mask step by step, then swaps the button icon once it is full
    private var mCallback: Handler.Callback = object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            // The cast needs the mask to hold a ClipDrawable, which is why both click paths set a
            // clip resource before posting the first message.
            val drawable = mBlackImageMask.drawable as ClipDrawable
            // Each message adds 800 to the level, whose full range is 0 to 10000. Starting from
            // level 0, the twelfth step gives 9600 and posts again, and the thirteenth gives 10400
            // and ends the chain.
            drawable.level = drawable.level + 400 * 2
            if (drawable.level < 10000) {
                // Re-posting the same what value keeps the target state through every step.
                createWeakHandler().sendEmptyMessageDelayed(message.what, 1L)
            } else {
                // A what of 0 ends in the blocked state, showing the cancel icon and label, and 1
                // ends in the unblocked state; any other value just stops the chain.
                when (message.what) {
                    0 -> {
                        mBlackImageMask.visibility = View.GONE
                        mBlackButton.setImageResource(R.drawable.cancel_black)
                        mBlackText.setText(R.string.cancel_black)
                    }

                    1 -> {
                        mBlackImageMask.visibility = View.GONE
                        mBlackButton.setImageResource(R.drawable.add_black)
                        mBlackText.setText(R.string.black)
                    }
                }
            }

            return true
        }
    }

    private fun createWeakHandler(): WeakHandler {
        return WeakHandler(mCallback)
    }

    override fun bindData(data: User?, position: Int) {
        bindUser(data, position)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_black
    }

    override fun bindView(root: View, adapter: IAdapter<User>?) {
        mUserName = root.findViewById(R.id.name)
        mUserHead = root.findViewById(R.id.user_head)
        mContent = root.findViewById(R.id.content)
        mBlackButton = root.findViewById(R.id.black_button)
        mBlackImageMask = root.findViewById(R.id.black_mask)
        mBlackText = root.findViewById(R.id.black_text)
        // Tapping anywhere on the row forwards to the avatar's own click handling.
        root.setOnClickListener {
            mUserHead.performClick()
        }
    }

    fun bindUser(user: User?, position: Int) {
        // A null user returns early, leaving every view as it was last bound.
        if (user == null) {
            return
        }
        if (!TextUtils.isEmpty(user.name)) {
            mUserName.text = user.name
        }
        mUserHead.update(user)

        // The subtitle is a verified user's non-empty reason, else a non-empty description, else
        // nothing. The name sits at the top when a subtitle shows and is centred vertically when
        // it doesn't.
        if (user.isVerifiedUser() && !TextUtils.isEmpty(user.verifiedReason)) {
            mContent.text = user.verifiedReason
            mContent.visibility = View.VISIBLE
            mUserName.gravity = Gravity.TOP
        } else if (!TextUtils.isEmpty(user.description)) {
            mContent.text = user.description
            mContent.visibility = View.VISIBLE
            mUserName.gravity = Gravity.TOP
        } else {
            mContent.visibility = View.GONE
            mUserName.gravity = Gravity.CENTER_VERTICAL
        }

        // Icon and label come from user.black at bind time; the click listener below reads
        // user.black again at tap time to choose between unblock and block.
        mBlackButton.setImageResource(if (user.black) R.drawable.cancel_black else R.drawable.add_black)
        mBlackText.setText(if (user.black) R.string.cancel_black else R.string.black)

        mBlackButton.setOnClickListener {
            // Unblocking needs no confirmation. Without a network connection only a toast is shown
            // and nothing else changes.
            if (user.black) {
                if (!NetworkUtil.isConnected(BaseApplication.gContext)) {
                    ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                } else {
                    mBlackImageMask.visibility = View.VISIBLE
                    mBlackImageMask.setImageResource(R.drawable.cancel_black_clip)
                    // The animation and the icon swap run without waiting for unblockUser to
                    // finish, and the empty callback ignores its result.
                    createWeakHandler().sendEmptyMessage(1)
                    unblockUser(user, activity, {})
                }
            } else {
                // Blocking asks first. Auto-dismiss is off, so the OK handler dismisses the dialog
                // itself before checking the network.
                SimpleAlertDialog.createBuilder(activity)
                        .setTitle(R.string.black_tips, Gravity.CENTER)
                        .setLeftButton(R.string.cancel)
                        .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            if (!NetworkUtil.isConnected(BaseApplication.gContext)) {
                                ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                            } else {
                                mBlackImageMask.visibility = View.VISIBLE
                                mBlackImageMask.setImageResource(R.drawable.add_black_clip)
                                createWeakHandler().sendEmptyMessage(0)
                                blockUser(user, activity, {})
                            }
                        })
                        .setAutoDismiss(false)
                        .create()
                        .show()
            }
        }
    }

    companion object
}
