/*
 * Inflates layout resources and casts the root to whatever View type the caller expects.
 */
package com.weibo.cd.base.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UIHelper {

    /**
     * Attaches to the container whenever one is given.
     */
    public static <T extends View> T inflate(Context context, int id, ViewGroup container) {
        return inflate(context, id, container, container != null);
    }

    public static <T extends View> T inflate(Context context, int id) {
        return inflate(context, id, null);
    }

    public static <T extends View> T inflate(Context context, int id, ViewGroup container, boolean attach) {
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller's
        // assignment.
        return (T) LayoutInflater.from(context).inflate(id, container, attach);
    }
}
