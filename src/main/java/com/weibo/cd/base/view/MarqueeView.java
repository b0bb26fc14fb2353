/*
 * Draws one line of text that either stays still or scrolls left as a marquee. While running, the
 * handler callback lowers offset by speed every 30 ms and requests a redraw, and onDraw draws the
 * text at that x offset, vertically centred. Once a full copy plus its gap has scrolled out,
 * onDraw moves offset back by that width and rotates the string so the strip looks endless.
 * setContent prepares the repeated text and its widths, and needReset makes the next draw restart
 * from startLocationRatio of the view width.
 */
package com.weibo.cd.base.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.TintTypedArray;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.weibo.cd.base.R;
import com.weibo.cd.base.util.PixelUtil;

import java.util.regex.Pattern;

public class MarqueeView extends View {

	/**
	 * The string actually drawn: several back-to-back copies of content when animated, or content
	 * itself when static.
	 */
	private String text;
	private TextPaint paint;
	private Rect textBounds;

	// 文字的颜色,默认为黑色
	private int textColor = Color.BLACK;
	// 滚动文字的大小，默认12
	private float textSize = 12;
	// 切入点
	private float startLocationRatio = 0.5f;
	// 切入点方式开始时，文字间距
	private int distance = 4;
	// 启动阴影
	private boolean shadowEnabled = false;
	// 阴影Y
	private float shadowDy = 0;
	// 阴影X
	private float shadowDx = 0;
	// 阴影半径
	private float shadowRadius = 0;
	// 阴影颜色，默认黑色
	private int shadowColor = Color.BLACK;
	// 是否重置
	private boolean resetLocation = true;
	// 偏移量
	private float offset = 0;
	// 线程控制
	private volatile boolean running = false;
	// 记录文字的总长度
	private int textWidth;
	// 文字的高
	private float contentHeight;
	// 文字块之间移动的速度,默认为1
	private float speed = 1;
	//是否需要重置
	private boolean needReset = true;

	/**
	 * One copy of the scrolling unit, with distance trailing spaces when animated; the scroll loop
	 * stops itself while it is empty.
	 */
	private String content = "";

	public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(attrs);
		initPaint();
	}

	public MarqueeView(Context context) {
		this(context, null);
	}

	public MarqueeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Missing attributes keep the field defaults; this must run before initPaint, which reads
	 * textColor, textSize (in sp) and the shadow values.
	 */
	@SuppressLint("RestrictedApi")
    private void loadAttributes(AttributeSet attrs) {
		TintTypedArray ta = TintTypedArray.obtainStyledAttributes(getContext(), attrs, R.styleable.MarqueeView);

		textColor = ta.getColor(R.styleable.MarqueeView_marqueeview_text_color, textColor);
		resetLocation = ta.getBoolean(R.styleable.MarqueeView_marqueeview_is_resetLocation, resetLocation);

		speed = ta.getFloat(R.styleable.MarqueeView_marqueeview_text_speed, speed);

		textSize = ta.getFloat(R.styleable.MarqueeView_marqueeview_text_size, textSize);

		startLocationRatio = ta.getFloat(R.styleable.MarqueeView_marqueeview_text_startlocationdistance, startLocationRatio);

		distance = ta.getInt(R.styleable.MarqueeView_marqueeview_text_distance, distance);

		shadowEnabled = ta.getBoolean(R.styleable.MarqueeView_marqueeview_text_shadow, false);

		shadowDx = ta.getFloat(R.styleable.MarqueeView_marqueeview_text_shadow_dx, 0f);
		shadowDy = ta.getFloat(R.styleable.MarqueeView_marqueeview_text_shadow_dy, 0f);
		shadowRadius = ta.getFloat(R.styleable.MarqueeView_marqueeview_text_shadow_radius, 0f);
		shadowColor = ta.getColor(R.styleable.MarqueeView_marqueeview_text_shadow_color, shadowColor);

		ta.recycle();
	}

	private void initPaint() {
		textBounds = new Rect();
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTextSize(PixelUtil.sp2px(textSize));
		if (shadowEnabled) {
			paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// After a reset the ratio is clamped to 0..1 and the text starts at that fraction of the width.
		if (needReset) {
			if (startLocationRatio < 0) {
				startLocationRatio = 0;
			} else if (startLocationRatio > 1) {
				startLocationRatio = 1;
			}
			offset = getWidth() * startLocationRatio;
			needReset = false;
		}

		// The wrap threshold is one copy's width plus distance blank widths. Example: textWidth
		// 200, blank 5 and distance 4 give -220, so when offset reaches -220 it is moved back to 0
		// and the string is rotated by one copy.
		if (running && (offset <= -(textWidth + getBlankWidth() * distance))) {
			offset += textWidth + getBlankWidth() * distance;
			text += content;
			// Appending one copy and removing the first keeps the length unchanged; Pattern.quote
			// makes content match literally.
			text = text.replaceFirst(Pattern.quote("" + content), "");
		}
		if (text != null) {
			// contentHeight is already half the font height, so the baseline sits a quarter of the
			// font height below the view's centre.
			canvas.drawText(text, offset, getHeight() / 2 + contentHeight / 2, paint);
		}
	}

	public void start() {
		postInvalidate();
		// Dropping any pending tick first keeps a single loop; two loops would each subtract speed
		// and double the rate.
		handler.removeMessages(1);
		running = true;
		handler.sendEmptyMessage(1);
	}

	public void stop() {
		running = false;
		needReset = true;
		handler.removeMessages(1);
		postInvalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching drops the pending tick but leaves running set, so scrolling resumes here.
		if (running) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeMessages(1);
		super.onDetachedFromWindow();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		paint.setColor(textColor);
		postInvalidate();
	}

	/**
	 * Returns the width of the ink bounds from getTextBounds and also refreshes contentHeight,
	 * except for empty input, which returns 0.
	 */
	private float measureText(String text) {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		if (textBounds == null) {
			textBounds = new Rect();
		}
		paint.getTextBounds(text, 0, text.length(), textBounds);
		contentHeight = getContentHeight();
		return textBounds.width();
	}

	private float getContentHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return Math.abs(fm.bottom - fm.top) / 2;
	}

	/**
	 * 获取空格的宽度
	 */
	private float getBlankWidth() {
		float WidthWithBlank = measureText("en en");
		float WidthActual = measureText("enen");
		return WidthWithBlank - WidthActual;
	}

	public void setContent(String content, boolean animate) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		resetLocation = true;
		needReset = true;
		if (animate) {
			String tmpText = content;
			int blankNum = distance;
			for (int i = 0; i < blankNum; i++) {
				tmpText += " ";
			}
			this.content = tmpText;
			textWidth = (int) measureText(tmpText);
			// Enough copies to cover the width with spare: width 1080 and textWidth 200 give count
			// 7, and the loop appends 10 copies.
			int count = getWidth() / textWidth + 2;
			text = "";
			for (int i = 0; i <= count + 2; ++i) {
				text = String.format("%s%s", text, this.content);
			}
			postInvalidate();
		} else {
			stop();
			needReset = true;
			// Called only for its side effect on contentHeight; textWidth keeps its previous
			// value.
			measureText(content);
			this.content = content;
			this.text = content;
			postInvalidate();
		}
	}

	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				// 重绘
				if (running && !TextUtils.isEmpty(content)) {
					offset -= speed;
					postInvalidate();
					// 30 ms per step is about 33 steps a second, so speed 1 moves roughly 33 px
					// per second.
					handler.sendEmptyMessageDelayed(1, 30);
				}
				return true;
			}
			return false;
		}
	});
}
