/*
 * Holds the recording speed chosen on a camera page and shows the choices in a tab strip. The key
 * picks both the speed list and the tab titles. Picking a tab stores its index, which getSpeed and
 * getSpeedType read back, and passes the new speed to the bridge once setBridge has supplied one.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.NavigationTabStrip
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.common.protocol.bridge.SampleVideoBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SpeedBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.SpeedLayoutProtocol

class CommonSpeedSegment(key: String, activity: BaseActivity) : BaseSegment<CameraBridgeData>(activity),
        SpeedBridge,
        SpeedLayoutProtocol {

    private var bridge: SampleVideoBridge? = null

    private val speedTab = activity.findViewById<NavigationTabStrip>(R.id.speed_tab)

    private val speeds = when (key) {
        "key_framed_page" -> floatArrayOf(0.5f, 0.75f, 1f, 1.5f, 2f)
        "key_dance_page" -> floatArrayOf(1f, 0.75f, 0.5f)
        else -> floatArrayOf(0.5f, 0.75f, 1f, 1.5f, 2f)
    }

    /**
     * Both defaults point at 1f: index 2 of the five-speed list, or index 0 of the dance list.
     */
    private var speedIndex = if (key == "key_dance_page") 0 else 2

    private val tabTitles = when (key) {
        "key_framed_page" -> activity.resources.getStringArray(R.array.shot_types)
        "key_dance_page" -> activity.resources.getStringArray(R.array.speed_type)
        else -> activity.resources.getStringArray(R.array.shot_types)
    }

    override fun getSpeed(): Float {
        return speeds[speedIndex]
    }

    override fun getSpeedType(): Int {
        return speedIndex
    }

    /**
     * Kotlin runs initializers in source order, so this block must stay below the fields it reads.
     */
    init {
        initTabs()
    }

    private fun initTabs() {
        speedTab.setTitles(tabTitles)
        speedTab.setTabIndex(speedIndex)
        // pos indexes speeds directly, so each title array must have as many entries as its speed
        // list. Before setBridge is called, the index still changes but no speed is pushed.
        speedTab.setOnTabSelectedListener { _, pos, _ ->
            speedIndex = pos
            bridge?.setSpeed(speeds[pos])
        }
    }

    override fun showSpeedTab() {
        speedTab.visibility = View.VISIBLE
    }

    override fun hideSpeedTab() {
        // INVISIBLE keeps the strip's layout space, so the views around it do not shift.
        speedTab.visibility = View.INVISIBLE
    }

    fun setBridge(protocol: SampleVideoBridge) {
        bridge = protocol
    }

    companion object
}
