/*
 * Hosts the app's bottom tab bar. It builds one tab per MainTab entry into a FragmentTabHost,
 * turns clicks and launch intents into tab switches, and reacts to EventBus events for publishing,
 * home refresh and message counts. A launch intent carries the tab in the int extra
 * "key_tab_index". If the fragment is not yet added, that intent is kept in pushIntent and applied
 * when initView builds the tabs. currentTab mirrors tabHost.currentTab through onTabChanged and
 * decides whether a click switches tabs, refreshes home or does nothing.
 */
package com.weibo.xvideo.content.module.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView

import com.github.florent37.viewanimator.ViewAnimator
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.FragmentTabHost
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.data.entity.NoticeNumber
import com.weibo.xvideo.base.extend.bindView
import com.weibo.xvideo.base.extend.onClick
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.util.playBounceAnimation
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.event.GuideCameraEvent
import com.weibo.xvideo.content.event.GuideDoubleEvent
import com.weibo.xvideo.content.event.HideRefreshHomeTabEvent
import com.weibo.xvideo.content.event.TabClickEvent

import java.util.ArrayList

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class MainFragment : BaseTrackerFragment(), TabHost.OnTabChangeListener {

    private val tabHost: FragmentTabHost  by bindView(this, android.R.id.tabhost)

    /**
     * Indexed by tab id; initView fills it in MainTab order, so position i holds the views of tab
     * i.
     */
    private val tabItemHolders = ArrayList<TabItemHolder>(5)

    /**
     * Endless spin on the home icon while a refresh runs, kept so it can be cancelled before
     * restarting or when hidden.
     */
    private var homeRotateAnimator: ViewAnimator? = null
    /**
     * Message-tab badge, created lazily on the first count update that finds the tab's mask view.
     */
    private var mBadge: Badge? = null

    /**
     * Last selected tab index, starting at home; switchTab uses it to skip the current tab, and a
     * second home click uses it to trigger a refresh.
     */
    private var currentTab = 0

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun initView(view: View) {
        // Tabs are built before the intent is parsed, because parseIntent switches tabs and looks
        // up the home fragment; registration is undone in onDestroyView.
        initView()
        parseIntent(mActivity.intent)
        EventBusHelper.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }

    /**
     * For example, key_tab_index 3 switches to messages and posts a TabClickEvent for them, while
     * 0 hands the whole intent to the home fragment. Before attach, the intent is only stored for
     * initView.
     */
    fun parseIntent(intent: Intent) {
        if (isAdded) {
            val index = intent.getIntExtra("key_tab_index", -1)
            if (index != -1) {
                switchTab(index)
            }
            if (INDEX_MESSAGE == index) {
                EventBusHelper.post(TabClickEvent(index))
            } else if (index == INDEX_HOME) {
                (tabHost.getFragment(INDEX_HOME) as HomeFragment?)?.parseIntent(intent)
            }
        } else {
            pushIntent = intent
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: String) {
        if ("event_publish_or_save" == event) {
            // A publish or save jumps back to the home tab.
            switchTab(INDEX_HOME)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HideRefreshHomeTabEvent) {
        hideHomeTabRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(number: NoticeNumber) {
        if (number.hasOnlyPushNew()) {
            // When only push items are new, -1 makes the badge a plain dot instead of a number.
            updateMsgNum(-1)
        } else {
            updateMsgNum(number.getTotalCount())
        }
    }

    private fun initView() {
        tabHost.setup(context, childFragmentManager, R.id.main_container)
        tabHost.tabWidget.setDividerDrawable(null)
        tabHost.tabWidget.isStripEnabled = false
        val tabs = MainTab.values()
        tabItemHolders.clear()
        for (tab in tabs) {
            val holder = TabItemHolder()
            holder.tabIcon.setImageResource(tab.resIcon)
            // A zero string resource means the tab shows only its icon.
            if (tab.resName == 0) {
                holder.tabName.visibility = View.GONE
            } else {
                holder.tabName.visibility = View.VISIBLE
                holder.tabName.setText(tab.resName)
            }
            // Inserting at tab.id keeps holders in id order, which needs MainTab ids to run 0, 1,
            // 2… in declaration order.
            tabItemHolders.add(tab.id, holder)
            val spec = tabHost.newTabSpec(tab.id.toString())
            spec.setIndicator(holder.layout)
            //处理home的fragment需要使用intent_extra作为参数，这里特殊处理，当fragment.newinstance传递给fragment相关的action
            if (tab.id == INDEX_HOME && pushIntent != null &&
                    (pushIntent?.getIntExtra("key_tab_index", -1) ?: null) == INDEX_HOME) {
                // Only the home tab gets the pushed intent's extras as fragment arguments, and
                // only when that intent targets home.
                tabHost.addTab(spec, tab.clz ?: Fragment::class.java, pushIntent?.extras)
            } else {
                // A tab whose clz is null still gets a plain Fragment as its page.
                tabHost.addTab(spec, tab.clz ?: Fragment::class.java, null)
            }
        }
        // A pending intent selects its tab directly here, bypassing switchTab and its login check.
        if (pushIntent != null) {
            var index = pushIntent!!.getIntExtra("key_tab_index", -1)
            if (index != -1) {
                tabHost.currentTab = index
                currentTab = index
            }
        }
        // Set after the initial selection, so currentTab was assigned by hand just above.
        tabHost.setOnTabChangedListener(this)

        val count = tabHost.tabWidget.tabCount
        for (i in 0 until count) {
            val childView = tabHost.tabWidget.getChildAt(i)
            // Each tab view first dismisses the guides, then bounces, and acts on the click only
            // once the bounce finishes.
            childView.onClick {
                EventBusHelper.post(GuideCameraEvent(false))
                EventBusHelper.post(GuideDoubleEvent(false))
                val holder = tabItemHolders[i]
                holder.layout.isSelected = true
                playBounceAnimation(holder.layout) {
                    // The camera tab never becomes current; after a login check it opens a publish
                    // dialog given a lambda that returns currentStatus.
                    if (i == INDEX_CAMERA) {
                        mActivity?.let { activity ->
                            PublishDialog.checkLogin(activity) {
                                PublishDialog(activity) {
                                    currentStatus
                                }.show()
                            }
                        }
                    } else if (i == INDEX_HOME && currentTab == INDEX_HOME) {
                        // A second click on home refreshes the feed instead of switching.
                        onHomeTabClickAgain()
                    } else if (i != currentTab) {
                        switchTab(i, holder.layout)
                    }
                }
            }
        }
    }

    private fun showHomeTabRefresh() {
        // Without a network no spinner is shown, so the icon stays as it is.
        if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            return
        }
        val view = tabItemHolders[INDEX_HOME].tabIcon
        view.setImageResource(R.drawable.tab_refresh_normal)
        homeRotateAnimator?.cancel()
        // Rotates one full turn every 800 ms, repeating forever (-1) and restarting each cycle
        // (mode 1), until hideHomeTabRefresh or the next start cancels it.
        homeRotateAnimator = ViewAnimator.animate(view)
                .rotation(view.rotation, view.rotation - 360)
                .duration(800)
                .interpolator(LinearInterpolator())
                .repeatCount(-1)
                .repeatMode(1)
                .start()
    }

    private fun hideHomeTabRefresh() {
        // Rotation is reset so the normal icon is not left tilted mid-spin.
        tabItemHolders[INDEX_HOME].tabIcon.rotation = 0F
        tabItemHolders[INDEX_HOME].tabIcon.setImageResource(R.drawable.selector_tab_home)
        homeRotateAnimator?.cancel()
    }

    override fun onTabChanged(tabId: String?) {
        currentTab = tabHost.currentTab
        // Home (tab 0) gets a transparent bar background; every other tab gets background1.
        if (currentTab == 0) {
            tabHost.setBackgroundResource(R.color.transparent)
        } else {
            tabHost.setBackgroundResource(R.color.background1)
        }
    }

    private fun onHomeTabClickAgain() {
        showHomeTabRefresh()
        (tabHost.getFragment(INDEX_HOME) as HomeFragment?)?.refresh()
    }

    private fun switchTab(index: Int, tabView: View? = null) {
        // Re-selecting the current tab does nothing, so a repeated intent does not rerun the login
        // flow.
        if (index == currentTab) return

        hideHomeTabRefresh()
        when (index) {
            INDEX_HOME, INDEX_DISCOVER -> tabHost.currentTab = index
            // Messages and me need login, so the switch is queued in DelayAction behind a
            // LoginFactor. If the user is not logged in, a clicked tab view is deselected at once.
            // The camera index matches no branch.
            INDEX_MESSAGE, INDEX_ME-> {
                val factor = LoginFactor(mActivity)
                if (!factor.isValid && tabView != null) tabView.isSelected = false
                DelayAction.getInstance().reset().addFactor(factor).setAction {
                    tabHost.currentTab = index
                    // Opening messages while the badge shows a number or a dot (-1) notifies
                    // listeners through TabClickEvent.
                    if (index == INDEX_MESSAGE) {
                        mBadge?.let {
                            if (it.badgeNumber != 0) {
                                EventBusHelper.post(TabClickEvent(INDEX_MESSAGE))
                            }
                        }
                    }
                }.start()
            }
        }
    }

    /**
     * Null when no home fragment is found.
     */
    val currentStatus: Status?
        get() = (tabHost.getFragment(INDEX_HOME) as HomeFragment?)?.getCurrentStatus()

    private fun updateMsgNum(num: Int) {
        val childCount = tabHost.tabWidget.tabCount
        // The badge target is looked up only if the message tab exists.
        if (childCount > INDEX_MESSAGE) {
            val tabView = tabHost.tabWidget.getChildAt(INDEX_MESSAGE)
            // 消息小红点
            if (tabView != null && mBadge == null && mContext != null) {
                val tabMask = tabView.findViewById<View>(R.id.tab_mask)
                if (tabMask != null) {
                    // Built once; later calls reuse it and only change the number and offset.
                    mBadge = QBadgeView(mContext).bindTarget(tabMask)
                            .setBadgeBackgroundColor(ContextCompat.getColor(mContext, R.color.common_color))
                            .setBadgeTextSize(11f, true)
                            .setBadgePadding(2.5f, true)
                            .setBadgeTextColor(Color.WHITE)
                            .setBadgeGravity(Gravity.END or Gravity.TOP)
                }
            }
        }
        mBadge?.let {
            // A negative number shows a dot shifted by 8, 6 dp. Counts use no offset, so 0 hides
            // the badge and 5 shows 5.
            if (num < 0) {
                it.setGravityOffset(8F, 6F, true)
                it.setBadgeNumber(-1)
            } else {
                it.setGravityOffset(0F, 0F, true)
                it.setBadgeNumber(num)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // 将可见状态传递给当前子页面
        if (isAdded && view != null) {
            // Hiding this fragment marks the current child page as not visible to the user;
            // showing it marks it visible.
            tabHost.currentFragment?.userVisibleHint = !hidden
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Forwarded only while this fragment is visible, so a hidden host does not mark its child
        // visible.
        if (isVisible) {
            tabHost.currentFragment?.userVisibleHint = isVisibleToUser
        }
    }

    val isHomeTab: Boolean
        get() = currentTab == INDEX_HOME

    val homeTabPageID: String?
        get() = (tabHost.getFragment(INDEX_HOME) as HomeFragment?)?.currentPageId


    inner class TabItemHolder {
        /**
         * Inflated with this fragment's context, so holders must be created after attach.
         */
        var layout: View = UIHelper.inflate(context, R.layout.vw_tab_item)
        val tabIcon: ImageView = layout.findViewById(R.id.tab_icon)
        val tabName: TextView = layout.findViewById(R.id.tab_name)
    }

    /**
     * Intent waiting for initView when parseIntent ran before attach.
     */
    private var pushIntent: Intent? = null

    companion object {
        const val KEY_SHOW_FIRST_GUIDE = "key_show_first_guide"

        /**
         * Tab positions; they must match the MainTab ids and the order in which tabs are added.
         */
        const val INDEX_HOME = 0
        const val INDEX_DISCOVER = 1
        const val INDEX_CAMERA = 2
        const val INDEX_MESSAGE = 3
        const val INDEX_ME = 4
    }
}
