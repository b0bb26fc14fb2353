/*
 * Plain RecyclerView holder that adds nothing; LoadViewHolder extends it with the footer's loading
 * views.
 */
package com.weibo.cd.base.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder{
    public ViewHolder(View itemView) {
        super(itemView);
    }
}
