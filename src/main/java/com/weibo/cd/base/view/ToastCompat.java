/*
 * Shows custom-view toasts one at a time from a process-wide queue. show() enqueues a toast and
 * starts the showNext loop when activeCount is 0, and each step shows, hides and moves on through
 * the shared static handler. A toast is added to the WindowManager as a toast-type window, centred
 * and not focusable. If adding fails, it falls back to a PopupWindow over the active activity's
 * content.
 */
package com.weibo.cd.base.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.weibo.cd.base.BaseActivity;
import com.weibo.cd.base.BaseApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ToastCompat {

	/**
	 * Bound to the looper of the thread that loads this class; every show, hide and poll runs on
	 * it in posting order.
	 */
	private static Handler handler = new Handler();
	private static final Runnable showNextRunnable = () -> showNext();
	private static BlockingQueue<ToastCompat> queue = new LinkedBlockingQueue<ToastCompat>();
	protected static AtomicInteger activeCount = new AtomicInteger(0);

	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private PopupWindow popupWindow;
	private Context context;
	private View view;
	private long duration;

	private final Runnable showRunnable = () -> showView();
	private final Runnable hideRunnable = () -> removeView();

	public ToastCompat(Context context) {
		this.context = context;
		windowManager = (WindowManager) this.context.getSystemService(Activity.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();

		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = android.R.style.Animation_Toast;
		layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		layoutParams.setTitle("Toast");
		layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		layoutParams.gravity = Gravity.CENTER;
	}

	/**
	 * 0 or less gives 2000 ms and exactly 1 gives 3500 ms; any other value is taken as
	 * milliseconds, so 2 means 2 ms.
	 */
	public ToastCompat setDuration(long duration) {
		if (duration <= 0) {
			this.duration = 2000;
		} else if (duration == 1) {
			this.duration = 3500;
		} else {
			this.duration = duration;
		}
		return this;
	}

	public ToastCompat setView(View view) {
		this.view = view;
		return this;
	}

	/**
	 * An empty queue ends the loop by dropping activeCount back to 0. Otherwise the toast shows
	 * now and hides after its duration, and the next one is polled 200 ms after that.
	 */
	private static void showNext() {
		ToastCompat toast = queue.poll();
		if (toast == null) {
			activeCount.decrementAndGet();
		} else {
			handler.post(toast.showRunnable);
			handler.postDelayed(toast.hideRunnable, toast.duration);
			handler.postDelayed(showNextRunnable, toast.duration + 200);
		}
	}

	private void showView() {
		if (view != null) {
			try {
				if (view.getParent() != null) {
					windowManager.removeView(view);
				}
				windowManager.addView(view, layoutParams);
			} catch (Exception e) {
				// The tag set below marks this fallback, so removeView dismisses the popup rather
				// than calling WindowManager; the popup is only shown while the activity is
				// visible and not finishing.
				BaseActivity activity = BaseApplication.gContext.getActiveActivity();
				if (activity != null) {
					popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if (activity.isVisible() && !activity.isFinishing()) {
						popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
					}
					view.setTag(popupWindow);
				}
			}
		}
	}

	private void removeView() {
		if (view != null) {
			if (view.getTag() != null && view.getTag() instanceof PopupWindow) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			} else {
				if (view.getParent() != null) {
					windowManager.removeView(view);
				}
			}
			// Clearing view makes each instance display at most once; showing it again finds
			// nothing to add.
			view = null;
		}
	}

	public void show() {
		// activeCount stays at 1 while a loop is polling, so later calls only enqueue.
		queue.offer(this);
		if (activeCount.get() == 0) {
			activeCount.incrementAndGet();
			handler.post(showNextRunnable);
		}
	}
}
