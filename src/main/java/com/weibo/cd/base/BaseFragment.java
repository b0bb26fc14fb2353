/*
 * Base fragment that builds its view once and reuses it whenever the view is recreated, optionally
 * layering an ErrorView over it. It runs onLazyLoad once per view creation, the first time the
 * fragment is found visible. createView is called only for the first view, while initView receives
 * the inner content view on every onCreateView. Visibility changes, resume, pause and view
 * destruction are passed on to the segments in mSegments. A loading dialog is shown only while a
 * hosting BaseActivity is alive.
 */
package com.weibo.cd.base;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weibo.cd.base.segment.BaseSegment;
import com.weibo.cd.base.view.ErrorView;
import com.weibo.cd.base.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {

    /**
     * Set only when the host is a BaseActivity and cleared in onDetach; canShowDialog needs it.
     */
    public BaseActivity mActivity;

    protected List<BaseSegment> mSegments = new ArrayList<>();
    protected ErrorView mErrorView;
    protected Context mContext;
    private LoadingDialog mProgressDialog;
    private boolean mIsInit;
    private boolean mIsDestroyed;
    protected View mRoot;
    protected View mContentView;

    /**
     * 获取页面id
     */
    public String getPageId() {
        return "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        if (context instanceof BaseActivity) {
            mActivity = (BaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mIsInit rearms lazy loading for each new view; mIsDestroyed is cleared because a view
        // exists again.
        mIsInit = true;
        mIsDestroyed = false;

        // The cached root is reused after onDestroyView; it is first removed from its old parent,
        // because a view that still has a parent cannot be added to another.
        if (mRoot == null) {
            View contentView = createView(inflater, container, savedInstanceState);
            mRoot = contentView;
            if (hasErrorView()) {
                mErrorView = new ErrorView(getContext());
                mErrorView.setContentView(contentView);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                RelativeLayout layout = new RelativeLayout(getContext());
                layout.addView(contentView, params);
                layout.addView(mErrorView, params);
                mRoot = layout;
            }

            // mContentView is the unwrapped content, so initView never sees the error layer.
            mContentView = contentView;
        } else {
            ViewGroup parent = (ViewGroup) mRoot.getParent();
            if (parent != null) {
                parent.removeView(mRoot);
            }

            if (mContentView == null) {
                mContentView = mRoot;
            }
        }

        initView(mContentView);
        return mRoot;
    }

    /**
     * 创建视图
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 初始化操作
     */
    public abstract void initView(View rootView);

    /**
     * 懒加载，页面首次可见时调用
     */
    protected void onLazyLoad() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        for (BaseSegment segment : mSegments) {
            // Segments get a visibility flag, the inverse of hidden.
            segment.onVisibilityChanged(!hidden);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Lazy loading has two triggers, this visibility hint and onResume; whichever first sees
        // the fragment visible with mIsInit set clears the flag and loads, so it happens once per
        // view.
        if (isVisibleToUser && mIsInit) {
            mIsInit = false;
            onLazyLoad();
        }

        for (BaseSegment segment : mSegments) {
            segment.onUserVisibilityChanged(isVisibleToUser);
        }
    }

    public <T extends View> T findViewById(int id) {
        // Searches mRoot, which is null until the first onCreateView, so an earlier call throws
        // NullPointerException.
        return mRoot.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getUserVisibleHint defaults to true, so a fragment that never gets a hint loads on its
        // first resume after onCreateView.
        if (getUserVisibleHint() && mIsInit) {
            mIsInit = false;
            onLazyLoad();
        }

        for (BaseSegment segment : mSegments) {
            segment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        for (BaseSegment segment : mSegments) {
            segment.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dismissProgressDialog();
        // Marks only the view as destroyed; the next onCreateView clears the flag, and the cached
        // root survives for reuse.
        mIsDestroyed = true;

        for (BaseSegment segment : mSegments) {
            segment.onDestroy();
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isDestroy() {
        return mIsDestroyed;
    }

    public boolean canShowDialog() {
        // Always false when the host is not a BaseActivity, since mActivity is then null.
        return isAdded() && !isDetached() && null != mActivity && !mActivity.isFinishing() && !mActivity.isDestroy();
    }

    public void showProgressDialog(@StringRes int stringId) {
        showProgressDialog(getString(stringId));
    }

    public void showProgressDialog(@StringRes int stringId, boolean cancelable) {
        showProgressDialog(getString(stringId), cancelable);
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, false);
    }

    public void showProgressDialog(final String message, boolean cancelable) {
        if (canShowDialog()) {
            // A dialog still showing from an earlier call is dismissed before the new one.
            dismissProgressDialog();
            // Each call builds a new dialog from the context saved in onAttach instead of reusing
            // one.
            mProgressDialog = new LoadingDialog(mContext);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(cancelable);
            mProgressDialog.setTip(message);
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = null;
    }

    protected boolean hasErrorView() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
