/*
 * Renders each Table as a grid cell showing its name and up to three badges that count its new,
 * accepted and ready orders. A stored preference can hide each badge. A shown badge with a nonzero
 * count appears as a colored circle, and a zero count leaves an empty white outline. Tapping a
 * cell opens OrdersGridDialogFragment with that table's order list, which the click handler reads
 * back from the view's tag.
 */
package com.ixrobex.tray.pos.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.dialog.OrdersGridDialogFragment;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Table;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter for tables, the model Table contains a group of orders
 */
public class TablesGridAdapter extends ArrayAdapter<Table> {

    private int resource;

    final Handler handler = new Handler();

    /**
     * Kept as a FragmentActivity because the click handler needs its support fragment manager. It
     * is also the context for the preference reads.
     */
    private FragmentActivity context;


    public TablesGridAdapter(FragmentActivity context, int resource,
                             ArrayList<Table> tables) {
        super(context, resource, tables);

        this.context = context;
        this.resource = resource;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(resource, null);
        }

        Table table = getItem(position);

        // This tag is overwritten with table.orders before the method returns, so the table itself
        // is not what the click handler finds.
        view.setTag(table);

        ((TextView) view.findViewById(R.id.name)).setText(table.name);

        // The counts restart at zero on each bind, and orders with any other status are not
        // counted. For example, two new orders and one ready order give 2, 0 and 1.
        int newCount = 0;
        int acceptedCount = 0;
        int readyCount = 0;

        // count orders per status: 0 new, 2 accepted, 3 ready
        for (Order order : table.orders) {

            switch (order.status) {
                case Order.ORDER_STATUS_NEW:
                    newCount++;
                    break;

                case Order.ORDER_STATUS_ACCEPTED:
                    acceptedCount++;
                    break;

                case Order.ORDER_STATUS_READY:
                    readyCount++;
                    break;

            }

        }

        // Each preference is read on every bind and defaults to true, so a missing setting shows
        // the badge, and a change takes effect the next time the cell is bound.
        boolean showNew = Utilities.loadPref(context, R.string.config_show_new, true);
        if (!showNew) {

            view.findViewById(R.id.new_orders).setVisibility(View.GONE);

        } else {

            // Both branches set VISIBLE, because a recycled cell may have been hidden while the
            // preference was off. The zero branch clears the text and switches to the outline, so
            // an old number and red circle don't remain.
            if (newCount > 0) {
                view.findViewById(R.id.new_orders).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.new_orders)).setText(Integer.toString(newCount));
                view.findViewById(R.id.new_orders).setBackgroundResource(R.drawable.shape_circle_red);
            } else {
                view.findViewById(R.id.new_orders).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.new_orders)).setText("");
                view.findViewById(R.id.new_orders).setBackgroundResource(R.drawable.shape_outline_white);
            }
        }

        // Same pattern as the new-order badge, with an orange circle for accepted orders.
        boolean showAccepted = Utilities.loadPref(context, R.string.config_show_in_progress, true);
        if (!showAccepted) {
            view.findViewById(R.id.accepted_orders).setVisibility(View.GONE);
        } else {


            if (acceptedCount > 0) {
                view.findViewById(R.id.accepted_orders).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.accepted_orders)).setText(Integer.toString(acceptedCount));
                view.findViewById(R.id.accepted_orders).setBackgroundResource(R.drawable.shape_circle_orange);
            } else {

                view.findViewById(R.id.accepted_orders).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.accepted_orders)).setText("");
                view.findViewById(R.id.accepted_orders).setBackgroundResource(R.drawable.shape_outline_white);

            }
        }

        // Same pattern again, with a green circle for ready orders.
        boolean showReady = Utilities.loadPref(context, R.string.config_show_ready, true);
        if (!showReady) {
            view.findViewById(R.id.ready_orders).setVisibility(View.GONE);
        } else {



            if (readyCount > 0) {
                view.findViewById(R.id.ready_orders).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.ready_orders)).setText(Integer.toString(readyCount));
                view.findViewById(R.id.ready_orders).setBackgroundResource(R.drawable.shape_circle_green);
            } else {

                view.findViewById(R.id.ready_orders).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.ready_orders)).setText("");
                view.findViewById(R.id.ready_orders).setBackgroundResource(R.drawable.shape_outline_white);

            }
        }


        // The listener casts getTag to CopyOnWriteArrayList, so table.orders must be of that type
        // or a tap throws ClassCastException.
        view.setTag(table.orders);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is read from the tapped view's tag, which was set just above for this
                // table.
                CopyOnWriteArrayList<Order> orders = (CopyOnWriteArrayList) v.getTag();

                // A new dialog is created on each tap and shown through the activity's support
                // fragment manager under the tag "ordersGridDialog".
                OrdersGridDialogFragment ordersDialog = new OrdersGridDialogFragment(orders);
                ordersDialog.show(context.getSupportFragmentManager(), "ordersGridDialog");

            }
        });



        return view;
    }
}
