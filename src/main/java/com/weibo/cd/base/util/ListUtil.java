package com.weibo.cd.base.util;

import java.util.Collection;

public final class ListUtil {

    private ListUtil() {
    }

    public static boolean isNotEmpty(Collection<?> list) {
        // False for null as well as for an empty collection.
        return list != null && !list.isEmpty();
    }
}
