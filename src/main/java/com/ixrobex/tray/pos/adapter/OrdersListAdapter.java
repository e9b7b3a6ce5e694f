/*
 * Binds orders to list rows by handing each row's content to Order.updateView, then highlighting
 * the row whose order location matches a remembered selection. The selection is a single string
 * set in the constructor and changed through selectOrder or clearOrder. Those methods only change
 * the field, so the highlight moves the next time the list asks for views.
 */
package com.ixrobex.tray.pos.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Order;

import java.util.ArrayList;

/**
 * Adapter for the orders list
 */
public class OrdersListAdapter extends ArrayAdapter<Order> {

    final Handler handler = new Handler();

    private int resource;
    private LayoutInflater  mInflater;
    private TrayApplication mApp;
    private View.OnClickListener listener;


    /**
     * Compared against each order's orderLocation in getView. Null means no row gets the
     * highlight.
     */
    private String mSelectedLocation;

    public OrdersListAdapter(TrayApplication context, LayoutInflater inflater, int resource,
                             ArrayList<Order> orders, View.OnClickListener listener, String selectedOrder) {
        super(context, resource, orders);
        this.resource = resource;
        this.mApp = context;
        this.mInflater = inflater;
        this.listener = listener;
        this.mSelectedLocation = selectedOrder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(resource, null);
        }

        Order order = getItem(position);

        // updateView receives the recycled or freshly inflated row and returns a view, and that
        // returned view is the one used from here on.
        view = order.updateView(mApp, mInflater, view);

        // The highlight needs both strings to be non-null and equal. For example, a selection of
        // "T4" turns blue only the rows whose orderLocation is "T4".
        if (mSelectedLocation != null && order.orderLocation != null && mSelectedLocation.equals(order.orderLocation)) {
          view.findViewById(R.id.view_order_background).setBackgroundResource(R.color.blue);
        }

        view.setTag(order);


        return view;
    }

    /**
     * Stores the string that getView compares with orderLocation. Nothing is redrawn here.
     */
    public void selectOrder(String orderid) {
        mSelectedLocation = orderid;
    }

    public void clearOrder() {
        mSelectedLocation = null;
    }

}
