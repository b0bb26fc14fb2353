package com.weibo.cd.base.util;

/**
 * The MD5 helper under the other name its callers use.
 */
public class MD5Util extends Md5Utils {
}
