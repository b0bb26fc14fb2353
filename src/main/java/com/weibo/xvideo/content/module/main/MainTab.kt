/*
 * Declares the five bottom tabs in display order, each with its index into MainFragment, label
 * string, icon selector and page fragment class. MainFragment adds tabs by iterating values(), so
 * declaration order and ids must agree.
 */
package com.weibo.xvideo.content.module.main

import com.weibo.xvideo.content.R

/**
 * The id serves as both the tab position and the TabItemHolder list index.
 */
enum class MainTab (
    var id: Int,
    var resName: Int,
    var resIcon: Int,
    var clz: Class<*>?
) {

    HOME(MainFragment.INDEX_HOME, R.string.main, R.drawable.selector_tab_home, HomeFragment::class.java),
    DISCOVER(MainFragment.INDEX_DISCOVER, R.string.discovery, R.drawable.selector_tab_discover, com.weibo.xvideo.content.module.discovery.DiscoveryFragment::class.java),
    /**
     * resName 0 hides the label; a null class gives the tab no content page (the camera tab).
     */
    CAMERA(MainFragment.INDEX_CAMERA, R.string.tab_camera, R.drawable.selector_tab_camera, null),
    MESSAGE(MainFragment.INDEX_MESSAGE, R.string.message, R.drawable.selector_tab_message, com.weibo.xvideo.content.module.message.MessageFragment::class.java),
    ME(MainFragment.INDEX_ME, R.string.mine, R.drawable.selector_tab_mine, com.weibo.xvideo.content.module.user.MeFragment::class.java)
}
