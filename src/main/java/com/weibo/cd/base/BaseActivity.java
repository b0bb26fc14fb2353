/*
 * Base screen that registers itself in the application's activity list on create and removes
 * itself on destroy, and builds its view tree in setContentView. The content is first wrapped with
 * an ErrorView layer when hasErrorView is true, then placed under a title bar when hasTitleBar is
 * true. Resume, start, pause, stop and destroy are passed on to the segments in mSegments after
 * the superclass runs; destruction also goes to registered LifecycleListeners. Activity results go
 * to listeners and segments before the superclass sees them. The title bar setters act on
 * mTitleBarHolder, which getTitleBar creates during setContentView, so they do nothing before that
 * call. One loading dialog is reused across showProgressDialog calls until it is dismissed.
 */
package com.weibo.cd.base;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.cd.base.segment.BaseSegment;
import com.weibo.cd.base.util.DensityUtils;
import com.weibo.cd.base.util.KeyboardUtils;
import com.weibo.cd.base.util.Logger;
import com.weibo.cd.base.util.UIHelper;
import com.weibo.cd.base.view.ErrorView;
import com.weibo.cd.base.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Each forwarded lifecycle callback walks this list in order.
     */
    protected List<BaseSegment> mSegments = new ArrayList<>();
    protected ErrorView mErrorView;// 界面错误提示
    private LoadingDialog mProgressDialog;
    private TitleBarHolder mTitleBarHolder;// 标题栏管理

    /**
     * A set, so adding the same listener twice registers it once; copy-on-write lets a listener
     * remove itself while onDestroy or onActivityResult is iterating, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<LifecycleListener> mLifeListeners = new CopyOnWriteArraySet<>();
    /**
     * Set in onDestroy; isDestroy falls back to it when the platform check is unavailable.
     */
    private boolean mDestroyed = false;
    /**
     * True between onResume and onPause; read through isVisible.
     */
    private boolean mVisible = false;

    /**
     * 获取页面id
     */
    public String getPageId() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with removeActivity in onDestroy.
        BaseApplication.instance.addActivity(this);
        mDestroyed = false;
    }

    /**
     * Final so every layout goes through the same wrapping: error layer first, then title bar.
     */
    @Override
    public final void setContentView(int layoutResID) {
        View view = buildContentView(UIHelper.inflate(this, layoutResID));
        addTitleBar(view);
    }

    @Override
    public final void setContentView(View view) {
        addTitleBar(buildContentView(view));
    }

    private void addTitleBar(View view) {
        // With the default getTitleBar this runs even when hasTitleBar is false, so
        // mTitleBarHolder exists and the title setters still act on a bar that is never attached.
        View titleBar = getTitleBar();

        if (hasTitleBar() && null != titleBar) {
            RelativeLayout layout = new RelativeLayout(this);
            int titleBarHeight = getTitleBarHeight();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            // Without overlay the content starts below the bar through a top margin equal to its
            // height; with overlay it fills the screen behind the bar, whose background starts
            // transparent so callers can fade it in with setTitleBarAlpha.
            if (!isTitleBarOverlay()) {
                params.topMargin = titleBarHeight;
            } else {// initialize alpha be zero, and you can change it when your need
                setTitleBarAlpha(0.0f);
            }
            layout.addView(view, params);

            // The bar's slot is DensityUtils.dpToPx(5.0f) taller than the content's top margin, so
            // its lower edge overlaps the content; the bar is added last and therefore draws above
            // it.
            int paddingTop = getTitleBarHeight() + DensityUtils.dpToPx(5.0f);
            RelativeLayout.LayoutParams titleBarParam = new RelativeLayout.LayoutParams(MATCH_PARENT, paddingTop);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addView(titleBar, titleBarParam);

            super.setContentView(layout);
        } else {
            super.setContentView(view);
        }
    }

    private View buildContentView(View view) {
        View realView;
        // The ErrorView is added after the content with the same full-size params, so it sits on
        // top of it; mErrorView stays null when hasErrorView is false.
        if (hasErrorView()) {
            mErrorView = new ErrorView(this);
            mErrorView.setContentView(view);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            RelativeLayout layout = new RelativeLayout(this);
            layout.addView(view, params);
            layout.addView(mErrorView, params);
            realView = layout;
        } else {
            realView = view;
        }

        return realView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before segments are told, so a segment calling isVisible from its onResume sees
        // true.
        mVisible = true;

        for (BaseSegment segment : mSegments) {
            segment.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (BaseSegment segment : mSegments) {
            segment.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVisible = false;

        for (BaseSegment segment : mSegments) {
            segment.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (BaseSegment segment : mSegments) {
            segment.onStop();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener only observes the event: its outcome is ignored and normal dispatch always
        // follows.
        if (mDispatchTouchListener != null) {
            mDispatchTouchListener.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    private DispatchTouchListener mDispatchTouchListener;

    public void setDispatchTouchListener(DispatchTouchListener listener) {
        mDispatchTouchListener = listener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardUtils.hideSoftInput((Context) this);

        // Leaving the application list and setting mDestroyed before dismissing the dialog means
        // canShowDialog returns false for any later showProgressDialog call.
        BaseApplication.instance.removeActivity(this);
        mDestroyed = true;

        dismissProgressDialog();

        // Listeners are told before segments.
        for (LifecycleListener listener : mLifeListeners) {
            listener.onActivityDestroyed();
        }

        for (BaseSegment segment : mSegments) {
            segment.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners and segments see every result, whatever the request code, before the
        // superclass dispatches it.
        for (LifecycleListener listener : mLifeListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        for (BaseSegment segment : mSegments) {
            segment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the superclass, so its default back handling is
        // skipped; the title bar's navigation button routes here too.
        finish();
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

    /**
     * An already showing dialog gets the new message and cancelable flag without being shown
     * again; nothing happens once the activity is finishing or destroyed.
     */
    public void showProgressDialog(final String message, boolean cancelable) {
        if (!canShowDialog()) {
            return;
        }

        if (mProgressDialog == null) {
            mProgressDialog = new LoadingDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setTip(message);

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showProgressDialog builds a
        // fresh one.
        mProgressDialog = null;
    }

    public boolean isDestroy() {
        try {
            // Activity.isDestroyed exists only from API 17; on older platforms the call throws
            // NoSuchMethodError, which is caught so the local flag decides.
            return mDestroyed || super.isDestroyed();
        } catch (Error error) {
            Logger.logWarn(this, error);
            return mDestroyed;
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public final void setTitle(@StringRes int title) {
        setTitle(getString(title));
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Plain titles get no start, top or end drawable (0 means none) and shape_divider as the
        // bottom drawable.
        setTitle(title, 0, 0, 0, R.drawable.shape_divider);
    }

    public final void setTitle(CharSequence title, int... drawables) {
        // the Activity's own title too, which getTitle reads
        super.setTitle(title);
        if (mTitleBarHolder != null) {
            mTitleBarHolder.titleText.setText(title);
            // Entries are read as start, top, end, bottom; missing trailing ones become 0, e.g.
            // setTitle(t, icon) sets only a start icon, while an empty array leaves the existing
            // drawables untouched.
            if (drawables != null && drawables.length > 0) {
                int start = drawables[0];
                int top = drawables.length > 1 ? drawables[1] : 0;
                int end = drawables.length > 2 ? drawables[2] : 0;
                int bottom = drawables.length > 3 ? drawables[3] : 0;
                mTitleBarHolder.titleText.setCompoundDrawablePadding(DensityUtils.dpToPx(this, 2.0f));
                mTitleBarHolder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
            }
        }
    }

    public final void setTitleTextColor(int color) {
        if (mTitleBarHolder != null) {
            mTitleBarHolder.titleText.setTextColor(color);
        }
    }

    public final void setTitleBack(@DrawableRes int drawableId) {
        if (mTitleBarHolder != null) {
            mTitleBarHolder.navigationButton.setImageResource(drawableId);
        }
    }

    public final int getTitleBarHeight() {
        // getDimension returns pixels as a float; the cast drops the fraction, e.g. 112.5 becomes
        // 112.
        return (int) this.getResources().getDimension(R.dimen.toolbar_height);
    }

    /**
     * set alpha of TitleBar background to [0 ~ 1.0f]
     */
    public final void setTitleBarAlpha(float alpha) {
        if (mTitleBarHolder != null) {
            mTitleBarHolder.toolbarBackground.setAlpha(alpha);
        }
    }

    public final void setTitleBarBackground(int color) {
        if (mTitleBarHolder != null) {
            mTitleBarHolder.toolbarBackground.setBackgroundColor(color);
        }
    }

    protected boolean isTitleBarOverlay() {
        return false;
    }

    public final void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // Immersive sticky mode hides the navigation bar and lets it reappear only briefly after
        // an edge swipe; the layout flags lay content out as if the bar were hidden so it does not
        // shift.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Both default to false, so a subclass gets neither title bar nor error layer unless it
     * overrides them.
     */
    protected boolean hasTitleBar() {
        return false;
    }

    protected boolean hasErrorView() {
        return false;
    }

    protected boolean canShowDialog() {
        return !isDestroy() && !isFinishing();
    }

    public void addLifecycleListener(LifecycleListener listener) {
        mLifeListeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        mLifeListeners.remove(listener);
    }

    //********************************
    // 标题栏
    //********************************

    public TextView addTextMenu(@StringRes int stringId) {
        return addTextMenu(getString(stringId));
    }

    public TextView addTextMenu(CharSequence text) {
        if (mTitleBarHolder != null) {
            // Inflated without attaching so menuLayout's layout params apply, then appended to the
            // menu row; returns null when no title bar holder exists.
            TextView textView = (TextView) UIHelper.inflate(this, R.layout.vw_toolbar_menu_text, mTitleBarHolder.menuLayout, false);
            textView.setText(text);
            mTitleBarHolder.menuLayout.addView(textView);
            return textView;
        }

        return null;
    }

    public void setTitleBackVisible(int visibility) {
        if (mTitleBarHolder != null) {
            mTitleBarHolder.navigationButton.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                BaseActivity activity = this;
                // Calls this activity's onBackPressed, including any override; hiding the button
                // also clears its listener.
                mTitleBarHolder.navigationButton.setOnClickListener(v -> activity.onBackPressed());
            } else {
                mTitleBarHolder.navigationButton.setOnClickListener(null);
            }
        }
    }

    public ImageView addImageMenu(@DrawableRes int drawableId) {
        if (mTitleBarHolder != null) {
            ImageView imageView = (ImageView) UIHelper.inflate(this, R.layout.vw_toolbar_menu_image, mTitleBarHolder.menuLayout,
                    false);
            imageView.setImageResource(drawableId);
            mTitleBarHolder.menuLayout.addView(imageView);
            return imageView;
        }

        return null;
    }

    public View addLayoutMenu(@LayoutRes int viewId) {
        if (mTitleBarHolder != null) {
            View view = UIHelper.inflate(this, viewId, mTitleBarHolder.menuLayout, false);
            mTitleBarHolder.menuLayout.addView(view);
            return view;
        }

        return null;
    }

    /**
     * 获取标题栏
     */
    protected View getTitleBar() {
        // Each call builds a new holder and replaces the previous one; an override that skips this
        // leaves mTitleBarHolder null, so every title setter does nothing and the menu methods
        // return null.
        mTitleBarHolder = new TitleBarHolder(this);
        return mTitleBarHolder.toolbar;
    }

    /**
     * Inner, not static, so the navigation button can call the enclosing activity's onBackPressed;
     * its views are found by id in the inflated vw_toolbar layout.
     */
    protected class TitleBarHolder {
        View toolbar;
        ImageView toolbarBackground;
        ImageView navigationButton;
        LinearLayout menuLayout;
        TextView titleText;

        protected TitleBarHolder(Context context) {
            View toolbar = UIHelper.inflate(context, R.layout.vw_toolbar);

            this.toolbar = toolbar.findViewById(R.id.toolbar);
            this.toolbarBackground = toolbar.findViewById(R.id.toolbar_bg);
            this.navigationButton = toolbar.findViewById(R.id.toolbar_navigation);
            this.menuLayout = toolbar.findViewById(R.id.toolbar_menu_layout);
            this.titleText = toolbar.findViewById(R.id.toolbar_text);
            // Installed here so the back button works even if setTitleBackVisible is never called.
            this.navigationButton.setOnClickListener(v -> onNavigationClicked(v));
        }

        private void onNavigationClicked(View v) {
            onBackPressed();
        }
    }
}
