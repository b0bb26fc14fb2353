/*
 * Drives a list's loading footer. One outer layout holds a loading section with a looping Lottie
 * animation and an end section. showLoadMore and showLoadEnd each show one section, hide the
 * other, then reveal the outer layout. hide collapses everything and stops the animation.
 */
package com.weibo.cd.base.adapter;

import android.animation.ValueAnimator;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.weibo.cd.base.R;

public class LoadViewHolder extends ViewHolder{
    View mLayout;
    View mLoadLayout;
    private LottieAnimationView mLoadProgress;
    private View mEndLayout;

    public LoadViewHolder(View itemView) {
        super(itemView);
        mLayout = itemView.findViewById(R.id.load_layout);
        mLoadLayout = itemView.findViewById(R.id.load_more_layout);
        mLoadProgress = itemView.findViewById(R.id.load_more_progress);
        mEndLayout = itemView.findViewById(R.id.load_end_layout);

        // The animation loops without end at 1.5 times speed, so stopLoadMore has to pause it
        // explicitly.
        mLoadProgress.setSpeed(1.5f);
        mLoadProgress.setRepeatCount(ValueAnimator.INFINITE);
        mLoadProgress.setRepeatMode(ValueAnimator.RESTART);
        mLoadProgress.enableMergePathsForKitKatAndAbove(true);

    }

    public void show(){
        mLayout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        stopLoadMore();
        mLoadLayout.setVisibility(View.GONE);
        mEndLayout.setVisibility(View.GONE);
        mLayout.setVisibility(View.GONE);
    }

    public void showLoadMore() {
        mLoadLayout.setVisibility(View.VISIBLE);
        mEndLayout.setVisibility(View.GONE);
        show();
    }

    public void showLoadEnd() {
        mEndLayout.setVisibility(View.VISIBLE);
        mLoadLayout.setVisibility(View.GONE);
        stopLoadMore();
        show();
    }

    public void startLoadMore(){
        showLoadMore();
        mLoadProgress.setVisibility(View.VISIBLE);
        mLoadProgress.playAnimation();
    }

    public void stopLoadMore(){
        mLoadProgress.pauseAnimation();
        mLoadProgress.setVisibility(View.INVISIBLE);
        // Rewinds to the first frame so the next start plays from the beginning.
        mLoadProgress.setProgress(0);
    }
}
