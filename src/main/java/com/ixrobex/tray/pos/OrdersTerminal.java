package com.ixrobex.tray.pos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.dialog.CodeDialogFragment;
import com.ixrobex.tray.pos.fragment.OrdersFragment;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;

/**
 * Activity showing the orders terminal
 *
 */
public class OrdersTerminal extends FragmentActivity implements AppObserver, CodeDialogFragment.CodeDialogListener, View.OnClickListener {
  public TrayApplication mApp = null;
  public OrdersFragment mOrdersFragment = null;
  private Handler handler = new Handler();
  private ProgressDialog progressDialog;

  public static final String TAG = "OrdersTerminal";
  private static final int HANDLE_APPLICATION_QUIT_EVENT = 0;
  private static final int HANDLE_ORDERS_UPDATED_EVENT = 1;
  private static final int HANDLE_VENUE_STATUS_UPDATED_EVENT = 3;
  private static final int HANDLE_PRINTERS_UPDATED_EVENT = 4;
  private static final int HANDLE_ORDERS_REFRESHED_EVENT = 5;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.v(TAG, "onCreate()");
    // The observer registration and all data calls below go through this, so it must be set before
    // updateView() runs.
    mApp = (TrayApplication)getApplication();
    
    // Boilerplate junk
    this.setContentView(R.layout.orders_terminal);
    
    // Hide the toolbar
    findViewById(R.id.toolbar).setVisibility(View.GONE);
    
    // Display whatever fragments
    initializeFragments();
    
    // Setup the display
    updateView();
    
    // Update the orders and printer data
    mApp.updateOrders();
    // The view is drawn once before any data arrives. It is redrawn when the application reports
    // ORDERS_UPDATED or PRINTERS_UPDATED through update().
    mApp.updatePrinters();
    
    
    
    // Set up our update listener
    mApp.addObserver(this);
  }

  
  /**
   * Handle all button click and taps specific to this activity
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.filter_button:
      Log.v(TAG, "Clicked on the order filter button");
      // Simple!  Show the dialog, and select an order
      CodeDialogFragment codeDialogFragment = new CodeDialogFragment();
      // The second argument is the fragment manager tag for the dialog, not text shown to the
      // user.
      codeDialogFragment.show(getSupportFragmentManager(), "Enter customer code");
      break;
    }
  }
  
  /**
   * Initialize the necessary fragments
   */
  private void initializeFragments() {
    Log.v(TAG, "MainActivity.initializeFragments()");

    // See which fragments are being requested or not
    OrdersFragment ordersFragment = (OrdersFragment)getSupportFragmentManager().findFragmentById(R.id.orders_fragment); 
   
    // Without the orders fragment there is nothing to show, so close the activity
    if (ordersFragment == null) {
      Log.e(TAG, "Orders fragment not found");
      // finish() does not stop onCreate, so updateView() and the observer setup still run.
      // mOrdersFragment stays null, which onCodeComplete checks for.
      finish();
    } else {
      // Otherwise, we're in good shape
      Log.v(TAG, "Orders fragment found.");
      mOrdersFragment = ordersFragment;
    }
  }
  
  @Override
  public void onStart() {
    super.onStart();
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // This pairs with addObserver in onCreate, so the application stops notifying this activity
    // once it is gone.
    Log.v(TAG, "MainActivity().onDestroy()");
    
    // Remove ourselves as an update observer
    mApp.deleteObserver(this);
  }
  
  /*
   *  Update the view with all of the relevant information
   */
  void updateView() {
    Log.v(TAG, "updateView()");
    
    // These will track the states of our different errors.
    // If all are false at the end, everything is super
    boolean isWiFiError = false;
    // The alert button shows only one of these, in the order WiFi, then printer, then venue.
    boolean printerStatusError = false;
    boolean venueStatusError = false;
    
    // These will track the messages of our errors
    String wifiErrorMessage = null;
    String printerErrorMessage = null;
    String venueStatusErrorMessage = null;
    
    // Grab the general connectivity for the town
    try {
      boolean isNetworkAvailable = Utilities.isNetworkAvailable(this);
      if (!isNetworkAvailable) {
        isWiFiError = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A failure while checking connectivity is treated the same as being offline.
      isWiFiError = true;
    }
    
    // Set up our errors
    if ( isWiFiError )        wifiErrorMessage = "WiFi offline";
    
    // See if any printers have errors
    if (mApp.mPrinters != null) {
      // Each offline printer overwrites the message, so the last one wins. With printers "Bar" and
      // "Kitchen" both offline, the button reads "... (Kitchen)".
      for (Printer printer : mApp.mPrinters) {
        if (!printer.isOnline()) {        	  
          // Observer devices get generic text instead of the printer's own error message.
          if(Utils.isDeviceObserver(mApp))
            printerErrorMessage = "Printer error";
          else 
            printerErrorMessage = printer.getErrorMessage();
        	  
        	  printerErrorMessage = printerErrorMessage + " (" + printer.name + ")";
          Log.e(TAG, "Printer error for printer " + printer.name + ": " + printerErrorMessage);
          printerStatusError = true;
        }
      }
    }
    
    
    
    // Based on all of this, let's see where we are
    if (!isWiFiError && !printerStatusError && !venueStatusError) {
      // If no errors, hide it
      findViewById(R.id.alert_button).setVisibility(View.GONE);
    } else {
      // Otherwise, we made our bed and now we must lie in it.  Set up its appearance
      findViewById(R.id.alert_button).setVisibility(View.VISIBLE);
      // The listener is replaced on every redraw, so the tap target always matches the text
      // currently shown.
      if (isWiFiError) {
        // If the WiFi is offline, send them there
        ((Button)findViewById(R.id.alert_button)).setText(wifiErrorMessage);
        findViewById(R.id.alert_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
          }
        });
      } else if (printerStatusError) {
        // If their printer is off track, that's probably the one they're expecting
        ((Button)findViewById(R.id.alert_button)).setText(printerErrorMessage);
        findViewById(R.id.alert_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(OrdersTerminal.this, PrinterActivity.class);
	    		// CLEAR_TOP brings an existing PrinterActivity in the task forward instead of
	    		// stacking a second copy.
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
          }
        });
      } else if (venueStatusError) {
        // Uh oh, we don't know what is going on
        ((Button)findViewById(R.id.alert_button)).setText(venueStatusErrorMessage);
      }
      // This runs on every redraw that has an error and installs a new looping animation each
      // time.
      flashView(findViewById(R.id.alert_button), R.drawable.bartsy_button_red, R.drawable.bartsy_button_gray);
    }
  }
  
  /**
   * Flash a view with top error message
   * @param view - The view to flash
   * @param frameOne - First appearance during the animation
   * @param frameTwo - Second appearance during the animation
   */
  void flashView(View view, int frameOne, int frameTwo) {
    final AnimationDrawable animation = new AnimationDrawable();
    final Handler handler = new Handler();
    // Each frame lasts 300 ms, so one red-then-gray cycle takes 600 ms. setOneShot(false) repeats
    // it until the background is replaced.
    animation.addFrame(getResources().getDrawable(frameOne), 300);
    animation.addFrame(getResources().getDrawable(frameTwo), 300);
    animation.setOneShot(false);
    // This replaces whatever background the view had, including any earlier flash animation.
    view.setBackgroundDrawable(animation);
    // Use a runnable to give the animation a chance to finish loading first
    handler.postDelayed(new Runnable() {
      public void run() {
        animation.start();
      }
    }, 100);
  }
  
  
  
  /* --------------------------------------------------------------------------------------------
   * Handler, notification, and communications
   */
  private Handler mHandler = new Handler() {
    // update() may be called from any thread. This Handler is created with the activity on the
    // main thread, so the view work below runs on the UI thread.
    @Override
    public void handleMessage(Message message) {
      switch(message.what) {
      case HANDLE_APPLICATION_QUIT_EVENT:
        Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_APPLICATION_QUIT_EVENT");
        finish();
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
        break;
      default:
        break;
      }
    }
  };

  /**
   * Update interface for any objecst we're observing
   */
  @Override
  public void update(AppObservable observable, Object arg0) {
    Log.v(TAG, "update(" + arg0 + ")");
    // The argument must be a String: any other type throws ClassCastException, and null throws at
    // equals(). Unknown event names are ignored.
    String argString = (String)arg0;
    if (argString.equals("APPLICATION_QUIT_EVENT")) {
      Message msg = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
      mHandler.sendMessage(msg);
    } else if (argString.equals("ORDERS_UPDATED")) {
      Message msg = mHandler.obtainMessage(HANDLE_ORDERS_UPDATED_EVENT);
      mHandler.sendMessage(msg);
    } else if (argString.equals("ORDER_TIMERS_UPDATED")) {
      // Timer ticks share the refresh event. All four update events end in the same updateView()
      // call.
      Message msg = mHandler.obtainMessage(HANDLE_ORDERS_REFRESHED_EVENT);
      mHandler.sendMessage(msg);
    } else if (argString.equals("VENUE_STATUS_UPDATED")) {
      Message msg = mHandler.obtainMessage(HANDLE_VENUE_STATUS_UPDATED_EVENT);
      mHandler.sendMessage(msg);
    }else if (argString.equals("PRINTERS_UPDATED")) {
      Message msg = mHandler.obtainMessage(HANDLE_PRINTERS_UPDATED_EVENT);
      mHandler.sendMessage(msg);
    }
  }



  @Override
  public void onCodeComplete(CodeDialogFragment dialogFragment) {
    Log.v(TAG, "onCodeComplete(" + dialogFragment.mCode + ")");
    // Grab the name, pass it to the next step in line
    mApp.makeText(dialogFragment.mCode, Toast.LENGTH_SHORT);
    dialogFragment.dismiss();
    
    // And hide it, we're about to move on
    // Make sure we're not an invalid code pin
    boolean validPin = false;
    // A code is valid if any order's userSessionCode equals it. Orders with a null session code
    // never match, but a null mCode would throw here.
    for (Order order : mApp.cloneOrders()) {
      if (dialogFragment.mCode.equals(order.userSessionCode)) {
        validPin = true;
      }
    }
    
    // An unknown code is reported first, so the fragment is only switched to a code that has
    // orders.
    if (!validPin) {
      Toast.makeText(this, "No orders found for code " + dialogFragment.mCode, Toast.LENGTH_SHORT).show();
    } else if (mOrdersFragment != null) {
      Log.v(TAG, "Setting View Mode to customer view");
      // 1 selects the customer view mode
      mOrdersFragment.setViewMode(OrdersFragment.VIEW_MODE_CUSTOMER, dialogFragment.mCode);
    } else {
      Toast.makeText(this, "Could not filter orders", Toast.LENGTH_SHORT).show();
      Log.d(TAG, "Could not filter orders");
    }
  }
  
  @Override
  protected void onPause() {
	    Log.v(TAG,"closing progress bar when change occured in the view page");
	  
	    if(progressDialog != null && progressDialog.isShowing()){
	    	progressDialog.dismiss();
	    }
	    super.onPause();

	  }
}
