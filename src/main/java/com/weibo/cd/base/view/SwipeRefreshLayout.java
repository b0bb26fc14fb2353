package com.weibo.cd.base.view;

import android.content.Context;
import android.util.AttributeSet;

import com.weibo.cd.base.util.DensityUtils;

/**
 * The support library's pull-to-refresh layout, plus a one-argument spinner offset for pages whose
 * title bar lies over the list.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    // the support layout's resting place of the pulled spinner, below its start offset
    private static final int SPINNER_TARGET_DP = 64;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the spinner's start and end offsets down by offsetDp dp.
     */
    public void setProgressViewOffset(int offsetDp) {
        int offset = DensityUtils.dpToPx(offsetDp);
        // The spinner starts one circle diameter above the offset line, so it is hidden there, and
        // rests 64 dp below it. E.g. at 2 px per dp, offset 48 dp with a 40 dp circle gives a
        // start of 16 px and an end of 224 px. false keeps the spinner's size unchanged.
        setProgressViewOffset(false, offset - getProgressCircleDiameter(), offset + DensityUtils.dpToPx(SPINNER_TARGET_DP));
    }

    public interface OnRefreshListener extends android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
    }
}
