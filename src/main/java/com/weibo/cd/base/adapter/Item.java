/*
 * Row renderer: gives its layout, binds its views against an adapter, then fills them with a model
 * and position.
 */
package com.weibo.cd.base.adapter;

import android.support.annotation.LayoutRes;
import android.view.View;

public interface Item<Model> {

    @LayoutRes
    int getLayoutResId();

    void bindView(View view, IAdapter<Model> adapter);

    void bindData(Model model, int position);
}
