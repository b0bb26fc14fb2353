/*
 * A modal loading dialog with a Lottie animation and an optional tip: views are inflated in the
 * constructor and installed in onCreate, show starts the animation and dims what lies behind, and
 * dismiss pauses the animation before closing. Touches outside do not cancel it.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.weibo.cd.base.R;
import com.weibo.cd.base.util.UIHelper;

public class LoadingDialog extends Dialog {
	
	private View contentView;
	private LottieAnimationView lottieView;
	private TextView tipView;

	public LoadingDialog(Context context) {
		this(context, R.style.DialogStyle);
	}

	public LoadingDialog(Context context, int style) {
		super(context, style);

		contentView = UIHelper.inflate(context, R.layout.dialog_loading);
		lottieView = contentView.findViewById(R.id.loading);
		tipView = contentView.findViewById(R.id.loading_tip);
	}

	@Override
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		setContentView(contentView);
		setCanceledOnTouchOutside(false);
	}

	public void setTip(String tip) {
		tipView.setText(tip);
		// Any call makes the tip visible, even with an empty string.
		tipView.setVisibility(View.VISIBLE);
	}

	public void setLoadingVisible(boolean visible) {
		lottieView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void show() {
		super.show();

		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// Assigned rather than OR-ed, so FLAG_DIM_BEHIND replaces every flag the window had
			// before.
			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(lp);
		}

		lottieView.playAnimation();
	}

	@Override
	public void dismiss() {
		lottieView.pauseAnimation();
		super.dismiss();
	}
}
