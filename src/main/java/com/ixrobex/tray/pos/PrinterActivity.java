/*
 * Lists the application's printers and lets the user edit, delete or add one, keeping the activity
 * fullscreen and closing it after a period without interaction. The activity registers as an
 * observer of the application, and update() only turns the notification string into a message on
 * mHandler, so the quit and printer-refresh work runs on the thread that handler was created on.
 * updateView() copies mApp.mPrinters into a local list and rebuilds the adapter, whose edit and
 * delete hooks lead to PrinterDialog or to a server delete. Adding starts a StarIO LAN search in
 * an AsyncTask and offers the found ports, or a blank entry, in a picker. The timeout runnable is
 * rescheduled on each user interaction, switched off while a printer dialog is open and rearmed
 * when it is dismissed.
 */
package com.ixrobex.tray.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.adapter.PrinterListAdapter;
import com.ixrobex.tray.pos.dialog.PrinterDialog;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Constants;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterActivity extends Activity implements View.OnClickListener, AppObserver {

    private static final int HANDLE_APPLICATION_QUIT_EVENT = 0;
    private static final int HANDLE_PRINTERS_UPDATED_EVENT = 3;
    private static String TAG = "PrinterActivity";
    private TrayApplication mApp;
    private ListView printerListView;
    PrinterListAdapter adapter;
    private ProgressDialog progressDialog;
    Activity activity = this;
    /**
     * Created with the activity on the main thread, so runnables that the delete thread posts here
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Backing list for the adapter; each updateView() rebuilds it from mApp.mPrinters.
     */
    private ArrayList<Printer> printers = new ArrayList<Printer>(); 
    
    
    /**
     * Gates onUserInteraction(): while false, touches do not rearm the finish timer, so the
     * activity cannot close under an open printer dialog.
     */
    private boolean mScreenTimeouts = true;
    
    /**
     * Posted on mHandler, so it must also be removed through mHandler and not through handler.
     */
    Runnable timeoutScreen = new Runnable() {
      public void run() {
    	// Detect nothing/no action for a period of time
    	  PrinterActivity.this.finish();
      }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        // Below API 16 the fullscreen window flag is used. From 16 on, View.SYSTEM_UI_FLAG_FULLSCREEN
        // is passed as the system UI visibility flags.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags( 
              WindowManager.LayoutParams.FLAG_FULLSCREEN,  
              WindowManager.LayoutParams.FLAG_FULLSCREEN); 
          } else {
            // Jelly Bean supports properties to remove the black bar at the top
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
          }
        setContentView(R.layout.printer_main);

        
        // Set before addObserver and updateView, which both dereference it.
        mApp = (TrayApplication)getApplication();
        
        // Set up our click targets
        printerListView = (ListView)findViewById(R.id.printerListView);
        findViewById(R.id.add_printer_button).setOnClickListener(this);
        findViewById(R.id.done_button).setOnClickListener(this);
        
        // Monitor this specific application while it is open
        mApp.addObserver(this);

        // Display anything we know
        updateView();
        
        // Update the printer list in the background
        mApp.updatePrinters();
    }
    
    /**
     * Re-enables the timeout and arms it at once rather than waiting for the next touch.
     */
    private void startScreenTimeout() {
        Log.v(TAG, "Start screen timeouts");
        mScreenTimeouts = true;
    	scheduleTimeout();
    }

    private void stopScreenTimeout() {
        Log.v(TAG, "Stop screen timeouts");
        mScreenTimeouts = false;
        mHandler.removeCallbacks(timeoutScreen);
    }

    /**
     * Removing first keeps at most one pending timeout, so every call pushes the deadline back by
     * Constants.screenTimeout instead of stacking finishes.
     */
    private void scheduleTimeout() {
        Log.v(TAG, "Schedule screen timeout in 60sec");
    	mHandler.removeCallbacks(timeoutScreen);
    	mHandler.postDelayed(timeoutScreen, Constants.screenTimeout); 
    }
    
    /**
     * Nothing arms the timer in onCreate, so the countdown starts only with the first touch or key
     * press.
     */
    @Override
    public void onUserInteraction() {
      // Reset the finish timer
      if (mScreenTimeouts)
      scheduleTimeout();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// Cancels a pending timeout so finish() is not run on a destroyed activity, then stops
		// application notifications reaching it.
		mHandler.removeCallbacks(timeoutScreen);
		if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
		mApp.deleteObserver(this);
    }
    
    @Override
  	public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Fullscreen is reapplied each time focus returns, for example after a dialog closes,
      // because system UI visibility flags do not persist.
      if(hasFocus) {
           getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
      }
  	}
    
    /**
     * Handler, notification, and communications
     */
    private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message message) {
        // These codes are this activity's own; code 3 here is the printer refresh, not the venue
        // status code used elsewhere.
        switch(message.what) {
        case HANDLE_APPLICATION_QUIT_EVENT:
          Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_APPLICATION_QUIT_EVENT");
          finish();
          break;
        case HANDLE_PRINTERS_UPDATED_EVENT:
          Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_PRINTERS_UPDATED_EVENT");
          updateView();
          break;
        default:
          break;
        }
      }
    };
    
    /**
     * Update interface for any objects we're observing
     */
    @Override
    public void update(AppObservable observable, Object arg0) {
      Log.v(TAG, "update(" + arg0 + ")");
      // A non-String argument throws ClassCastException and null throws NullPointerException at
      // equals(); strings other than the two below are ignored.
      String argString = (String)arg0;
      if (argString.equals("APPLICATION_QUIT_EVENT")) {
        Message msg = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
        mHandler.sendMessage(msg);
      } else if (argString.equals("PRINTERS_UPDATED")) {
        Message msg = mHandler.obtainMessage(HANDLE_PRINTERS_UPDATED_EVENT);
        mHandler.sendMessage(msg);
      }
    }
    
    public void updateView() {
      Log.v(TAG, "udpateView()");
      printers.clear();
      if (mApp.mPrinters != null) {
	      for (Printer printer : mApp.mPrinters) {
	    	  printers.add(printer);
	      }
      }
    // A new adapter on every refresh; the anonymous subclass adds side effects after the base edit
    // and delete handling.
    adapter = new PrinterListAdapter(PrinterActivity.this, R.layout.printer_item_row, printers, true) {
    	protected void editPrinter(final Printer printer) {
    		super.editPrinter(printer);
    		// Edit mode tells the dialog callback not to add the printer to the lists again.
    		displayPrinterDialog(printer, true);
    	}
    	protected void deletePrinter(final Printer printer) {
    		super.deletePrinter(printer);
    		// Only the server request starts here; the local lists change after the server
    		// confirms.
    		deletePrinterFromServer(printer);
    	}
      };
      printerListView.setAdapter(adapter);
    }
    
    protected void deletePrinterFromServer(final Printer printer) {
    	// This dialog is local, so only the runnable posted back below dismisses it.
    	final ProgressDialog progressDialog = Utilities.progressDialog(activity, "Please wait..");
    	progressDialog.show();
    	new Thread() {
    		public void run() {
    			try {
    		        // Blocking network call, kept off the UI thread; its response is handed to
    		        // handler for parsing.
    		        final String response = WebServices.deletePrinter(printer.id, mApp);					
    		        handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// A null response just closes the dialog and leaves the lists as they
							// are.
							if (response!=null) {
								try {
									JSONObject jsonObject = new JSONObject(response);
									processDeletePrinterResponse(jsonObject, printer);
								}catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}.start();
    }
    
    protected void processDeletePrinterResponse(JSONObject jsonObject, Printer printer) {
    	try {
		  	// Success means errorCode is the string "0"; any other code or a missing key leaves
		  	// the lists untouched and shows nothing.
		  	if(jsonObject != null && jsonObject.has("errorCode") && jsonObject.getString("errorCode").equals("0")) {
				if(jsonObject.has("errorMessage")){
					Toast.makeText(activity, jsonObject.getString("errorMessage"), Toast.LENGTH_LONG).show();
				}
			  	// Removal from both lists goes through Printer.equals(), and updateView() then
			  	// redraws from mApp.mPrinters.
			  	printers.remove(printer);
			  	mApp.mPrinters.remove(printer);
			  	updateView();
			}
    	}catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    private void displayPrinterDialog(Printer printer,boolean isEditMode) {
    	
    	// The finish timer is paused while the dialog is open; the dismiss() override below rearms
    	// it.
    	stopScreenTimeout();
    	
    	PrinterDialog dialog = new PrinterDialog(activity, printer,isEditMode) {
    		public void printerResponseReceived() {
    			// Only new printers are appended; an edited printer is already in both lists.
    			if (!isEditMode) {
    				PrinterActivity.this.printers.add(this.printer);
    				// The application list may not exist before the first printer is added, so it
    				// is created on demand.
    				if (PrinterActivity.this.mApp.mPrinters == null) {
    					PrinterActivity.this.mApp.mPrinters = new ConcurrentLinkedQueue<Printer>();
    				}
    				PrinterActivity.this.mApp.mPrinters.add(this.printer);
    			}
    			updateView();
    			dismiss();
    		}
    		public void dismiss() {
    			super.dismiss();
    			
    			// Runs on every dismissal, including the one after printerResponseReceived(), so
    			// the timer is always rearmed.
    			startScreenTimeout();
    		}
    	};
    	dialog.show();
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
          case android.R.id.home:
            finish();
            return super.onOptionsItemSelected(item);
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onClick(View v) {
      switch(v.getId()) {
      case R.id.done_button:
        finish();
        break;

      case R.id.add_printer_button:
        // Only "LAN" is passed here, so the Bluetooth search branch does not run from this button.
        getPortDiscovery("LAN");
        break;
      }
    }

    /**
     * Get the port discovery information
     * @param interfaceName - The type of interface we want to query
     */
    private void getPortDiscovery(final String interfaceName) {
  	  // Filled in the background and read later by the item click listener; entries keep the same
  	  // order as the labels built from them.
  	  final ArrayList<PortInfo> arrayDiscovery = new ArrayList<PortInfo>();
  	  AsyncTask<Void, Void, ArrayList<String>> task = new AsyncTask<Void, Void, ArrayList<String>>() {
  		ProgressDialog progressDialog = null;
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  			progressDialog = Utilities.progressDialog(PrinterActivity.this, "Searching..");
  			progressDialog.show();
  		}
  		@Override
  		protected ArrayList<String> doInBackground(Void... params) {
  		  
  		  ArrayList<String> arrayPortName = new ArrayList<String>();
  		  try {
  		    // "All" runs both the Bluetooth and the TCP searches.
  		    if ((interfaceName.equals("Bluetooth") || (interfaceName.equals("All")))) {
  		      List<PortInfo> BTPortList = StarIOPort.searchPrinter("BT:");
  		      for (PortInfo info: BTPortList) {
  		        arrayDiscovery.add(info);
  		      }
  		    }
  		    if ((interfaceName.equals("LAN") || (interfaceName.equals("All")))) {
  		      List<PortInfo> TCPPortList = StarIOPort.searchPrinter("TCP:");
  		      for (PortInfo info: TCPPortList) {
  		        arrayDiscovery.add(info);
  		      }
  		    }
  		    
  		    // Each label is the port name, then the MAC address on a new line if non-empty, then
  		    // the model name only when a MAC was present; with no MAC the label is the port name
  		    // alone.
  		    arrayPortName = new ArrayList<String>();
  		    for (PortInfo discovery : arrayDiscovery) {
  		      String strPortName = discovery.getPortName();
  		      if (!discovery.getMacAddress().equals("")) {
  		        strPortName += "\n - " + discovery.getMacAddress();
  		        if (!discovery.getModelName().equals("")) {
  		          strPortName += "\n - " + discovery.getModelName();
  		        }
  		      }
  		      arrayPortName.add(strPortName);
  		    }
  		    return arrayPortName;
  		    
  		  } catch (StarIOPortException e) {
  		    e.printStackTrace();
  		  }

  		  // If a search throws, the label list is still empty, so the picker shows no items, only
  		  // New... and Cancel.
  		  return arrayPortName;
  		}
  		@Override
  		protected void onPostExecute(ArrayList<String> result) {
  		  if (progressDialog!=null && progressDialog.isShowing()) {
  	            progressDialog.dismiss();
  	     }
  		  new AlertDialog.Builder(PrinterActivity.this)
  		    .setIcon(android.R.drawable.checkbox_on_background)
  		    .setTitle("Select Printer From List or Add New")
  		    .setPositiveButton("New...", new DialogInterface.OnClickListener() {
  		      public void onClick(DialogInterface dialog, int whichButton) {
                // A null printer in add mode opens a blank form for a printer that was not
                // discovered.
                displayPrinterDialog(null, false);
  		      }
  		    })
  		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  		      public void onClick(DialogInterface dialog, int whichButton) {
  		      }
  		    })
  		    .setItems(result.toArray(new String[0]), new DialogInterface.OnClickListener() {
  		      public void onClick(DialogInterface dialog, int whichButton) {
  		        // whichButton is the tapped item's index, which lines up with arrayDiscovery
  		        // because labels were built in that order.
  		        PortInfo selectedPrinter = arrayDiscovery.get(whichButton);
  		        displayPrinterDialog(new Printer(selectedPrinter), false);
  		      }
  		    })
  		    .show();
  		}
  	  };
  	  // Runs the search once; onPostExecute opens the picker on the UI thread.
  	  task.execute();
    }
}
