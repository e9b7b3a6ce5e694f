/*
 * Lists staff members as rows, each with a name, edit and delete controls and a visibility switch,
 * with the child views cached in a view holder kept in the row's tag. Toggling the switch writes
 * the new state into the row's Staff object and then calls switchStaff. The edit and delete
 * controls call editStaff and deleteStaff. All three hooks are empty protected methods for a
 * subclass to override.
 */
package com.ixrobex.tray.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Staff;

import java.util.ArrayList;

/**
 * Adapter for the staff list
 */
public class StaffListAdapter extends ArrayAdapter<Staff> {

	/**
	 * When false, the edit control is hidden on every row. The flag is fixed for the life of the
	 * adapter.
	 */
	private boolean isEditable;
	ImageView editButton;
    Button deleteButton;
	Context context;

	public StaffListAdapter(Context context, int resourceID,
           ArrayList<Staff> staffList, boolean isEditable) {

		super(context, resourceID, staffList);
		this.isEditable = isEditable;
		this.context = context;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

        final Staff staff = getItem(position);
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder = null;

		if (view == null) {
			holder = new ViewHolder();

			view = layoutInflater
					.inflate(R.layout.staff_item_row, parent, false);

			holder.name = (TextView) view
					.findViewById(R.id.ingredientItemText);

	        holder.editButton = view.findViewById(R.id.edit_layout);
	        holder.deleteButton = view.findViewById(R.id.delete_layout);
	        holder.switchButton = (Switch) view.findViewById(R.id.staff_visibility_switch);
	        // A freshly inflated switch has no listener yet, so setting its state here cannot call
	        // switchStaff.
	        holder.switchButton.setChecked(staff.isVisible());

			// store the holder with the view for reuse
			view.setTag(holder);
		} else {
		    // use view holder
			holder = (ViewHolder) view.getTag();
			holder.name.setText(staff.getName());
			// detach the previous row's listener before showing this staff's state
			holder.switchButton.setOnCheckedChangeListener(null);
			// Without the detach above, this setChecked would fire the listener from the row's
			// previous binding. That would change the other staff's visibility and call
			// switchStaff for them.
			holder.switchButton.setChecked(staff.isVisible());
		}


		if (!isEditable) {
			holder.editButton.setVisibility(View.GONE);
		}

		// set data
		holder.name.setText(staff.getName());

		// Attached only after setChecked has run, so binding a row never triggers it. Each toggle
		// then sets the visibility of the staff bound at this position before switchStaff runs.
		holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				staff.setVisible(isChecked);
				switchStaff(staff);
			}
		});

		// click listeners for edit button
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editStaff(staff);
            }
        });

		// The edit and delete listeners are rebound on every call, so each one captures this
		// position's staff.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteStaff(staff);
			}
		});
		
		return view;
	}


	// edit button handlers
	@SuppressWarnings("unused")
	protected void deleteStaff(final Staff staff) {}

    @SuppressWarnings("unused")
    protected void editStaff(final Staff staff) {}

    /**
     * deleteStaff, editStaff and this method do nothing here. switchStaff is called after
     * setVisible, so the staff it receives already holds the new switch state.
     */
    @SuppressWarnings("unused")
    protected void switchStaff(final Staff staff){}

	/**
	 * One holder is created for each inflated row and reused through the view's tag.
	 */
	private static class ViewHolder {
		public TextView name;
		public View deleteButton;
		public Switch switchButton;
		public View editButton;


	}

}
