/*
 * Shows a full-screen grid of staff so the user can pick who receives a tip for the given orders,
 * with the location text shown above the grid. Tapping a cell, or pressing skip, calls the empty
 * staffSelected hook, which subclasses override, and then closes the dialog; skip passes null as
 * the staff. Cancel closes the dialog without calling the hook.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.adapter.StaffGridAdapter;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class StaffGridDialog extends Dialog implements View.OnClickListener {
	
	private GridView staffGridView;
	private TrayApplication mApp;
	/**
	 * Kept so the skip button, handled outside the constructor, can pass the same orders to the
	 * hook.
	 */
	private CopyOnWriteArrayList<Order> mOrderList;
	private static final String TAG = "StaffGridDialog";

	public StaffGridDialog(Activity activity, ArrayList<Staff> staffList, final CopyOnWriteArrayList<Order> orderList, String location) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.staff_grid);
        setTitle("Select tip recipient");
        
        mApp = (TrayApplication)activity.getApplication();
        mOrderList = orderList;
        
        staffGridView = (GridView)findViewById(R.id.staffGrid);
        staffGridView.setAdapter(new StaffGridAdapter(activity, R.layout.staff_grid_item, staffList));
        
        staffGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,long arg3) {
				
				Log.d(TAG, "Clicked on a button at position "+pos);
				
				// The Staff is read from the clicked cell's tag, not looked up by position in
				// staffList.
				Staff staff = (Staff)view.getTag();
				
				staffSelected(staff, orderList);
				
				dismiss();
			}
			
		});
        
        TextView locationText = (TextView)findViewById(R.id.location_text);
			locationText.setText(location);
        
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.skip_button).setOnClickListener(this);
    }

	protected void staffSelected(Staff staff, CopyOnWriteArrayList<Order> orderList)
	{
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			dismiss();
			break;
			
		case R.id.skip_button:
			// A null staff tells the hook that no recipient was chosen.
			staffSelected(null, mOrderList);
			
			dismiss();
			break;
		}
	}
	
}
