/*
 * Gives each distinct item (by equals/hashCode) a stable int id in first-seen order.
 */
package com.weibo.cd.base.adapter;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * stableIds的工具类
 *
 */
class ObjectIdMapper {

    private Map<Object, Integer> idMap = new ArrayMap<>();

    /**
     * 返回item对应的稳定id，item首次出现时按顺序分配新id 注意，map会一直持有item的引用
     *
     * @param item item
     * @return item id
     */
    int idOf(Object item) {
        Integer id = idMap.get(item);
        if (id == null) {
            // The size is the next id, so the first item gets 0 and the second gets 1; entries are
            // never removed, so ids don't repeat.
            id = idMap.size();
            idMap.put(item, id);
        }
        return id;
    }
}
