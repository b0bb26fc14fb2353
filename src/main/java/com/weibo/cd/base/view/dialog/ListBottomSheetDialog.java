/*
 * A bottom sheet listing text items, each with its own text colour, above a cancel button. Tapping
 * an item, the cancel button or the sheet's root view dismisses the sheet, and item taps then go
 * on to the registered item listener. Items live in ItemAdapter: setItems replaces them all and
 * addItem rebuilds the list with one more, and the setters return this so calls can be chained.
 */
package com.weibo.cd.base.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.cd.base.R;
import com.weibo.cd.base.adapter.BaseListAdapter;
import com.weibo.cd.base.util.UIHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListBottomSheetDialog extends BottomSheetDialog {

    /**
     * Assigned inside createContentView, which runs during the super constructor; it has no
     * initializer, so that assignment survives.
     */
    private ItemAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;

    public ListBottomSheetDialog(Context context) {
        super(context);
    }

    /**
     * The bottom button reads cancelText and, besides closing the sheet, runs onCancel.
     */
    public ListBottomSheetDialog(Context context, int cancelText, Runnable onCancel) {
        super(context);
        TextView cancel = contentView.findViewById(R.id.dialog_cancel);
        cancel.setText(cancelText);
        // Replaces the click listener that createContentView put on the same button; the sheet
        // starts dismissing before onCancel runs.
        cancel.setOnClickListener(v -> {
            dismiss();
            onCancel.run();
        });
    }

    @Override
    public View createContentView(Context context) {
        View contentView = UIHelper.inflate(context, R.layout.dialog_bottom_sheet);
        // A click on the sheet's root view itself closes the sheet.
        contentView.setOnClickListener(v -> onOutsideClick(v));
        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(v -> onCancelClick(v));
        // getContext() already works here, because Dialog's constructor has finished before
        // createContentView is called.
        adapter = new ItemAdapter(getContext());
        ListView listView = contentView.findViewById(R.id.dialog_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
        return contentView;
    }

    private void onOutsideClick(View view) {
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // Dismiss only starts the exit animation, so the item listener runs while the sheet is
        // still animating out.
        dismiss();
        if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    public ListBottomSheetDialog setItems(List<Item> items) {
        adapter.setItems(items);
        return this;
    }

    public ListBottomSheetDialog setItems(String... items) {
        List<Item> itemList = new ArrayList<>();

        for (String text : items) {
            Item item = new Item();
            item.text = text;
            itemList.add(item);
        }

        adapter.setItems(itemList);
        return this;
    }

    public ListBottomSheetDialog addItem(String item, int color) {
        // Copies the current items into a new list and appends one, e.g. two items become three,
        // then hands the whole list to setItems.
        List<Item> itemList = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            itemList.add(adapter.getItem(i));
        }
        Item newItem = new Item();
        newItem.text = item;
        newItem.textColor = color;
        itemList.add(newItem);

        adapter.setItems(itemList);
        return this;
    }

    public ListBottomSheetDialog setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    class ItemAdapter extends BaseListAdapter<Item> {

        ItemAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row is reused only when it carries a ViewHolder tag; otherwise a new row
            // is inflated and its holder tags it in its constructor.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = UIHelper.inflate(context, R.layout.dialog_bottom_sheet_item, parent, false);
                holder = new ViewHolder(convertView);
            }

            Item item = getItem(position);
            holder.textView.setText(item.text);
            // Colour is set on every bind, so a recycled row never keeps the previous item's
            // colour.
            holder.textView.setTextColor(item.textColor);
            return convertView;
        }

        private class ViewHolder {
            TextView textView;
            private ViewHolder(View view) {
                textView = view.findViewById(R.id.text);
                view.setTag(this);
            }
        }
    }

    public static class Item implements Serializable {
        public Item() {
        }

        public Item(String text) {
            this.text = text;
        }

        public String text;
        /**
         * The default -1 goes straight to setTextColor as an ARGB int, which is opaque white.
         */
        public int textColor = -1;
    }

}
