/*
 * Shows a full-window popup at the bottom of the activity for typing a reply or share message,
 * with a toggle between the soft keyboard and an emotion picker. Each show method sets the mode,
 * rebuilds every view through setupViews, stores the dismiss and send callbacks, then shows the
 * popup and raises the keyboard. A text watcher mirrors the field into content, which both
 * callbacks receive. A keyboard watcher started in setupViews reports keyboard closes, and
 * dismissInput stops it.
 */
package com.weibo.xvideo.content.module.comment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.weibo.cd.base.util.KeyboardUtils
import com.weibo.cd.base.util.KeyboardWatcher
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.emotion.Emotion
import com.weibo.xvideo.content.module.emotion.EmotionRepository
import com.weibo.xvideo.content.module.emotion.EmotionSpanner
import com.weibo.xvideo.content.module.emotion.EmotionView

class CommentInputPopup(private val activity: Activity) : KeyboardWatcher.OnKeyboardChangeListener {

    private lateinit var inputLayout: RelativeLayout

    private lateinit var sendBtn: ImageView
    private lateinit var rootView: LinearLayout
    private var keywardWatcher: KeyboardWatcher? = null

    private lateinit var editText: LimitEditText
    private lateinit var emotionBtn: ImageView
    private lateinit var emotionView: EmotionView
    private lateinit var popupWindow: PopupWindow
    /**
     * Pixel height for emotion spans, taken from the field's font metrics in setupViews; it stays
     * 0 until setupViews runs.
     */
    private var lineHeight: Int = 0

    /**
     * 默认的输入框的状态， 非分享
     */
    private var shareMode = false

    /**
     * 输入框的状态 DEFAULT(1), EMOTION(2)
     */
    private var inputState = 1

    /**
     * 内容
     */
    private var content: String = ""
    private lateinit var titleTxt: TextView

    /**
     * Receives content as it stands at dismissal, so an unsent reply draft can be passed back into
     * showReply later.
     */
    private var onDismissCallback: (String) -> Unit = {}

    private var onSendCallback: (String) -> Unit = {}

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        val view = UIHelper.inflate<View>(activity, R.layout.vw_post_comment)
        rootView = view.findViewById(R.id.input_root)
        inputLayout = view.findViewById(R.id.input_layout)
        editText = view.findViewById(R.id.reply_edit)
        sendBtn = view.findViewById(R.id.send_btn)
        emotionBtn = view.findViewById(R.id.emotion_btn)
        emotionView = view.findViewById(R.id.emotion_view)
        titleTxt = view.findViewById(R.id.share_title)

        // Width and height of -1 fill the window, so taps outside the input area land on rootView
        // and dismiss the popup. Dismissal resets to keyboard state and hands back the current
        // content.
        popupWindow = PopupWindow(rootView, -1, -1, true).apply {
            this.animationStyle = R.style.comment_show_anim
            this.setOnDismissListener {
                inputState = 1
                onDismissCallback(content)
            }
        }

        keywardWatcher = KeyboardWatcher(activity, activity.window.decorView)
        keywardWatcher!!.startWatching(this)

        // Returning false lets the field still handle the touch normally after the emotion panel
        // is hidden.
        editText.setOnTouchListener { _, _ ->
            editText.requestFocus()
            emotionView.visibility = View.GONE
            inputState = 1
            emotionBtn.setImageResource(R.drawable.comment_emoji)
            false
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {


            }

            override fun afterTextChanged(editable: Editable) {
                content = if (editText.text != null) {
                    editText.text.toString()
                } else {
                    ""
                }
            }
        })

        //emotion button onClick event
        emotionBtn.setOnClickListener {

            if (emotionView.visibility == View.VISIBLE) {
                inputState = 1
                emotionBtn.setImageResource(R.drawable.comment_emoji)
                emotionView.visibility = View.GONE

                KeyboardUtils.showKeyboard(editText)
            } else {
                inputState = 2
                emotionBtn.setImageResource(R.drawable.comment_keyboard)

                //show the emotion view and hide the input view
                KeyboardUtils.hideKeyboard(editText)

                // The panel appears 200 ms after the hide request. inputState is already 2 by
                // then, so the onKeyboardClose this causes keeps the popup open.
                Handler().postDelayed({
                    emotionView.visibility = View.VISIBLE
                }, 200)

            }

        }

        val metrics = editText.paint.fontMetrics
        // Uses the ceiling of descent minus top. For example, top -30.5 and descent 7.8 give 38.3,
        // which becomes 39.
        lineHeight = Math.ceil((metrics.descent - metrics.top).toDouble()).toInt()

        emotionView.setChangeListener(object : EmotionView.EmotionChangeListener {
            override fun onEmotionAdd(emotion: Emotion) {
                val selectionIndex = editText.selectionStart
                val span = EmotionRepository.toSpannableString(activity,
                        emotion, lineHeight)
                val text = editText.text!!
                // Inserts at the cursor. When the cursor is at the end (index equals length) or is
                // negative, the span is appended instead.
                if (selectionIndex >= 0 && selectionIndex < text.length) {
                    text.insert(selectionIndex, span)
                } else {
                    text.append(span)
                }
            }

            override fun onEmotionDelete() {
                // Deletion is sent as a DEL key-down event, so it goes through the field's own key
                // handling, as a backspace would.
                val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                editText.dispatchKeyEvent(event)
            }

        })

        titleTxt.visibility = View.GONE
        if (shareMode) {
            titleTxt.visibility = View.VISIBLE
            sendBtn.setImageResource(R.drawable.selector_send_share)
        }

        sendBtn.setOnClickListener {
            val inputText = editText.text.toString()

            // Blank text is rejected only in reply mode; in share mode an empty message may go
            // through.
            if (CommonUtils.getTextWidth(inputText.trim()) == 0 && !shareMode) {
                ToastUtils.show(R.string.comment_no_data)
            } else {
                val isNetworkConnected = NetworkUtils.isConnected(activity)

                //网络断开的话  禁止发送评论
                if (!isNetworkConnected) {
                    ToastUtils.showWithIcon(R.string.error_network, R.drawable.toast_network_error)
                    // The popup stays open when offline. Only the keyboard is hidden, and only in
                    // keyboard state.
                    if (inputState == 1) KeyboardUtils.hideKeyboard(editText)
                } else {
                    // An empty share sends the hint text instead.
                    if (shareMode && content.isEmpty()) {
                        content = editText.hint.toString()
                    }
                    onSendCallback(content)
                    // After a reply is sent, content is cleared before dismissal, so the dismiss
                    // callback gets an empty string. In share mode the sent text is kept.
                    if (!shareMode) {
                        editText.hint = CommonUtils.getString(R.string.comment_hint)
                        content = ""
                    }
                    dismissInput()
                }
            }

        }


        rootView.setOnClickListener { dismissInput() }

        // The empty listener consumes clicks on the input area, so they do not fall through to
        // rootView's dismiss.
        inputLayout.setOnClickListener {  }
    }

    /**
     * Hides the keyboard, dismisses the popup (which fires onDismissCallback) and stops the
     * watcher, so later keyboard changes no longer reach this popup.
     */
    private fun dismissInput() {
        KeyboardUtils.hideKeyboard(editText)
        popupWindow.dismiss()
        keywardWatcher?.stopWatching()
    }

    override fun onKeyboardOpen(keyboardSize: Int) {

    }

    /**
     * A close in emotion state is expected, because the picker replaced the keyboard. In reply
     * mode any other close dismisses the popup; in share mode it stays open. Either way the root
     * scroll is reset.
     */
    override fun onKeyboardClose() {
        if (inputState == 2) {
            emotionBtn.setImageResource(R.drawable.comment_keyboard)
        } else if (!shareMode) {
            dismissInput()
        }
        rootView.scrollTo(0, 0)
    }

    /**
     * A non-empty draft in content wins: it is shown with its emotions rendered and the cursor at
     * the end. Otherwise replyTo, when given, sets the hint.
     */
    fun showReply(replyTo: String? = null, content: String, onDismiss: (String) -> Unit = {}, onSend: (String) -> Unit) {
        this.shareMode = false
        setupViews()
        this.onDismissCallback = onDismiss
        this.onSendCallback = onSend
        editText.hint = CommonUtils.getString(R.string.comment_hint)
        this.content = content
        if (this.content.isNotEmpty()) {
            val spannable = SpannableString(content)
            EmotionSpanner.applyEmotions(activity, spannable, lineHeight)
            editText.setText(spannable)
            editText.setSelection(spannable.length)
        } else if (replyTo != null) {
            editText.hint = "回复 @$replyTo"
        } else {
            editText.hint = CommonUtils.getString(R.string.comment_hint)
        }

        popupWindow.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        editText.requestFocus()
        // 弹出键盘
        KeyboardUtils.showKeyboard(editText)
    }

    /**
     * Share mode shows the title and the share send icon, allows an empty send and keeps the popup
     * open when the keyboard closes.
     */
    fun showShare(hint: String, onDismiss: (String) -> Unit = {}, onSend: (String) -> Unit) {
        this.shareMode = true
        setupViews()
        this.onDismissCallback = onDismiss
        this.onSendCallback = onSend
        editText.hint = hint
        popupWindow.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        editText.requestFocus()
        // 弹出键盘
        KeyboardUtils.showKeyboard(editText)
    }

    /**
     * The 110 limit is applied after the popup is already showing, since showShare builds the
     * field.
     */
    fun showWithLimit(hint: String, onDismiss: (String) -> Unit = {}, onSend: (String) -> Unit) {
        showShare(hint, onDismiss, onSend)
        editText.setLimitSize(110)
    }
}
