/*
 * Turns a list of Staff objects into grid cells that show each member's name, inflating a new cell
 * only when the grid has none to recycle. The member is stored as the cell's tag so a tap handler
 * can recover it from the view alone, without looking up a position.
 */
package com.ixrobex.tray.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Staff;

import java.util.ArrayList;

/**
 * Grid cells for StaffGridDialog: one cell per staff member showing the name. Each cell is tagged
 * with its Staff, which the dialog reads back on a tap.
 */
public class StaffGridAdapter extends ArrayAdapter<Staff> {

    private int resource;

    public StaffGridAdapter(Context context, int resource,
                            ArrayList<Staff> staffList) {
        super(context, resource, staffList);
        // The layout getView inflates for each new cell.
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A recycled cell is reused as it is, and only its tag and name are rebound.
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(resource, null);
        }

        Staff staff = getItem(position);
        // A recycled cell gets the tag of the staff member it now shows.
        view.setTag(staff);

        ((TextView) view.findViewById(R.id.name)).setText(staff.getName());

        return view;
    }
}
