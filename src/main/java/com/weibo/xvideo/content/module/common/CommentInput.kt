/*
 * Shows a full-screen popup for typing a comment or share text, with a switchable emoji panel, and
 * hands the entered text back through two callbacks. Each of the three show methods sets the mode,
 * rebuilds all views and the popup through initView, installs the callbacks and then opens the
 * popup at the bottom of the window. Typed text is mirrored into the content field, which the send
 * button passes to the send callback and the popup's dismiss listener passes to the dismiss
 * callback. Keyboard-close events from KeyboardWatcher decide whether the popup closes.
 */
package com.weibo.xvideo.content.module.common

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.KeyboardWatcher
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.util.WeakHandler
import com.weibo.xvideo.base.extend.setDrawables
import com.weibo.xvideo.base.util.getDisplayLength
import com.weibo.xvideo.base.util.getStringById
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.emotion.Emotion
import com.weibo.xvideo.content.module.emotion.EmotionRepo
import com.weibo.xvideo.content.module.emotion.EmotionUtil
import com.weibo.xvideo.content.module.emotion.EmotionView
import kotlin.math.ceil

/**
 * 评论输入框
 */
class CommentInput(private val mActivity: Activity) : KeyboardWatcher.OnKeyboardChangeListener {

    private lateinit var rootView: LinearLayout
    private lateinit var title: TextView
    private lateinit var mInputLayout: LinearLayout
    private lateinit var mEditText: LimitEditText
    private lateinit var mSendButton: ImageView
    private lateinit var mEmotionButton: ImageView
    private lateinit var mEmotionView: EmotionView
    private lateinit var mPopupWindow: PopupWindow
    /**
     * Created anew on each initView and released in dismiss, so each popup shown has its own
     * watcher.
     */
    private var mKeyboardWatcher: KeyboardWatcher? = null

    // 1 键盘模式, 2 表情模式
    private var inputMode = 1
    /**
     * Must be set before initView runs, because initView reads it to choose the title visibility
     * and the send icon.
     */
    private var shareMode = false
    private var lineHeight = 0
    /**
     * Mirrors the edit text on every change and is what both callbacks receive; send may replace
     * it with the hint or clear it first.
     */
    private var content = ""

    private var onDismissCallback: ((String) -> Unit) = {}
    private var onSendCallback: ((String) -> Unit) = {}


    /**
     * Inflates a fresh layout and wires every listener each time it is called, so no state from an
     * earlier popup survives except the fields set by the caller.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        val view = UIHelper.inflate(mActivity, R.layout.vw_post_comment)
        rootView = view.findViewById(R.id.input_root)
        mInputLayout = view.findViewById(R.id.input_layout)
        mEditText = view.findViewById(R.id.reply_edit)
        mSendButton = view.findViewById(R.id.send_btn)
        mEmotionButton = view.findViewById(R.id.emotion_btn)
        mEmotionView = view.findViewById(R.id.emotion_view)
        title = view.findViewById(R.id.share_title)

        mPopupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        mPopupWindow.animationStyle = R.style.comment_show_anim
        // Any way of closing, whether by send, a tap outside or a keyboard close, ends here,
        // resetting to keyboard mode and reporting the current content.
        mPopupWindow.setOnDismissListener {
            inputMode = 1
            onDismissCallback(content)
        }

        // 软键盘帮助类
        mKeyboardWatcher = KeyboardWatcher(mActivity, mActivity.window.decorView)
        mKeyboardWatcher!!.setListener(this)

        mEditText.isLongClickable = false
        // Returning false lets the EditText still handle the touch itself, for example to place
        // the cursor.
        mEditText.setOnTouchListener { _, _ ->
            // 设置焦点, 隐藏表情, 切换到键盘模式
            mEditText.requestFocus()
            mEmotionView.visibility = View.GONE
            inputMode = 1
            mEmotionButton.setImageResource(R.drawable.comment_emoji)
            false
        }
        mEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only insertions (count above zero) hide the left icon; afterTextChanged puts it
                // back once the text becomes empty.
                if (count != 0) {
                    // 有输入时去掉左侧图标
                    mEditText.setDrawables(null)
                }
            }

            override fun afterTextChanged(s: Editable) {
                // 保存输入内容
                content = if (mEditText.text != null) {
                    mEditText.text.toString()
                } else {
                    ""
                }
                // 内容为空，显示评论按钮
                if (content.isEmpty()) {
                    mEditText.setDrawables(R.drawable.comment_icon)
                }
            }

        })
        // 阻止长安EditText 时弹出编辑对话框
        mEditText.isLongClickable = false
        // 设置表情按钮监听
        mEmotionButton.setOnClickListener {
            // Toggles between the two modes: closing the panel brings the soft keyboard back,
            // opening it hides the keyboard and shows the panel 200 ms later instead of at once.
            if (mEmotionView.visibility == View.VISIBLE) {
                inputMode = 1
                mEmotionButton.setImageResource(R.drawable.comment_emoji)
                mEmotionView.visibility = View.GONE
                InputMethodUtil.showSoftInput(mEditText)
            } else {
                inputMode = 2
                mEmotionButton.setImageResource(R.drawable.comment_keyboard)
                InputMethodUtil.hideSoftInput(mEditText)
                Handler().postDelayed({
                    mEmotionView.visibility = View.VISIBLE
                }, 200)
            }
        }
        // 设置文字行高
        lineHeight = ceil((mEditText.paint.fontMetrics.descent - mEditText.paint.fontMetrics.top).toDouble()).toInt()
        mEmotionView.setChangeListener(object : EmotionView.EmotionChangeListener {
            override fun onEmotionAdd(emotion: Emotion) {
                val index = mEditText.selectionStart
                val ss = EmotionRepo.getEmotionSpan(mActivity, emotion, lineHeight)
                val input = mEditText.text
                // Inserts at the cursor when it lies inside the text; a cursor at the end (index
                // equal to length) or a negative index appends instead, so with "abc" and cursor 3
                // the emoji goes after "c".
                if (index >= 0 && index < input.length) {
                    input.insert(index, ss)
                } else {
                    input.append(ss)
                }
            }

            override fun onEmotionDelete() {
                // Sends a delete key press so removal goes through the EditText's own key
                // handling, which deletes whatever sits before the cursor.
                mEditText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            }
        })
        if(shareMode) {
            title.visibility = View.VISIBLE
            mSendButton.setImageResource(R.drawable.selector_send_share)
        } else {
            title.visibility = View.GONE
            mSendButton.setImageResource(R.drawable.selector_send_comment)
        }
        // 发送按钮监听
        mSendButton.setOnClickListener {
            val replyStr = mEditText.text.toString()
            // 无文字评论不发送
            if (replyStr.trim().getDisplayLength() == 0 && !shareMode) {
                ToastUtils.show(R.string.comment_no_data)
                return@setOnClickListener
            }
            val isConnected = NetworkUtil.isNetworkAvailable(mActivity)
            // Without a network the popup stays open and the text is kept; only the keyboard is
            // hidden when it is in use.
            if (!isConnected) {
                // 网络不可用
                ToastUtils.showWithIcon(R.string.error_network, R.drawable.toast_network_error)
                if (inputMode == 1) {
                    InputMethodUtil.hideSoftInput(mEditText)
                }
            } else {
                if (shareMode && content.isEmpty()) {
                    // In share mode an empty input is sent as the hint text, so both callbacks
                    // then receive the hint.
                    content = mEditText.hint.toString()
                }
                onSendCallback(content)
                // Clearing content here, before dismiss, means the dismiss callback receives an
                // empty string after a successful comment send.
                if (!shareMode) {
                    mEditText.hint = getStringById(R.string.comment_hint)
                    content = ""
                }
                dismiss()
            }
        }
        rootView.setOnClickListener {
            dismiss()
        }
        // A click listener on the input area consumes taps there so they do not reach rootView,
        // whose listener closes the popup.
        mInputLayout.setOnClickListener {
            //不处理, 拦挡事件
        }
    }

    /**
     * Hides the keyboard before the popup closes and releases the watcher afterwards; the popup's
     * dismiss listener runs the dismiss callback.
     */
    private fun dismiss() {
        InputMethodUtil.hideSoftInput(mEditText)
        mPopupWindow.dismiss()
        mKeyboardWatcher?.release()
    }

    /**
     * @param name 回复对象, 为空时显示默认hint
     * @param content 已输入的内容
     */
    fun show(name: String? = null, content: String, onDismiss: (String) -> Unit = {}, onSend: (String) -> Unit) {
        shareMode = false
        // Must run before lineHeight is read below, since initView computes it.
        initView()
        onDismissCallback = onDismiss
        onSendCallback = onSend
        mEditText.hint = getStringById(R.string.comment_hint)
        this.content = content
        if (this.content.isNotEmpty()) {
            val sp = SpannableString(content)
            EmotionUtil.applyEmotions(mActivity, sp, lineHeight)
            mEditText.setText(sp)
            mEditText.setSelection(sp.length)
        } else {
            mEditText.hint = if (name != null) {
                "回复 @$name"
            } else {
                getStringById(R.string.comment_hint)
            }
        }
        mPopupWindow.showAtLocation(mActivity.window.decorView, Gravity.BOTTOM, 0, 0)
        mEditText.requestFocus()
        InputMethodUtil.showSoftInput(mEditText)
    }

    /**
     * Share mode: the send callback gets the typed text or the hint, and a keyboard close does not
     * dismiss the popup.
     */
    fun showShareInput(hint: String, onDismiss: (String) -> Unit = {}, onSend: (String) -> Unit) {
        shareMode = true
        initView()
        onDismissCallback = onDismiss
        onSendCallback = onSend
        mEditText.hint = hint
        mPopupWindow.showAtLocation(mActivity.window.decorView, Gravity.BOTTOM, 0, 0)
        mEditText.requestFocus()
        InputMethodUtil.showSoftInput(mEditText)
    }

    fun showShareTopicInput(hint: String, onDismiss: (String) -> Unit = {}, onSend: (String) -> Unit) {
        shareMode = true
        initView()
        onDismissCallback = onDismiss
        onSendCallback = onSend
        mEditText.hint = hint
        // Applies LimitEditText's own length limit to this topic input only.
        mEditText.setLimitSize(110)
        mPopupWindow.showAtLocation(mActivity.window.decorView, Gravity.BOTTOM, 0, 0)
        // Focus and the soft keyboard are requested 500 ms after the popup is shown rather than at
        // once.
        WeakHandler().postDelayed({
            mEditText.requestFocus()
            InputMethodUtil.showSoftInput(mEditText)
        }, 500)
    }

    override fun onKeyboardOpen(keyboardSize: Int) {
    }

    /**
     * In emoji mode the popup stays open and the button shows the keyboard icon; otherwise comment
     * mode closes it while share mode keeps it open. Scroll is reset in every case.
     */
    override fun onKeyboardClose() {
        if (inputMode == 2) {
            mEmotionButton.setImageResource(R.drawable.comment_keyboard)
        } else if(!shareMode){
            dismiss()
        }
        rootView.scrollTo(0, 0)
    }

    companion object {

    }
}
