/*
 * A CommonDialog built through a fluent Builder. The Builder collects the title, message, button
 * texts, listeners and options, then create() makes the dialog and fills its content container
 * with one kind of content, picked in order: a custom view, else the message in a scroll view,
 * else a list. The positive button goes on the left and the negative on the right, so their
 * listeners get which 0 and 1; a button without text is hidden when shown.
 */
package com.weibo.cd.base.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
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

public class MessageDialog extends CommonDialog {

	public static Builder builder(Context context) {
		return new Builder(context);
	}

	public MessageDialog(Context context, int style) {
		super(context, style);
	}

	public static class Builder {

		private Context context;

		private CharSequence title;
		private CharSequence message;
		private boolean cancelable = true;

		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;

		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;

		private BaseAdapter adapter;

		private List<CharSequence> items;
		private AdapterView.OnItemClickListener itemClickListener;
		private boolean canceledOnTouchOutside = false;
		/**
		 * -1 selects no row; ChoiceAdapter shows the row at this index disabled.
		 */
		private int selectedIndex = -1;

		/**
		 * List clicks dismiss whichever dialog this holds at click time, the one from the latest
		 * create().
		 */
		private MessageDialog dialog;
        /**
         * Gravity of the message text; setMessage without a gravity replaces it with
         * CENTER_VERTICAL | LEFT.
         */
        private int gravity = Gravity.LEFT | Gravity.TOP;
        private boolean showDivider = true;
        private View customView;
        private int customViewPadding;
        private int theme;

        public Builder(Context context, int theme) {
            this.theme = theme;
            this.context = context;
        }

        public Builder(Context context) {
            this(context, R.style.DialogStyle);
        }

		public Builder setTitle(int id) {
			return setTitle(context.getString(id));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int id, int gravity) {
			return setMessage(context.getString(id), gravity);
		}

		public Builder setMessage(CharSequence message) {
			return setMessage(message, Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}

		public Builder setMessage(CharSequence message, int gravity) {
			this.message = message;
			this.gravity = gravity;
			return this;
		}

		public Builder setPositiveButton(int id) {
			// A null listener makes the button fall back to CommonDialog's dismiss-only handler.
			return setPositiveButton(id, null);
		}

		public Builder setPositiveButton(int id, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(id), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int id) {
			return setNegativeButton(id, null);
		}

		public Builder setNegativeButton(int id, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(id), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		private void applyContentView(ViewGroup container, View content,
				int padding) {
			// Clears the container and applies the same padding on all four sides, then adds the
			// content at full width and wrapped height.
			container.removeAllViews();
			container.setPadding(padding, padding, padding, padding);
			container.addView(content, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		private void addListContent(ViewGroup container) {
			// Nothing is added when there is neither an adapter nor a non-empty item list; when
			// both are present the adapter wins.
			if (adapter == null && (items == null || items.isEmpty())) {
				return;
			}
			ListView listView = createListView();
			listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

			if (adapter != null) {
				listView.setAdapter(adapter);
			} else if (items != null && !items.isEmpty()) {
				listView.setAdapter(new ChoiceAdapter(context, items,
						selectedIndex));
			}

			applyContentView(container, listView, 0);
		}

		private void onItemClicked(AdapterView parent, View view, int position, long id) {
			// The dialog is dismissed before the item listener runs.
			dialog.dismiss();

			if (itemClickListener != null) {
				itemClickListener.onItemClick(parent, view, position, id);
			}
		}

		private ListView createListView() {
			ListView listView = (ListView) UIHelper.inflate(context,
					R.layout.dialog_list);
			listView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return listView;
		}

		private void addMessageContent(ViewGroup container) {
			ScrollView scrollView = (ScrollView) UIHelper.inflate(context,
					R.layout.dialog_message);
			scrollView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView textView = (TextView) scrollView
					.findViewById(R.id.dialog_text);
			textView.setText(message);
            textView.setGravity(gravity);
			applyContentView(container, scrollView, 0);
		}

        private void addContent(ViewGroup container) {
            // The order is custom view, then non-empty message, then list; e.g. with both a
            // message and items set, only the message appears.
            if (customView != null) {
                applyContentView(container, customView, customViewPadding);
            } else if (!TextUtils.isEmpty(message)) {
                addMessageContent(container);
            } else if (adapter != null || items != null && !items.isEmpty()) {
                addListContent(container);
            }
        }

		public MessageDialog create() {
			// Each call builds a fresh dialog from the Builder's current values.
			dialog = new MessageDialog(context, theme);
			dialog.setTitle(title);
            addContent(dialog.container);
			// Positive maps to the left button and negative to the right; null text leaves that
			// button hidden at show time.
			dialog.setLeftButton(positiveText, positiveListener);
			dialog.setRightButton(negativeText, negativeListener);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			// showDivider matters only while a title is shown, since CommonDialog hides the
			// divider when the title is empty.
			dialog.setTitleDividerVisible(showDivider);
			return dialog;
		}

	}

	static class ChoiceAdapter extends BaseListAdapter<CharSequence> {

		private int selectedIndex = -1;

		protected ChoiceAdapter(Context context, List<CharSequence> items,
				int selectedIndex) {
			super(context);
			setItems(items);
			this.selectedIndex = selectedIndex;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when it is a TextView, since the row is cast to
			// TextView below.
			if (convertView == null || !(convertView instanceof TextView)) {
				convertView = UIHelper.inflate(context, R.layout.dailog_list_item, parent, false);
			}
			TextView textView = (TextView) convertView;
			textView.setText(getItem(position));
			// The selected row is drawn disabled: with selectedIndex 2, row 2 is disabled and the
			// rest stay enabled, while -1 leaves all rows enabled.
			textView.setEnabled(selectedIndex != position);
			return convertView;
		}
	}

}
