/*
 * Shows the orders screen as a dialog that hosts an OrdersFragment. The fragment is looked up by
 * its container id or created, and is given the order list passed to the constructor before it is
 * asked to redraw. Creating the dialog also asks the application to refresh orders and printers.
 * When the dialog's view is destroyed, the hosted fragment is removed if it is still added. Only
 * the home button closes the dialog.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.fragment.OrdersFragment;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class OrdersDialogFragment extends DialogFragment implements View.OnClickListener {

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
	 * Left null by the no-argument constructor, in which case the hosted fragment is handed null
	 * as well.
	 */
	CopyOnWriteArrayList<Order> mOrders = null;

	private Handler mHandler = new Handler();

	public OrdersDialogFragment(CopyOnWriteArrayList<Order> orders) {
		mOrders = orders;
	}

	/**
	 * Used when the framework re-creates the fragment; mOrders stays null.
	 */
	public OrdersDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mOrders and mOrdersFragment across activity re-creation.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			// Stops the dismiss message of a retained instance from dismissing the fragment when
			// its window is torn down.
			dialog.setDismissMessage(null);
		}
		// commitAllowingStateLoss is used because onDestroyView can run after the activity has
		// saved its state, where a plain commit throws IllegalStateException.
		if (mOrdersFragment != null && mOrdersFragment.isAdded()) {
			getFragmentManager().beginTransaction().remove(mOrdersFragment).commitAllowingStateLoss();
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 

		// use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 

		activity = this.getActivity();
		mApp = (TrayApplication) activity.getApplication();

		mInflater = getActivity().getLayoutInflater();

		// Inflate the Orders View.
		mRootView = mInflater.inflate(R.layout.orders_activity, null);
		mApp.updateOrders();

		// Update printers
		mApp.updatePrinters();

		// Find OrdersFragement
		OrdersFragment f = (OrdersFragment) getFragmentManager().findFragmentById(R.id.orders_fragment);
		// Reusing a fragment already registered under this id avoids a second OrdersFragment
		// showing the same list.
		if (f == null) { //If fragment not found
			Log.v(TAG, "Orders fragment not found. Creating one.");
			mOrdersFragment = new OrdersFragment();
		} else {
			Log.v(TAG, "Orders fragment found.");
			mOrdersFragment = f;
		}

		// The list must be set before updateOrdersView so the fragment draws these orders rather
		// than stale ones.
		mOrdersFragment.mOrders = mOrders;
		mOrdersFragment.updateOrdersView();

		// Attach listeners to Home and Filter button.
		mRootView.findViewById(R.id.home_button).setOnClickListener(this);
		// The filter button gets a listener, but onClick handles only the home id, so a tap on it
		// does nothing.
		mRootView.findViewById(R.id.filter_button).setOnClickListener(this);

		// order Screen
		builder.setView(mRootView); 

		Dialog dialog = builder.create();
		Utilities.setDefaultParams(dialog); //settung dimension of the dilaog window 
		return dialog; 
	}

	@Override 
	public void show(FragmentManager manager, String tag) {
		// Dismisses a visible dialog that has the same tag before showing, so two copies do not
		// stack.
		DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag);
		// if it's already displayed, dismiss it first
		if (dialog != null && dialog.isVisible()) {
			dialog.dismiss();
		}
		super.show(manager, tag); 
	}

	/**
	 * Closes the dialog by default; an override can add behaviour before dismissing.
	 */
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

		// The id decides the action: only home_button closes the dialog, and any other id is
		// ignored.
		switch (v.getId()) {

		case R.id.home_button:
			dismiss();
			break;


		default:
			break;

		}	
	}
}
