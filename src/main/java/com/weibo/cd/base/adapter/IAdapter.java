/*
 * Adapter data by position, per-type data conversion, and a factory for the Item that renders each
 * type.
 */
package com.weibo.cd.base.adapter;

import android.support.annotation.NonNull;

public interface IAdapter<T> {
    int getDataSize();

    T getItem(int position);

    @NonNull
    T getConvertedData(T t, Object type);

    Object getItemType(T t);

    @NonNull
    Item<T> createItem(Object type);

}
