/*
 * Single-method callback with no arguments that signals a load-more request.
 */
package com.weibo.cd.base.adapter;

public interface OnLoadMoreListener {
    void onLoadMore();
}
