/*
 * Builds one feed page from three segments that share one VideoDetailData. The player talks to the
 * interaction controls, and those talk to the comment panel, through the protocol setters.
 * initView creates the segments once per view and onDestroyView tears them down. startLoad may
 * arrive before the view exists; it is then recorded and replayed when initView runs.
 */
package com.weibo.xvideo.content.module.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.video.segment.VideoCommentSegment
import com.weibo.xvideo.content.module.video.segment.VideoInteractSegment
import com.weibo.xvideo.content.module.video.segment.VideoPlaySegment

/**
 * One page of a video feed: the status's player, its author/like/comment/share controls and its
 * comment panel, joined through their protocols. It counts as the page of the list that holds it
 * ([getPageId]). [startLoad] is called once the pager has settled on it.
 */
class VideoDetailFragment : BaseTrackerFragment() {

    lateinit var status: Status
        private set
    /**
     * Empty when no page id was passed in.
     */
    private var listPageId = ""
    private var playSegment: VideoPlaySegment? = null
    private var commentSegment: VideoCommentSegment? = null
    /**
     * Set by a startLoad that arrived before the segments existed.
     */
    private var loadPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = arguments!!.getSerializable(KEY_STATUS) as Status
        listPageId = arguments!!.getString(KEY_PAGE_ID, "")
    }

    override fun getPageId(): String = listPageId

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_video_detail, container, false)
    }

    override fun initView(rootView: View) {
        // Segments already built for this view are kept, so a second initView does nothing.
        if (playSegment != null) return
        val data = VideoDetailData(status)
        val play = VideoPlaySegment(mActivity, this, data)
        val interact = VideoInteractSegment(mActivity, this, data)
        val comment = VideoCommentSegment(mActivity, this, data)
        // Wiring happens before any segment's onCreate, so each segment already has its protocol
        // when it starts.
        play.setInteractProtocol(interact)
        interact.setCommentProtocol(comment)
        mSegments.add(play)
        mSegments.add(interact)
        mSegments.add(comment)
        playSegment = play
        commentSegment = comment
        mSegments.forEach { it.onCreate() }
        // A load requested early runs now, after every segment's onCreate.
        if (loadPending) startLoad()
    }

    /** The pager landed on this page: play it, and load the comments for the danmaku if shown. */
    fun startLoad() {
        val play = playSegment
        if (play == null) {
            loadPending = true
            return
        }
        // Cleared before playing, so a later initView does not replay a load that has already run.
        loadPending = false
        play.onDisplayed()
        commentSegment?.autoLoadComments()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the references are cleared, the next view builds new segments, and a startLoad
        // before that waits as pending again.
        mSegments.forEach { it.onTeardown() }
        mSegments.clear()
        playSegment = null
        commentSegment = null
    }

    companion object {
        private const val KEY_STATUS = "key_status"
        private const val KEY_PAGE_ID = "key_page_id"

        /**
         * Status and page id go into the arguments, so onCreate reads them back after the fragment
         * is recreated.
         */
        fun newInstance(status: Status, pageId: String): VideoDetailFragment {
            val fragment = VideoDetailFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(KEY_STATUS, status)
                putString(KEY_PAGE_ID, pageId)
            }
            return fragment
        }
    }
}
