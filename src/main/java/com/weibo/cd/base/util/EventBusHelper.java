package com.weibo.cd.base.util;

/**
 * The event bus helper under the other name its callers use.
 */
public class EventBusHelper extends EventBusUtils {
}
