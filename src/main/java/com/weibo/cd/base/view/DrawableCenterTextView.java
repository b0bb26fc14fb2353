/*
 * Centers a text view's compound drawable together with its text by shifting the canvas before the
 * normal text drawing runs. onDraw checks each of the four drawable slots and works out how much
 * room is left after the text, the drawable's intrinsic size and the drawable padding. It then
 * moves the canvas by half of that room. For the top, right and bottom slots it also sets a
 * padding equal to the leftover room before super.onDraw draws text and icon.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 支持左、上、右、下图标位置居中
 * 
 */
public class DrawableCenterTextView extends android.support.v7.widget.AppCompatTextView {

	public DrawableCenterTextView(Context context) {
		this(context, null);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// getCompoundDrawables returns the slots in the order left, top, right, bottom, which is
		// why indices 0 to 3 are read below.
		Drawable[] drawables = getCompoundDrawables();
		Drawable drawableLeft = drawables[0];
		if (drawableLeft != null) {
			float textWidth = getPaint().measureText(getText().toString()); // 计算文字宽度
			int drawablePadding = getCompoundDrawablePadding(); // 计算辅助宽度，实际动态获取
			float bodyWidth = textWidth + drawableLeft.getIntrinsicWidth()
					+ drawablePadding; // 实际宽度=drawableLeft的宽度+textWidth+辅助宽度
			// Example: measured width 200, text 100, icon 24 and padding 8 give a body of 132, a
			// leftover of 68 and a shift of 34, which centers the block. Clamping at zero keeps
			// text wider than the view from being shifted left.
			float leftPx = getMeasuredWidth() - bodyWidth;
			if (leftPx < 0) { // 如果左边填充<0
				leftPx = 0;
			}
			float param = leftPx / 2;
			canvas.translate(param, 0); // 水平平移param个单位
		}

		Drawable drawableTop = drawables[1];
		if (drawableTop != null) { // 原理同上
			Paint.FontMetrics fm = getPaint().getFontMetrics();
			// The height is one line's full top-to-bottom font extent, so only a single line of
			// text is counted.
			float textHeight = fm.bottom - fm.top;
			int drawablePadding = getCompoundDrawablePadding();
			float bodyHeight = textHeight + drawableTop.getIntrinsicHeight()
					+ drawablePadding;
			float topPx = getMeasuredHeight() - bodyHeight;
			if (topPx < 0) {
				topPx = 0;
			}
			// setPadding replaces all four paddings, so any left, top or right padding becomes
			// zero here.
			setPadding(0, 0, 0, (int) topPx); // 底边填充topPx
			float param = topPx / 2;
			canvas.translate(0, param);
		}

		Drawable drawableRight = drawables[2];
		if (drawableRight != null) {
			float textWidth = getPaint().measureText(getText().toString()); // 计算文字宽度
			int drawablePadding = getCompoundDrawablePadding(); // 计算辅助宽度，实际动态获取
			float bodyWidth = textWidth + drawableRight.getIntrinsicWidth()
					+ drawablePadding; // 实际宽度=textWidth+drawableRight的宽度+辅助宽度
			float rightPx = getMeasuredWidth() - bodyWidth;
			if (rightPx < 0) {
				rightPx = 0;
			}
			// Right padding shrinks the text area by the leftover room, and the half shift below
			// then moves the pair to the middle.
			setPadding(0, 0, (int) rightPx, 0); // 右边填充rightPx
			float param = rightPx / 2;
			canvas.translate(param, 0); // 水平平移param个单位
		}

		Drawable drawableBottom = drawables[3];
		if (drawableBottom != null) { // 原理同上
			Paint.FontMetrics fm = getPaint().getFontMetrics();
			float textHeight = fm.bottom - fm.top;
			int drawablePadding = getCompoundDrawablePadding();
			float bodyHeight = textHeight
					+ drawableBottom.getIntrinsicHeight()
					+ drawablePadding;
			float bottomPx = getMeasuredHeight() - bodyHeight;
			if (bottomPx < 0) { // 如果底边填充<0
				bottomPx = 0;
			}
			setPadding(0, 0, 0, (int) bottomPx); // 底边填充bottomPx
			float param = bottomPx / 2;
			canvas.translate(0, param); // 垂直平移param个单位
		}
		super.onDraw(canvas);
	}

}
