/*
 * Shows short text messages with an optional icon, built from one layout. Every overload funnels
 * into show(content, iconRes, duration). When app notifications are enabled, that method uses one
 * reused system Toast; otherwise it uses a WindowToast.
 */
package com.weibo.cd.base.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.cd.base.BaseApplication;
import com.weibo.cd.base.R;
import com.weibo.cd.base.view.WindowToast;

public class ToastUtils {

    /**
     * Read once when the class is initialized, so BaseApplication.instance has to be set before
     * ToastUtils is first used.
     */
    private static Context context = BaseApplication.instance;

    /**
     * Single Toast reused by every showView call; each call replaces its view, duration and
     * gravity.
     */
    private static Toast toast;

    private static WindowToast buildToast(int iconRes, String content) {
        View view = buildView(iconRes, content);
        WindowToast toast = new WindowToast(context);
        toast.setView(view);
        return toast;
    }

    private static View buildView(int iconRes, String content) {
        View view = UIHelper.inflate(context, R.layout.vw_toast);
        TextView contentView = view.findViewById(R.id.toast_text);
        contentView.setText(content);
        ImageView iconView = view.findViewById(R.id.toast_icon);
        // Zero or a negative id hides the icon, and zero is what the overloads without an icon
        // pass.
        if (iconRes > 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        return view;
    }

    public static void show(int resId) {
        show(context.getString(resId));
    }

    public static void show(String content) {
        show(content, 0, 0);
    }

    public static void show(int resId, int iconRes) {
        show(context.getString(resId), iconRes);
    }

    public static void show(String content, int iconRes) {
        show(content, iconRes, 0);
    }

    /**
     * Duration 0 equals Toast.LENGTH_SHORT, the value the shorter overloads pass.
     */
    public static void show(String content, int iconRes, int duration) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (NotificationManagerCompat.from(BaseApplication.instance).areNotificationsEnabled()) {
            showView(buildView(iconRes, content), duration);
        } else {
            WindowToast toast = buildToast(iconRes, content);
            toast.setDuration(duration);
            toast.show();
        }
    }

    // The same calls under the names most callers use.
    public static void showToast(int resId) {
        show(resId);
    }

    public static void showToast(String content) {
        show(content);
    }

    public static void showToast(int resId, int iconRes) {
        show(resId, iconRes);
    }

    public static void showToast(String content, int iconRes) {
        show(content, iconRes);
    }

    public static void showToast(String content, int iconRes, int duration) {
        show(content, iconRes, duration);
    }

    public static void showWithIcon(int resId, int iconRes) {
        show(resId, iconRes);
    }

    /**
     * Always centred, whatever view the caller passes.
     */
    public static void showView(View view, int duration) {
        if (toast == null) {
            toast = new Toast(context);
        }
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Any failure while showing is logged rather than passed to the caller.
        try {
            toast.show();
        } catch (Throwable e) {
            Logger.logWarn(e);
        }
    }

}
