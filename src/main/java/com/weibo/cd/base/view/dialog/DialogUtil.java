/*
 * Shows dialogs whether or not a live activity is on top. show() asks the application for its top
 * activity and, when it is neither finishing nor destroyed, hosts the dialog in a
 * GlobalDialogFragment committed with state loss allowed; otherwise it sets the dialog's window to
 * an overlay type picked by API level and shows it directly. isValid tells whether the activity
 * behind a dialog's context can still show it.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.weibo.cd.base.BaseActivity;
import com.weibo.cd.base.BaseApplication;
import com.weibo.cd.base.util.Logger;

import java.lang.reflect.Field;

/**
 * 界面中的框
 */
public class DialogUtil {

    /**
     * 展示dialog
     * @param dialog Dialog
     */
    public static boolean show(Dialog dialog) {
        BaseActivity activity = BaseApplication.instance.getTopActivity();
        try {
            // Any Throwable from either path is logged and becomes a false result; true means only
            // that no exception escaped.
            if(activity != null && !activity.isFinishing() && !activity.isDestroy()){
                showInActivity(activity,dialog);
            }else {
                // KITKAT and above use TYPE_TOAST, older releases TYPE_SYSTEM_ALERT; in both
                // helpers the type is set before dialog.show().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    showOverlayDialog(dialog); // TYPE_TOAST 4.4以上
                } else {
                    showSystemAlertDialog(dialog); // TYPE_SYSTEM_ALERT 4.4以下
                }
            }
            return true;
        } catch (Throwable e) {
            Logger.logWarn(e);
        }
        return false;
    }

    /**
     * A dialog can still be shown or dismissed while the activity it was made for is alive.
     */
    public static boolean isValid(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps ContextWrapper layers until an Activity or a non-wrapper context is reached;
        // e.g. a ContextThemeWrapper around an activity resolves to that activity.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A BaseActivity is also checked for its destroyed state through isDestroy; a plain
        // Activity is checked only for finishing, and a context that is no activity counts as
        // valid.
        if (context instanceof BaseActivity) {
            return !((BaseActivity) context).isFinishing() && !((BaseActivity) context).isDestroy();
        }
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    private static void showInActivity(Activity activity, Dialog dialog){
        // The dialog goes to the fragment through a plain field, not through arguments, so it
        // lives only in this fragment instance.
        GlobalDialogFragment fragment = new GlobalDialogFragment();
        fragment.dialog = dialog;
        fragment.showAllowingStateLoss(activity.getFragmentManager(),"GlobalDialog");
    }

    private static void showOverlayDialog(Dialog dialog) {
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        dialog.show();
    }

    private static void showSystemAlertDialog(Dialog dialog) {
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    public static class GlobalDialogFragment extends DialogFragment{

        public Dialog dialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment restored with its recreated activity has no dialog (the field is not
            // saved): it goes, instead of showing nothing.
            if (dialog == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns the injected dialog.
            return dialog;
        }

        public void showAllowingStateLoss(FragmentManager manager, String tag) {
            try {
                // Sets DialogFragment's private shown-state flags by reflection, because this
                // method adds the fragment itself instead of going through show(); if reflection
                // fails, the error is logged and the fragment is still added.
                Field field = DialogFragment.class.getDeclaredField("mDismissed");
                field.setAccessible(true);
                field.set(this,false);
                Field field2 = DialogFragment.class.getDeclaredField("mShownByMe");
                field2.setAccessible(true);
                field2.set(this,true);
            } catch (Exception e) {
                Logger.logError(e);
            }
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Commits even after the activity has saved its state, where a plain commit() throws.
            ft.commitAllowingStateLoss();
        }
    }
}
