package com.weibo.xvideo.base.manager.action

import com.weibo.xvideo.base.manager.report.ActionBHV
import com.weibo.xvideo.base.manager.report.ActionItem
import com.weibo.xvideo.base.manager.report.UserActionManager

/**
 * The user action report (report/action) under the names its newer callers use.
 */
typealias ActionParam = ActionBHV

/**
 * These are aliases only; the types and their behaviour are unchanged.
 */
typealias ItemInfo = ActionItem

typealias ActionReporter = UserActionManager
