/*
 * Offers three playback speeds for the dance screen through a tab strip and forwards the chosen
 * one to the dance video bridge. selectedIndex is the shared state: the tab listener writes it,
 * and getSpeed and getSpeedType read it, so the last tab chosen is what they report.
 */
package com.weibo.xvideo.camera.module.dance.segment

import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.NavigationTabStrip
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.common.protocol.bridge.DanceVideoBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SpeedBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.SpeedLayoutProtocol
import com.weibo.xvideo.camera.module.common.segment.CameraSegments

/**
 * 跳舞功能播放速度SpeedSegment
 */
class DanceSpeedSegment(activity: BaseActivity):BaseSegment<CameraSegments>(activity),SpeedBridge,SpeedLayoutProtocol{

    private var danceVideoBridge: DanceVideoBridge? = null
    private val speedTab = activity.findViewById(R.id.speed_tab) as NavigationTabStrip
    /**
     * Tab index maps to speed: 0 is normal, 1 is 0.75x, 2 is 0.5x; tab indices must stay within
     * 0..2.
     */
    private val speedValues = floatArrayOf(1f, 0.75f, 0.5f)
    private var selectedIndex = 0

    init {
        initSpeedTab()
    }


    private fun initSpeedTab() {
        speedTab.setTabIndex(selectedIndex)
        speedTab.setOnTabSelectedListener(object : NavigationTabStrip.OnTabSelectedListener {
            override fun onTabSelected(title: String?, index: Int, position: Int) {
                selectedIndex = index
                // With no bridge set, the choice is only stored; a bridge set later gets no speed
                // until the next tab selection.
                danceVideoBridge?.setSpeed(speedValues[index])
            }
        })
    }

    override fun showSpeedTab() {
        speedTab.visibility = View.VISIBLE
    }

    override fun hideSpeedTab() {
        speedTab.visibility = View.GONE
    }

    override fun getSpeedType(): Int {
        // Returns the tab index, not the speed; index 2 here means getSpeed returns 0.5.
        return selectedIndex
    }

    override fun getSpeed(): Float {
        return speedValues[selectedIndex]
    }

    fun setDanceVideoBridge(protocol: DanceVideoBridge){
        danceVideoBridge = protocol
    }
}
