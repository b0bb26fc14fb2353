package com.weibo.xvideo.content.module.message

import com.weibo.cd.base.BaseActivity

/**
 * Host of the messages page (MessageFragment). Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class MessageActivity : BaseActivity() {
}
