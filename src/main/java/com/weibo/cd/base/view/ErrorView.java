/*
 * Overlay that takes the place of a content view while data loads, fails or comes back empty.
 * setState and its aliases choose the panel. They hide or show the registered content view, record
 * the state and whether a tap may retry, and fill in the icon, text and progress animation of the
 * inflated container. They then show or hide this view. Taps reach the caller's listener only
 * through onClick, which filters them by state. Hiding this view with GONE resets the state to
 * STATE_NORMAL.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.weibo.cd.base.R;
import com.weibo.cd.base.util.UIHelper;

/**
 * 错误提示页
 */
public class ErrorView extends RelativeLayout implements View.OnClickListener {

	private LottieAnimationView progressView;
	private ImageView errorImage;
	private TextView messageText;
	private ImageView retryImage;
	private View container;
	
	/**
	 * Hidden while any non-normal state shows and shown again on STATE_NORMAL; when it is null
	 * there is nothing to toggle.
	 */
	private View contentView;
	
	public static final int STATE_NORMAL = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_EMPTY = 3;
	/** 是否可以重试 */
	private boolean retryEnabled = true;
	private int state = STATE_NORMAL;
	private OnClickListener clickListener;
	private CharSequence emptyText = "";
	private CharSequence errorText = "";
	/**
	 * A value of zero or less here or in errorIconRes makes showEmpty or showError use the
	 * built-in icon.
	 */
	private int emptyIconRes;//无数据图标
	private int errorIconRes;//无网络图标
	/**
	 * When non-null, loadingView, emptyView and errorView are shown in place of the inflated
	 * container for their state; otherwise the container's own children are configured.
	 */
	private View loadingView;
	private View emptyView;
	private View errorView;
	public ErrorView(Context context) {
		super(context);
		initView(context);
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ErrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context) {
		container = UIHelper.inflate(context, R.layout.vw_error_layout, this, false);
		progressView = container.findViewById(R.id.error_progress);
		errorImage = container.findViewById(R.id.error_image);
		messageText = container.findViewById(R.id.error_text);
		retryImage = container.findViewById(R.id.error_retry);
		addView(container);
		if(isInEditMode()) {
			errorImage.setImageResource(R.drawable.icon_error);
			messageText.setText(R.string.load_failed_retry);
		}
		else{
			
			// Outside the layout editor the view starts hidden, which also sets the state to
			// STATE_NORMAL. It registers itself through the superclass because the overriding
			// setOnClickListener only stores the caller's listener.
			setVisibility(GONE);
			super.setOnClickListener(this);
		}
		
	}
	public void setContentView(View view){
		this.contentView = view;
	}
	/**
	 * 获取设置的提示文字
	 */
	public CharSequence getText() {
		return messageText.getText();
	}

	/**
	 * 设置提示文字
	 */
	public ErrorView setMessage(@StringRes int resid) {
		// The text shows at once, but the next showEmpty or showError replaces it with emptyText,
		// errorText or a default string.
		messageText.setText(resid);
		messageText.setVisibility(View.VISIBLE);
		return this;
	}
	public ErrorView setText(@StringRes int resid) {
		return setMessage(resid);
	}

	/**
	 * 设置加载失败提示文字
	 */
	public ErrorView setFailedText(@StringRes int resid) {
		// Only stored; it takes effect the next time the error state is shown.
		errorText = getContext().getString(resid);
		return this;
	}
	/**
	 * 获取状态码，STATE_NORMAL表明不处于错误状态
	 */
	public int getState() {
		return state;
	}

	// setState under the names its callers use.
	public ErrorView showState(int state) {
		return setState(state);
	}

	public ErrorView changeState(int state) {
		return setState(state);
	}

	public ErrorView setErrorType(int state) {
		return setState(state);
	}

	/**
	 * 设置错误状态
	 * 
	 * @param state
	 *            当state=STATE_NORMAL(0),表明内容已正常显示
	 */
	public ErrorView setState(int state) {
		// Any value other than STATE_ERROR, STATE_LOADING or STATE_EMPTY falls to the default
		// branch and is handled as STATE_NORMAL.
		switch (state) {
			case STATE_ERROR:
				setContentVisible(View.GONE);
				this.state = STATE_ERROR;
				retryEnabled = true;
				showError();
				// The state is set before this call because making the view VISIBLE leaves it
				// untouched, whereas GONE would reset it.
				this.setVisibility(View.VISIBLE);
				break;
			case STATE_LOADING:
				setContentVisible(View.GONE);
				this.state = STATE_LOADING;
				// Loading turns retry off, so a tap while loading is dropped by onClick.
				retryEnabled = false;
				showLoading();
				this.setVisibility(View.VISIBLE);
				break;
			case STATE_EMPTY:
				setContentVisible(View.GONE);
				this.state = STATE_EMPTY;
				retryEnabled = true;
				showEmpty();
				this.setVisibility(View.VISIBLE);
				break;
			default:
				this.state = STATE_NORMAL;
				setVisibility(View.GONE);
				setContentVisible(View.VISIBLE);
		}
		return this;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Kept rather than passed to the superclass, so onClick stays the view's real listener and
		// can filter taps.
		clickListener = l;
	}

	@Override
	public void onClick(View v) {
		// Loading fails this test twice: retryEnabled is false and the state is neither empty nor
		// error.
		if (retryEnabled && clickListener != null
				&& (state == STATE_EMPTY || state == STATE_ERROR)) {//只有错误和空状态可以重试
			clickListener.onClick(v);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Reached from setState's default branch and from initView too, so both end with the state
		// at STATE_NORMAL.
		if (visibility == View.GONE) {
			state = STATE_NORMAL;
		}
		super.setVisibility(visibility);
	}
	public void setContentVisible(int visibility){
		if(null!=contentView){
			contentView.setVisibility(visibility);
		}
	}
	private void hideLoadingView(){
		if(null!=loadingView){
			loadingView.setVisibility(View.GONE);
		}
	}
	private void hideEmptyView(){
		if(null!=emptyView){
			emptyView.setVisibility(View.GONE);
		}
	}
	private void hideErrorView(){
		if(null!=errorView){
			errorView.setVisibility(View.GONE);
		}
	}
	/**
	 * 显示loading
	 */
	private void showLoading() {
		hideEmptyView();
		hideErrorView();
		if(null!=loadingView){
			loadingView.setVisibility(View.VISIBLE);
			container.setVisibility(View.GONE);
		}
		else{
			// The animation starts from progress 1 and plays; showEmpty and showError pause it
			// when they take over.
			progressView.setProgress(1);
			progressView.playAnimation();
			progressView.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.GONE);
			errorImage.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
			retryImage.setVisibility(View.GONE);
		}
		
	}

	/**
	 * 显示空内容
	 */
	private void showEmpty() {
		hideErrorView();
		hideLoadingView();
		if(null!=emptyView){
			emptyView.setVisibility(View.VISIBLE);
			container.setVisibility(View.GONE);
		}
		else{
			// A positive emptyIconRes wins over icon_empty, and an empty emptyText falls back to
			// R.string.empty_text.
			if(emptyIconRes>0){
				errorImage.setImageResource(emptyIconRes);
			}
			else{
				errorImage.setImageResource(R.drawable.icon_empty);
			}
			if(!TextUtils.isEmpty(emptyText)) {
				messageText.setText(emptyText);
				messageText.setVisibility(View.VISIBLE);
			}
			else{
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(R.string.empty_text);
			}
			
			progressView.pauseAnimation();
			progressView.setVisibility(View.GONE);
			errorImage.setVisibility(View.VISIBLE);
			container.setVisibility(View.VISIBLE);
			// The retry image stays hidden in every state; a retry comes from tapping this view
			// itself.
			retryImage.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 显示错误
	 */
	private void showError() {
		hideEmptyView();
		hideLoadingView();
		if(null!=errorView){
			errorView.setVisibility(View.VISIBLE);
			container.setVisibility(View.GONE);
		}
		else{
			// Same selection as in showEmpty: a positive errorIconRes or else icon_error, then
			// errorText or else R.string.load_failed_retry.
			if(errorIconRes>0){
				errorImage.setImageResource(errorIconRes);
			}
			else{
				errorImage.setImageResource(R.drawable.icon_error);
			}
			if(!TextUtils.isEmpty(errorText)) {
				messageText.setText(errorText);
				messageText.setVisibility(View.VISIBLE);
			}
			else{
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(R.string.load_failed_retry);
			}
			
			progressView.pauseAnimation();
			progressView.setVisibility(View.GONE);
			errorImage.setVisibility(View.VISIBLE);
			container.setVisibility(View.VISIBLE);
			retryImage.setVisibility(View.GONE);
		}
		
	}

}
