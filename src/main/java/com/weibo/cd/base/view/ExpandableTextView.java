/*
 * Text block that toggles between two heights with an animation when the text, its button or the
 * layout is tapped. Each handled layout records the text's line count and forces another measure.
 * That measure decides whether the button is needed and computes collapsedHeight, with the text
 * capped at maxExpandLines. While expanded is true it also computes expandedHeight, with the text
 * capped at maxCollapsedLines. onClick flips expanded and runs ExpandAnimation from the current
 * height to the matching stored height, resizing the layout each frame. setText resets the sizes
 * and schedules a new measurement.
 */
package com.weibo.cd.base.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.cd.base.R;

/**
 * Expandable text view. Text (max lines are loaded from the maxCollapsedLines attribute)
 * can be expanded and collapsed with animation if needed.
 */
public class ExpandableTextView extends RelativeLayout implements View.OnClickListener {
    protected TextView textView;
    protected ImageButton expandButton;

    /**
     * Defaults from initAttributes are 2 here, 5 for maxExpandLines and 300 ms for animDuration.
     */
    private int maxCollapsedLines;

    private int maxExpandLines;

    /**
     * Height of this layout minus the text view's height, read after layout; it is subtracted from
     * each animated height to give the text's max height.
     */
    private int heightOffset;

    private Drawable expandDrawable;

    private Drawable collapseDrawable;

    private int animDuration;

    /**
     * True from the start of a toggle animation until it ends; meanwhile further toggles are
     * ignored and child touches are intercepted.
     */
    private boolean animating;

    private OnExpandStateChangeListener expandStateListener;

    private SparseBooleanArray expandStates;

    /**
     * Set by onLayout and setText; the next onMeasure does the line-based sizing once and clears
     * it.
     */
    private boolean needsMeasure;

    private int expandedHeight;

    private int collapsedHeight;

    // por defecto esta versión es la expandida
    private boolean expanded = true;

    private int position;

    /**
     * Read in onLayout and compared with maxCollapsedLines in onMeasure to decide whether the
     * button shows.
     */
    private int lineCount = 0;

    boolean skipLayout = false;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    @Override
    public void onClick(View v) {
        // Taps during an animation, or while the button is hidden because the text fits in
        // maxCollapsedLines, are ignored.
        if (animating) {
            return;
        }

        // si el botón no está visible no se hace nada al pulsar
        if (expandButton.getVisibility() != View.VISIBLE) {
            return;
        }

        expanded = !expanded;
        expandButton.setImageDrawable(expanded ? expandDrawable : collapseDrawable);
        if (expandStates != null) {
            expandStates.put(position, expanded);
        }
        animating = true;

        Animation animation;
        if (expanded) {
            // The animation starts from the current height, so a toggle runs from where the view
            // stands. Example: 20 px lines, no padding, 8 lines and default limits give a
            // collapsedHeight of 100 and an expandedHeight of 40.
            animation = new ExpandAnimation(this, getHeight(), expandedHeight);
        } else {
            animation = new ExpandAnimation(this, getHeight(), collapsedHeight);
        }
        // Keeps the last frame applied until onAnimationEnd clears it, by which time the layout
        // params already hold the end height.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearAnimation();
                animating = false;
                if (expandStateListener != null) {
                    // The listener gets !expanded, so it is told true when the view moved to
                    // collapsedHeight and false when it moved to expandedHeight.
                    expandStateListener.onExpandStateChanged(textView, !expanded);
                }
            }
        });

        clearAnimation();

        startAnimation(animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // intercept touches while the animation is running
        return animating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Set by the previous call, so this pass only clears it and the forced measure below does
        // not start another round on the next layout.
        if (skipLayout) {

            skipLayout = false;
            return;
        }
        lineCount = textView.getLineCount();

        skipLayout = true;
        needsMeasure = true;
        // The forced measure runs with needsMeasure set, so onMeasure takes the line-based path.
        measure(MeasureSpec.AT_MOST, MeasureSpec.AT_MOST);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no pending re-measure, or while hidden, this is a plain RelativeLayout measure.
        if (!needsMeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        needsMeasure = false;
        expandButton.setVisibility(GONE);

        // Measuring first with up to maxExpandLines lets calculateCollapsedHeight read line tops
        // for up to that many lines.
        textView.setMaxLines(maxExpandLines);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // si no supera maxCollapsedLines no hace falta el botón
        if (lineCount <= maxCollapsedLines) {
            return;
        }

        // Now that the text is measured we can calculate the height of the
        // text while collapsed

        int h = calculateCollapsedHeight(textView);
        // A zero result keeps the previous collapsedHeight.
        if (h != 0)
            collapsedHeight = h;
        if (expanded) {
            // While expanded is true the text is cut to maxCollapsedLines before the second
            // measure.
            textView.setMaxLines(maxCollapsedLines);
        }

        // Re-measure with new setup
        expandButton.setVisibility(VISIBLE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (expanded) {
            // Posted so heightOffset is read after this layout completes, when both heights are
            // final.
            textView.post(this::updateHeightOffset);
            int lC = textView.getLineCount();
            // Example: maxCollapsedLines 2 with 8 lines takes getLineTop(2), the bottom of the
            // second line, plus this view's vertical padding.
            int realLines = maxCollapsedLines <= lC ? maxCollapsedLines : lC;
            expandedHeight = textView.getLayout().getLineTop(realLines) + getPaddingTop() + getPaddingBottom();
        }
    }

    private void updateHeightOffset() {
        heightOffset = getHeight() - textView.getHeight();
    }

    public void setOnExpandStateChangeListener(
            @Nullable OnExpandStateChangeListener listener) {
        expandStateListener = listener;
    }

    public void setText(@Nullable CharSequence text) {
        needsMeasure = true;
        // Clears any max height left by ExpandAnimation and returns the layout to wrap content, so
        // the new text is measured at full size.
        textView.setMaxHeight(Integer.MAX_VALUE);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        textView.setText(text);
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

    }

    @Nullable
    public CharSequence getText() {
        if (textView == null) {
            return "";
        }
        return textView.getText();
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.ExpandableTextView);

        maxCollapsedLines = attributes.getInt(
                R.styleable.ExpandableTextView_maxCollapsedLines, 2);
        maxExpandLines = attributes.getInt(
                R.styleable.ExpandableTextView_maxExpandLines, 5);

        animDuration = attributes.getInt(
                R.styleable.ExpandableTextView_animDuration, 300);

        expandDrawable = attributes
                .getDrawable(R.styleable.ExpandableTextView_expandDrawable);
        collapseDrawable = attributes
                .getDrawable(R.styleable.ExpandableTextView_collapseDrawable);

        if (expandDrawable == null) {
            expandDrawable = getDrawableCompat(getContext(),
                    R.drawable.personal_arrow_up);
        }
        if (collapseDrawable == null) {
            collapseDrawable = getDrawableCompat(getContext(),
                    R.drawable.personal_arrow_down);
        }

        // Recycled after the last read. The view then stays GONE until setText gives it non-empty
        // text.
        attributes.recycle();

        // se inicia sin visibilidad
        setVisibility(GONE);
    }

    /**
     * R.id.expandable_text and R.id.expand_collapse must be included in
     * layout xml in order to functionality to work properly.
     */
    private void initViews() {
        textView = findViewById(R.id.expandable_text);
        // The text, the button and the layout share onClick, so a tap on any of them toggles.
        textView.setOnClickListener(this);
        expandButton = findViewById(R.id.expand_collapse);
        expandButton.setImageDrawable(expanded ? expandDrawable
                : collapseDrawable);
        expandButton.setOnClickListener(this);
        setOnClickListener(this);
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableCompat(@NonNull Context context,
                                              @DrawableRes int drawableRes) {
        Resources res = context.getResources();

        if (isLollipopOrLater()) {
            return res.getDrawable(drawableRes, context.getTheme());
        } else {
            return res.getDrawable(drawableRes);
        }
    }

    private int calculateCollapsedHeight(@NonNull TextView textView) {
        int lC = textView.getLineCount();
        // Takes the smaller of lineCount and the current line count, caps it at getMaxLines and
        // reads that line's top. Example: lineCount 8, current count 5 and maxLines 5 give
        // getLineTop(5).
        int nHeight = lineCount > lC ? textView.getLayout().getLineTop(lC > textView.getMaxLines() ? textView.getMaxLines() : lC) : textView.getLayout().getLineTop(lineCount > textView.getMaxLines() ? textView.getMaxLines() : lineCount);

        // Adds the text view's compound padding and this layout's padding to get the height of the
        // whole view.
        return nHeight + textView.getCompoundPaddingTop()
                + textView.getCompoundPaddingBottom() + getPaddingBottom() + getPaddingTop();
    }

    /**
     * Listener for callbacks on events related to the expand state changes.
     */
    public interface OnExpandStateChangeListener {
        /**
         * Called when the expand state of the text changes.
         *
         * @param textView The textView related to the event.
         * @param isExpanded The new state of ExpandableTextView.
         */
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    /**
     * Inner class that reads animDuration, textView and heightOffset from the enclosing view.
     */
    class ExpandAnimation extends Animation {
        private final int startHeight;

        private final int endHeight;

        private final View target;

        ExpandAnimation(final View view, final int startHeight,
                        final int endHeight) {
            target = view;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            this.setDuration(animDuration);

        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            // Linear blend: start 120 and end 60 at interpolatedTime 0.5 give 90.
            final int newHeight = (int) (startHeight + (endHeight - startHeight)
                    * interpolatedTime);
            // The text's max height follows each frame minus heightOffset, so the text is clipped
            // in step with the layout.
            textView.setMaxHeight(newHeight - heightOffset);
            target.getLayoutParams().height = newHeight;
            target.requestLayout();
        }

        @Override
        public void initialize(final int width, final int height,
                               final int parentWidth, final int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
