package com.weibo.cd.base.action

/**
 * The factor callback under the name the Kotlin factors use.
 */
typealias ChainCallback = FactorCallback

/**
 * The action runner under the name its Kotlin callers use.
 */
typealias DelayAction = ActionRunner
