package com.weibo.cd.base.glide

/**
 * The image URI schemes under the name their Kotlin callers use.
 */
typealias GlideUri = UriScheme
