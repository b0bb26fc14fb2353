/*
 * Runs the home screen: a header with three tabs that switches three child feed fragments in one
 * container, a start-side drawer with the user's profile, counts and shortcuts, and a banner that
 * shows video publish progress. Selecting a tab calls one of the show methods, which hides the
 * other two children, adds the chosen one on first use and shows it. After that, refresh,
 * getCurrentStatus, currentPageId and the visibility hooks find the active feed by checking which
 * child is visible. EventBus events drive the rest: PublishEvent starts video processing through
 * the injected camera service, UploadEvent states are sent as messages to the handler and handled
 * in handleMessage, which drives the banner, and login and NoticeNumber events refresh the drawer
 * and the badges.
 */
package com.weibo.xvideo.content.module.main

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.util.DelayHandler
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ShadowImageView
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.cd.base.view.tab.TabLayout
import com.weibo.xvideo.api.ICameraService
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.manager.NoticeNumberManager
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.login.LoginEvent
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.publish.PublishDraftHolder
import com.weibo.xvideo.base.module.publish.PublishEvent
import com.weibo.xvideo.base.module.publish.UploadEvent
import com.weibo.xvideo.base.module.publish.VideoPublisher
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.extend.onClick
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.LockViewPagerEvent
import com.weibo.xvideo.base.data.entity.NoticeNumber
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.discover.DiscoveryActivity
import com.weibo.xvideo.content.module.draft.DraftActivity
import com.weibo.xvideo.content.module.message.MessageActivity
import com.weibo.xvideo.content.module.setting.SettingActivity
import com.weibo.xvideo.content.module.user.UserActivity
import com.weibo.xvideo.content.module.user.UserListActivity
import com.weibo.xvideo.content.view.AnimatedProgressBar
import com.weibo.xvideo.content.view.DrawerViewPager
import kotlin.jvm.JvmField
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements Handler.Callback because this fragment is passed to its own DelayHandler, and upload
 * states come back through handleMessage.
 */
@SuppressLint("ClickableViewAccessibility")
class HomeFragment : BaseTrackerFragment(), Handler.Callback {

    /**
     * Start-side drawer. While it is open, the parent pager's scrolling is turned off, and it is
     * turned back on when the drawer closes.
     */
    private lateinit var drawerLayout: DrawerLayout
    /*left navigation*/
    private lateinit var drawerHeaderView: RelativeLayout
    private lateinit var userHead: ShadowImageView
    private lateinit var userName: TextView
    private lateinit var fansNum: TextView
    private lateinit var focusNum: TextView
    private lateinit var fans: View
    private lateinit var focus: View
    private lateinit var navBgUp: ImageView
    private lateinit var navBgDown: ImageView
    private lateinit var messageBtn: TextView
    private lateinit var draftBtn: TextView
    private lateinit var settingBtn: TextView
    private lateinit var messageCount: TextView
    /*new message tips*/
    private lateinit var focusTips: View
    private lateinit var slideMessageDot: ImageView

    private lateinit var discovery: ImageView
    private lateinit var leftMenuDot: ImageView
    private lateinit var menuMsgCount: TextView
    private lateinit var leftMenu: ImageView
    private lateinit var tabLayout: TabLayout
    private lateinit var focusTabMask: View

    private lateinit var publishLayout: View
    private lateinit var publishCover: ImageView
    private lateinit var publishProgress: AnimatedProgressBar
    private lateinit var publishText: TextView

    /**
     * Stays null until setParentViewPager is called. Until then the drawer listener's safe calls
     * do nothing.
     */
    private var mParentViewPager: DrawerViewPager? = null

    /**
     * Set on the first showFocus and never reset, so updateFocusTips shows the focus tip at most
     * once per instance of this fragment.
     */
    private var mHadShowTip = false
    /**
     * The three children are created once with this fragment and reused. Each show method checks
     * isAdded to choose between adding a child and only showing it.
     */
    private val mRecommendFragment = RecommendFragment()
    private val mFocusFragment = FocusFragment()
    private val mStarFragment = StarFragment()
    /**
     * Carries upload states from onEvent(UploadEvent) to handleMessage. It also runs the delayed
     * repeats and the delayed banner hides.
     */
    private val handler = DelayHandler(this)

    /**
     * True from a PublishEvent until video processing fails or an upload succeeds or fails. Other
     * classes can read it, but only this class can set it.
     */
    var mIsPublishing = false
        private set

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Runs only once the fragment is attached: it moves to tab 1 (recommend) and closes the
     * drawer. The intent is passed to the recommend child whether or not the fragment is attached.
     */
    fun parseIntent(intent: Intent) {
        if (isAdded) {
            if (tabLayout.selectedTabPosition != 1) {
                tabLayout.getTabAt(1)!!.select()
            }
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START, true)
            }
        }
        mRecommendFragment.parseIntent(intent)
    }

    /**
     * Does the whole switch in one transaction: hide the others, add this child if it is not yet
     * added, then show it. commitAllowingStateLoss does not throw after state has been saved, but
     * the switch can then be lost on restore.
     */
    private fun showRecommend() {
        val manager = childFragmentManager
        val transaction = manager.beginTransaction()
        if (mFocusFragment.isAdded) {
            transaction.hide(mFocusFragment)
        }
        if (mStarFragment.isAdded) {
            transaction.hide(mStarFragment)
        }
        if (!mRecommendFragment.isAdded) {
            transaction.add(R.id.fragment_container, mRecommendFragment)
        }
        transaction.show(mRecommendFragment)
        transaction.commitAllowingStateLoss()
        EventBusUtils.post(LockViewPagerEvent(true))
    }

    /**
     * Besides switching the child, marks the focus tip as seen and hides it, so a later
     * NoticeNumber event cannot bring it back.
     */
    private fun showFocus() {
        mHadShowTip = true
        focusTips.visibility = View.GONE
        val manager = childFragmentManager
        val transaction = manager.beginTransaction()
        if (mRecommendFragment.isAdded) {
            transaction.hide(mRecommendFragment)
        }
        if (mStarFragment.isAdded) {
            transaction.hide(mStarFragment)
        }
        if (!mFocusFragment.isAdded) {
            transaction.add(R.id.fragment_container, mFocusFragment)
        }
        transaction.show(mFocusFragment)
        transaction.commitAllowingStateLoss()
        EventBusUtils.post(LockViewPagerEvent(true))
    }

    /**
     * Same hide/add/show pattern as showRecommend, here for the star feed.
     */
    @SuppressLint("CommitTransaction")
    private fun showStar() {
        val manager = childFragmentManager
        val transaction = manager.beginTransaction()
        if (mRecommendFragment.isAdded) {
            transaction.hide(mRecommendFragment)
        }
        if (mFocusFragment.isAdded) {
            transaction.hide(mFocusFragment)
        }
        if (!mStarFragment.isAdded) {
            transaction.add(R.id.fragment_container, mStarFragment)
        }
        transaction.show(mStarFragment)
        transaction.commitAllowingStateLoss()
        EventBusUtils.post(LockViewPagerEvent(true))
    }

    fun setParentViewPager(viewPager: DrawerViewPager) {
        mParentViewPager = viewPager
    }

    override fun initView(view: View) {
        // BaseFragment keeps the root and runs this again when the view comes back: the tabs and
        // listeners are there; the counts posted meanwhile (read on the message tab) are read here
        if (::tabLayout.isInitialized) {
            EventBusUtils.register(this)
            onEvent(NoticeNumberManager.noticeNumber)
            return
        }
        // First run only: finds the views and wires the listeners. The early return above skips
        // all of this when the root view is reused.
        publishLayout = findViewById(R.id.publish_layout)
        publishCover = findViewById(R.id.publish_cover) as ImageView
        publishProgress = findViewById(R.id.publish_progress) as AnimatedProgressBar
        publishText = findViewById(R.id.publish_text) as TextView
        discovery = findViewById(R.id.right_menu) as ImageView
        discovery.onClick { startActivity(Intent(mActivity, DiscoveryActivity::class.java)) }

        leftMenuDot = findViewById(R.id.msg_dot_icon) as ImageView
        menuMsgCount = findViewById(R.id.menu_msg_count) as TextView
        leftMenu = findViewById(R.id.left_menu) as ImageView
        leftMenu.setOnClickListener { drawerLayout.openDrawer(Gravity.START) }

        drawerLayout = findViewById(R.id.drawer) as DrawerLayout
        // Parses the color string once, at setup.
        drawerLayout.setScrimColor(Color.parseColor("#99000000"))
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            // onPageStart and onPageEnd in onDrawerClosed use the same page id string, so each
            // opening of the drawer is tracked as one start/end pair.
            override fun onDrawerOpened(drawerView: View) {
                mParentViewPager?.setDisableScroll(true)
                ActionTracker.onPageStart("1006")
            }

            override fun onDrawerClosed(drawerView: View) {
                mParentViewPager?.setDisableScroll(false)
                ActionTracker.onPageEnd("1006")
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })

        focusTips = findViewById(R.id.focus_tips)
        initNavigation()
        initTabLayout()

        // Fills the @Autowired cameraService. This happens before registering with EventBus, so a
        // PublishEvent handled afterwards already finds the service.
        ARouter.getInstance().inject(this)
        EventBusUtils.register(this)

        // The tab listener is not yet attached when tab 1 is selected during setup, so the first
        // child has to be shown here by hand.
        showRecommend()
    }

    /**
     * Adds the tabs in the order focus, recommend, star, which gives positions 0, 1 and 2. The
     * FOCUS, RECOMMEND and STAR constants must keep matching this order.
     */
    private fun initTabLayout() {
        tabLayout = findViewById(R.id.tab_layout) as TabLayout
        val focus = UIHelper.inflate(mActivity, R.layout.vw_home_tab_item) as TextView
        focus.setText(R.string.focus)
        val focusTab = tabLayout.newTab().setCustomView(focus)

        val recommendView = UIHelper.inflate(mActivity, R.layout.vw_home_tab_item) as TextView
        recommendView.setText(R.string.recommend)
        // The recommend tab gets the selected style here because select() below runs before the
        // listener is added, so onTabSelected never styles this tab on that first selection.
        recommendView.textSize = 18.0f
        recommendView.setShadowLayer(1f, 3f, 3f, Color.parseColor("#ff0000fe"))
        val recommendTab = tabLayout.newTab().setCustomView(recommendView)

        val star = UIHelper.inflate(mActivity, R.layout.vw_home_tab_item) as TextView
        star.setText(R.string.star)
        val starTab = tabLayout.newTab().setCustomView(star)

        tabLayout.addTab(focusTab)
        tabLayout.addTab(recommendTab)
        tabLayout.addTab(starTab)

        val tab = tabLayout.getTabAt(1)!!
        tab.select()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Gives the new tab the selected style (18sp text with a shadow), then shows the
                // child that matches the tab's position.
                val textView = tab?.customView as TextView
                textView.textSize = 18.0f
                textView.setShadowLayer(1f, 3f, 3f, Color.parseColor("#ff0000fe"))
                when (tabLayout.selectedTabPosition) {
                    FOCUS -> showFocus()
                    RECOMMEND -> showRecommend()
                    STAR -> showStar()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val textView = tab?.customView as TextView
                // Setting the shadow radius to 0 removes the shadow, so together with the 15sp
                // size the tab goes back to the unselected look.
                textView.textSize = 15.0f
                textView.setShadowLayer(0f, 0f, 0f, Color.parseColor("#ff0000fe"))
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Tapping the current tab again reloads whichever child is visible.
                if (mRecommendFragment.isVisible) {
                    mRecommendFragment.onRefresh()
                } else if (mFocusFragment.isVisible) {
                    mFocusFragment.onRefresh()
                } else if (mStarFragment.isVisible) {
                    mStarFragment.onRefresh()
                }
            }
        })
        focusTabMask = findViewById(R.id.focus_tab_mask)
        // The mask covers the focus tab. A tap clears the shared runner, adds a LoginFactor and
        // then an action that hides the mask and selects the focus tab. That selection fires
        // onTabSelected, which calls showFocus.
        focusTabMask.setOnClickListener {
            ActionRunner.getInstance().clear().addFactor(LoginFactor(mActivity)).addAction(object : Action {
                override fun execute() {
                    focusTabMask.visibility = View.GONE
                    focusTab.select()
                }
            }).proceed()
        }
    }

    private fun initNavigation() {
        drawerHeaderView = findViewById(R.id.navigation_view) as RelativeLayout
        // All drawer views are looked up inside the navigation header, not from the fragment root.
        userHead = drawerHeaderView.findViewById(R.id.user_header)
        userName = drawerHeaderView.findViewById(R.id.user_name)
        fansNum = drawerHeaderView.findViewById(R.id.fans_num)
        focusNum = drawerHeaderView.findViewById(R.id.focus_num)
        fans = drawerHeaderView.findViewById(R.id.fans)
        focus = drawerHeaderView.findViewById(R.id.focus)
        navBgUp = drawerHeaderView.findViewById(R.id.nav_bg_up)
        navBgDown = drawerHeaderView.findViewById(R.id.nav_bg_down)
        messageBtn = drawerHeaderView.findViewById(R.id.nav_message)
        draftBtn = drawerHeaderView.findViewById(R.id.nav_draft)
        settingBtn = drawerHeaderView.findViewById(R.id.nav_setting)
        messageCount = drawerHeaderView.findViewById(R.id.nav_message_count)
        slideMessageDot = drawerHeaderView.findViewById(R.id.nav_msg_dot_icon)

        // Both lists open for the current uid. They differ only in the second argument: 0 for
        // fans, 1 for focus.
        fans.setOnClickListener { UserListActivity.start(mContext, 0, LoginManager.uid) }
        focus.setOnClickListener { UserListActivity.start(mContext, 1, LoginManager.uid) }
        // Shared by the name and the avatar. A logged-in user gets their own page; otherwise the
        // runner goes through a LoginFactor with an empty action.
        val action: () -> Unit = {
            if (LoginManager.isLoggedIn) {
                UserActivity.start(mActivity, LoginManager.uid)
            } else {
                ActionRunner.getInstance().clear().addFactor(LoginFactor(mActivity)).addAction(Action { }).proceed()
            }
        }
        userName.setOnClickListener { action() }
        userHead.setOnClickListener { action() }
        messageBtn.setOnClickListener {
            // Inside the login-gated action, the drawer is refreshed first and then the message
            // screen is opened.
            ActionRunner.getInstance().clear().addFactor(LoginFactor(mActivity)).addAction(object : Action {
                override fun execute() {
                    updateSlideView()
                    startActivity(Intent(mActivity, MessageActivity::class.java))
                }
            }).proceed()
        }
        draftBtn.setOnClickListener { startActivity(Intent(mActivity, DraftActivity::class.java)) }
        settingBtn.setOnClickListener { startActivity(Intent(mActivity, SettingActivity::class.java)) }

        com.bumptech.glide.Glide.with(this).load(R.drawable.navigation_bg_up).into(navBgUp)
        com.bumptech.glide.Glide.with(this).load(R.drawable.navigation_bg_down).into(navBgDown)
        // Fills the header from the current login state as soon as the views exist.
        updateSlideView()
    }

    private fun updateSlideView() {
        // When logged in but the user object is null, nothing in the header changes.
        if (LoginManager.isLoggedIn) {
            LoginManager.user?.let {
                com.bumptech.glide.Glide.with(this).load(it.image)
                        .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.drawable.default_head)).into(userHead)
                userName.text = it.name
                fansNum.text = CommonUtils.formatCount(it.followerCount)
                focusNum.text = CommonUtils.formatCount(it.followingCount)
                fans.visibility = View.VISIBLE
                focus.visibility = View.VISIBLE
            }
        } else {
            // The logged-out reset also hides the message count. The fan and focus count texts
            // keep their old values, but their views are made invisible.
            userHead.setImageResource(R.drawable.default_head)
            userName.text = getString(R.string.login)
            fans.visibility = View.INVISIBLE
            focus.visibility = View.INVISIBLE
            messageCount.visibility = View.GONE
        }
    }

    fun getCurrentStatus(): Status? {
        // Checks the children in the order recommend, focus, star, and the first visible one wins.
        // The result is null before any child is shown or when none is visible.
        return if (mRecommendFragment.isVisible) {
            mRecommendFragment.currentStatus
        } else if (mFocusFragment.isVisible) {
            mFocusFragment.currentStatus
        } else if (mStarFragment.isVisible) {
            mStarFragment.currentStatus
        } else {
            null
        }
    }

    /**
     * The home tab tapped again: the visible feed is fetched again from its start.
     */
    fun refresh() {
        if (mRecommendFragment.isVisible) {
            mRecommendFragment.onRefresh()
        } else if (mFocusFragment.isVisible) {
            mFocusFragment.onRefresh()
        } else if (mStarFragment.isVisible) {
            mStarFragment.onRefresh()
        }
    }

    /**
     * Page id of the visible feed, null when none is visible.
     */
    val currentPageId: String?
        get() = if (mRecommendFragment.isVisible) {
            mRecommendFragment.pageId
        } else if (mFocusFragment.isVisible) {
            mFocusFragment.pageId
        } else if (mStarFragment.isVisible) {
            mStarFragment.pageId
        } else {
            null
        }

    private fun updateFocusTips() {
        // Does nothing for logged-out users or once the focus tab has been opened. Nothing in this
        // class ever sets the tip back to GONE except showFocus.
        if (!LoginManager.isLoggedIn || mHadShowTip) {
            return
        }
        focusTips.visibility = View.VISIBLE
    }

    /**
     * Injected by ARouter under this path. If it stays null, a PublishEvent only closes the
     * drawer.
     */
    @Autowired(name = "/camera/service")
    @JvmField
    var cameraService: ICameraService? = null

    /**
     * Starts a publish: closes the drawer, shows the banner, and animates the progress bar part of
     * the way while the camera service processes the video. On success the processed path goes
     * into event.tag and publishing runs off the main thread. mIsPublishing then stays true until
     * an UploadEvent outcome. On failure everything is reset and a dialog is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PublishEvent) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true)
        }
        cameraService?.let { service ->
            mIsPublishing = true
            publishLayout.visibility = View.VISIBLE
            publishProgress.animateTo(50, 10000)
            publishText.setText(R.string.publishing)
            // The draft is stored in the shared holder before processing starts. handleMessage
            // later reads PublishDraftHolder.ratio from the same holder for progress.
            PublishDraftHolder.draft = service.getVideoDraft()
            val videoPath = PublishDraftHolder.draft?.videoPath
            com.bumptech.glide.Glide.with(this)
                    .load(videoPath)
                    .apply(com.bumptech.glide.request.RequestOptions().fitCenter())
                    .into(publishCover)
            // The watermark preference is read on every publish and defaults to true when unset.
            val showWatermark = SpUtils.getBoolean("add_watermark", true)
            service.processVideo(showWatermark, { path ->
                event.tag = path
                doAsync { VideoPublisher.publish(event, mActivity) }
            }, {
                mIsPublishing = false
                dismissProgressDialog()
                publishProgress.stopAnimation()
                publishLayout.visibility = View.GONE
                MessageDialog.builder(mActivity)
                        .setMessage(R.string.video_combine_failed, Gravity.CENTER)
                        .setCancelable(false)
                        .setPositiveButton(R.string.save_publish_draft, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setNegativeButton(R.string.retry_publish, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.dismiss()
                                publishProgress.progress = 0
                                onEvent(event)
                            }
                        })
                        .create()
                        .show()
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadEvent) {
        val message = Message()
        message.what = event.state
        handler.sendMessage(message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // Only the "action_login" action refreshes the notice numbers, but every login event
        // refreshes the drawer header.
        if ("action_login" == event.action) {
            NoticeNumberManager.doAction()
        }
        updateSlideView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(noticeNumber: NoticeNumber) {
        updateSlideView()
        // 左侧滑显示消息提示
        if (noticeNumber.getTotalCount() > 0) {
            leftMenuDot.visibility = View.GONE
            menuMsgCount.visibility = View.VISIBLE
            slideMessageDot.visibility = View.GONE
            messageCount.visibility = View.VISIBLE
        }else if (noticeNumber.hasOnlyPushNew()) {
            leftMenuDot.visibility = View.VISIBLE
            menuMsgCount.visibility = View.GONE
            slideMessageDot.visibility = View.VISIBLE
            messageCount.visibility = View.GONE
        } else {
            leftMenuDot.visibility = View.GONE
            menuMsgCount.visibility = View.GONE
            slideMessageDot.visibility = View.GONE
            messageCount.visibility = View.GONE
        }

        // 如果订阅流有更新，显示订阅 tab 提示
        if (noticeNumber.hasFocusStreamNew()) {
            // Only shows the tip if updateFocusTips' own login and seen-before checks pass.
            updateFocusTips()
        }
        // The texts are set in every case, so a hidden badge can still hold "0".
        menuMsgCount.text = noticeNumber.getTotalCount().toString()
        messageCount.text = noticeNumber.getTotalCount().toString()
    }

    override fun handleMessage(msg: Message): Boolean {
        // For the started state, the bar goes to 50 plus half the draft ratio. For example, ratio
        // 41 gives 50 + 20 = 70. The message then re-posts itself every 100L, so the bar keeps
        // following the ratio until succeeded or failed removes the pending message.
        when (msg.what) {
            UploadEvent.started -> {
                publishLayout.visibility = View.VISIBLE
                publishProgress.animateTo(50 + (PublishDraftHolder.ratio / 2).toInt(), 100)
                publishText.setText(R.string.publishing)

                val message = Message()
                message.what = msg.what
                handler.sendMessageDelayed(message, 100L)
            }
            UploadEvent.succeeded -> {
                // Success reports a "publish" action, stops the repeating started messages, fills
                // the bar to 100 and hides the banner after 3000L.
                val param = ActionParam()
                param.action = "publish"
                ActionReporter.work(param, ItemInfo())
                mIsPublishing = false
                handler.removeMessages(UploadEvent.started)
                publishProgress.animateTo(100, 100)
                publishText.setText(R.string.publish_success)
                handler.postDelayed(Runnable { publishLayout.visibility = View.GONE }, 3000L)
            }
            UploadEvent.failed -> {
                // Failure stops the repeating messages but leaves the bar where it stopped. It
                // shows the failure text and then hides the banner after the same delay.
                mIsPublishing = false
                handler.removeMessages(UploadEvent.started)
                publishText.setText(R.string.publish_failed)
                handler.postDelayed(Runnable { publishLayout.visibility = View.GONE }, 3000L)
            }
        }
        // Returning true marks every message as handled, including states that match no branch.
        return true
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Passes the hidden change to the first visible child, checked in the same order as
        // refresh. The child's user-visible hint is set to the opposite of hidden.
        if (mRecommendFragment.isVisible) {
            mRecommendFragment.onHiddenChanged(hidden)
            mRecommendFragment.setUserVisibleHint(!hidden)
        } else if (mFocusFragment.isVisible) {
            mFocusFragment.onHiddenChanged(hidden)
            mFocusFragment.setUserVisibleHint(!hidden)
        } else if (mStarFragment.isVisible) {
            mStarFragment.onHiddenChanged(hidden)
            mStarFragment.setUserVisibleHint(!hidden)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Passes the hint to the first visible child. Before any child is shown, none is visible,
        // so nothing is passed on.
        if (mRecommendFragment.isVisible) {
            mRecommendFragment.setUserVisibleHint(isVisibleToUser)
        } else if (mFocusFragment.isVisible) {
            mFocusFragment.setUserVisibleHint(isVisibleToUser)
        } else if (mStarFragment.isVisible) {
            mStarFragment.setUserVisibleHint(isVisibleToUser)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in initView. When the reused view comes back, initView
        // registers again and reads the latest notice numbers.
        EventBusUtils.unregister(this)
    }

    companion object {
        /**
         * Tab positions, in the same order as the addTab calls in initTabLayout.
         */
        private const val FOCUS = 0
        private const val RECOMMEND = 1
        private const val STAR = 2
    }
}
