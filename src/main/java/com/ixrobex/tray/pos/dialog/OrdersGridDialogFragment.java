/*
 * Shows the orders as a grid of tiles, one per order. Each tile shows a status label and colour,
 * and a new order's tile has a looping grey and green background. The dialog registers with the
 * application as an observer while its view exists. update() turns each notification into a
 * Handler message, so the grid is rebuilt on the handler's thread. Tapping a tile opens or
 * re-targets an OrderDialog and closes the grid. An empty order list closes the grid.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.fragment.OrdersFragment;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrdersGridDialogFragment extends DialogFragment implements View.OnClickListener, AppObserver {
	/**
	 * Besides logging, this value is the fragment tag under which a tile looks up and shows its
	 * OrderDialog.
	 */
	public static final String TAG = "OrdersDialogFragment";

	//setting the objects,classes,layout and the dialog view
	TrayApplication mApp = null;
	private LayoutInflater mInflater;
	private Activity activity;

	// View to inflate/represent the Order detail dialog
	private View mRootView = null;
	TextView customTitle, customBody;
	Button positiveButton, negativeButton;

	public OrdersFragment mOrdersFragment = null;

	/**
	 * The constructor replaces this with the caller's own list object, so later changes to that
	 * list appear on the next rebuild; iteration works on a snapshot and does not throw if the
	 * list changes meanwhile.
	 */
	CopyOnWriteArrayList<Order> mOrders = new CopyOnWriteArrayList<Order>();

	/**
	 * Both message codes lead to the same full rebuild.
	 */
	private static final int HANDLE_ORDERS_UPDATED_EVENT = 0x2;
	private static final int HANDLE_ORDERS_REFRESHED_EVENT = 0x4;

	/** Message handler to handle UI msgs. */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLE_ORDERS_UPDATED_EVENT:
				Log.v(TAG, "OrdersActivity.mhandler.handleMessage(): HANDLE_ORDERS_UPDATED_EVENT");
				updateView();
				break;

			case HANDLE_ORDERS_REFRESHED_EVENT:
				Log.v(TAG, "OrdersActivity.mhandler.handleMessage(): HANDLE_ORDERS_REFRESHED_EVENT");
				updateView();
				break;

			}
		}
	};

	public OrdersGridDialogFragment(CopyOnWriteArrayList<Order> orders) {
		mOrders = orders;
	}

	/**
	 * Used on re-creation by the framework; the list starts empty, so the first updateView
	 * dismisses the dialog.
	 */
	public OrdersGridDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		// Balances addObserver() in onCreateDialog(), so a closed grid gets no more updates.
		mApp.deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 

		// use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 

		activity = this.getActivity();
		mApp = (TrayApplication) activity.getApplication();

		mInflater = getActivity().getLayoutInflater();

		// Inflate the Orders grid View.
		mRootView = mInflater.inflate(R.layout.orders_grid, null);
		mRootView.findViewById(R.id.home_button).setOnClickListener(this);
		// New data comes back through update() once the observer is registered.
		mApp.updateOrders();

		// order Screen
		builder.setView(mRootView); 
		// Tiles are built into mRootView before the dialog exists; with an empty list this
		// dismisses at once.
		updateView();

		Dialog dialog = builder.create();
		Utilities.setDefaultParams(dialog); //settung dimension of the dilaog window 
		// Registered last and removed in onDestroyView, so notifications reach only a grid that
		// has a view.
		mApp.addObserver(this);
		return dialog; 
	}

	private void updateView() {
		// An empty list closes the grid instead of showing an empty one.
		if(mOrders.size() == 0)
			dismiss();
		else {

			Activity activity = getActivity();
			// A queued message can arrive after the fragment has been detached, and then there is
			// no activity to inflate tiles with.
			if(activity == null)
				return; // not attached to an activity

			GridLayout grid = (GridLayout) mRootView.findViewById(R.id.orders_grid);
			// Every update clears and rebuilds all tiles, so the tile order always follows the
			// list order.
			grid.removeAllViews();

			for(Order order : mOrders) {
				grid.addView(orderView(activity, order));
			}  
		}
	}

	private View orderView(Activity activity, Order order) {
		View convertView = LayoutInflater.from(activity).inflate(R.layout.order_table, null);

		convertView.setTag(order);
		TextView order_id = (TextView)convertView.findViewById(R.id.order_id);
		order_id.setText(order.orderId);

		// Get the status text here
		int color = 0;
		String status = "";
		// Status 0 is split by printStatus 0, 1 or 2. Statuses 2, 3 and 5 get fixed labels. Any
		// other status or print status uses getStatusText in upper case on red.
		switch(order.status){
		case Order.ORDER_STATUS_NEW:
			switch(order.printStatus) {
			case 0:
				status="NOT PRINTED";
				color = R.color.tray_gray;
				break;
			case 1:
				status="PRINTING";
				color = R.color.tray_gray;
				break;
			case 2:
				status="PRINTED";
				color = android.R.color.holo_orange_dark;
				break;
			default:
				status = order.getStatusText().toUpperCase(Locale.getDefault());
				color = android.R.color.holo_red_dark;
				break;
			}						
			break;
		case Order.ORDER_STATUS_ACCEPTED:
			status="ACCEPTED";
			color = android.R.color.holo_blue_dark;
			break;
		case Order.ORDER_STATUS_READY:
			status="READY";
			color = android.R.color.holo_green_dark;
			break;
		case Order.ORDER_STATUS_DONE:
			status = "DONE";
			color = android.R.color.holo_green_dark;
			break;
		default:
			status = order.getStatusText().toUpperCase(Locale.getDefault());
			color = android.R.color.holo_red_dark;
			break;
		}

		TextView statusView = (TextView)convertView.findViewById(R.id.status);
		statusView.setText(status);
		statusView.setBackgroundColor(mApp.getResources().getColor(color));

		// A new order's tile alternates between two backgrounds for 400 each, looping; the start
		// is posted 100 ms later, after the tile has been added to the grid.
		if (order.status == Order.ORDER_STATUS_NEW) {
			View layout = (View)convertView.findViewById(R.id.background);
			final AnimationDrawable drawable = new AnimationDrawable();
			drawable.addFrame(mApp.getResources().getDrawable(R.drawable.rounded_corner_gray), 400);
			drawable.addFrame(mApp.getResources().getDrawable(R.drawable.rounded_corner_green), 400);
			drawable.setOneShot(false);
			layout.setBackgroundDrawable(drawable);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					drawable.start();
				}
			}, 100);

		}

		TextView staffView = (TextView)convertView.findViewById(R.id.staff);
		staffView.setText(order.staffName);

		// The button carries its order so that the click listener reads back the tapped order from
		// the view.
		convertView.findViewById(R.id.order_button).setTag(order);
		convertView.findViewById(R.id.order_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Order order = (Order)v.getTag();

				// If no OrderDialog exists, a new one is created for the order; if one exists but
				// is hidden, it is shown and re-targeted; if one is visible, it is only
				// re-targeted. In every case the grid then closes.
				OrderDialog orderDialog = (OrderDialog) getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
				if(orderDialog == null) {
					orderDialog = new OrderDialog();
					orderDialog.mOrder = order;
					orderDialog.show(getActivity().getSupportFragmentManager(), TAG);
				} else if(orderDialog.isVisible() == false) {
					orderDialog.show(getActivity().getSupportFragmentManager(), TAG);
					orderDialog.mOrder = order;
					orderDialog.updateView();
				} else {
					orderDialog.mOrder = order;
					orderDialog.updateView();
				}

				dismiss();
			}
		});

		return convertView;

	}

	@Override 
	public void show(FragmentManager manager, String tag) {
		DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag);
		// if it's already displayed, dismiss it first
		if (dialog != null && dialog.isVisible()) {
			dialog.dismiss();
		}
		super.show(manager, tag); 
	}

	public void onPositiveAction() {
		// dialog positive action, should be overriden
		dismiss();
	}

	public void onNegativeAction() {
		// dialog negative action, should be overriden
		dismiss();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.home_button:
			dismiss();
			break;


		default:
			break;

		}	
	}

	@Override
	public synchronized void update(AppObservable o, Object arg) {
		Log.v(TAG, "update(" + arg + ")");
		String qualifier = (String) arg;
		if (qualifier.equals("ORDERS_UPDATED")) {
			// Posting to mHandler moves the view rebuild off the notifying thread and onto the
			// handler's thread.
			Message message = mHandler.obtainMessage(HANDLE_ORDERS_UPDATED_EVENT);
			mHandler.sendMessage(message);
		}
		else if (qualifier.equals("ORDER_TIMERS_UPDATED")) {
			Message message = mHandler.obtainMessage(HANDLE_ORDERS_REFRESHED_EVENT);
			mHandler.sendMessage(message);
		} 


	}
}
