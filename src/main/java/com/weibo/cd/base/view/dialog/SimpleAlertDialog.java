/*
 * Builds configured dialogs through a fluent Builder whose setters only record values. build
 * creates a new dialog and applies the title and its gravity. It fills the container with one kind
 * of content, wires both buttons, and sets cancel and auto-dismiss behavior. Content is picked in
 * order: a custom view, else a non-empty message in a scrolling text view, else a list from an
 * adapter or from plain items shown by SimpleListAdapter. Tapping a list item dismisses the dialog
 * before forwarding to the item listener.
 */
package com.weibo.cd.base.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weibo.cd.base.R;
import com.weibo.cd.base.adapter.BaseListAdapter;
import com.weibo.cd.base.util.UIHelper;

import java.util.List;

public class SimpleAlertDialog extends BaseDialog {

    public static Builder createBuilder(Context context) {
        return new Builder(context);
    }

    public SimpleAlertDialog(Context context, @StyleRes int theme) {
        super(context, theme);
    }

    public static class Builder {

        // comman
        private Context context;
        /**
         * Item clicks read this field when they fire, so they act on whichever dialog build
         * created most recently.
         */
        private SimpleAlertDialog dialog;

        private int styleRes;
        private CharSequence title;
        /**
         * NO_GRAVITY leaves the layout's title gravity unchanged.
         */
        private int titleGravity = Gravity.NO_GRAVITY;

        private CharSequence leftButtonText;
        private DialogInterface.OnClickListener leftButtonListener;
        private CharSequence rightButtonText;
        private DialogInterface.OnClickListener rightButtonListener;

        // message
        private CharSequence message;
        private int messageGravity = Gravity.LEFT | Gravity.TOP;

        // list
        private AdapterView.OnItemClickListener itemClickListener;
        private BaseAdapter adapter;
        private List<CharSequence> items;
        /**
         * Index of the plain-list item shown disabled; -1 leaves every item enabled.
         */
        private int selectedIndex = -1;

        // custom
        private View customView;
        /**
         * Applied equally to all four sides of container when a custom view is used.
         */
        private int customPadding;

        // specified
        private boolean cancelable = true;
        /**
         * No setter exists in this builder, so built dialogs keep this false.
         */
        private boolean canceledOnTouchOutside = false;
        /**
         * On by default, so a button with its own listener also closes the dialog after running
         * it.
         */
        private boolean autoDismiss = true;

        public Builder(Context context){
            this(context, R.style.Dialog_Alert);
        }

        public Builder(Context context, @StyleRes int styleRes) {
            this.styleRes = styleRes;
            this.context = context;
        }

        // comman
        public Builder setTitle(int titleRes) {
            CharSequence title = context.getString(titleRes);
            return setTitle(title);
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Only this overload records a title gravity; the others leave the current value.
         */
        public Builder setTitle(int titleRes, int gravity) {
            titleGravity = gravity;
            return setTitle(titleRes);
        }

        /**
         * Clears container first, so any earlier content is replaced.
         */
        private void applyCustomView(ViewGroup container, View view, int padding) {
            container.removeAllViews();
            container.setPadding(padding, padding, padding, padding);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(view, params);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        // message
        public Builder setMessage(int messageRes, int gravity) {
            CharSequence text = context.getString(messageRes);
            return setMessage(text, gravity);
        }

        public Builder setMessage(CharSequence message) {
            // The single-argument form uses left, vertically centered gravity.
            return setMessage(message, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        public Builder setMessage(CharSequence message, int gravity) {
            this.message = message;
            this.messageGravity = gravity;
            return this;
        }

        private void attachMessageView(ViewGroup container) {
            ScrollView scrollView = (ScrollView) UIHelper.inflate(context, R.layout.dialog_message);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.setLayoutParams(params);

            TextView textView = scrollView.findViewById(R.id.dialog_text);
            textView.setText(message);
            textView.setGravity(messageGravity);

            applyCustomView(container, scrollView, 0);
        }

        // list
        private void attachListView(ViewGroup container) {
            if (adapter != null || (items != null && !items.isEmpty())) {
                ListView listView = createListView();

                listView.setOnItemClickListener((parent, v, p, i) -> onItemClick(parent, v, p, i));

                // When both an adapter and items are set, the adapter wins.
                if (adapter != null) {
                    listView.setAdapter(adapter);
                } else if (items != null && !items.isEmpty()) {
                    listView.setAdapter(new SimpleListAdapter(context, items, selectedIndex));
                }

                applyCustomView(container, listView, 0);
            }
        }

        private void onItemClick(AdapterView parent, View v, int p, long id) {
            // The dialog closes before the listener runs, whatever autoDismiss is set to.
            dialog.dismiss();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(parent, v, p, id);
            }
        }

        private ListView createListView() {
            ListView listView = (ListView) UIHelper.inflate(context, R.layout.dialog_list);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            listView.setLayoutParams(params);
            return listView;
        }

        // custom
        private void attachContent(ViewGroup container) {
            // An empty message counts as absent, so the list is used instead when one is
            // available.
            if (customView != null) {
                applyCustomView(container, customView, customPadding);
            } else if (!TextUtils.isEmpty(message)) {
                attachMessageView(container);
            } else if (adapter != null || (items != null && !items.isEmpty())) {
                attachListView(container);
            }
        }

        // left button
        public Builder setLeftButton(int textRes) {
            // A null listener makes the click fall back to BaseDialog's default, which dismisses.
            return setLeftButton(textRes, null);
        }

        public Builder setLeftButton(int textRes, DialogInterface.OnClickListener listener) {
            CharSequence text = context.getString(textRes);
            return setLeftButton(text, listener);
        }

        public Builder setLeftButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.leftButtonText = text;
            this.leftButtonListener = listener;
            return this;
        }

        // right button
        public Builder setRightButton(int textRes, DialogInterface.OnClickListener listener) {
            CharSequence text = context.getString(textRes);
            return setRightButton(text, listener);
        }

        public Builder setRightButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.rightButtonText = text;
            this.rightButtonListener = listener;
            return this;
        }

        // build
        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public SimpleAlertDialog create() {
            return build();
        }

        public SimpleAlertDialog build() {
            // Each call makes a fresh dialog from the current settings, so one builder can produce
            // several.
            dialog = new SimpleAlertDialog(context, styleRes);

            // title
            dialog.setTitle(title);
            // The title view is looked up by id after construction, and gravity is set only when
            // one was recorded.
            if (titleGravity != Gravity.NO_GRAVITY) {
                ((TextView) dialog.findViewById(R.id.dialog_title)).setGravity(titleGravity);
            }

            // content
            attachContent(dialog.container);

            // left button
            dialog.setLeftButton(leftButtonText, leftButtonListener);

            // right button
            dialog.setRightButton(rightButtonText, rightButtonListener);

            // dialog setting
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            // auto dismiss
            dialog.setAutoDismiss(autoDismiss);
            // Buttons without text still get click handlers, but BaseDialog hides them when the
            // dialog is shown.
            return dialog;
        }
    }

    static class SimpleListAdapter extends BaseListAdapter<CharSequence> {

        /**
         * -1 means no row is disabled.
         */
        private int selectedIndex = -1;

        protected SimpleListAdapter(Context context, List<CharSequence> items, int selectedIndex) {
            super(context);
            setItems(items);
            this.selectedIndex = selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is a TextView, since it is cast to one below.
            if (convertView == null || !(convertView instanceof TextView)) {
                convertView = UIHelper.inflate(context, R.layout.dailog_list_item, parent, false);
            }

            TextView textView = (TextView) convertView;
            textView.setText(getItem(position));
            // Only the selected row is disabled. For example, selectedIndex 2 disables just the
            // third row.
            textView.setEnabled(selectedIndex != position);

            return convertView;
        }
    }
}
