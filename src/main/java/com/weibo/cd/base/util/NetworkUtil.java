package com.weibo.cd.base.util;

/**
 * The network helper under the other name its callers use.
 */
public class NetworkUtil extends NetworkUtils {
}
