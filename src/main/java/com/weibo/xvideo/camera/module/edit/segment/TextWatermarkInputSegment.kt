/*
 * Shows a full-screen, focusable popup with a text field and a color seek bar for typing watermark
 * text, and returns the text and color to a TextWatermarksProtocol when the popup closes. show
 * builds the popup through setUpPopup and opens the keyboard after 100 ms. After 150 ms it fills
 * in the text and color and starts watching the popup's layout. The popup can close by the editor
 * action, by a tap on the space view, by the popup's bottom growing, or in onDestroy. Each of
 * these ends in the dismiss listener, which reports the result to the protocol set through
 * setProtocol.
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
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.util.WeakHandler
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarkInputProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarksProtocol
import com.weibo.xvideo.camera.view.ColorSeekView

class TextWatermarkInputSegment(activity: BaseActivity, data: VideoEditData)
    : BaseSegment<VideoEditData>(activity, data), View.OnLayoutChangeListener, TextWatermarkInputProtocol
        , ColorSeekView.IChangeTextColorListener {

    // These views stay null until the first setUpPopup, so the methods that use them with !! need
    // show to have run first.
    private var editText: LimitEditText? = null
    private var colorSeekView: ColorSeekView? = null
    private var spaceView: View? = null

    private var popupView: View? = null
    private var popupWindow: PopupWindow? = null
    private var protocol: TextWatermarksProtocol? = null
    private val handler = WeakHandler()
    private var inputMethodManager : InputMethodManager? = null

    // The popup is inflated only on the first call. The listeners set after the if are set again
    // on every call and replace the earlier ones.
    private fun setUpPopup() {
        if (popupWindow == null) {
            popupView = UIHelper.inflate(mActivity, R.layout.vw_video_text_input)
            popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true)
            editText = popupView!!.findViewById(R.id.edit_text)
            colorSeekView = popupView!!.findViewById(R.id.color_seek_bar)
            spaceView = popupView!!.findViewById(R.id.space)
        }
        colorSeekView!!.setIChangeTextColor(this)
        editText!!.setLongClickable(false)
        editText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // && binds tighter than ||, so SEND and DONE count for any event, while Enter
                // counts only on its ACTION_DOWN.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event && KeyEvent.KEYCODE_ENTER == event.keyCode)
                        && KeyEvent.ACTION_DOWN == event.action) {
                    InputMethodUtil.hideSoftInput(mActivity)
                    if (popupWindow!!.isShowing) {
                        popupWindow!!.dismiss()
                    }
                    return true
                }
                return false
            }
        })

        spaceView!!.setOnClickListener {
            popupWindow!!.dismiss()
        }
        // The layout listener from show is removed here, so each show adds it only once. The text
        // goes out as "" if it is null, together with the current text color.
        popupWindow!!.setOnDismissListener {
            popupView!!.removeOnLayoutChangeListener(this)
            popupWindow!!.isFocusable = false
            InputMethodUtil.hideSoftInput(mActivity)
            val text = if (editText!!.text != null) editText!!.text.toString() else ""
            protocol?.textInputResult(text, editText!!.currentTextColor)
        }
    }

    override fun updateTextColor(color : Int) {
        editText!!.setTextColor(color)
    }

    override fun show(text : String?, color : Int) {
        setUpPopup()
        popupWindow!!.isFocusable = true
        // ADJUST_RESIZE lets the focusable popup resize as the keyboard opens or closes, which
        // onLayoutChange relies on.
        popupWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        showSoftInput()
        popupWindow!!.showAtLocation(mActivity.findViewById<View>(R.id.root), Gravity.BOTTOM, 0, 0)
        popupWindow!!.contentView.postDelayed({
            if (!TextUtils.isEmpty(text)) {
                editText!!.setText(text)
                editText!!.setSelection(text!!.length)
            } else {
                editText!!.setText("")
            }
            editText!!.setTextColor(color)
            colorSeekView!!.setSeekBarPositionByColor(color)
            // The listener is attached only after the delay, so layout changes while the popup
            // opens do not dismiss it.
            popupView!!.addOnLayoutChangeListener(this)
        }, 150)
    }

    override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
    ) {
        // A bottom edge that moves down means the popup grew, as when the keyboard closes. For
        // example, oldBottom 1100 and bottom 1800 dismisses. Zero values are ignored.
        if (oldBottom != 0 && bottom != 0 && bottom > oldBottom && popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
        }
    }

    fun setProtocol(protocol: TextWatermarksProtocol) {
        this.protocol = protocol
    }
    private fun showSoftInput() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                inputMethodManager = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Runs 100 ms after show through the weak handler and fetches the manager again on
                // each run.
                inputMethodManager!!.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }, 100)
    }

    override fun onDestroy() {
        super.onDestroy()
        InputMethodUtil.hideSoftInput(mActivity)
        // popupWindow is null if show never ran. Otherwise dismiss runs the dismiss listener and
        // sends the result.
        popupWindow?.dismiss()
    }
}
