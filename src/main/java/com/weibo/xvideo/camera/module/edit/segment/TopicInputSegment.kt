/*
 * Shows a full-screen popup for writing post text, picking or clearing a topic and toggling a save
 * flag, then reports the result through PublishLayoutProtocol when the popup closes. show()
 * records the incoming text, builds the popup once and rewires its listeners on every call, then
 * opens the keyboard and anchors the popup at the bottom of the root view. The popup closes from
 * the top area, the publish button, the activity pausing, or the input layout growing taller.
 * While the topic picker is open, suppressDismiss blocks the last two. onActivityResult writes the
 * picked topic into the shared EditData and restores focus and the keyboard.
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
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.DelayHandler
import com.weibo.cd.base.util.KeyboardUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.WeiboTextInputProtocol
import kotlin.math.floor

/**
 * Topic Input
 */
class TopicInputSegment(activity: BaseActivity, data: EditData) :
    BaseSegment<EditData>(activity, data), View.OnLayoutChangeListener, WeiboTextInputProtocol {
    private var addTopicView: TextView? = null
    private var saveButton: TextView? = null
    private var editText: LimitEditText? = null
    private var messageTop: View? = null

    private var messageTextNum: TextView? = null
    private var publishButton: TextView? = null

    private var popupWindow : PopupWindow? = null
    private var imm: InputMethodManager? = null
    private lateinit var uiHelper : DelayHandler
    private var inputLayout: View? = null
    /**
     * Set when the topic picker is launched. Cleared when the picker returns cancelled, or 800 ms
     * after a non-cancelled return. While it is set, onPause and onLayoutChange leave the popup
     * open.
     */
    private var suppressDismiss = false

    /**
     * Reset to true on every show and cleared only by the publish button, so any other way of
     * closing reports true to the protocol.
     */
    private var shouldSaveDraft = true
    /**
     * Holds the text to preload in show; onDismiss overwrites it with the edited text before
     * passing it on.
     */
    private var pendingContent: String? = null

    init {
        uiHelper = DelayHandler()
    }

    override fun show(content: String?) {
        // reset to initial state
        shouldSaveDraft = true
        pendingContent = content
        createPopup()
        // Set again on each show because onDismiss turns focus off.
        popupWindow!!.isFocusable = true
        popupWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        // The keyboard request runs 100 ms later, after the popup has been shown below.
        showKeyboard()
        popupWindow!!.showAtLocation(
            activity.findViewById<View>(R.id.root),
            Gravity.BOTTOM, 0, 0
        )
        // Registration is posted so it happens after the show call returns. onDismiss removes it,
        // so the listener is active only while the popup is up.
        popupWindow!!.contentView.post { inputLayout!!.addOnLayoutChangeListener(this@TopicInputSegment) }
        updateIcons()
    }

    private fun createPopup() {
        // Views are inflated and looked up only once, but the listeners and text below are applied
        // on every show.
        if (popupWindow == null) {
            inputLayout =
                UIHelper.inflate(activity as Context, R.layout.vw_weibo_text_input)
            popupWindow = PopupWindow(inputLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)

            addTopicView = inputLayout!!.findViewById(R.id.add_topic)
            editText = inputLayout!!.findViewById(R.id.edit_text)
            messageTextNum = inputLayout!!.findViewById(R.id.message_text_num)
            messageTop = inputLayout!!.findViewById(R.id.message_top)
            // inputLayout is reassigned from the inflated root to its input_layout child. The save
            // and publish buttons are found inside that child, and layout changes are watched on
            // it, not on the root.
            inputLayout = inputLayout!!.findViewById(R.id.input_layout)
            saveButton = inputLayout!!.findViewById(R.id.save_btn)
            publishButton = inputLayout!!.findViewById(R.id.publish_weibo)
        }
        // Acts as a toggle: with a topic selected it clears name and id; otherwise it opens the
        // picker, whose answer arrives in onActivityResult under TOPIC_INPUT.
        addTopicView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!TextUtils.isEmpty(data.getTopicName())) {
                    // remove topic when topic selected
                    data.setTopicName(null)
                    data.setTopicId(null)
                    updateIcons()
                } else {
                    // suppress dismiss popup when start activity for result
                    suppressDismiss = true
                    ARouter.getInstance().build("/content/add_topic")
                        .navigation(activity as Activity, TOPIC_INPUT)
                    KeyboardUtils.hideKeyboard(activity as Activity)
                }
            }
        })
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // validLength can be fractional; adding 0.5 and flooring rounds half up, so 3.5
                // shows 4 and 3.4 shows 3.
                val length = floor(editText!!.validLength + 0.5).toInt()
                messageTextNum!!.text = length.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // Null or empty content clears any text left from an earlier session of the reused
        // EditText.
        if (!TextUtils.isEmpty(pendingContent)) {
            editText!!.setText(pendingContent)
            // Places the cursor after the preloaded text.
            editText!!.setSelection(pendingContent!!.length)
        } else {
            editText!!.setText("")
        }

        messageTop!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                popupWindow!!.dismiss()
            }
        })
        publishButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The only path that marks the result as not needing a draft.
                shouldSaveDraft = false
                popupWindow!!.dismiss()
            }
        })
        saveButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Flips the flag in the shared EditData; updateIcons then redraws the checkbox.
                data.setSaveChecked(!data.isSaveChecked())
                updateIcons()
            }
        })
        // Every way of closing ends here: stop watching layout, drop focus, hide the keyboard,
        // capture the text (empty string if null), then report text, topic name, save flag and
        // draft flag if a protocol is set.
        popupWindow!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                inputLayout!!.removeOnLayoutChangeListener(this@TopicInputSegment)
                popupWindow!!.isFocusable = false
                KeyboardUtils.hideKeyboard(activity as Activity)
                if (editText!!.text != null) {
                    pendingContent = editText!!.text.toString()
                } else {
                    pendingContent = ""
                }

                if (null != publishLayoutProtocol) {
                    publishLayoutProtocol!!.textInputResult(pendingContent, data.getTopicName(), data.isSaveChecked(), shouldSaveDraft)
                }
            }
        })
    }

    /**
     * With no topic it shows the choose-topic label and plain icon. With one, it shows the name, a
     * highlighted icon on the left and a close icon on the right, matching the click handler that
     * clears it.
     */
    private fun updateIcons() {
        if (TextUtils.isEmpty(data.getTopicName())) {
            addTopicView!!.setText(R.string.choose_topic)
            addTopicView!!.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.postedpage_icon_topic,
                0,
                0,
                0
            )
        } else {
            addTopicView!!.text = data.getTopicName()
            addTopicView!!.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.postedpage_icon_topic_hl,
                0,
                R.drawable.postedpage_icon_topic_closed,
                0
            )
        }
        if (data.isSaveChecked()) {
            saveButton!!.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.postedpage_icon_check,
                0,
                0,
                0
            )
        } else {
            saveButton!!.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.postedpage_icon_checkbox,
                0,
                0,
                0
            )
        }
    }

    private fun showKeyboard() {
        uiHelper.postDelayed(Runnable {
            // The service is fetched inside the delayed task, so imm stays null until the first
            // show has waited 100 ms.
            imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm!!.toggleSoftInput(0, 2)
        }, 100)
    }

    private var publishLayoutProtocol: PublishLayoutProtocol? = null
    fun setPublishLayoutProtocol(publishLayoutProtocol: PublishLayoutProtocol) {
        this.publishLayoutProtocol = publishLayoutProtocol
    }

    override fun onPause() {
        super.onPause()

        // Launching the topic picker pauses this activity, so the popup must survive that pause.
        if (!suppressDismiss) {
            if (popupWindow != null) {
                if (popupWindow!!.isShowing) {
                    popupWindow!!.dismiss()
                }
            }
        }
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
        // Acts only when both bottoms are known and the bottom moved down, e.g. oldBottom 1200 to
        // bottom 1800 as the resized window gets space back. A shrink, or a first layout with
        // oldBottom 0, does nothing.
        if (oldBottom != 0 && bottom != 0 && bottom > oldBottom && !suppressDismiss) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Topic changes apply only when the picker returns a result that is not cancelled; a
        // cancelled pick turns keyboard-driven dismissal back on.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == TOPIC_INPUT) {
            suppressDismiss = false
        }
        // A non-cancelled return restores focus and reopens the keyboard after 100 ms.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == TOPIC_INPUT) {
            editText!!.requestFocus()
            editText!!.postDelayed(object : Runnable {
                override fun run() {
                    KeyboardUtils.showKeyboard(editText)
                }
            }, 100)
            // Keeping suppression for 800 ms lets onLayoutChange ignore the layout shifts while
            // the keyboard comes back.
            editText!!.postDelayed(object : Runnable {
                override fun run() {
                    suppressDismiss = false
                }
            }, 800)
            // A non-cancelled result with no data changes no topic; the name and the id are read
            // from the extras.
            if (null != data) {
                val topic = data.getStringExtra("key_topic_name")
                // this.data is the segment's EditData; the parameter named data is the returned
                // Intent.
                this.data.setTopicName(topic)
                this.data.setTopicId(data.getStringExtra("key_topic_id"))
                updateIcons()
            }
        }
    }

    /**
     * TOPIC_INPUT links the picker launch in the topic click handler to its check in
     * onActivityResult.
     */
    companion object {
        // request code
        private const val TOPIC_INPUT = 7
    }
}
