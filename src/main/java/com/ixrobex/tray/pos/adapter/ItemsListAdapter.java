/*
 * Adapts a list of Items into check-box rows and writes each tick straight into that Item's
 * selected flag, so the item objects themselves hold the selection and the adapter keeps none.
 * Rows are recycled, and every getView call binds the text, the check state and a fresh listener
 * to the item now shown.
 */
package com.ixrobex.tray.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Item;

import java.util.ArrayList;

/**
 * Rows of an order's items, each with a check box. Ticking a row selects its item and unticking
 * unselects it; OrderRejectReasonDialog then reads isSelected() from itemList.
 */
public class ItemsListAdapter extends ArrayAdapter<Item> {

    private int resource;

    /** The same list the adapter shows, so selections are seen by whoever holds the items. */
    public ArrayList<Item> itemList;

    public ItemsListAdapter(Context context, int resource,
                            ArrayList<Item> items) {
        super(context, resource, items);
        this.resource = resource;
        // This is not a copy, so a caller holding the same list reads the ticks directly.
        this.itemList = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            // Only inflated when there is no row to recycle.
            view = vi.inflate(resource, null);
        }

        // Declared final so the listener below closes over this row's current item; a recycled row
        // gets a new listener for its new item.
        final Item item = getItem(position);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
        checkBox.setText(item.getName());
        // The box shows the item's own state, so a recycled row never carries another item's tick.
        checkBox.setChecked(item.isSelected());
        // A click listener, unlike a checked-change listener, fires only for the user's taps and not
        // for the setChecked above.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked() already holds the toggled state when onClick runs.
                item.setSelected(((CheckBox) v).isChecked());
            }
        });

        return view;
    }
}
