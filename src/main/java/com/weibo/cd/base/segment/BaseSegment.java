/*
 * Base for a piece of screen logic bound to a host activity, an optional fragment and an IData
 * model; subclasses override only the lifecycle hooks they need. Each constructor writes every
 * reference it takes into both field sets, so either name reads the same object. Fields a
 * constructor doesn't take, such as the fragment or data, stay null.
 */
package com.weibo.cd.base.segment;

import android.content.Intent;

import com.weibo.cd.base.BaseActivity;
import com.weibo.cd.base.BaseFragment;

public abstract class BaseSegment<T extends IData> {

    protected BaseActivity activity;
    protected BaseFragment fragment;
    protected T data;
    // The same three under the names the Kotlin segments use.
    protected BaseActivity mActivity;
    protected BaseFragment mFragment;
    protected T mData;

    public BaseSegment(BaseActivity activity, T data) {
        this.activity = mActivity = activity;
        this.data = mData = data;
    }

    public BaseSegment(BaseActivity activity) {
        this.activity = mActivity = activity;
    }

    public BaseSegment(BaseActivity activity, BaseFragment fragment, T data) {
        this.activity = mActivity = activity;
        this.fragment = mFragment = fragment;
        this.data = mData = data;
    }

    public BaseSegment(BaseActivity activity, BaseFragment fragment) {
        this.activity = mActivity = activity;
        this.fragment = mFragment = fragment;
    }

    /**
     * Every hook here does nothing by default, so a subclass overrides just the ones it uses.
     */
    public void onCreate() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onVisibilityChanged(boolean visible) {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onResume() {

    }

    public void onUserVisibilityChanged(boolean visible) {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    public void onTeardown() {

    }
}
