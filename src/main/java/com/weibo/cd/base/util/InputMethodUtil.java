package com.weibo.cd.base.util;

/**
 * The keyboard helper under the other name its callers use.
 */
public class InputMethodUtil extends KeyboardUtils {
}
