/*
 * Shows a full-screen popup for entering text above the edit screen, with a length counter and a
 * control that attaches or removes the challenge held in the shared VideoEditData. show() builds
 * the popup, fills the editor, raises the keyboard and, after a post, watches the input layout for
 * size changes. The popup is dismissed by a tap on the top area, by onPause, or when the input
 * layout grows, as when the keyboard closes. Each dismissal sends the text to the
 * PublishLayoutProtocol. While the challenge picker opened with request code 7 is up,
 * isSelectingChallenge stops onPause and layout growth from dismissing the popup until
 * onActivityResult clears it.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.util.WeakHandler
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.extend.setTextColorRes
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.WeiboTextInputProtocol
import kotlin.math.floor

class WeiboTextInputSegment(activity: BaseActivity, data: VideoEditData) : BaseSegment<VideoEditData>(activity, data), View.OnLayoutChangeListener, WeiboTextInputProtocol {

    private var popupWindow: PopupWindow? = null
    private var editText: LimitEditText? = null
    private var msgTextNum: TextView? = null
    private var addChallenge: TextView? = null
    private var addChallengeArrow: ImageView? = null
    private var addChallengeLabel: TextView? = null
    private var msgTop: View? = null
    private var inputLayout: View? = null
    private var content: String? = null
    private lateinit var inputMethodManager: InputMethodManager
    private val handler = WeakHandler()
    private var protocol: PublishLayoutProtocol? = null
    /**
     * Set before the picker opens. It is cleared at once on a cancelled result, or 800 ms after a
     * returned one.
     */
    private var isSelectingChallenge = false

    override fun show(content: String?) {
        this.content = content
        initPopupWindow()
        popupWindow!!.isFocusable = true
        popupWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        showSoftInput()
        popupWindow!!.showAtLocation(activity.findViewById<View>(R.id.root), Gravity.BOTTOM, 0, 0)
        // The listener is added only after a post, so the popup's first layout pass after it
        // appears is not reported as a size change.
        popupWindow!!.contentView.post {
            inputLayout!!.addOnLayoutChangeListener(this)
        }
        updateChallengeView()
    }

    /**
     * Views are inflated only on the first call. The click listeners, the text watcher, the text
     * and the dismiss listener below are set again on every call.
     */
    private fun initPopupWindow() {
        if (popupWindow == null) {
            inputLayout = UIHelper.inflate(activity, R.layout.vw_weibo_text_input)
            popupWindow = PopupWindow(inputLayout, MATCH_PARENT, MATCH_PARENT, true)
            inputLayout!!.apply {
                editText = findViewById(R.id.edit_text)
                msgTextNum = findViewById(R.id.message_text_num)
                addChallenge = findViewById(R.id.add_challenge)
                addChallengeArrow = findViewById(R.id.add_challenge_arrow)
                addChallengeLabel = findViewById(R.id.add_challenge_label)
                msgTop = findViewById(R.id.message_top)
                // inputLayout is replaced here by the inner input_layout view. That inner view is
                // the one show() attaches the layout-change listener to.
                inputLayout = findViewById(R.id.input_layout)
            }
        }

        addChallenge!!.setOnClickListener {
            // The flag is set before the keyboard is hidden, so the resulting layout growth and
            // the pause do not dismiss the popup.
            isSelectingChallenge = true
            ARouter.getInstance().build("/camera/add_challenge").navigation(activity as Activity, 7)
            InputMethodUtil.hideSoftInput(activity as Activity)
        }

        addChallengeArrow!!.setOnClickListener {
            // 点击右侧按钮时，如果已经选择话题，删除话题。没选择话题，跳转到选择界面
            if (data.challenge != null) {
                data.challenge = null
                updateChallengeView()
            } else {
                isSelectingChallenge = true
                ARouter.getInstance().build("/camera/add_challenge").navigation(activity as Activity, 7)
                InputMethodUtil.hideSoftInput(activity as Activity)
            }
        }

        editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                editText!!.run {
                    // getValidLength() can be fractional, and adding 0.5 before floor rounds half
                    // up. For example, 3.5 shows 4 and 3.4 shows 3.
                    msgTextNum!!.text = floor(getValidLength() + 0.5).toInt().toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        // Because the popup is reused, an empty or null content clears the text left from the
        // previous session. Otherwise the cursor is placed after the given text.
        if (!TextUtils.isEmpty(content)) {
            editText!!.setText(content)
            editText!!.setSelection(content!!.length)
        } else {
            editText!!.setText("")
        }

        msgTop!!.setOnClickListener {
            popupWindow!!.dismiss()
        }

        popupWindow!!.setOnDismissListener {
            // The listener is removed first, so layout changes after dismissal are not handled
            // while the popup is hidden.
            inputLayout!!.removeOnLayoutChangeListener(this)
            popupWindow!!.isFocusable = false
            InputMethodUtil.hideSoftInput(activity as Activity)
            // A null editor text is sent as an empty string, together with data.inputResultExtra
            // and true.
            content = if (editText!!.text == null) "" else editText!!.text.toString()
            protocol?.textInputResult(content, data.inputResultExtra, true)
        }
    }

    private fun updateChallengeView() {
        if (data.challenge == null) {
            addChallenge?.setText(R.string.add_challenge)
            addChallenge?.setTextColorRes(R.color.cd_text)
            addChallengeArrow?.setImageResource(R.drawable.postedpage_icon_challenge_add)
            addChallengeLabel?.setText(R.string.challenge_add)
        } else {
            addChallenge?.text = data.challenge!!.title
            addChallenge?.setTextColorRes(R.color.common_color)
            addChallengeArrow?.setImageResource(R.drawable.postedpage_icon_challenge_closed)
            addChallengeLabel?.setText(R.string.challenge_remove)
        }
    }

    private fun showSoftInput() {
        // showSoftInput() runs before showAtLocation(), and the 100 ms delay lets the popup show
        // before the keyboard is toggled.
        handler.postDelayed({
            inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }, 100)
    }

    fun setProtocol(protocol: PublishLayoutProtocol) {
        this.protocol = protocol
    }

    override fun onPause() {
        super.onPause()
        // A pause caused by the picker activity keeps the popup open.
        if (isSelectingChallenge) return
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // A larger bottom means the layout grew, as when the keyboard hides under adjust-resize.
        // For example, bottom 1200 to 1900 dismisses the popup. Zero values are skipped as not yet
        // measured.
        if (oldBottom != 0 && bottom != 0 && bottom > oldBottom) {
            if (isSelectingChallenge) return
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick ends the selection, so the popup dismisses as before.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 7) isSelectingChallenge = false
            return
        }
        when (requestCode) {
            7 -> {
                // After a pick, focus returns to the editor and the keyboard is shown 100 ms
                // later. The flag stays set for 800 ms, covering layout changes while the keyboard
                // comes back.
                editText!!.requestFocus()
                editText!!.postDelayed({
                    InputMethodUtil.showSoftInput(editText)
                }, 100)
                editText!!.postDelayed({
                    isSelectingChallenge = false
                }, 800)
                if (data != null) {
                    // The picked challenge replaces any earlier one on the shared edit data, and
                    // the view then shows its title and the remove icon.
                    this.data.challenge = data.getSerializableExtra("key_challenge") as Challenge
                    updateChallengeView()
                }
            }
        }
    }

}
