/*
 * Renders each Order as a grid cell showing its id, a colored status label and the staff name. The
 * label comes from the order status, except that new orders take it from the print status. An
 * unknown value in either switch falls through to a red "Error". Each cell is tagged with the
 * order it shows, so code holding the view can get the order back with getTag.
 */
package com.ixrobex.tray.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Order;

import java.util.ArrayList;

/**
 * Adapter for Orders object
 */
public class OrdersGridAdapter extends ArrayAdapter<Order> {

    private int resource;

    private Context context;

    public OrdersGridAdapter(Context context, int resource,
                             ArrayList<Order> orders) {
        super(context, resource, orders);
        this.resource = resource;
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(resource, null);
        }

        Order order = getItem(position);
        // The tag is reset on every call, so a recycled cell always carries the order it currently
        // displays.
        view.setTag(order);

        ((TextView) view.findViewById(R.id.order_id)).setText(order.orderId);


        String statusValue = "";
        // statusColor holds a color resource id, not a color value. Every branch below assigns it,
        // including both defaults, so the starting 0 never reaches getColor.
        int statusColor = 0;

        // Accepted and ready orders get a fixed label and color whatever their print status is.
        switch(order.status) {
            // new order: status depends on printing
            case Order.ORDER_STATUS_NEW:

                // For a new order, printStatus 0, 1 or 2 set a label and color; any other value
                // shows "Error" in red.
                switch (order.printStatus) {
                    case 0:
                        statusValue = "Not printed";
                        statusColor = R.color.tray_gray;
                        break;

                    case 1:
                        statusValue = "Printing";
                        statusColor = R.color.tray_gray;
                        break;

                    case 2:
                        statusValue = "Printed";
                        statusColor = android.R.color.holo_orange_dark;
                        break;

                    default:
                        statusValue = "Error";
                        statusColor = android.R.color.holo_red_dark;
                }
                break;

            case Order.ORDER_STATUS_ACCEPTED:
                statusValue = "Accepted";
                statusColor = android.R.color.holo_blue_dark;
                break;

            case Order.ORDER_STATUS_READY:
                statusValue = "Ready";
                statusColor = android.R.color.holo_green_dark;
                break;


            // Any status other than new, accepted or ready lands here.
            default:
                statusValue = "Error";
                statusColor = android.R.color.holo_red_dark;
        }

        TextView orderStatus = (TextView) view.findViewById(R.id.status);
        orderStatus.setText(statusValue);
        // The resource id is resolved through the stored context on each bind. The background is
        // set on every call, so a recycled cell never keeps the color of the order it showed
        // before.
        orderStatus.setBackgroundColor(context.getResources().getColor(statusColor));

        ((TextView) view.findViewById(R.id.staff)).setText(order.staffName);

        return view;

    }
}
