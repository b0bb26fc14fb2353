package com.weibo.xvideo.base.module.draft

/**
 * The saved-draft event under the name its newer callers use.
 */
typealias SaveDraftEvent = DraftHolder
