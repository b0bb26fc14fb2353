/*
 * Keeps the recording speed chosen on a tab strip as an index into a fixed table of five
 * multipliers, from 0.25x up to 4x. The tab listener updates the index, and getSpeed turns it into
 * a factor.
 */
package com.weibo.xvideo.camera.module.camera.segment

import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.NavigationTabStrip
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.common.protocol.bridge.SpeedBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.SpeedLayoutProtocol
import com.weibo.xvideo.camera.module.common.segment.CameraSegments

/**
 * 倍速相机片段
 */
class SpeedSegment(activity: BaseActivity) : BaseSegment<CameraSegments>(activity), SpeedBridge, SpeedLayoutProtocol {

    private val speedTabStrip: NavigationTabStrip = activity.findViewById(R.id.speed_tab)
    private val speeds = floatArrayOf(0.25f, 0.5f, 1f, 2f, 4f)
    /**
     * Index 2 is 1f, so recording starts at normal speed.
     */
    private var speedIndex = 2

    init {
        bindSpeedTabs()
    }

    private fun bindSpeedTabs() {
        speedTabStrip.setTabIndex(speedIndex)
        speedTabStrip.setOnTabSelectedListener(object : NavigationTabStrip.OnTabSelectedListener {
            override fun onTabSelected(tab: String?, index: Int, extra: Int) {
                // The tab index is stored as it is, so the strip's tab order must match the order
                // in speeds.
                speedIndex = index
            }
        })
    }

    override fun showSpeedTab() {
        speedTabStrip.visibility = View.VISIBLE
    }

    override fun hideSpeedTab() {
        speedTabStrip.visibility = View.GONE
    }

    override fun getSpeed(): Float {
        // For example, index 0 gives 0.25f. An index outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        return speeds[speedIndex]
    }

    /**
     * Returns the raw index, not the multiplier, so 2 means 1x speed.
     */
    override fun getSpeedType(): Int {
        return speedIndex
    }
}
