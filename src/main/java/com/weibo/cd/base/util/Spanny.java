/*
 * SpannableStringBuilder whose append returns itself for chaining and whose appendWithSpans marks
 * just-appended text with each given span, using exclusive-exclusive flags.
 */
package com.weibo.cd.base.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class Spanny extends SpannableStringBuilder {

    private int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

    public Spanny() {
        super("");
    }

    public Spanny appendWithSpans(CharSequence text, Object... spans) {
        this.append(text);
        for (Object span : spans) {
            // The span range is the appended text: with length 5 before appending "abc", each span
            // covers 5 to 8.
            applySpan(span, this.length() - text.length(), this.length());
        }
        return this;
    }

    @Override
    public Spanny append(CharSequence text) {
        super.append(text);
        return this;
    }

    private void applySpan(Object span, int begin, int end) {
        this.setSpan(span, begin, end, flags);
    }

    public interface GetSpan {

        Object getSpan();

    }

}
