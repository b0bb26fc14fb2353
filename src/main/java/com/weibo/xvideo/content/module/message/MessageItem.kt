/*
 * Fills one message row of a list. bindView looks up the row's child views once, and bindData or
 * bindContent then fills them from a MessageData. msg.type picks the source: 1 uses the body's
 * comment, 2 its feedback and 3 its push. That source supplies the tip, content text, image URL
 * and sender, and for type 1 an id. The content text gets emotion spans sized to the view's font.
 * onTouch, when set as a TextView's touch listener, turns taps into clicks on ClickableSpans in
 * its text. bindView must run before bindContent, since the lateinit views are only set there.
 */
package com.weibo.xvideo.content.module.message

import android.net.Uri
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DateUtils
import com.weibo.cd.base.view.IconImageView
import com.weibo.xvideo.base.router.UriRouter
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.MessageData
import com.weibo.xvideo.content.module.emotion.EmotionSpanner
import com.weibo.xvideo.content.module.video.VideoListActivity
import com.weibo.xvideo.content.view.AvatarView

/**
 * The activity is used to format times, as Glide's load context and to start VideoListActivity.
 */
class MessageItem(private val activity: BaseActivity) : View.OnTouchListener, Item<MessageData> {
    private lateinit var avatar: AvatarView
    private lateinit var name: TextView
    private lateinit var tip: TextView
    private lateinit var content: TextView
    private lateinit var time: TextView
    private lateinit var rightLayout: View
    private lateinit var image: IconImageView
    private lateinit var dotIcon: ImageView
    private lateinit var topicBtn: ImageView
    private lateinit var rootView: View

    override fun getLayoutResId(): Int {
        return R.layout.item_message
    }

    override fun bindView(v: View, adapter: IAdapter<MessageData>?) {
        rootView = v
        avatar = v.findViewById(R.id.msg_avatar)
        name = v.findViewById(R.id.msg_name)
        tip = v.findViewById(R.id.msg_tip)
        content = v.findViewById(R.id.msg_content)
        time = v.findViewById(R.id.msg_time)
        rightLayout = v.findViewById(R.id.msg_right_layout)
        image = v.findViewById(R.id.msg_image_view)
        dotIcon = v.findViewById(R.id.msg_dot_icon)
        topicBtn = v.findViewById(R.id.msg_topic_btn)
    }

    override fun bindData(data: MessageData?, position: Int) {
        bindContent(data, position)
    }

    fun bindContent(msg: MessageData?, position: Int) {
        if (msg == null) {
            return
        }

        time.text = DateUtils.formatRelative(activity, msg.createTime)
        dotIcon.visibility = if (msg.isUnread) View.VISIBLE else View.GONE
        // The topic button is hidden before every bind, and only a type-3 topic push shows it
        // again, so a row never keeps one from earlier data.
        topicBtn.visibility = View.GONE

        // With no body, only the time and unread dot are refreshed here.
        var messageInfo: MessageData.Body = msg.body ?: return

        var mTip: String? = null
        var mContent: String? = null
        var mImage: String? = null
        // Only a type-1 message with an inner comment sets this id, and it alone decides what a
        // tap on the image does further down.
        var mId: Long? = null
        // a reused row shows no sender of the message it showed before
        avatar.update(null)
        name.text = null
        when (msg.type) {
            1 -> {
                // 评论回复消息
                var we = messageInfo.comment
                if (we != null) {
                    var c = we.comment
                    if (c != null) {
                        // The reply flag picks between the reply tip and the comment tip.
                        mTip = CommonUtils.getString(if (c.reply) R.string.reply_tips else R.string.comment_tips)
                        avatar.update(c.user)
                        name.text = CommonUtils.ellipsize(c.user.name, 8f)
                        // A tap on the name does whatever a tap on the avatar does.
                        name.setOnClickListener { avatar.performClick() }
                        mContent = c.text
                        mId = c.lid
                    }
                    // The image comes from the outer comment object, so it is kept even when the
                    // inner comment is null.
                    mImage = we.image
                }
            }
            2 -> {
                var we = messageInfo.feedback
                if (we != null) {
                    mContent = we.content
                    var u = we.user
                    if (u != null) {
                        avatar.update(u)
                        name.text = CommonUtils.ellipsize(u.name, 8f)
                        name.setOnClickListener { avatar.performClick() }
                    }
                }
            }
            3 -> {
                var we = messageInfo.push
                if (we != null) {
                    mContent = we.content
                    mImage = we.image

                    var u = we.user
                    if (u != null) {
                        avatar.update(u)
                        name.text = CommonUtils.ellipsize(u.name, 8f)
                        name.setOnClickListener { avatar.performClick() }
                    }
                    // A push shows the topic button only when its type is 5, its scheme passes
                    // UriRouter.isXvideoScheme and the parsed URI's host is exactly "topic".
                    if (we.type == 5 && UriRouter.isXvideoScheme(we.scheme)) {
                        var uri = Uri.parse(we.scheme)
                        if ("topic" == uri.host) {
                            topicBtn.visibility = View.VISIBLE
                        }
                    }

                }
            }
        }
        // TextUtils.isEmpty is true for null as well as "", so a missing tip hides the view.
        if (!TextUtils.isEmpty(mTip)) {
            tip.text = mTip
            tip.visibility = View.VISIBLE
        } else {
            tip.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(mContent)) {
            var span = SpannableString(mContent)
            val metrics = content.paint.fontMetrics
            // top is negative above the baseline, so descent minus top is the full glyph height.
            // For example, top -20.5 and descent 5.2 give ceil(25.7) = 26 pixels, which is passed
            // to applyEmotions.
            var textHeight = Math.ceil((metrics.descent - metrics.top).toDouble()).toInt()
            EmotionSpanner.applyEmotions(activity, span, textHeight)
            content.text = span
            content.visibility = View.VISIBLE
        } else {
            content.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(mImage)) {
            image.visibility = View.VISIBLE
            // The placeholder drawable shows until the image loads, and fitCenter scales the
            // picture to fit inside the view.
            val requestBuilder = Glide.with(activity)
                    .load(mImage)
                    .apply(RequestOptions()
                            .fitCenter()
                            .placeholder(R.drawable.default_msg_image))
            requestBuilder.into(image)
            // With an id, a tap opens VideoListActivity for it, marks the message read and hides
            // the dot at once. Without one, the tap is passed to the row's own click listener.
            mId?.let {
                image.setOnClickListener {
                    VideoListActivity.start(activity, mId)
                    msg.markRead()
                    dotIcon.visibility = View.GONE
                }
            } ?: run {
                image.setOnClickListener {
                    rootView.performClick()
                }
            }
        } else {
            image.visibility = View.GONE
        }
        // The right column collapses when neither of its children is showing.
        if (image.visibility == View.VISIBLE || topicBtn.visibility == View.VISIBLE) {
            rightLayout.visibility = View.VISIBLE
        } else {
            rightLayout.visibility = View.GONE
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The cast assumes this listener is only attached to TextViews.
        var widget = v as TextView
        val buffer = Spannable.Factory.getInstance().newSpannable(widget.text)
        val action = event.action
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            // The touch point is turned into text coordinates by removing the padding and adding
            // the scroll. For example, x 120 with totalPaddingLeft 20 and scrollX 0 gives 100,
            // which getOffsetForHorizontal maps to a character offset on the line found for mY.
            var mX = x - widget.totalPaddingLeft
            var mY = y - widget.totalPaddingTop
            mX += widget.scrollX
            mY += widget.scrollY
            val layout = widget.layout
            val line = layout.getLineForVertical(mY)
            val off = layout.getOffsetForHorizontal(line, mX.toFloat())
            val link = buffer.getSpans(off, off, ClickableSpan::class.java)
            // Only the first span at that offset is used. ACTION_UP fires its click, and
            // ACTION_DOWN selects its range in the buffer. Both return true so the event is
            // consumed.
            if (link.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget)
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]))
                }
                return true
            } else {
                // A touch that misses every span clears the selection and returns false, and so do
                // all other actions, so normal handling goes on.
                Selection.removeSelection(buffer)
            }
        }
        return false
    }
}
