package com.weibo.cd.base.util;

/**
 * The file helper under the other name its callers use.
 */
public class FileUtil extends FileUtils {
}
