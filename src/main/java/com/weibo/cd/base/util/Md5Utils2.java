package com.weibo.cd.base.util;

/**
 * The MD5 helper under the other name its callers use.
 */
public class Md5Utils2 extends Md5Utils {
}
