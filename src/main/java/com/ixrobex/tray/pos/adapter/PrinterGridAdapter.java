/*
 * Turns a list of Printer objects into grid cells that show each printer's name, inflating a new
 * cell only when the grid has none to recycle. The printer is stored as the cell's tag so a tap
 * handler can recover it from the view alone, without looking up a position.
 */
package com.ixrobex.tray.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Printer;

import java.util.ArrayList;

/**
 * Grid cells for PrinterSelectDialog: one cell per printer showing its name. Each cell is tagged
 * with its Printer, which the dialog reads back on a tap.
 */
public class PrinterGridAdapter extends ArrayAdapter<Printer> {

    private int resource;

    public PrinterGridAdapter(Context context, int resource,
                              ArrayList<Printer> printers) {
        super(context, resource, printers);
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

        Printer printer = getItem(position);
        // A recycled cell gets the tag of the printer it now shows.
        view.setTag(printer);

        ((TextView) view.findViewById(R.id.name)).setText(printer.name);

        return view;
    }
}
