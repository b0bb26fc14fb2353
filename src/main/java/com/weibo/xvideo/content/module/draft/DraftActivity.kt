package com.weibo.xvideo.content.module.draft

import com.weibo.cd.base.BaseActivity

/**
 * Host of the drafts list (DraftItem). Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class DraftActivity : BaseActivity() {
}
