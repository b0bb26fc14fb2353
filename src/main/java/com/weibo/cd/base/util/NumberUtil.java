package com.weibo.cd.base.util;

/**
 * The number helper under the other name its callers use.
 */
public class NumberUtil extends NumberUtils {
}
