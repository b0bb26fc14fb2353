/*
 * Shows custom views as toast-style overlay windows, one at a time, from a static queue. show()
 * enqueues a toast and, when no chain is running, posts showNext; showNext peeks the head, posts
 * its show, then after its duration posts its hide, which dequeues it, and another showNext, so
 * toasts run back to back until the queue is empty. pendingCount acts as a 0 or 1 flag for whether
 * that chain is running. If adding the window fails, the view is shown in a PopupWindow over the
 * top activity instead.
 */
package com.weibo.cd.base.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.weibo.cd.base.BaseApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class WindowToast {

    /**
     * Bound to the looper of the thread that loads this class; every show, hide and showNext runs
     * there.
     */
    private static Handler handler = new Handler();

    private static final Runnable dismissRunnable = () -> showNext();

    private static BlockingQueue<WindowToast> queue = new LinkedBlockingQueue<>();

    protected static AtomicInteger pendingCount = new AtomicInteger(0);

    private final Runnable showRunnable = () -> showView();

    private final Runnable hideRunnable = () -> hideView();

    private long durationMs;

    private Context context;

    private View view;

    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;

    private PopupWindow popupWindow;

    public WindowToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.setTitle("Toast");
        // Not focusable or touchable, so the toast never takes input from the window beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        layoutParams.gravity = Gravity.CENTER;
    }

    public WindowToast setDuration(long durationMs) {
        // For example 0 or -5 gives 2000 ms, 1 gives 3500 ms and 5000 stays 5000 ms.
        if (durationMs <= 0) {
            this.durationMs = 2000;
        } else if (durationMs == 1) {
            // 1 selects the long duration
            this.durationMs = 3500;
        } else {
            this.durationMs = durationMs;
        }
        return this;
    }

    public WindowToast setView(View view) {
        this.view = view;
        return this;
    }

    public void show() {
        queue.offer(this);
        // Only a show() made while idle starts the chain; later calls just queue behind the
        // running toast.
        if (pendingCount.get() == 0) {
            pendingCount.incrementAndGet();
            handler.post(dismissRunnable);
        }
    }

    private void showView() {
        if (view != null) {
            try {
                // Removing first avoids adding a view that still has a parent.
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }
                windowManager.addView(view, layoutParams);
            } catch (Exception e) {
                // Fall back to a popup on the top activity when the window cannot be added
                final Activity activity = BaseApplication.instance.getTopActivity();
                if (activity != null) {
                    popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    try {
                        popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                        // The tag marks the view as popup-hosted, so hideView dismisses the popup
                        // instead of removing a window.
                        view.setTag(popupWindow);
                    } catch (Exception popupError) {
                        // The activity window cannot host the popup, so this toast is skipped.
                        popupWindow = null;
                        view = null;
                    }
                }
            }
        }
    }

    private void hideView() {
        if (view != null) {
            if (view.getTag() != null && view.getTag() instanceof PopupWindow) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            } else if (view.getParent() != null) {
                windowManager.removeView(view);
            }
            view = null;
        }
        // The head leaves the queue only now, so the next showNext peeks the following toast; this
        // runs even when view is null, so a skipped toast still leaves the queue.
        queue.poll();
    }

    // Shows the head of the queue, hides it after its duration and then moves on to the next one
    private static void showNext() {
        WindowToast toast = queue.peek();
        if (toast == null) {
            pendingCount.decrementAndGet();
        } else {
            handler.post(toast.showRunnable);
            // Hide and the next showNext share the same delay, and hide is posted first, so the
            // head is removed before the next peek.
            handler.postDelayed(toast.hideRunnable, toast.durationMs);
            handler.postDelayed(dismissRunnable, toast.durationMs);
        }
    }
}
