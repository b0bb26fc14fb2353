/*
 * Gives header and footer rows of a grid mSpanSize spans, while every other position takes one
 * span.
 */
package com.weibo.cd.base.adapter;

import android.support.v7.widget.GridLayoutManager;

public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private BaseRecyclerCommonAdapter mAdapter;
    private int mSpanSize = 1;

    public HeaderSpanSizeLookup(BaseRecyclerCommonAdapter adapter, int spanSize) {
        this.mAdapter = adapter;
        this.mSpanSize = spanSize;
    }

    @Override
    public int getSpanSize(int position) {
        // With spanSize 3, a header takes 3 spans and an ordinary item takes 1.
        return mAdapter.isHeader(position) || mAdapter.isFooter(position) ? mSpanSize : 1;
    }
}
