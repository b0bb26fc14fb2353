package com.weibo.cd.base.util;

/**
 * The settings helper under the other name its callers use.
 */
public class PreferenceUtil extends SpUtils {
}
