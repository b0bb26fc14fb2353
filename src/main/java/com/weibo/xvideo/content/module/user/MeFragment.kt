/*
 * Shows the logged-in user's own profile on top of UserFragment, taking the uid and the initial
 * user from LoginManager and shrinking the content by the main tab height. The title bar opens
 * drafts and settings. A publish listener, added in initView and removed in onDestroyView,
 * refreshes on status 100. A login event rebinds the user and refreshes.
 */
package com.weibo.xvideo.content.module.user

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.base.module.login.LoginEvent
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.module.publish.PublishManager
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.LockViewPagerEvent
import com.weibo.xvideo.content.module.draft.DraftActivity
import com.weibo.xvideo.content.module.main.PublishDialog
import com.weibo.xvideo.content.module.setting.SettingActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MeFragment : UserFragment() {
    /**
     * Kept in a field so that removeListener gets the same lambda instance that addListener
     * registered; percent and path are ignored.
     */
    private val publishListener = { status: Int, percent: Int, path: String ->
        if (status == 100) {
            onRefresh()
        }
    }

    override fun parseUid(): String? {
        return LoginManager.uid
    }

    override fun initView(view: View) {
        super.initView(view)
        (refreshLayout.layoutParams as RelativeLayout.LayoutParams).apply {
            bottomMargin = resources.getDimensionPixelSize(R.dimen.main_tab_height)
        }
        val user = LoginManager.user
        // With no logged-in user, setUser is skipped; onEvent binds the user after a login.
        user?.apply {
            setUser(this)
        }
        PublishManager.addListener(publishListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PublishManager.removeListener(publishListener)
    }

    override fun onResume() {
        super.onResume()
        // Posted only when this fragment is both the visible page and not hidden, from onResume
        // and onHiddenChanged alike.
        if (userVisibleHint && !isHidden) {
            EventBusHelper.post(LockViewPagerEvent(true))
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (userVisibleHint && !isHidden) {
            EventBusHelper.post(LockViewPagerEvent(true))
        }
    }

    override fun getContentViewHeight(): Int {
        return super.getContentViewHeight() - resources.getDimensionPixelSize(R.dimen.main_tab_height)
    }

    override fun updateMenu(user: User) {
        titleBack.setImageResource(R.drawable.mine_file)
        titleBackLabel.setText(R.string.nav_draft)
        titleBack.setOnClickListener {
            // Drafts open through checkLogin's callback rather than by starting DraftActivity
            // directly.
            PublishDialog.checkLogin(mActivity) {
                startActivity(Intent(mActivity, DraftActivity::class.java))
            }
        }

        titleMenu.visibility = View.VISIBLE
        titleMenu.setImageResource(R.drawable.mine_setting)
        titleMenuLabel.visibility = View.VISIBLE
        titleMenuLabel.setText(R.string.nav_setting)
        titleMenu.setOnClickListener {
            startActivity(Intent(mActivity, SettingActivity::class.java))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(event: LoginEvent) {
        if ("action_login" == event.action) {
            // The !! throws if LoginManager.user is still null when the login action arrives.
            setUser(LoginManager.user!!)
            refresh()
        }
    }
}
