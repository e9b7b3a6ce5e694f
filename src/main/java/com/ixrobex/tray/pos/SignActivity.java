/*
 * Observer notifications may arrive on any thread, so update() only turns the qualifier text into
 * a message code. The Handler then does the view work on the main thread. Both order events lead
 * to updateView, which rebuilds the grid from a fresh copy of the application's orders. The
 * activity draws once from the current data before it registers with mApp, then asks for an
 * update, and it unregisters in onDestroy.
 */
package com.ixrobex.tray.pos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrobex.tray.pos.adapter.OrdersGridAdapter;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;

import java.util.ArrayList;

/**
 * Screen of the "Sign" personality: a grid of the venue's current orders with their status and
 * staff. It redraws itself on ORDERS_UPDATED and ORDER_TIMERS_UPDATED and finishes on
 * APPLICATION_QUIT_EVENT.
 */
public class SignActivity extends Activity implements AppObserver {

	private static final String TAG = "SignActivity";

	private static final int HANDLE_APPLICATION_QUIT_EVENT = 0;
	private static final int HANDLE_ORDERS_UPDATED_EVENT = 1;
	/**
	 * Any value distinct from the other two codes works here; the handler only tests for equality.
	 */
	private static final int HANDLE_ORDERS_REFRESHED_EVENT = 5;

	public TrayApplication mApp = null;

	OrdersGridAdapter mAdapter;

	/**
	 * Created on the main thread, so view work runs there whichever thread calls update().
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_APPLICATION_QUIT_EVENT:
					Log.v(TAG, "SignActivity.mHandler.handleMessage(): HANDLE_APPLICATION_QUIT_EVENT");
					finish();
					break;
				case HANDLE_ORDERS_UPDATED_EVENT:
					Log.v(TAG, "SignActivity.mHandler.handleMessage(): HANDLE_ORDERS_UPDATED_EVENT");
					updateView();
					break;
				case HANDLE_ORDERS_REFRESHED_EVENT:
					Log.v(TAG, "SignActivity.mHandler.handleMessage(): HANDLE_ORDER_TIMERS_UPDATED_EVENT");
					updateView();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "========================== SignActivity created ==========================");

		mApp = (TrayApplication) getApplication();

		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_activity);

		updateView();

		// Registered before the update is requested so that its completion event reaches this
		// activity.
		mApp.addObserver(this);
		mApp.updateOrders();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// Unregistering when the activity is destroyed stops the application from reaching an
		// activity that is gone.
		mApp.deleteObserver(this);
	}

	@Override
	public void update(AppObservable o, Object arg) {
		Log.v(TAG, "update(" + arg + ")");

		// Every notification argument must be a non-null String.
		String qualifier = (String) arg;

		// A qualifier other than these three is ignored.
		if (qualifier.equals("APPLICATION_QUIT_EVENT")) {
			Message message = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
			mHandler.sendMessage(message);
		} else if (qualifier.equals("ORDERS_UPDATED")) {
			Message message = mHandler.obtainMessage(HANDLE_ORDERS_UPDATED_EVENT);
			mHandler.sendMessage(message);
		} else if (qualifier.equals("ORDER_TIMERS_UPDATED")) {
			Message message = mHandler.obtainMessage(HANDLE_ORDERS_REFRESHED_EVENT);
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Rebuilds the grid from a copy of the application's orders; with none, a "No orders" sign
	 * shows instead.
	 */
	void updateView() {
		Log.v(TAG, "updateView()");

		((TextView) findViewById(R.id.venue_name)).setText(mApp.venueProfileName);

		// Copying into a new list means the grid is not tied to the application's collection;
		// later changes there appear only on the next updateView.
		ArrayList<Order> orders = new ArrayList<Order>(mApp.cloneOrders());

		if (orders.size() > 0) {
			findViewById(R.id.sign_orders_grid).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_no_orders).setVisibility(View.GONE);
		} else {
			findViewById(R.id.sign_orders_grid).setVisibility(View.GONE);
			findViewById(R.id.sign_no_orders).setVisibility(View.VISIBLE);
		}

		// Every refresh installs a new adapter rather than notifying the old one.
		mAdapter = new OrdersGridAdapter(this, R.layout.sign_order_item, orders);
		((GridView) findViewById(R.id.sign_orders_grid)).setAdapter(mAdapter);
	}
}
