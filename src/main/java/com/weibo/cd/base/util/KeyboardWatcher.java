/*
 * Detects the soft keyboard opening and closing by listening to global layouts of a root view and
 * comparing the visible window frame with the screen height. startWatching attaches one layout
 * listener that reports to the given callback, and stopWatching detaches it. setListener and
 * release are the same two calls under other names.
 */
package com.weibo.cd.base.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

@SuppressWarnings({"WeakerAccess", "deprecation"})
public class KeyboardWatcher {

    private View view;
    private Context context;

    private GlobalLayoutListener globalLayoutListener;

    public KeyboardWatcher(Context context, View rootView) {
        this.context = context;
        this.view = rootView;
    }

    // Removes any earlier listener first, so at most one is attached and a new callback replaces
    // the old one; a null root view makes this a no-op.
    public void startWatching(OnKeyboardChangeListener listener) {
        if (this.view != null) {
            removeLayoutListener();
            globalLayoutListener = new GlobalLayoutListener(listener);
            this.view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public void stopWatching() {
        removeLayoutListener();
        globalLayoutListener = null;
    }

    // The same two under the names their callers use.
    public void setListener(OnKeyboardChangeListener listener) {
        startWatching(listener);
    }

    public void release() {
        stopWatching();
    }

    private void removeLayoutListener() {
        if (view != null && globalLayoutListener != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private OnKeyboardChangeListener listener;
        /**
         * Tracks whether an open was reported, so a close is reported only after an open.
         */
        private boolean keyboardOpen = false;

        private GlobalLayoutListener(OnKeyboardChangeListener listener) {
            this.keyboardOpen = false;
            this.listener = listener;
        }

        @Override
        public void onGlobalLayout() {
            if (this.listener != null && view != null) {
                Rect r = new Rect();
                // The screen below the visible frame is taken as the keyboard: a 1920-pixel screen
                // whose visible frame ends at 1200 gives a height of 720.
                view.getWindowVisibleDisplayFrame(r);

                // 计算出可见屏幕的高度
                int screenHeight = getScreenHeight(context);
                // 获得键盘高度
                int keyboardHeight = screenHeight - r.bottom;

                // Open fires on every layout while the height is positive, so it may repeat; close
                // fires once per open.
                if (keyboardHeight > 0) {
                    keyboardOpen = true;
                    listener.onKeyboardOpen(keyboardHeight);
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    listener.onKeyboardClose();
                }
            }
        }

    }

    public interface OnKeyboardChangeListener {

        void onKeyboardOpen(int keyboardHeight);

        void onKeyboardClose();

    }

    private int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            return dm.heightPixels;
        }
        // Without a window manager, falls back to the system display metrics.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

}
