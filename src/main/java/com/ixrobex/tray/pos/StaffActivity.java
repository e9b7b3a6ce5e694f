/*
 * Shows and manages the venue's staff list on a full-screen screen that closes itself after 60
 * seconds without user input. On creation it binds the list held by the application object and
 * shows it. It then fetches the staff list and the delivery types on a background thread. Results
 * come back to the main thread through mHandler, which replaces the list and stores the delivery
 * types on the application. Row actions from the adapter send a visibility change or a deletion to
 * the server in the same way, while the add button and the edit action open a dialog; after each
 * change it makes to the staff data it calls updateList.
 */
package com.ixrobex.tray.pos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.adapter.StaffListAdapter;
import com.ixrobex.tray.pos.dialog.StaffDialog;
import com.ixrobex.tray.pos.model.DeliveryTypes;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffActivity extends Activity implements View.OnClickListener {
    
		private static final String TAG = "StaffActivity";

		private TrayApplication mApp;
		private ListView staffListView;
		/**
		 * Starts as the same list object as the application's staffList, so adds and removes here
		 * also change the application's list until processStaffResponse reassigns it to the list
		 * returned by the application's updateStaff.
		 */
		private ArrayList<Staff> staffList;
		StaffListAdapter adapter;
		
		/**
		 * Only the initial loading dialog is kept in this field so onDestroy can dismiss it; the
		 * save and delete dialogs are locals.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Created while the activity is constructed on the main thread, so runnables posted to it
		 * from worker threads run on the UI thread, where views and toasts may be touched.
		 */
		private Handler mHandler = new Handler();
		Activity activity = this;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16, so older devices hide the status
			// bar with the window flag instead.
			if (Build.VERSION.SDK_INT < 16) {
			    // for API level less than 16
			    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
			    // for API level 16 and above
			    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}			
			setContentView(R.layout.staff_main);
			
			mApp = (TrayApplication) getApplication();
			
			staffList = mApp.staffList;
			
			findViewById(R.id.addStaffButton).setOnClickListener(this);

			staffListView = (ListView)findViewById(R.id.staffListView);

			// Shows the cached list at once; the server load below replaces it when the server
			// answers.
			updateList();

			findViewById(R.id.done_button).setOnClickListener(this);

			loadStaffDataFromServer();
			
			scheduleTimeout();
		}

		Runnable timeoutScreen = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};

		private void scheduleTimeout() {
			Log.v(TAG, "Schedule screen timeout in 60sec");
			// Removing first keeps only one timeout pending, so each call restarts the 60 * 1000 =
			// 60000 ms countdown rather than adding a second one.
			mHandler.removeCallbacks(timeoutScreen);
			mHandler.postDelayed(timeoutScreen, 60 * 1000);
		}

		/**
		 * The framework calls this for every touch, key or trackball event, so the screen finishes
		 * only after 60 seconds with no input.
		 */
		public void onUserInteraction() {
			scheduleTimeout();
		}
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.done_button:
				finish();
				break;

			case R.id.addStaffButton:
				// Passing null opens the dialog without an existing staff member, for adding one.
				displayStaffDialog(null);
				break;
			}
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
		    super.onWindowFocusChanged(hasFocus);
		    // The fullscreen flag can be cleared while the window is out of focus, so it is set
		    // again whenever focus returns.
		    if (hasFocus) {
		        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		    }
		}
		
		/**
		 * Builds a fresh adapter over the current staffList on each call, so it also picks up the
		 * reassignment made in processStaffResponse. Each row action first runs the adapter's own
		 * handling and then this activity's server call or dialog.
		 */
		public void updateList() {
			adapter = new StaffListAdapter(this, R.layout.staff_item_row, staffList, true) {
				@Override
				protected void switchStaff(Staff staff) {
					super.switchStaff(staff);
					updateStaff(staff);
				}
				@Override
				protected void deleteStaff(Staff staff) {
					super.deleteStaff(staff);
					deleteStaffFromServer(staff);
				}
				@Override
				protected void editStaff(Staff staff) {
					super.editStaff(staff);
					displayStaffDialog(staff);
				}

			};
			staffListView.setAdapter(adapter);
		}

		private void updateStaff(final Staff staff) {
			ProgressDialog progressDialog = Utilities.progressDialog(activity, "Please wait..");
			progressDialog.show();
			// The request runs off the main thread and its answer is handed back through mHandler,
			// where the dialog is dismissed and the answer parsed; a null answer only closes the
			// dialog.
			new Thread() {
				public void run() {

					try {
						String response = WebServices.postRequest("tray/venue/setStaff", staff.toJSON(), (TrayApplication) activity.getApplication());
						final String ResponseVal = response;
						mHandler.post(new Runnable() {
							public void run() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}	
								try {
									if (ResponseVal != null) {
										processSaveStaffResponse(new JSONObject(ResponseVal), staff);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * errorCode "0" shows the server's message. Any other code shows it too and switches the
		 * staff member's visibility back, since the server kept the old one.
		 */
		protected void processSaveStaffResponse(JSONObject savestaffResponse, Staff saveStaff)
		{
			try {
				if (savestaffResponse != null) {
					if (savestaffResponse.has("errorCode") && savestaffResponse.getString("errorCode").equals("0")) {
						if (savestaffResponse.has("errorMessage")) {
							Toast.makeText(activity, savestaffResponse.getString("errorMessage"), Toast.LENGTH_LONG).show();
						}
					} else {
						if (savestaffResponse.has("errorMessage")) {
							Toast.makeText(activity, savestaffResponse.getString("errorMessage"), Toast.LENGTH_LONG).show();
						}
						saveStaff.setVisible(!saveStaff.isVisible());
						updateList();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		protected void deleteStaffFromServer(final Staff staff) {
			ProgressDialog progressDialog = Utilities.progressDialog(activity, "Please wait..");
			progressDialog.show();
			new Thread() {
				public void run() {

					try {
						String response = WebServices.deleteStaff(staff.getId(), mApp);
						final String ResponseVal = response;
						// A null answer only closes the dialog and leaves the list as it is.
						mHandler.post(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								try {
									if (ResponseVal != null) {
										processDeleteStaffResponse(new JSONObject(ResponseVal), staff);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		/*
		 * process the delete staff response
		 */
		protected void processDeleteStaffResponse(JSONObject deleteStaffResponse, Staff deleteStaff) {
			try {
				if (deleteStaffResponse != null) {
					// The row is removed, and the list re-sorted with the removed Staff object as
					// the comparator, only when errorCode is "0"; any other answer leaves the list
					// unchanged and shows no message.
					if (deleteStaffResponse.has("errorCode") && deleteStaffResponse.getString("errorCode").equals("0")) {
						if (deleteStaffResponse.has("errorMessage")) {
							Toast.makeText(activity, deleteStaffResponse.getString("errorMessage"), Toast.LENGTH_LONG).show();
						}
						staffList.remove(deleteStaff);
						Collections.sort(staffList, deleteStaff);
						updateList();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onResume() {
			// Rebuilding on every resume shows any change made to the shared list while this
			// screen was in the background.
			updateList();
			super.onResume();
		}
		
		private void displayStaffDialog(Staff thisStaff) {
			StaffDialog dialog = new StaffDialog(activity, thisStaff) {
				@Override
				public void staffResponseReceived() {
					// In add mode the dialog's new staff member is appended and the list sorted
					// with that object as comparator; in edit mode nothing is added and only the
					// adapter is rebuilt.
					if (isEditMode == false) {
						staffList.add(staff);
						Collections.sort(staffList, staff);
					}
					updateList();
					dismiss();
				}
			};
			dialog.show();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			boolean superVal;

			switch (item.getItemId()) {
			case android.R.id.home:
				// The activity finishes here, but the return value still comes from the
				// superclass.
				finish();

				superVal = super.onOptionsItemSelected(item);
				break;
				
			default:
				superVal = super.onOptionsItemSelected(item);
				break;
			}

			return superVal;
		}		
		
		
		/*
		 * load staff details from server
		 */
		protected void loadStaffDataFromServer() {
			progressDialog = Utilities.progressDialog(this, "Loading..");
			progressDialog.show();			
			
			// The staff request is sent with an empty JSON body.
			JSONObject json	 = new JSONObject(); 
			try {	
				new Thread() {
					public void run() {
						
					
						// Both requests run one after the other on the same worker thread, so the
						// loading dialog stays up until both have answered.
						String response = WebServices.postRequest("tray/venue/getStaff", json, (TrayApplication) getApplication());
						String deliveryResponse = WebServices.getVenueDeliveryTypes(mApp);
						Log.d(TAG, "getDeliveryTypes Response: " + deliveryResponse);
						Log.d(TAG, "getStaffSysCall() Response: " + response);
						
						final String response2 = response;
						final String deliveryTypesResponse = deliveryResponse;
						mHandler.post(new Runnable() {
								public void run() {
									if(progressDialog!=null && progressDialog.isShowing()){
										progressDialog.dismiss();
									}
									// Without an answer the loading dialog still closes and the
									// list stays as it is.
									if (response2 != null)
										processStaffResponse(response2);
									// get the delivery types
									if(deliveryTypesResponse!=null)
									{
										// Replaces the application's delivery types whenever an
										// answer arrived; an answer that fails to parse leaves an
										// empty list there.
										mApp.deliveryTypesList = processDeliveryTypes(deliveryTypesResponse);
									}
								}
							});
					}
				}.start();
			} catch (Exception e) {
			}
		}
		
		private ArrayList<DeliveryTypes> processDeliveryTypes(String deliveryResponse) 
		{
			// Returns an empty list, never null, when errorCode is not "0", when deliveryTypes is
			// missing or when the text is not JSON. Entries that fail to read are skipped one at a
			// time, so an array of three with one bad entry gives two.
			ArrayList<DeliveryTypes> deliveryTypesList = new ArrayList<DeliveryTypes>();
			
			JSONObject json;
			JSONArray deliveryTypesArray = null;
			try {
				json = new JSONObject(deliveryResponse);

				if (json.has("errorCode") && json.getString("errorCode").equals("0")) {
					if(json.has("deliveryTypes"))
					{
						deliveryTypesArray = json.getJSONArray("deliveryTypes");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(deliveryTypesArray != null)
			{
				for(int i=0; i < deliveryTypesArray.length(); i++)
				{
					JSONObject jsDeliveryType;
					try {
						jsDeliveryType = deliveryTypesArray.getJSONObject(i);
						DeliveryTypes deliveryType = new DeliveryTypes(jsDeliveryType);
						deliveryTypesList.add(deliveryType);	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				return deliveryTypesList;
			}
			else
			{
				return deliveryTypesList;
			}
		}
		/*
		 * processing JSON Response for getting Staff details
		 */
		 private void processStaffResponse(String staffResponse) {
			 JSONObject json;
			 try {
			        json = new JSONObject(staffResponse);
			
					// Only a successful answer replaces the list; a non-zero code or a parse
					// failure leaves it unchanged.
					if (json.has("errorCode") && json.getString("errorCode").equals("0")) {
						// Clearing empties the list object this activity shares with the
						// application, and only then is staffList pointed at the list that
						// updateStaff returns.
						staffList.clear();
						staffList = ((TrayApplication) getApplication()).updateStaff(json);	
						
						updateList();
					}
			
			} catch (JSONException je) {
					je.printStackTrace();
			}
		}

		@Override
		public void onDestroy() {
		   super.onDestroy();
		   // Removing the pending timeout keeps finish from running on an activity that has
		   // already been destroyed.
		   mHandler.removeCallbacks(timeoutScreen);
		   if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		   Log.v(TAG, "onDestroy()");
		}
			

}
