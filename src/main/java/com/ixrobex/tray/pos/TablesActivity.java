/*
 * Shows a grid of tables built from the app's current orders, one table per order location, and
 * keeps it current by observing the application. update() never touches views itself; it only
 * posts a message to mHandler, and the handler either finishes the activity or calls updateView().
 * updateView() sets the alert button from the network and printer state and restores the three
 * filter toggles from preferences. It then calls updateLocationsView(), which builds Table objects
 * from the filtered orders and the staff list and replaces the grid adapter. The toggles write
 * their preference and rebuild the grid directly.
 */
package com.ixrobex.tray.pos;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.adapter.TablesGridAdapter;
import com.ixrobex.tray.pos.dialog.OrderDialog;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.DeliveryTypes;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.model.Table;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TablesActivity extends FragmentActivity implements View.OnClickListener, AppObserver {

	/**
	 * Message codes that update() posts and handleMessage() dispatches on; only their identity
	 * matters, so the missing value 2 has no effect.
	 */
	private final static int HANDLE_APPLICATION_QUIT_EVENT = 0;
	private final static int HANDLE_ORDERS_UPDATED_EVENT = 1;
	private final static int HANDLE_VENUE_STATUS_UPDATED_EVENT = 3;
	private final static int HANDLE_PRINTERS_UPDATED_EVENT = 4;
	private final static int HANDLE_ORDERS_REFRESHED_EVENT = 5;
	
	public TrayApplication mApp = null;

	private static String TAG = "TablesActivity";
	
	private Intent intent;
	TablesGridAdapter mAdapter;
	
	/**
	 * Created in a field initializer with no Looper argument, so it is bound to the thread that
	 * constructs the activity, and its cases run there whichever thread calls update(). The
	 * refreshed case has no break and falls into default, which only breaks.
	 */
	private Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
		    switch (msg.what)
		    {
	        	case HANDLE_APPLICATION_QUIT_EVENT:
	        	    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_APPLICATION_QUIT_EVENT");
	        	    TablesActivity.this.finish();
	        	    break;
	        	case HANDLE_ORDERS_UPDATED_EVENT:
	        	    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_ORDERS_UPDATED_EVENT");
	        	    updateView();
	        	    break;
	        	case HANDLE_VENUE_STATUS_UPDATED_EVENT:
	        	    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_VENUE_STATUS_UPDATED_EVENT");
	        	    updateView();
	        	    break;
	        	case HANDLE_PRINTERS_UPDATED_EVENT:
					Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_PRINTERS_UPDATED_EVENT");
	        	    updateView();
					break;
	        	case HANDLE_ORDERS_REFRESHED_EVENT:
					Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_ORDER_TIMERS_UPDATED_EVENT");
	        	    updateView();
		        default:
		            break;
		    }
		}
    };	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "========================== TablesActivity created ==========================");
		// mApp must be set before updateView(), which reads mApp.mPrinters and preferences through
		// it.
		mApp = (TrayApplication)this.getApplication();
		setContentView(R.layout.tables_activity);
		// The first draw uses whatever orders and printers the application already holds; the
		// refresh requests below come later.
		updateView();
		findViewById(R.id.version_button).setOnClickListener(this);
		findViewById(R.id.new_button).setOnClickListener(this);
		findViewById(R.id.in_progress_button).setOnClickListener(this);
		findViewById(R.id.ready_button).setOnClickListener(this);
		
		// Registering before asking for refreshes means any notification those refreshes raise
		// reaches this activity.
		mApp.addObserver(this);
		mApp.updateOrders();
		mApp.updatePrinters();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// Unregistering stops the application from posting redraws to a destroyed activity.
		mApp.deleteObserver(this);
	}

/////////////////////////////////////////////////////////////////////////////////////////////////////
// INTERFACE [ OnClickListener ]
/////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v){
		// The three toggle cases store the toggle's new checked state under its preference key and
		// rebuild the grid. buildTablesList() reads the same keys back, so the preference is what
		// actually filters.
		switch (v.getId()) {
		case R.id.orders_button:
			// CLEAR_TOP: if the target activity is already in the task, the activities above it
			// are removed instead of stacking another copy.
			intent = new Intent(this, OrdersActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			break;
		case R.id.version_button:
			intent = new Intent(this, SettingsActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			break;
		case R.id.new_button:
			Utilities.savePref(mApp, R.string.config_show_new, ((ToggleButton)v).isChecked());
	        updateLocationsView();
			break;
		case R.id.in_progress_button:
			Utilities.savePref(mApp, R.string.config_show_in_progress, ((ToggleButton)v).isChecked());
	        updateLocationsView();
			break;
		case R.id.ready_button:
			Utilities.savePref(mApp, R.string.config_show_ready, ((ToggleButton)v).isChecked());
	        updateLocationsView();
			break;
		default:
			break;
		}
	}

/////////////////////////////////////////////////////////////////////////////////////////////////////
// IMPLEMENTATION [ Observer ]
/////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
    public void update(AppObservable o, Object arg)
    {
		Log.v(TAG, "update("+arg+")");
		// arg must be a String: any other type throws ClassCastException, and null throws at
		// equals(). Unrecognised qualifiers are ignored. ORDER_TIMERS_UPDATED maps to the
		// refreshed message code.
		String qualifier = (String)arg;
		if(qualifier.equals("APPLICATION_QUIT_EVENT")){
    		Message message = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
    		mHandler.sendMessage(message);
		} else if(qualifier.equals("ORDERS_UPDATED")){
    		Message message = mHandler.obtainMessage(HANDLE_ORDERS_UPDATED_EVENT);
    		mHandler.sendMessage(message);
		} else if(qualifier.equals("ORDER_TIMERS_UPDATED")){
    		Message message = mHandler.obtainMessage(HANDLE_ORDERS_REFRESHED_EVENT);
    		mHandler.sendMessage(message);
		} else if(qualifier.equals("VENUE_STATUS_UPDATED")){
    		Message message = mHandler.obtainMessage(HANDLE_VENUE_STATUS_UPDATED_EVENT);
    		mHandler.sendMessage(message);
		} else if(qualifier.equals("PRINTERS_UPDATED")){
    		Message message = mHandler.obtainMessage(HANDLE_PRINTERS_UPDATED_EVENT);
    		mHandler.sendMessage(message);
		}
	}


/////////////////////////////////////////////////////////////////////////////////////////////////////
// INTERNAL METHODS
/////////////////////////////////////////////////////////////////////////////////////////////////////
	void updateView(){
		Log.v(TAG, "updateView()");
		
		boolean wifiOffline = false;
		boolean printersOffline = false;
		boolean venueOffline = false;
		String wifiError = null;
		String printersError = null;
		String venueError = null;
		
		// Network checks
		try{
			// An exception from the network check is treated the same as no network.
			if(!Utilities.isNetworkAvailable(this)) wifiOffline = true;
		}catch (Exception ex){
			ex.printStackTrace();
			wifiOffline = true;
		}
		if(wifiOffline) wifiError = "WiFi offline";

		// Device online checks
		if (mApp.mPrinters != null) {
			// Each offline printer overwrites printersError. With printers A and B both offline,
			// the alert shows B's text ending in " (B)". Observer devices get the generic "Printer
			// error" instead of the printer's own message.
			for (Printer printer: mApp.mPrinters) {
				if(!printer.isOnline()) {			
					if (Utils.isDeviceObserver(mApp)) {
						printersError = "Printer error";
					} else {
						printersError = printer.getErrorMessage();
					}
					printersError += " (" + printer.name + ")";
					Log.e(TAG, "Printer error for printer " + printer.name + ": " + printersError);
					printersOffline = true;
				}
			}
		}
		
		// WiFi takes priority over printers for the button text and click target. The click
		// listener is replaced on each call, so it always matches the current message.
		if(wifiOffline || printersOffline || venueOffline) {

			findViewById(R.id.alert_button).setVisibility(View.VISIBLE);
			
			if(wifiOffline){
				((Button)findViewById(R.id.alert_button)).setText(wifiError);
	            findViewById(R.id.alert_button).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// Opens the system WiFi network picker.
	                	startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
	                }
	            });
			} else if(printersOffline){
				((Button)findViewById(R.id.alert_button)).setText(printersError);
	            findViewById(R.id.alert_button).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	    				Intent intent = new Intent(TablesActivity.this, PrinterActivity.class);
	    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(intent);
	                }
	            });
			} else if(venueOffline){
				((Button)findViewById(R.id.alert_button)).setText(venueError);
			}
			
			// Flashes the alert button between red and gray backgrounds.
			flashView((View)findViewById(R.id.alert_button), R.drawable.bartsy_button_red, R.drawable.bartsy_button_gray);
		} else {
			// With no problem found, the button is removed from the layout.
			findViewById(R.id.alert_button).setVisibility(View.GONE);
		}
		
		((ToggleButton)findViewById(R.id.new_button)).setChecked(Utilities.loadPref(mApp, R.string.config_show_new, true));
		((ToggleButton)findViewById(R.id.in_progress_button)).setChecked(Utilities.loadPref(mApp, R.string.config_show_in_progress, true));
		((ToggleButton)findViewById(R.id.ready_button)).setChecked(Utilities.loadPref(mApp, R.string.config_show_ready, true));
		// Each toggle defaults to checked when its preference was never saved. setChecked() does
		// not fire the click listener, so restoring them does not rewrite the preferences.
		updateLocationsView();
	}
	
	/**
	 * Builds a looping two-frame animation that alternates f1 and f2 every 300 ms, a 600 ms cycle.
	 * Starting is delayed 100 ms on a handler for the current thread so the view has the drawable
	 * attached, since an AnimationDrawable started during onCreate may not run.
	 */
	void flashView(View v, int f1, int f2){
		final AnimationDrawable d = new AnimationDrawable(); 
		Handler handler = new Handler();

		d.addFrame(this.getResources().getDrawable(f1), 300);
		d.addFrame(this.getResources().getDrawable(f2), 300);
		d.setOneShot(false);

		v.setBackgroundDrawable(d);
		handler.postDelayed(new Runnable(){
		    public void run(){
		        d.start();
		    }
		}, 100);
	}
	
	
	/**
	 * State for runFlash: while flashing is true, it reschedules itself every 200 ms on mHandler
	 * and alternates the background. Once flashing is false, it runs one last time, clearing the
	 * background, and stops.
	 */
	boolean flashing = false;
	boolean flashState = false;
	boolean mFlashGreen = false;

	Runnable runFlash = new Runnable() {
	    public void run() {
	        if (flashing) {
				flashState = !flashState ? true : false;
				flash(flashState);
		        mHandler.postDelayed(runFlash, 200);
	        } else {
		        flashState = false;
		        flash(false);
	        }
	    }
	};
	
	/**
	 * true paints the background view dark green or dark red depending on mFlashGreen; false
	 * removes the background.
	 */
	void flash(boolean f){
		if (f) {
			if (mFlashGreen) {
				findViewById(R.id.background).setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
			} else {
				findViewById(R.id.background).setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
			}
		} else { 
			findViewById(R.id.background).setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Counts orders that are new and have printStatus 2, iterating a copy from cloneOrders().
	 */
	int newOrdersCount(){
		int count = 0;
		
		CopyOnWriteArrayList<Order> orders = mApp.cloneOrders();
		for(Order order : orders ){
			if(order.status == Order.ORDER_STATUS_NEW && order.printStatus == 2){
					count += 1;
			}
		}
		
		return count;
	}
	
	/**
	 * Counts orders in the timeout status, iterating a copy from cloneOrders().
	 */
	int timedoutOrdersCount(){
		int count = 0;
		
		CopyOnWriteArrayList<Order> orders = mApp.cloneOrders();
		for(Order order : orders ){
			if(order.status == Order.ORDER_STATUS_TIMEOUT ){
				count += 1;
			}
		}
		return count;
	}

	
	/**
	 * Synchronized on the activity so two rebuilds do not interleave. Orders in any status other
	 * than new, accepted or ready are always dropped, and each of those three is kept only if its
	 * toggle preference is on. The resulting tables come in HashMap order; sorting happens in
	 * updateLocationsView().
	 */
	private synchronized ArrayList<Table> buildTablesList(){
		Log.v(TAG, "buildTablesList()");

		// ArrayList.clone() gives a shallow copy, so later changes to the application's staff list
		// do not affect this iteration.
		ArrayList<Staff> staffList = (ArrayList)mApp.staffList.clone();
		CopyOnWriteArrayList<Order> unfilteredOrders = mApp.cloneOrders();
		CopyOnWriteArrayList<Order> orders = new CopyOnWriteArrayList<Order>();

		ArrayList<Table> tables = new ArrayList<Table>();

		// Filter orders by the settings. All orders must pass through at least one filter to show
        boolean config_show_new = Utilities.loadPref(mApp, R.string.config_show_new, true);
        boolean config_show_in_progress = Utilities.loadPref(mApp, R.string.config_show_in_progress, true);
        boolean config_show_ready = Utilities.loadPref(mApp, R.string.config_show_ready, true);
        
		for(Order order : unfilteredOrders ){
        	if((order.status == Order.ORDER_STATUS_NEW && config_show_new) ||
        		(order.status == Order.ORDER_STATUS_ACCEPTED && config_show_in_progress) ||
            	(order.status == Order.ORDER_STATUS_READY && config_show_ready)){
        		orders.add(order);
        	}
        }
		
		
		// Maps each location to a service name. If several orders share a location with different
		// services, the last one in the list wins. Orders missing either field never create a
		// table.
		HashMap<String, String> locations = new HashMap<String, String>();
		
		// For all the orders we have...
		for(Order order : orders ){

			// For all orders that are actually services associated with a location
			if( order.serviceName!=null && order.orderLocation!=null ){

				String location = order.orderLocation;
				String serviceName = order.serviceName;
				locations.put(location, serviceName);
			}
		}

		// For each location
		for(String location : locations.keySet()){

			String serviceName = locations.get(location);
			
			ArrayList<Staff> locationStaff = new ArrayList<Staff>();

			// Find the staff assigned to this service
			for(Staff staff : staffList) {
				for(DeliveryTypes deliveryType : staff.deliveryTypes) {
					
					String thisServiceName = deliveryType.getName();
					// serviceName is non-null here because only orders with both fields entered
					// the map. A staff member is added once per matching delivery type, so two
					// matching types add them twice.
					if (serviceName.equals(thisServiceName) && deliveryType.getStatus() == 0 ) {
						locationStaff.add(staff);
					}
				}
			}

			CopyOnWriteArrayList<Order> filteredLocationOrders = new CopyOnWriteArrayList<Order>();
			
			// Find the orders associated with this service
			for(Order order : orders){
				// Matches on location only. An order with this location but a null serviceName
				// still joins the table, even though it alone could not create one.
				if(location.equals(order.orderLocation)){
					filteredLocationOrders.add(order);
				}
			}
			tables.add(new Table(location, filteredLocationOrders, locationStaff));
		}
		
		return tables;
	}
	
	public void updateLocationsView(){
		Log.v(TAG, "updateLocationsView()");
		
		 ArrayList<Table> tables = buildTablesList();
		
		 if (tables.size() > 0) {
			findViewById(R.id.orders_pane).setVisibility(View.VISIBLE);
			findViewById(R.id.sign).setVisibility(View.GONE);
		
		    // A fresh adapter is built on every rebuild, replacing the grid's previous one.
		    mAdapter = new TablesGridAdapter(this,R.layout.tables_grid_item, tables );
		    // Case-insensitive by name, so "b2" and "A1" order as A1, b2. A null name compares
		    // equal to anything.
		    mAdapter.sort( new Comparator<Table>() {
	            @Override
	            public int compare(Table table1, Table table2) {
	            	String name1 = table1.name;
	            	String name2 = table2.name;
	            	if (name1 != null && name2 != null) {
		                return name1.compareToIgnoreCase(name2);
	            	} else {
	            		return 0;
	            	}
	            }
	        });
	    	GridView grid = (GridView)findViewById(R.id.tables_grid);
	    	grid.setAdapter(mAdapter);
		 } else {
			findViewById(R.id.orders_pane).setVisibility(View.GONE);
			findViewById(R.id.sign).setVisibility(View.VISIBLE);
		}
    	
    	
		// Update any visible order dialog
		OrderDialog dialog = (OrderDialog)getSupportFragmentManager().findFragmentByTag(TAG);
		if(dialog!=null && dialog.isVisible()){
			if(mApp.orderExists(dialog.mOrder)){
				dialog.updateView();
			} else {
				dialog.dismiss();
			}
		}
		
	}
}
