/*
 * Lets the user type watermark text and pick its color in a full-screen, focusable popup. show
 * builds the popup once and opens it over the activity's root view. It toggles the keyboard after
 * 100 ms and fills in the text, color and layout listener after 150 ms. The popup closes on Done,
 * Send or Enter, a tap on the space view, a layout growth, or onPause. Every dismissal reports the
 * final text and the EditText's current color to the TextWatermarksProtocol. Color picks from the
 * ColorSeekView reach the EditText through updateTextColor.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.DelayHandler
import com.weibo.cd.base.util.KeyboardUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarkInputProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarksProtocol
import com.weibo.xvideo.camera.view.ColorSeekView

class TextWatermarkSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data),
        View.OnLayoutChangeListener, TextWatermarkInputProtocol, ColorSeekView.IChangeTextColorListener {

    private var editText: LimitEditText? = null
    private var colorSeekView: ColorSeekView? = null
    private var rootView: View? = null
    private var spaceView: View? = null
    private var popupWindow: PopupWindow? = null
    private var inputMethodManager: InputMethodManager? = null
    private var protocol: TextWatermarksProtocol? = null
    private val uiHelper = DelayHandler()

    fun setProtocol(protocol: TextWatermarksProtocol) {
        this.protocol = protocol
    }

    /**
     * Views are inflated and the popup created only on the first call, but the listeners are set
     * again on every call.
     */
    private fun initPopup() {
        if (popupWindow == null) {
            rootView = UIHelper.inflate(mActivity, R.layout.vw_video_text_input)
            // The last argument makes the popup focusable, so the EditText can take keyboard
            // input.
            popupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
            editText = rootView!!.findViewById(R.id.edit_text)
            colorSeekView = rootView!!.findViewById(R.id.color_seek_bar)
            spaceView = rootView!!.findViewById(R.id.space)
        }
        colorSeekView!!.setIChangeTextColor(this)
        editText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Done, Send, or an Enter key-down (when an event exists) hides the keyboard and
                // closes the popup. Any other action returns false, so the editor handles it as
                // usual.
                return if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode && event.action == KeyEvent.ACTION_DOWN) {
                    KeyboardUtils.hideSoftInput(mActivity)
                    if (popupWindow!!.isShowing) {
                        popupWindow!!.dismiss()
                    }
                    true
                } else false

            }
        })
        spaceView!!.setOnClickListener {
            popupWindow!!.dismiss()
        }
        popupWindow!!.setOnDismissListener {
            // The listener is added 150 ms into each show and removed here, so it only watches
            // while the popup is open.
            rootView!!.removeOnLayoutChangeListener(this@TextWatermarkSegment)
            // show sets this back to true before reopening.
            popupWindow!!.isFocusable = false
            KeyboardUtils.hideSoftInput(mActivity)
            // A null text is reported as "".
            val text = if (editText!!.text != null) {
                editText!!.text.toString()
            } else {
                ""
            }
            // This runs on every dismissal, including a tap on the space view and onPause, so the
            // caller always gets a result.
            protocol?.textInputResult(text, editText!!.currentTextColor)
        }
    }

    override fun updateTextColor(color: Int) {
        editText!!.setTextColor(color)
    }

    override fun show(text: String?, color: Int) {
        initPopup()
        popupWindow!!.isFocusable = true
        popupWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        // The toggle is posted for 100 ms, so it runs after showAtLocation below has opened the
        // popup.
        showSoftInput()
        popupWindow!!.showAtLocation(mActivity.findViewById(R.id.root), Gravity.BOTTOM, 0, 0)
        // The 150 ms delay puts the text, color and layout listener after the 100 ms keyboard
        // toggle, so the listener starts after the toggle.
        popupWindow!!.contentView.postDelayed({
            if (!TextUtils.isEmpty(text)) {
                editText!!.setText(text)
                // Puts the cursor at the end, so "hello" gets selection 5.
                editText!!.setSelection(text!!.length)
            } else {
                editText!!.setText("")
            }
            editText!!.setTextColor(color)
            colorSeekView!!.setSeekBarPositionByColor(color)
            rootView!!.addOnLayoutChangeListener(this@TextWatermarkSegment)
        }, 150L)
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The input view grew taller again, so the soft keyboard went away: close the popup.
        if (oldBottom != 0 && bottom != 0) {
            // Only growth counts. A bottom going from 1200 to 1800 dismisses the popup; going from
            // 1800 to 1200 does not.
            if (bottom > oldBottom) {
                if (popupWindow!!.isShowing) {
                    popupWindow!!.dismiss()
                }
            }
        }
    }

    private fun showSoftInput() {
        uiHelper.postDelayed(Runnable {
            // toggleSoftInput switches the keyboard's current state, shown or hidden, rather than
            // forcing it open.
            inputMethodManager = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager!!.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }, 100L)
    }

    /**
     * Dismissing here triggers the dismiss listener, so the typed text is still reported when the
     * activity pauses.
     */
    override fun onPause() {
        super.onPause()
        KeyboardUtils.hideSoftInput(mActivity)
        popupWindow?.dismiss()
    }

}
