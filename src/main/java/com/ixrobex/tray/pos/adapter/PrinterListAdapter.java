/*
 * Shows printers as rows, each with its name plus a connection hint, an online or alert indicator,
 * and edit and delete controls. A view holder stored as the view's tag lets recycled rows reuse
 * the name and button lookups. Clicks on edit and delete call the empty protected hooks
 * editPrinter and deletePrinter, which a subclass overrides to act on that row's printer.
 */
package com.ixrobex.tray.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Printer;

import java.util.ArrayList;

/**
 * Adapter for the printer list
 */
public class PrinterListAdapter extends ArrayAdapter<Printer> {

	/**
	 * When false, the edit control is hidden on every row while the delete control stays visible.
	 * The flag never changes after construction, so a hidden control never has to be shown again
	 * on a recycled row.
	 */
	private boolean isEditable;
	ImageView editButton;
    Button deleteButton;
	Context context;

	public PrinterListAdapter(Context context, int resourceID,
			ArrayList<Printer> printerList, boolean isEditable) {
		super(context, resourceID, printerList);
		this.isEditable = isEditable;
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

        final Printer printer = getItem(position);
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder = null;

		if (view == null) {
			holder = new ViewHolder();

			view = layoutInflater
					.inflate(R.layout.printer_item_row, parent, false);

			holder.name = (TextView) view
					.findViewById(R.id.ingredientItemText);

	        holder.editButton = view.findViewById(R.id.edit_layout);
	        holder.deleteButton = view.findViewById(R.id.delete_layout);

			// store the holder with the view for reuse
			view.setTag(holder);
		} else {
		    // use view holder
			holder = (ViewHolder) view.getTag();
			// This text is replaced further down by the name with its connection suffix.
			holder.name.setText(printer.name);
		}


		if (!isEditable) {
			holder.editButton.setVisibility(View.GONE);
		}

		String printerItem = printer.name;
		if(printer.isUSB()){
			printerItem += " (USB)";
		}
		else if(Utilities.has(printer.ip)){
			printerItem += " (" + printer.ip + ")";
		}
		else {
			printerItem += " (TCP)";
		}

		// set data
		holder.name.setText(printerItem);

        // Both indicators are set on every bind, so a recycled row never keeps the previous
        // printer's state.
        if (printer.isOnline()) {
            view.findViewById(R.id.printer_ok_indicator).setVisibility(View.VISIBLE);
            view.findViewById(R.id.printer_alert_indicator).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.printer_ok_indicator).setVisibility(View.GONE);
            view.findViewById(R.id.printer_alert_indicator).setVisibility(View.VISIBLE);
        }

		// click listeners for edit button
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editPrinter(printer);                
            }
        });

		// Like the edit listener above, this one is replaced on every bind, so a click always
		// passes the printer at the row's current position rather than the one the row was first
		// built for.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePrinter(printer);
			}
		});
		
		return view;
	}

	// edit button handlers
    @SuppressWarnings("unused")
    protected void editPrinter(final Printer printer) {}

	/**
	 * editPrinter above and this method both have empty bodies, so clicks do nothing until a
	 * subclass overrides them.
	 */
	@SuppressWarnings("unused")
	protected void deletePrinter(final Printer printer) {}


	/**
	 * Created once for each inflated row and kept in that row's tag, so recycled rows skip the
	 * findViewById calls.
	 */
	private static class ViewHolder {
		public TextView name;
		public View deleteButton;
		public View editButton;
	}
}
